/*
 * Runs the sign-up form: it checks the name, email and terms fields, then sends them to a
 * registration service on a background thread. One OnTouchListener serves the Learn More, User
 * Agreement and Privacy Policy links, which open full-screen dialogs. Those dialogs are built
 * lazily and cached in fields until their OK button clears them. The worker thread fills in a
 * result message and fRegistrationSuccess, then signals its Handler. The Handler runs on the UI
 * thread, where it removes the spinner, shows the message and closes the screen after a success. A
 * success also saves the user's name and email into ATipsterActivity's shared preferences.
 */
package com.valratra.tipster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valratra.tipster.util.AWebViewProgressClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Displays the registration screen.
 */
public class ARegistrationActivity extends Activity implements OnTouchListener {
	
	/** Default margin to set on the top buttons. */
	private int fTopButtonMargin;
	
	/** The height of the webview.  This is pre-calculated. */
	private int fWebViewHeight;
	
	/** Text view for the Learn More link. */
	private TextView fLearnMoreTextView;
	
	/** Dialog used to display the Learn More text. */
	private Dialog fLearnMoreDialog;
	
	/** Text view for the User Agreement link. */
	private TextView fUserAgreementTextView;
	
	/** Text view for the Privacy Policy link. */
	private TextView fPrivacyPolicyTextView;
	
	/** Dialog used to display web pages. */
	private Dialog fWebViewDialog;
	
	/** The Sign me up button. */
	private Button fSignMeUpButton;
	
	/** The No thanks button. */
	private Button fNoThanksButton;
	
	/** Progress dialog shown while doing the registration request. */
	private ProgressDialog fProgressDialog;
	
	/** The User Agreement URL */
	private static final String kUserAgreementUrl = "http://www.publisher.example/customer-service/user-agreement/index.htm";
		
	/** The Privacy Policy URL */
	private static final String kPrivacyPolicyUrl = "http://www.publisher.example/customer-service/privacy/index.htm";
	
	/** The base registration url */
	private static final String kBaseRegistrationURL = "http://registration.example/m/p/csu/mug/api_process.asp?";
	
	/** The keys used for registration */
	private static final String kRegistrationAppCodeKey = "app=YOUR_APP_ID";
	/**
	 * The app and device entries already hold their values. The name and email keys get "=" and a
	 * URL-encoded value appended in run().
	 */
	private static final String kRegistrationFirstNameKey = "fname";
	private static final String kRegistrationLastNameKey = "lname";
	private static final String kRegistrationEmailKey = "email";
	private static final String kRegistrationDeviceKey = "device=Android";
	
	/** Flag used to determine whether registration completed successfully or not. */
	boolean fRegistrationSuccess = false;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The height and margin worked out below are stored in fields and used later, when onTouch
        // builds the web view dialog.
        setContentView(R.layout.registrationscreen);
                
 		// Read the screen size to determine the height of the web view we are going
		// display.  We want it to be 90% of the available height minus the height
		// of some UI elements.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int displayMetricsHeight = displayMetrics.heightPixels;
		// The space kept for other UI depends on screen height: 153 px for 800 px and taller, 103
		// px from 480 to 799 px, and 77 px below 480 px.
		int heightOfUIElements = 77;
		if (800 <= displayMetricsHeight) {
			heightOfUIElements = 153;
		} else if (480 <= displayMetricsHeight) {
			heightOfUIElements = 153 - 50;
		}
		int tempHeight = displayMetricsHeight - heightOfUIElements;
		// Example: on an 800 px screen, 800 - 153 = 647, and 0.90 * 647 = 582.3, which is
		// truncated to 582 px.
		fWebViewHeight = (int)(0.90 * Math.round(tempHeight));
		
		// Set margin on top buttons, scaled by the display density.
		float scale = 15.0f * displayMetrics.density;
		// Converts 15 dp to pixels. At density 1.5 this gives 22.5, truncated to 22 px.
		this.fTopButtonMargin = (int)scale;

		// setup click listeners
		this.fLearnMoreTextView = (TextView)findViewById(R.id.learnMore);
		// All three links share this activity as their touch listener. onTouch tells them apart by
		// comparing view references.
		fLearnMoreTextView.setOnTouchListener(this);
		
		this.fUserAgreementTextView = (TextView)findViewById(R.id.userAgreement);
		fUserAgreementTextView.setOnTouchListener(this);
		
		this.fPrivacyPolicyTextView = (TextView)findViewById(R.id.privacyPolicy);
		fPrivacyPolicyTextView.setOnTouchListener(this);
		
		
		this.fSignMeUpButton = (Button)findViewById(R.id.buttonsignmeup);
		fSignMeUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				String errorMsg = null;
				
				// Make sure all of the required fields were entered and present.
				EditText firstNameTextEdit = (EditText)findViewById(R.id.firstName);
				String firstName = firstNameTextEdit.getText().toString();
				EditText lastNameTextEdit = (EditText)findViewById(R.id.lastName);
				String lastName = lastNameTextEdit.getText().toString();
				EditText emailTextEdit = (EditText)findViewById(R.id.email);
				String email = emailTextEdit.getText().toString();
				CheckBox agreeToTerms = (CheckBox)findViewById(R.id.agreeToTerms);
				// The checks run in order (first name, last name, email, terms), and only the
				// first failure is reported. A name made only of whitespace counts as missing.
				if ((null == firstName) || ("".equals(firstName.trim())) ) {
					errorMsg = "Please provide your first name for the registration.";
				} else if ((null == lastName) || ("".equals(lastName.trim()))) {
					errorMsg = "Please provide your last name for the registration.";
				} else {
					// The email is not trimmed, so leading or trailing spaces make the
					// whole-string match fail.
					if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
						errorMsg = "Please provide a valid email address.";
					} else if (!agreeToTerms.isChecked()) {
						errorMsg = "You must agree to the terms of service before submitting the registration.";
					}
				}
				
				// The spinner goes into fProgressDialog so the worker thread's Handler can dismiss
				// it when the request finishes.
				if (null == errorMsg) {
					// fire request
					// display progress dialog
					fProgressDialog = new ProgressDialog(ARegistrationActivity.this);
		            fProgressDialog.setMessage("");
		            fProgressDialog.setIndeterminate(true);
		            fProgressDialog.setCancelable(false);
		            fProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		            // If showing the spinner throws, the error is only logged and the registration
		            // request still starts.
		            try {
		            	fProgressDialog.show();
		            } catch (Throwable t) {
		            	Log.e(ARegistrationActivity.class.getName(), 
		            		"Throwable caught displaying progress dialog: " + t.toString());
		            }
		            
		            // spawn thread to do the registration through the API
		            ARegistrationThread registrationThread = new ARegistrationThread(firstName, lastName, email);
		            // The thread is built here on the UI thread, so its Handler field is bound to
		            // this thread's Looper. That is why handleMessage can safely touch views.
		            registrationThread.start();
				} else {
					// A validation error only shows an alert. The form keeps its input so the user
					// can correct it.
					AlertDialog.Builder builder = new AlertDialog.Builder(ARegistrationActivity.this);
		            builder.setMessage(errorMsg)
		                .setCancelable(false)
		                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                    	// nothing to do here
		                    }
		            });
		            AlertDialog alert = builder.create();
		            alert.show();
				}
				
			}
		});
		
		this.fNoThanksButton = (Button)findViewById(R.id.buttonnothanks);
		fNoThanksButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without a result. ATipsterActivity's onActivityResult still opens the tab
				// screen for this request code.
				finish();
			}
		});
		
    }
    
    /**
	 * Handles touches on the Learn More, User Agreement and Privacy Policy links.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The method runs for every MotionEvent, not just a finished tap, so a press alone opens
		// the dialog. It returns true only for the three link views, which consumes their touch
		// events.
		boolean isHandled = false;
		if (fLearnMoreTextView == view) {
			// The dialog is built once and reused until its OK button sets the field back to null.
			// The next touch then builds a fresh one.
			if (null == fLearnMoreDialog) {
				// create dialog
				fLearnMoreDialog = new Dialog(ARegistrationActivity.this, R.style.whitescreen);
				fLearnMoreDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				fLearnMoreDialog.setContentView(R.layout.learnmore);
				fLearnMoreDialog.setCancelable(false);
				Button okButton = (Button)fLearnMoreDialog.findViewById(R.id.buttonok);
				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						fLearnMoreDialog.dismiss();
						// Setting the field to null here makes the next Learn More touch rebuild
						// the dialog, not reuse a dismissed one.
						fLearnMoreDialog = null;
					}
				});
			}
			
			fLearnMoreDialog.show();
			
			isHandled = true;
		} else if ((fUserAgreementTextView == view)
				|| (fPrivacyPolicyTextView == view)) {
			String urlToDisplay;
			if (fUserAgreementTextView == view) {
				urlToDisplay = kUserAgreementUrl;
			} else {
				urlToDisplay = kPrivacyPolicyUrl;
			}
		
			// need to create the dialog
			WebView webView = null;
			// webView stays null when a cached dialog is reused, so the spinner and page load
			// below only run for a newly built dialog.
			if (null == fWebViewDialog) {
				// create dialog
				fWebViewDialog = new Dialog(ARegistrationActivity.this, R.style.whitescreen);
				fWebViewDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				fWebViewDialog.setContentView(R.layout.webview);
				fWebViewDialog.setCancelable(false);
				
				LinearLayout linearLayout = (LinearLayout)fWebViewDialog.findViewById(R.id.linearlayout);
				
				// programmatically add image view
				ImageView imageView = new ImageView(ARegistrationActivity.this);
				imageView.setImageResource(R.drawable.top);
				imageView.setAdjustViewBounds(true);
				// Views are added top to bottom: header image, web view, then OK button. The web
				// view gets the fixed height fWebViewHeight worked out in onCreate.
				linearLayout.addView(imageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// programmatically add web view
				webView = new WebView(ARegistrationActivity.this);
				webView.getSettings().setJavaScriptEnabled(true);
				linearLayout.addView(webView, ViewGroup.LayoutParams.FILL_PARENT, fWebViewHeight);
				
				Button okButton = new Button(ARegistrationActivity.this);
				okButton.setBackgroundResource(R.drawable.ok_button);
				linearLayout.addView(okButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// addView with a width and height has already attached LinearLayout params. The
				// null check is only a fallback before gravity and the top margin are set.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)okButton.getLayoutParams();
				if (null == layoutParams) {
					layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
				layoutParams.setMargins(0, fTopButtonMargin, 0, 0);
				okButton.setLayoutParams(layoutParams);
				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						fWebViewDialog.dismiss();
						// Clearing the field means the next link touch builds a new dialog and
						// loads the URL chosen for that touch.
						fWebViewDialog = null;
					}
				});
				
			}
						
			// The dialog is shown first so the spinner below appears on top of it while the page
			// loads.
			fWebViewDialog.show();
			
			if (null != webView) {
				// display progress dialog
				ProgressDialog progressDialog = new ProgressDialog(webView.getContext());
	            progressDialog.setMessage("");
	            progressDialog.setIndeterminate(true);
	            progressDialog.setCancelable(false);
	            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            try {
	            	progressDialog.show();
	            } catch (Throwable t) {
	            	// we can just show the web page without the progress dialog
	            }
			
				// create custom web view client and set the dialog
				AWebViewProgressClient webClient = new AWebViewProgressClient(progressDialog);
				webView.setWebViewClient(webClient);
				
				// load the url to be displayed
				webView.loadUrl( urlToDisplay );
			}
			
			isHandled = true;
		}
		// Returning false lets other touch handling run normally for any view other than the three
		// links.
		return isHandled;
	}
	
	/**
	 * Helper class to facilitate the submission of the registration request.  Used
	 * to provide screen updates appropriately.
	 */
	private class ARegistrationThread extends Thread {
		
		/** String to hold the result message for displaying after registration responsed. */
		private String fRegistrationMsg;
		
		/** Handler to update UI after the web service request is processed. */
		private Handler handler = new Handler() {
			
			/**
			 * {@inheritDoc}
			 */
	        @Override 
	        public void handleMessage(Message msg) {
	        	// dismiss progress dialog
	        	fProgressDialog.dismiss();
	        	
	        	// run() sets fRegistrationMsg on both paths before sending the message, so by the
	        	// time this runs it is never null.
	        	if (null != fRegistrationMsg) {
	        		AlertDialog.Builder builder = new AlertDialog.Builder(ARegistrationActivity.this);
		            builder.setMessage(fRegistrationMsg)
		                .setCancelable(false)
		                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		            			// Close the registration screen after it has been successful.
		                    	if (fRegistrationSuccess) {
		                    		// Closing after a success returns to ATipsterActivity, which
		                    		// then opens the tab screen. After a failure the form stays
		                    		// open so the user can retry.
		                    		finish();
		                    	}
		                    }
		            });
		            AlertDialog alert = builder.create();
		            alert.show();
	        	}
	        }
	    };
		
		/** First name as entered by user. */
		private String fFirstName;
		
		/** Last name as entered by user. */
		private String fLastName;
		
		/** Email address as entered by user. */
		private String fEmail;
		
		
		/**
		 * Constructor.
		 * 
		 * @param pFirstName First name that was entered by the user
		 * @param pLastName Last name that was entered by the user
		 * @param pEmail Email address that was entered by the user
		 */
		public ARegistrationThread(String pFirstName, String pLastName, String pEmail) {
			// The values are copied from the form on the UI thread, so run() never reads views
			// from the worker thread.
			fFirstName = pFirstName;
			fLastName = pLastName;
			fEmail = pEmail;
		}
		
		/**
		 * Thread method called when it is time to send the registration request.
		 */
		@Override
		public void run() {
			// Submit registration request and read response.
			StringBuffer reqUrl = new StringBuffer(kBaseRegistrationURL);
			// The query is built in a fixed order. Example: first name "Ann" and last name "Lee
			// Roy" give
			// "...api_process.asp?app=YOUR_APP_ID&fname=Ann&lname=Lee+Roy&email=...&device=Android",
			// since URLEncoder turns spaces into "+".
			reqUrl.append(kRegistrationAppCodeKey);
			reqUrl.append("&");
			reqUrl.append(kRegistrationFirstNameKey);
			reqUrl.append("=");
			reqUrl.append(URLEncoder.encode(fFirstName));
			reqUrl.append("&");
			reqUrl.append(kRegistrationLastNameKey);
			reqUrl.append("=");
			reqUrl.append(URLEncoder.encode(fLastName));
			reqUrl.append("&");
			reqUrl.append(kRegistrationEmailKey);
			reqUrl.append("=");
			reqUrl.append(URLEncoder.encode(fEmail));
			reqUrl.append("&");
			reqUrl.append(kRegistrationDeviceKey);
			Log.i(ARegistrationThread.class.getName(), "Registration URL: " + kBaseRegistrationURL);
			
			// Stays empty if the request or reading fails. The parse below then fails and the
			// result is treated as an error.
			String respCode = "";
			BufferedReader inputReader = null;
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet();
				HttpResponse httpResponse;
				HttpEntity entity;
								
				// set the uri for the request
				httpGet.setURI( new URI(reqUrl.toString()) );

				// get the response
				httpResponse = client.execute( httpGet );
				entity = httpResponse.getEntity();

				// initialize buffered reader so we can read in
				// the results from the response
				inputReader = new BufferedReader(
						new InputStreamReader(entity.getContent())
				);

				// read the response line by line
				String line;
				StringBuffer buffer = new StringBuffer();
				// Lines are joined with no separator, so a body of "1" followed by a newline
				// becomes "1".
				while (null != (line = inputReader.readLine())) {
					buffer.append(line);
				}
				respCode = buffer.toString();
			} catch (Exception eExec) {
				Log.e(ARegistrationThread.class.getName(),
					"Exception caught submitting registration request: " + eExec.toString());
			} finally {
				// The reader is closed in finally, so the response stream is released even after a
				// failed read.
				if (null != inputReader) {
					try {
						inputReader.close();
					} catch (IOException ioe) {
						Log.e(ARegistrationThread.class.getName(),
								"IOException caught closing input stream: " + ioe.toString());
					}
				}
			}
			
			// -1 is the fallback when the body is not an integer.
			int respCodeAsInt = -1;
			try {
				respCodeAsInt = Integer.parseInt(respCode.trim());
			} catch (NumberFormatException nfe) {
				Log.e(ARegistrationActivity.class.getName(),
					"NumberFormatException caught parsing response code: " + respCode);
			}
			
			// Analyze the response for the request.  The type of success or failure
			// will determine the message that ultimately gets displayed to the user.
			fRegistrationSuccess = false;
			// Only a positive integer counts as success. For example, " 42 " trims to 42 and
			// succeeds, while "0", "-3", "OK" or an empty body all show the error message.
			if (respCodeAsInt <= 0) {
				fRegistrationMsg = "An error was encountered submitting your registration request.  Please make sure you have network connectivity and try again.";
			} else {
				// Successfully registered!
	        	fRegistrationSuccess = true;
	        	fRegistrationMsg = "Thank you for joining the Example Publisher Mobile User Group.  You will hear from us shortly about how you can provide your opinion and feedback about our mobile products.";
	            
	        	// Success!  Capture the user name and email address and save them in the
	        	// application preferences so they are pre-populated during future tip submission.
	        	SharedPreferences fAppPreferences = getSharedPreferences(
	        			ATipsterActivity.kAppPreferences, 
	        			Context.MODE_PRIVATE);
	        	// Stores the name as first and last name joined by one space, plus the email,
	        	// under ATipsterActivity's preference file and keys.
	        	SharedPreferences.Editor prefEditor = fAppPreferences.edit();
	        	prefEditor.putString(ATipsterActivity.kUserNameKey, fFirstName + " " + fLastName);
	        	prefEditor.putString(ATipsterActivity.kUserEmailKey, fEmail);
	        	// commit() writes synchronously, which is acceptable here because run() is on the
	        	// worker thread, not the UI thread.
	        	prefEditor.commit();
			}
			
			// We have now figured out what to display in the message dialog.  Send a
			// message to update UI.
			handler.sendEmptyMessage(0);
		}
	}
}
