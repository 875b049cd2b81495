/*
 * Acts as the launcher. It shows a splash layout, and after a 1000 ms delay it shows an intro
 * dialog unless the user turned it off. Once the dialog is dismissed, it starts the registration
 * screen or the tab screen, each for a result. When the registration screen returns, the tab
 * screen is started. When the tab screen returns, this activity finishes, so leaving the tabs ends
 * the app. The shared preferences file named here also holds the intro and registration flags and
 * the user's saved name and email.
 */
package com.valratra.tipster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import java.io.File;

public class ATipsterActivity extends Activity {
    /**
     * Request codes shared with other activities. AGalleryActivity also uses
     * kRegistrationReturnCode, and onActivityResult routes on these values.
     */
    protected static final int kRegistrationReturnCode = 9999;
    protected static final int kCameraActivityReturnCode = 1337;
    protected static final int kTabActivityReturnCode = 8888;
    protected static final String kImagePathKey = "ImagePathKey";
    /** java.io.File used to store the image captured by the camera. */
	private File fImageFile;
	
	/**
	 * Preference file and keys shared across the app. ARegistrationActivity writes the user name
	 * and email under these keys.
	 */
	public static final String kAppPreferences = "ApplicationPreferences";    
	public static final String kDisplayIntroKey = "DisplayIntro";
    public static final String kDisplayRegistrationKey = "DisplayRegistration";
    public static final String kUserNameKey = "UserName";
    public static final String kUserEmailKey = "UserEmail";
    private Dialog fIntroScreenDialog;
    private Button fOkButton;
    private Button fDontShowButton;
	public SharedPreferences fAppPreferences;	
	
	// If set to true, display the registration screen on first startup.
	private static boolean kShowRegistrationOnFirstStartup = false;
	
	/**
	 * Holds this instance so the delayed Runnable and the dialog listeners can check isFinishing()
	 * and call finish().
	 */
	private ATipsterActivity fActivity;
	private Handler fHandler;
	
	// Milliseconds to leave the Splash Screen visible
	private static final int kSplashScreenDelayTime = 1000; 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        fActivity = this;
        
        fAppPreferences = getSharedPreferences(kAppPreferences, Context.MODE_PRIVATE);

        // After one second, invoke the Runnable
        fHandler = new Handler();
        // The intro dialog appears only after the splash has been visible for
        // kSplashScreenDelayTime ms.
        fHandler.postDelayed(new Runnable() {
        	 
            public void run() {
            	// Skips the dialog if the user left during the splash, so no dialog is shown on a
            	// finishing activity.
            	if (!fActivity.isFinishing()) {
            		displayIntroDialog();
            	}
            }
        }, kSplashScreenDelayTime);
               
    }    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A rotation destroys this activity during the splash screen, and the new one posts its own
    	// callback, so this one must not run.
    	fHandler.removeCallbacksAndMessages(null);
    }
    
	/**
	 * The registration screen returns through this request code whatever its result, so both "No
	 * thanks" and a completed sign-up lead on to the tab screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check if we are returning from the registration screen
		if (kRegistrationReturnCode == requestCode) {

			// check if we captured the image or if it came from the gallery
			String imagePath = null;
			// fImageFile is never set in this class, so imagePath stays null unless that changes.
			if (null != this.fImageFile) {
				
				// now attempt to get the path of the picture
				File imageFile = new File(this.fImageFile.getAbsolutePath());
				// An image path is passed on only when the file exists on disk.
				if (imageFile.exists()) {
					
					// save path
					imagePath = this.fImageFile.getAbsolutePath();
				}
			}

			// create the tab activity intent and add the path of the image to
			// the intent if present
			Intent tabActivityIntent = new Intent(this, ATipsterTabActivity.class);
			if ((null != imagePath)) {
				tabActivityIntent.putExtra(kImagePathKey, imagePath);
			}

			// startup tab activity
			startActivityForResult(tabActivityIntent, kTabActivityReturnCode);

		} else if (kTabActivityReturnCode == requestCode) {
			// close this activity once the tab activity returns
			finish();
		}
	}
    
  
	/**
	 * Started for a result so that its return reaches onActivityResult and finishes this activity.
	 */
	private void displayTipActivity() {
				
		Intent newActivity = new Intent().setClass(this, ATipsterTabActivity.class);
        startActivityForResult(newActivity, kTabActivityReturnCode);
	}
  	
    /**
     * Reads the intro flag, which defaults to true, so first runs show the dialog. When the user
     * has turned it off, the tab screen opens right away.
     */
    private void displayIntroDialog() {
             	
    	// Check preference to see if we want to display this intro screen
    	if (fAppPreferences.getBoolean(kDisplayIntroKey, true)) {
        	fIntroScreenDialog = new Dialog(ATipsterActivity.this, R.style.introscreen);
    		fIntroScreenDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    		fIntroScreenDialog.setContentView(R.layout.introscreen);
    		// Cancelling with the back key finishes the whole activity, not just the dialog.
    		fIntroScreenDialog.setCancelable(true);
    		fIntroScreenDialog.setOnCancelListener(new OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					fActivity.finish();					
				}
			});
    		
    		// The buttons are looked up after setContentView, so findViewById on the dialog can
    		// find them in the introscreen layout.
    		fIntroScreenDialog.show();

    		// This button takes the user to the next page 
    		fOkButton = (Button)fIntroScreenDialog.findViewById(R.id.buttonok);
    		fOkButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dismissIntroDialog();
    				
    			}
    		});
    		
    		// This button unsets displayIntro Preference and takes user to next page
    		fDontShowButton = (Button)fIntroScreenDialog.findViewById(R.id.buttondontshow);
    		fDontShowButton.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    	        	// Disable the intro screen
    				SharedPreferences.Editor prefEditor = fAppPreferences.edit();
    				
    				// The preference is saved before the dialog is dismissed, so later launches
    				// skip the intro.
    				prefEditor.putBoolean(kDisplayIntroKey, false);
    				prefEditor.commit();
    				
    				dismissIntroDialog();
    			}
    		});
    		
        } else {
        	displayTipActivity();
        }
    }

    
    private void dismissIntroDialog() {
    	// Get rid of the Intro Screen
		if (null != fIntroScreenDialog) {
			fIntroScreenDialog.dismiss();
			fIntroScreenDialog = null;
		}
		
		// Determine whether we need to display the registration screen to the user. This will
		// only happen on first startup.
		if ((kShowRegistrationOnFirstStartup) &&
				fAppPreferences.getBoolean(kDisplayRegistrationKey,  true)) {
			
			
			// Turn off so we don't display this again.
			SharedPreferences.Editor prefEditor = fAppPreferences.edit();
			// The flag is cleared before the registration screen starts, so it is offered at most
			// once even if the user leaves it without signing up.
			prefEditor.putBoolean(kDisplayRegistrationKey, false);
			prefEditor.commit();
			
			// Startup the registration screen.
			Intent newActivity = new Intent(this, ARegistrationActivity.class);
			startActivityForResult(newActivity, kRegistrationReturnCode);
			
			
		} else {
			// While kShowRegistrationOnFirstStartup is false, this branch always runs.
			displayTipActivity();
		}
    	
    }
}
