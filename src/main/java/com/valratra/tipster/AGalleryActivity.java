/*
 * Opens the system picker for images in external storage as soon as it is created. It then passes
 * the chosen image's result Intent back to whoever started this activity, and closes itself.
 */
package com.valratra.tipster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

public class AGalleryActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// start gallery
		Intent galleryIntent = new Intent(
                Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// ATipsterActivity.kRegistrationReturnCode is reused as this request code, so
		// onActivityResult must check for the same constant.
		startActivityForResult(galleryIntent, ATipsterActivity.kRegistrationReturnCode);
		
	}
	
	/**
	 * Receives the result of choosing a picture from the gallery.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		if (ATipsterActivity.kRegistrationReturnCode == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// The picker's Intent, which carries the chosen image's URI, is forwarded
				// unchanged as this activity's result.
				setResult(Activity.RESULT_OK, data);
				finish();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}
	}

}
