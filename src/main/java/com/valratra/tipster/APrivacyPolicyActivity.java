/*
 * Shows the privacy policy screen by making the privacy_policy layout the activity's whole
 * content.
 */
package com.valratra.tipster;

import android.app.Activity;
import android.os.Bundle;

public class APrivacyPolicyActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);        
    }
}
