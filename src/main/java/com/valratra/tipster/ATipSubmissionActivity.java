/*
 * Collects a picture, caption, submitter name, email and a one-to-five anger rating, checks them,
 * and uploads them as a multipart HTTPS POST. onCreate wires every control to onClick, which sends
 * each tap to a handler; the camera, gallery and zoom preview screens report back through
 * onActivityResult, which sets fImagePath and the thumbnail. onPause saves the form to shared
 * preferences and onResume restores it. A valid submission is downscaled and handed to
 * ATipSubmissionThread, which uploads off the UI thread, stores its outcome in the outer fields,
 * and signals a Handler that shows the result and, on success, clears the form.
 */
package com.valratra.tipster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valratra.tipster.util.AUtils;
import com.valratra.tipster.util.CSHttpsClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class ATipSubmissionActivity extends Activity implements View.OnClickListener {
    
    /**
     * Absolute file path of the chosen picture, or null when none is chosen. Submit checks it,
     * onPause saves it, and onResume falls back to the saved value only while it is null.
     */
    private String fImagePath;

    private ImageView fRemoveImageView;
    private ImageView fPreviewImageView;
    private ImageView fAttachImageView;
    private ImageView fTakePictureImageView;
    /**
     * Five rating faces; tapping one sets fAngerLevel to 1 through 5 and shows the matching image
     * in fEmoticonSpeechImageView, which has no click listener of its own.
     */
    private ImageView fEmoticon1ImageView;
    private ImageView fEmoticon2ImageView;
    private ImageView fEmoticon3ImageView;
    private ImageView fEmoticon4ImageView;
    private ImageView fEmoticon5ImageView;
    private ImageView fEmoticonSpeechImageView;
    
    /**
     * Thumbnail shown in fPreviewImageView; handleRemoveImageClick offers removal only while this
     * is non-null.
     */
    private Bitmap fPreviewBitmap;
    
    private EditText fTipText;
    
    private Button fSubmitButton;
    
    /** THIS IS THE PREVIEW SIZE */
    private static final int kPreviewWidth =  70;
    /**
     * getScaledBitmap takes these as height first, then width, in every call here.
     */
    private static final int kPreviewHeight = 58;
    
    /** This is the Dimensions, in pixels, of the smallest picture we're willing to use */
    private static final int kMinimumSubmissionHeight = 480;
    private static final int kMinimumSubmissionWidth = 480;
    
    /**
     * Cap on the shorter side of the uploaded picture. For example, a 3840x2160 picture has
     * shorter side 2160, giving a scale factor of 1080/2160 = 0.5 and an upload of 1920x1080.
     */
    private static final int kMaxSubmissionDimension = 1080;
    /**
     * Pictures whose shorter side is below this many pixels are refused at submit time.
     */
    private static final int kMinSubmissionDimension = 480;
    
    // Anger levels
    private static final int kAngerLevelNone = 0;
    /**
     * Level 0 means no face is chosen yet; onResume turns that into a click on face 3, so a
     * submission always carries 1 to 5.
     */
    private static final int kAngerLevelOne = 1;
    private static final int kAngerLevelTwo = 2;
    private static final int kAngerLevelThree = 3;
    private static final int kAngerLevelFour = 4;
    private static final int kAngerLevelFive = 5;
    
    // Return codes from start activity for
    protected static final int kBrowseGalleryReturnCode = 9999;
    /**
     * Request codes that onActivityResult uses to tell the gallery and zoom preview results apart;
     * the camera's code comes from ATipsterActivity.
     */
    protected static final int kZoomPreviewReturnCode = 8888;
    
    /**
     * Non-null from launch until onActivityResult clears it, so repeated taps cannot start a
     * second gallery screen.
     */
    private Intent fGalleryIntent = null;
    /**
     * Non-null from launch until onActivityResult clears it, so repeated taps cannot open a second
     * zoom preview.
     */
    private Intent fZoomPreviewIntent = null;
    
    private int fAngerLevel;
    
    private static final String kBaseTipSubmissionUrl = "https://tipster.example/Proxy/app/tipSubmission";
    
    /**
     * Shared-preference keys for the saved form. kAngerLevelKey also serves as the form field name
     * of the rating in the upload.
     */
    private static final String kImagePathKey = "imagePath";
    private static final String kTipTextKey = "tipText";
    private static final String kAngerLevelKey = "angerLevel";
    
    /**
     * Multipart field names sent to the server; the field named kImageDataKey carries the JPEG
     * file instead of text.
     */
    private static final String kImageDataKey = "imageData";
    private static final String kTipDescriptionKey = "description";
    private static final String kUserNameKey = "name";
    private static final String kEmailKey = "email";
    
    /**
     * Set when a submission starts and cleared either by the error dialog's Ok button or by the
     * upload thread when it finishes. While it is true, taps on Submit are ignored.
     */
    boolean fTipSubmissionInProgress = false;
    
    /**
     * Written by the upload thread before it signals the handler, and read by the handler on the
     * UI thread.
     */
    String fTipSubmissionMessage;
    boolean fTipSubmissionSuccess;
    
    /**
     * Each alert field is non-null only while its dialog is showing, so repeated taps do not stack
     * dialogs.
     */
    private AlertDialog fRemovePreviewAlert;
    private AlertDialog fSubmitAlert;
    
    /**
     * Spinner shown during upload and dismissed by the thread's handler.
     */
    private ProgressDialog fProgressDialog;
    
    /**
     * File the camera is told to write to; onActivityResult accepts the photo only if this file
     * exists.
     */
    private File fImageFile;
    
    /** Creates the activity and its contained views */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tip);
        
        this.fRemoveImageView = (ImageView)this.findViewById(R.id.removepicture);
        this.fRemoveImageView.setOnClickListener(this);
        
        this.fPreviewImageView = (ImageView)this.findViewById(R.id.previewpicture);
        this.fPreviewImageView.setOnClickListener(this);
        
        this.fAttachImageView = (ImageView)this.findViewById(R.id.attachpicture);
        this.fAttachImageView.setOnClickListener(this);
        
        this.fTakePictureImageView = (ImageView)this.findViewById(R.id.takepicture);
        this.fTakePictureImageView.setOnClickListener(this);
        
        // The launching screen may pass a picture path; when it is absent this stays null and
        // onResume tries the saved one.
        this.fImagePath = this.getIntent().getStringExtra(ATipsterActivity.kImagePathKey);
        
        this.fTipText = (EditText)this.findViewById(R.id.tiptext);
        
        this.fEmoticonSpeechImageView = (ImageView)this.findViewById(R.id.emoticonspeech);
        this.fEmoticon1ImageView = (ImageView)this.findViewById(R.id.emoticon1);
        this.fEmoticon1ImageView.setOnClickListener(this);
        this.fEmoticon2ImageView = (ImageView)this.findViewById(R.id.emoticon2);
        this.fEmoticon2ImageView.setOnClickListener(this);
        this.fEmoticon3ImageView = (ImageView)this.findViewById(R.id.emoticon3);
        this.fEmoticon3ImageView.setOnClickListener(this);
        this.fEmoticon4ImageView = (ImageView)this.findViewById(R.id.emoticon4);
        this.fEmoticon4ImageView.setOnClickListener(this);
        this.fEmoticon5ImageView = (ImageView)this.findViewById(R.id.emoticon5);
        this.fEmoticon5ImageView.setOnClickListener(this);
        
        this.fSubmitButton = (Button)this.findViewById(R.id.submitbutton);
        this.fSubmitButton.setOnClickListener(this);
        
        // Starting at none makes onResume pick face 3 as the default.
        this.fAngerLevel = ATipSubmissionActivity.kAngerLevelNone;
    }
    
    /** Restores the state of the controls when application is brought to foreground */
    @Override
    protected void onResume() {
        super.onResume();
        
        SharedPreferences preferences = this.getSharedPreferences(ATipsterActivity.kAppPreferences, MODE_PRIVATE);
        
        // A path already set by the intent or by a returned picture takes priority over the saved
        // one.
        if(this.fImagePath == null) {
            this.fImagePath = preferences.getString(ATipSubmissionActivity.kImagePathKey, null);
        }
        
        if(this.fImagePath != null) {
            this.fPreviewBitmap = AUtils.getScaledBitmap(this.fImagePath,
                    ATipSubmissionActivity.kPreviewHeight, ATipSubmissionActivity.kPreviewWidth);
            
            this.fPreviewImageView.setImageBitmap(fPreviewBitmap);
            this.fPreviewImageView.setVisibility(View.VISIBLE);
            // The attach button and the thumbnail share a spot, so only one of them is visible at
            // a time.
            this.fAttachImageView.setVisibility(View.INVISIBLE);
        }
        
        // A saved caption replaces whatever text the field holds.
        String tipText = preferences.getString(ATipSubmissionActivity.kTipTextKey, null);
        if(tipText != null) {
            this.fTipText.setText(tipText);
        }
        
        if(this.fAngerLevel == ATipSubmissionActivity.kAngerLevelNone) {
            // performClick runs onClick and handleEmoticonClick, which sets fAngerLevel to 3, so
            // updateAngerMeter below takes its single-face branch.
            this.fEmoticon3ImageView.performClick();
        }
       
       this.updateAngerMeter();
       
        String userName = preferences.getString(ATipsterActivity.kUserNameKey, null);
        // The name comes from a key owned by ATipsterActivity; nothing in this activity writes it.
        if (userName != null) {
            EditText userNameText = (EditText)ATipSubmissionActivity.this
                    .findViewById(R.id.name);
            userNameText.setText(userName);
        }

        String userEmail = preferences.getString(ATipsterActivity.kUserEmailKey, null);
        EditText userEmailField = (EditText) ATipSubmissionActivity.this
                .findViewById(R.id.email);
        String userEmailText = userEmailField.getText().toString();
        // A stored email fills the field only when the field is empty and the stored value is not
        // empty, so text the user typed survives a resume.
        if ((userEmail != null && !userEmail.equals("")) && userEmailText.equals("")) {
            userEmailField.setText(userEmail);
        }
    }
    
    /** Releases resources when the application is pushed to the background */
    @Override
    protected void onPause() {
        super.onPause();
        
        SharedPreferences preferences = this.getSharedPreferences(ATipsterActivity.kAppPreferences, MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();
        // A null path writes nothing, so any path saved earlier remains in preferences.
        if(this.fImagePath != null) {
            prefEditor.putString(ATipSubmissionActivity.kImagePathKey, this.fImagePath);
        }
        if(this.fTipText.getText() != null && !"".equals(this.fTipText.getText())) {
            // The caption is stored as plain text for onResume to restore.
            prefEditor.putString(ATipSubmissionActivity.kTipTextKey, this.fTipText.getText().toString());
        }
        
        EditText userEmail = (EditText)this.findViewById(R.id.email);
        String userEmailString = userEmail.getText().toString();
        String currentStoredEmail = preferences.getString(ATipsterActivity.kUserEmailKey, null);
        // An email is stored here only if none is stored yet; the result dialog's Ok button
        // overwrites it later.
        if (userEmailString != null && !userEmailString.equals("")
                && currentStoredEmail == null) {
            prefEditor.putString(ATipsterActivity.kUserEmailKey,
                    userEmail.getText().toString());
        }
        
        prefEditor.putInt(ATipSubmissionActivity.kAngerLevelKey, this.fAngerLevel);
        // commit writes synchronously, so the values are in place before the activity can be
        // resumed.
        prefEditor.commit();
    }

    /** Finalizes the activity and reclaims resources */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Detaches background drawables and removes child views from the root down so they can be
        // collected, then asks for a collection.
        this.unbindDrawables(this.findViewById(R.id.rootview));
        System.gc();
    }
    
    /**
     * Handles asynchronous returns from the camera, galery, and image preview viewing. 
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Return from the camera
        if (ATipsterActivity.kCameraActivityReturnCode == requestCode) {
            // The path is cleared first and set only if the camera wrote the file. The result code
            // is not consulted; a cancelled capture leaves no file, the path stays null, and the
            // old thumbnail stays on screen.
            this.fImagePath = null;
            if(this.fImageFile != null) {
                File previewFile = new File(this.fImageFile.getAbsolutePath());
                if(previewFile.exists()) {
                    this.fImagePath = this.fImageFile.getAbsolutePath();
                }
            }
            
            if(this.fImagePath != null) {
                this.fPreviewBitmap = AUtils.getScaledBitmap(this.fImagePath, 
                        ATipSubmissionActivity.kPreviewHeight, ATipSubmissionActivity.kPreviewWidth);
                    
                this.fPreviewImageView.setImageBitmap(this.fPreviewBitmap);
                this.fPreviewImageView.setVisibility(View.VISIBLE);
                this.fAttachImageView.setVisibility(View.INVISIBLE);
            }
        }
        else if (ATipSubmissionActivity.kBrowseGalleryReturnCode == requestCode) {
            // Cleared whatever the result, so the attach button can open the gallery again.
            this.fGalleryIntent = null;
            
            if (Activity.RESULT_OK == resultCode) {
                // The returned URI is queried for the MediaStore DATA column to get a file path;
                // getColumnIndexOrThrow throws if that column is absent.
                Uri selectedImageUri = data.getData();
    
                String[] projection = { MediaStore.Images.Media.DATA };
                Cursor cursor = this.managedQuery(selectedImageUri, projection, null, null, null);
                int column_index = cursor .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String selectedImagePath = cursor.getString(column_index);
                
                // File manager path
                String fileManagerString = selectedImageUri.getPath();  
                
                // When the DATA column is null, the URI's own path is used instead, for example a
                // URI returned by a file manager.
                if (selectedImagePath != null) {
                    this.fImagePath = selectedImagePath;
                }
                else {
                    this.fImagePath = fileManagerString;
                }
    
                if (this.fImagePath != null) {
                    this.fPreviewBitmap = AUtils.getScaledBitmap(this.fImagePath, 
                            ATipSubmissionActivity.kPreviewHeight, ATipSubmissionActivity.kPreviewWidth);
                        
                    this.fPreviewImageView.setImageBitmap(this.fPreviewBitmap);
                    this.fPreviewImageView.setVisibility(View.VISIBLE);
                    this.fAttachImageView.setVisibility(View.INVISIBLE);
                }
            }
        }
        else if (ATipSubmissionActivity.kZoomPreviewReturnCode == requestCode) {
            // Cleared so the thumbnail can open the zoom preview again.
            this.fZoomPreviewIntent = null;
        }
    }
    
    /** Handles a user click on a UI element */ 
    @Override
    public void onClick(View view) {
        
        // Views are compared by identity, and a view that matches no branch does nothing.
        boolean emoticonTouched = (this.fEmoticon1ImageView == view ||
                this.fEmoticon2ImageView == view || 
                this.fEmoticon3ImageView == view ||
                this.fEmoticon4ImageView == view ||
                this.fEmoticon5ImageView == view);
        
        if (emoticonTouched) {
            this.handleEmoticonClick(view);
        }
        else if (this.fRemoveImageView == view) {
            this.handleRemoveImageClick(view);
        }
        else if (this.fPreviewImageView == view) {
            this.handlePreviewImageClick(view);
        }
        else if (this.fAttachImageView == view) {
            this.handleAttachImageClick(view);
        }
        else if (this.fTakePictureImageView == view) {
            this.handleTakePictureClick(view);
        }
        else if (this.fSubmitButton == view) {
            this.handleSubmitButtonClick(view);
        }
    }
    
    /** 
     * Handles click event for "Submit" button
     * @param view The UI element the user touched.
     */
    private void handleSubmitButtonClick(View view) {
        // Runs only when no submission or error dialog is pending; the flag is raised at once, so
        // a second tap during validation or upload is ignored.
        if (!this.fTipSubmissionInProgress) {
            this.fTipSubmissionInProgress = true;
            String tip = ATipSubmissionActivity.this.fTipText.getText().toString();
            EditText userNameText = (EditText)this.findViewById(R.id.name);
            String userName = userNameText.getText().toString();
            EditText userEmailText = (EditText)this.findViewById(R.id.email);
            String email = userEmailText.getText().toString();
            
            String errorMsg = null;
            
            // Checks run in order and the first failure sets the message. For example, a missing
            // caption together with a bad email reports only the caption.
            if (this.fImagePath == null) {
                errorMsg = "Please include either an image from your gallery or a new picture to complete your submission.";
            }
            else if (tip == null || "".equals(tip.trim())) {
                errorMsg = "Please include a caption to complete your submission.";
            }
            else if (userName == null || "".equals(userName.trim())) {
                errorMsg = "Please include a Submitted By name to complete your submission.";
            }
            else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                errorMsg = "Please provide a valid email address.";
            }
            
            // Bounds-check the dimensions of the picture to make sure it's 
            // within our threshold
            BitmapFactory.Options options= null;
            int thePictureDimension = 0;
            try {
                // Decode the image so we get its dimensions
                options = new BitmapFactory.Options();
                // A bounds-only decode reads the image header into outWidth and outHeight without
                // allocating pixels.
                options.inJustDecodeBounds = true;
                BufferedInputStream boundsStream = new BufferedInputStream(new FileInputStream(this.fImagePath));
                BitmapFactory.decodeStream(boundsStream,null,options);
                boundsStream.close();
                // The shorter side decides both the minimum check and the scaling; for 1920x1080
                // it is 1080.
                thePictureDimension = options.outHeight;
                if(thePictureDimension > options.outWidth) {thePictureDimension = options.outWidth;}
                                
                // A size error is recorded only if no earlier check failed, so the first message
                // wins. An image BitmapFactory cannot decode reports -1 sizes and lands here as
                // too small.
                if(errorMsg == null && thePictureDimension < ATipSubmissionActivity.kMinSubmissionDimension) {
                    errorMsg = "Sorry that image is too small for us to use.";
                }
            }
            catch (IOException ioe) {
                // A read failure replaces any earlier message.
                errorMsg = "Error trying to read image";
            }
            catch (NullPointerException npe) {
                // No image path was selected
                errorMsg = "Please include either an image from your gallery or a new picture to complete your submission.";
            }
            
            // Only this branch leaves fTipSubmissionInProgress true; the upload thread clears it
            // when done.
            if (errorMsg == null) {
                // If we got here, email address must be mostly valid
                
                this.fProgressDialog = new ProgressDialog(this);
                this.fProgressDialog.setMessage("");
                this.fProgressDialog.setIndeterminate(true);
                // Not cancelable, so the user waits until the handler dismisses it.
                this.fProgressDialog.setCancelable(false);
                this.fProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                
                try {
                    // A failure to show the spinner is only logged; the upload still starts.
                    this.fProgressDialog.show();
                }
                catch(Throwable t) {
                    Log.e(ATipSubmissionActivity.class.getName(),
                            "Throwable caught displaying progress dialog: " + t.toString());
                }
                
                // Rescale our image to cap our bandwidth max usage
                float theScaleFactor = 1.0f; // Default to no scaling
                // Only pictures whose shorter side exceeds 1080 shrink; at or below that the
                // factor stays 1.0 and the sizes are unchanged.
                if(thePictureDimension > ATipSubmissionActivity.kMaxSubmissionDimension) {
                    theScaleFactor = (float)ATipSubmissionActivity.kMaxSubmissionDimension/thePictureDimension;
                }
                int theScaledHeight = (int)(options.outHeight*theScaleFactor);
                int theScaledWidth = (int)(options.outWidth*theScaleFactor);
                Bitmap theBitMap = AUtils.getScaledBitmap(this.fImagePath, options,
                        theScaledHeight, theScaledWidth);
                // getScaledBitmap only halves, which can leave the shorter side above 1080, so the
                // rest of the scaling is done here.
                if(theBitMap != null && theScaleFactor < 1.0f) {
                    theBitMap = Bitmap.createScaledBitmap(theBitMap, theScaledWidth, theScaledHeight, true);
                }
                
                // The thread gets the text values and rating as they are at this moment, so edits
                // made during the upload do not change what is sent.
                ATipSubmissionThread submissionThread = new ATipSubmissionThread(
                        this,
                        theBitMap,
                        tip,
                        userName,
                        email,
                        this.fAngerLevel);
                submissionThread.start();
            }
            else {
                // If an error dialog is already showing, no second one is created; its Ok button
                // clears both the dialog field and the in-progress flag.
                if (this.fSubmitAlert == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ATipSubmissionActivity.this);
                    builder.setMessage(errorMsg)
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ATipSubmissionActivity.this.fSubmitAlert = null;
                                    ATipSubmissionActivity.this.fTipSubmissionInProgress = false;
                                }
                            });
                    this.fSubmitAlert = builder.create();
                    this.fSubmitAlert.show();
                }
            }
        }
    }
    
    /** 
     * Class to contact the tip server and submit a tip.
     */
    private class ATipSubmissionThread extends Thread {
        
        /**
         * Captured at construction; the handler uses fActivity to reset the form after a
         * successful submission.
         */
        private ATipSubmissionActivity fActivity;
        private Bitmap fImageBitmap;
        private String fTip;
        private String fUserName;
        private String fEmail;
        private int fAngerLevel;
        
        /**
         * Creates a Thread to submit a tip. <code>theActivity</code> 
         * is the ATipSubmissionActivity object that that called this.
         * The remaining arguments are the contents of the tip to be submitted.
         */
        public ATipSubmissionThread(ATipSubmissionActivity theActivity,
                Bitmap theImageBitmap,
                String theTip,
                String theUserName,
                String theEmail,
                int theAnger) {
            super();
            this.fActivity = theActivity;
            this.fImageBitmap = theImageBitmap;
            this.fTip = theTip;
            this.fUserName = theUserName;
            this.fEmail = theEmail;
            this.fAngerLevel = theAnger;
        }
        
        /** Creates and sends the user's tip to the server */
        public void run() {
            String responseString = null;
            BufferedReader inStream = null;
            File img = null;
            try {
                // Write the image to a temporary file for upload
                img = File.createTempFile("myfile",".tmp");
                FileOutputStream os = new FileOutputStream(img);
                this.fImageBitmap.compress(Bitmap.CompressFormat.JPEG,100, os);
                os.close();
                
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(
                        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                HttpParams params = new BasicHttpParams();
                SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);
                // The request is sent through CSHttpsClient, built with the activity.
                HttpClient httpClient = new CSHttpsClient(fActivity);
                
                HttpPost httppost = new HttpPost(ATipSubmissionActivity.kBaseTipSubmissionUrl);
                
                // Five fields are sent: image, description, name, email and anger level.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
                nameValuePairs.add(new BasicNameValuePair(ATipSubmissionActivity.kImageDataKey, ATipSubmissionActivity.kImageDataKey));
                nameValuePairs.add(new BasicNameValuePair(ATipSubmissionActivity.kTipDescriptionKey, this.fTip));
                nameValuePairs.add(new BasicNameValuePair(ATipSubmissionActivity.kUserNameKey, this.fUserName));
                nameValuePairs.add(new BasicNameValuePair(ATipSubmissionActivity.kEmailKey, this.fEmail));
                nameValuePairs.add(new BasicNameValuePair(ATipSubmissionActivity.kAngerLevelKey, Integer.toString(this.fAngerLevel)));

                // Text fields are encoded as UTF-8 parts; the image goes as a file part named
                // tipPhoto.jpg of type image/jpeg.
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                
                for (int index = 0; index < nameValuePairs.size(); index++) {
                    // The name is compared ignoring case, and only the image field's name matches.
                    if (nameValuePairs.get(index).getName().equalsIgnoreCase(ATipSubmissionActivity.kImageDataKey)) {
                        // If the key equals "imageData", we use FileBody to transfer the data
                        entity.addPart(nameValuePairs.get(index).getName(), 
                                new FileBody (img, "image/jpeg", "tipPhoto.jpg"));
                    } else {
                        // Normal string data
                        entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue(), Charset.forName("UTF-8")));
                    }
                }
                
                httppost.setEntity(entity); 
                HttpResponse response = httpClient.execute(httppost);

                // The response body is read line by line and joined without line breaks; its
                // contents decide the outcome below.
                inStream = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer responseBuffer = new StringBuffer();
                while(true) {
                    String nextLine = inStream.readLine();
                    if(nextLine == null) {break;}
                    responseBuffer.append(nextLine);
                }
                responseString = responseBuffer.toString();
                img.delete();
            }
            catch (Exception e) {
                // Caught an exception, pass along the description
                Log.e(ATipSubmissionThread.class.getName(),
                        "Exception caught submitting tip request: " + e.toString());
                // The exception text becomes the response, so any failure is non-empty and is
                // reported as an error below.
                responseString = e.toString();
                if(img != null && img.exists()) {img.delete();}
            }
            finally {
                try {
                    if(inStream != null) {inStream.close();}
                }
                catch(IOException ioe) {
                    Log.e(ATipSubmissionThread.class.getName(),
                            "IOException caught closing input stream: " + ioe.toString());
                }
            }
            
            // Results are sorted in order: a body containing "couldn't send mail" means an email
            // problem, any other non-empty body is a general error, and only an empty body counts
            // as success.
            if (responseString != null && responseString.contains("couldn't send mail")) {
                fTipSubmissionSuccess = false;
                fTipSubmissionMessage = "There was a problem sending an email to the address you specified. Check your email and try again.";
            }
            else if (responseString != null && !"".equals(responseString)) {
                fTipSubmissionSuccess = false;
                fTipSubmissionMessage = "An error was encountered submitting your tip request." +
                		" Please make sure you have network connectivity and try again.";
            }
            else {
                fTipSubmissionSuccess = true;
                fTipSubmissionMessage = "Your tip has been submitted.";
            }
            
            // The flag is cleared before signalling, so Submit works again once the result dialog
            // is up.
            fTipSubmissionInProgress = false;
            // The Handler was created when this thread object was built on the UI thread, so
            // handleMessage runs on the UI thread.
            handler.sendEmptyMessage(0);
        }
        
        /** Displays a status message following submission of the tip to the server */
        private Handler handler = new Handler(){
            public void handleMessage(Message msg){
                // run sets fTipSubmissionMessage in every branch, so the result dialog always
                // appears after the spinner closes.
                fProgressDialog.dismiss();
                if(fTipSubmissionMessage != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ATipSubmissionActivity.this);
                    builder.setMessage(fTipSubmissionMessage)
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    
                                    SharedPreferences preferences = 
                                        ATipSubmissionActivity.this.getSharedPreferences(
                                                ATipsterActivity.kAppPreferences, MODE_PRIVATE);
                                    SharedPreferences.Editor prefEditor = preferences.edit();
                                    
                                    // On success the form is reset: thumbnail hidden, path and
                                    // bitmap cleared, caption emptied, all faces lit with the
                                    // default bubble, and the rating set to none.
                                    if(ATipSubmissionActivity.this.fTipSubmissionSuccess) {
                                        Resources res = fActivity.getResources();
                                        fActivity.fPreviewImageView.setImageDrawable(res.getDrawable(R.drawable.preview_transparent));
                                        fActivity.fPreviewImageView.setVisibility(View.INVISIBLE);
                                        fActivity.fAttachImageView.setVisibility(View.VISIBLE);
                                        
                                        fActivity.fImagePath = null;
                                        fActivity.fPreviewBitmap = null;
                                        System.gc();
                                        
                                        // Reset tip submission fields
                                        fActivity.fTipText.setText("");
                                        
                                        fActivity.fEmoticonSpeechImageView.setImageDrawable(res.getDrawable(R.drawable.emoticonspeechdefault));
                                        fActivity.fEmoticon1ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_1));
                                        fActivity.fEmoticon2ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_2));
                                        fActivity.fEmoticon3ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_3));
                                        fActivity.fEmoticon4ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_4));
                                        fActivity.fEmoticon5ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_5));
                                        fActivity.fAngerLevel = ATipSubmissionActivity.kAngerLevelNone;
                                        
                                        // Removes the saved picture path and caption, before
                                        // onResume reads them, so it does not restore the submitted tip.
                                        if (preferences.contains(ATipSubmissionActivity.kImagePathKey))
                                            prefEditor.remove(ATipSubmissionActivity.kImagePathKey);
                                        if (preferences.contains(ATipSubmissionActivity.kTipTextKey))
                                            prefEditor.remove(ATipSubmissionActivity.kTipTextKey);
                                        prefEditor.commit();
                                        // Calling onResume directly reapplies the defaults: with
                                        // the rating at none it clicks face 3, and with the saved
                                        // path removed the picture stays empty.
                                        fActivity.onResume();
                                    }

                                    EditText userEmail = (EditText)ATipSubmissionActivity.this.findViewById(R.id.email);
                                    // Runs after success or failure, so the email in the field is
                                    // saved on every Ok press.
                                    if (userEmail.getText() != null && !(userEmail.getText().equals("")))
                                        prefEditor.putString(ATipsterActivity.kUserEmailKey, userEmail.getText().toString());

                                    prefEditor.commit();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        };
    }
    
    /** 
     * Handles click event for "Take Picture" button
     * @param view The UI element the user touched.
     */
    private void handleTakePictureClick(View view) {
        // Clearing the path means an aborted or cancelled capture leaves no picture selected.
        this.fImagePath = null;
        
        System.gc();
        
        File path = null; 
        String errorMsg = null;
        String state = Environment.getExternalStorageState();
        this.fImageFile = null;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            // The file name is the current time in milliseconds, such as 123456789.jpg, so each
            // capture gets a distinct file.
            String timeStampedFileName = String.format("%d.jpg", System.currentTimeMillis());
            this.fImageFile = new File(path, timeStampedFileName);
            // mkdirs creates the public Pictures directory in case it is absent.
            if (!this.fImageFile.exists()) {
                path.mkdirs();
            }
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            errorMsg = "External storage is not writable.";
        }
        else {
            errorMsg = "External storage is not available.";
        }
        
        if(errorMsg == null && this.fImageFile != null) {
            // EXTRA_OUTPUT tells the camera to write the full-size photo to fImageFile, which
            // onActivityResult then checks.
            Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.fImageFile));
            this.startActivityForResult( intent, ATipsterActivity.kCameraActivityReturnCode );
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorMsg)
                   .setCancelable(false)
                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                       // The Ok button does nothing beyond the default dismissal.
                       public void onClick(DialogInterface dialog, int id) {
                           
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /** 
     * Handles click event for "Attach Picture" button
     * @param view The UI element the user touched.
     */
    private void handleAttachImageClick(View view) {
        // The path and thumbnail are dropped before the gallery opens, though the old thumbnail
        // view stays visible until a new picture is chosen.
        this.fImagePath = null;
        this.fPreviewBitmap = null;
        System.gc();
        if (this.fGalleryIntent == null) {
            this.fGalleryIntent = new Intent(this, AGalleryActivity.class);
            this.startActivityForResult(this.fGalleryIntent, kBrowseGalleryReturnCode);
        }
    }
    
    /** 
     * Handles click event for "Preview Picture" button
     * @param view The UI element the user touched.
     */
    private void handlePreviewImageClick(View view) {
        if(this.fZoomPreviewIntent == null) {
            this.fZoomPreviewIntent = new Intent(this, AZoomPreviewActivity.class);
            // The zoom screen receives the current path under ATipsterActivity's key, even when
            // the path is null.
            this.fZoomPreviewIntent.putExtra(ATipsterActivity.kImagePathKey, this.fImagePath);
            this.startActivityForResult(this.fZoomPreviewIntent, ATipSubmissionActivity.kZoomPreviewReturnCode);
        }
    }
    
    

    /** 
     * Handles click event for "Remove Picture" button
     * @param view The UI element the user touched.
     */
    private void handleRemoveImageClick(View view) {
        // Confirmation is offered only while a thumbnail exists and no confirmation dialog is
        // already open.
        if(ATipSubmissionActivity.this.fRemovePreviewAlert == null && ATipSubmissionActivity.this
                .fPreviewBitmap != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ATipSubmissionActivity.this);
            builder.setMessage("Are you sure you want to remove the picture?")
                    .setCancelable(false)
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ATipSubmissionActivity.this.fRemovePreviewAlert = null;
                        }
                    })
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Yes returns the controls to the no-picture state: the transparent
                            // thumbnail is hidden and the attach button is shown.
                            Resources res = ATipSubmissionActivity.this.getResources();
                            ATipSubmissionActivity.this.fPreviewImageView.setImageDrawable(res.getDrawable(R.drawable.preview_transparent));
                            ATipSubmissionActivity.this.fPreviewImageView.setVisibility(View.INVISIBLE);
                            ATipSubmissionActivity.this.fAttachImageView.setVisibility(View.VISIBLE);
                            
                            ATipSubmissionActivity.this.fImagePath = null;
                            ATipSubmissionActivity.this.fPreviewBitmap = null;
                            System.gc();
                            
                            ATipSubmissionActivity.this.fRemovePreviewAlert = null;
                        }
                    });
            ATipSubmissionActivity.this.fRemovePreviewAlert = builder.create();
            ATipSubmissionActivity.this.fRemovePreviewAlert.show();
        }
    }

    /** 
     * Handles click event for any of the Emoticon angry-faces
     * @param view The UI element the user touched.
     */
    private void handleEmoticonClick(View view) {
        
        Resources res = this.getResources();
        
        // Every face is dimmed first, then only the tapped one is lit.
        this.fEmoticon1ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_1_off));
        this.fEmoticon2ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_2_off));
        this.fEmoticon3ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_3_off));
        this.fEmoticon4ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_4_off));
        this.fEmoticon5ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_5_off));
        
        Drawable speechBubbleDrawable;
        
        
        if (this.fEmoticon1ImageView == view) {
            this.fEmoticon1ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_1));
            this.fAngerLevel = ATipSubmissionActivity.kAngerLevelOne;
            speechBubbleDrawable = res.getDrawable(R.drawable.emoticonspeech1);
        }
        else if (this.fEmoticon2ImageView == view) {
            this.fEmoticon2ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_2));
            this.fAngerLevel = ATipSubmissionActivity.kAngerLevelTwo;
            speechBubbleDrawable = res.getDrawable(R.drawable.emoticonspeech2);
        }
        else if (this.fEmoticon3ImageView == view) {
            this.fEmoticon3ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_3));
            this.fAngerLevel = ATipSubmissionActivity.kAngerLevelThree;
            speechBubbleDrawable = res.getDrawable(R.drawable.emoticonspeech3);
        }
        else if (this.fEmoticon4ImageView == view) {
            this.fEmoticon4ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_4));
            this.fAngerLevel = ATipSubmissionActivity.kAngerLevelFour;
            speechBubbleDrawable = res.getDrawable(R.drawable.emoticonspeech4);
        }
        else {
            this.fEmoticon5ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_5));
            this.fAngerLevel = ATipSubmissionActivity.kAngerLevelFive;
            speechBubbleDrawable = res.getDrawable(R.drawable.emoticonspeech5);
        }
        
        this.fEmoticonSpeechImageView.setImageDrawable(speechBubbleDrawable);
    }

    /**
     * Updates the Anger bubbles based on the current value of fAngerLevel
     */
    private void updateAngerMeter() {
        
        Resources res = this.getResources();
        
        // With no rating, every face is lit and the bubble shows its default image; otherwise only
        // the face matching fAngerLevel is lit.
        if (this.fAngerLevel == ATipSubmissionActivity.kAngerLevelNone) {
            // At the very begining, we mark them all
            this.fEmoticon1ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_1));
            this.fEmoticon2ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_2));
            this.fEmoticon3ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_3));
            this.fEmoticon4ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_4));
            this.fEmoticon5ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_5));
            this.fEmoticonSpeechImageView.setImageDrawable(res.getDrawable(R.drawable.emoticonspeechdefault));
        }
        else {
            this.fEmoticon1ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_1_off));
            this.fEmoticon2ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_2_off));
            this.fEmoticon3ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_3_off));
            this.fEmoticon4ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_4_off));
            this.fEmoticon5ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_5_off));
            
            switch(this.fAngerLevel) {
                case ATipSubmissionActivity.kAngerLevelOne:
                    this.fEmoticon1ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_1));
                    this.fEmoticonSpeechImageView.setImageDrawable(res.getDrawable(R.drawable.emoticonspeech1));
                    break;
                case ATipSubmissionActivity.kAngerLevelTwo:
                    this.fEmoticon2ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_2));
                    this.fEmoticonSpeechImageView.setImageDrawable(res.getDrawable(R.drawable.emoticonspeech2));
                    break;
                case ATipSubmissionActivity.kAngerLevelThree:
                    this.fEmoticon3ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_3));
                    this.fEmoticonSpeechImageView.setImageDrawable(res.getDrawable(R.drawable.emoticonspeech3));
                    break;
                case ATipSubmissionActivity.kAngerLevelFour:
                    this.fEmoticon4ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_4));
                    this.fEmoticonSpeechImageView.setImageDrawable(res.getDrawable(R.drawable.emoticonspeech4));
                    break;
                case ATipSubmissionActivity.kAngerLevelFive:
                    this.fEmoticon5ImageView.setImageDrawable(res.getDrawable(R.drawable.emoticon_5));
                    this.fEmoticonSpeechImageView.setImageDrawable(res.getDrawable(R.drawable.emoticonspeech5));
                    break;
                default:
                    // Values outside 1 to 5 leave every face dimmed and are logged.
                    Log.e(ATipSubmissionActivity.class.getName(),
                            "updateAngerMeter(): Unknown anger level passed: " + this.fAngerLevel);
            }
        }
    }
    
    /** Recursively de-linkage all drawable elements that may be part of a control tree */
    private void unbindDrawables(View view) {

        if (view.getBackground() != null) {
            // Clearing the callback stops the drawable from holding a reference back to its view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                // Children are visited before removeAllViews, because after removal the loop would
                // find no children to visit.
                this.unbindDrawables(viewGroup.getChildAt(i));
            }
            viewGroup.removeAllViews();
        }
    }
}
