/*
 * Shows the About tab's list of two entries and opens a separate screen for whichever one is
 * tapped. The entry's position in the list decides which screen starts.
 */
package com.valratra.tipster;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AAboutActivity extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

        // About options
        String[] values = new String[] { "About Valratra", "Privacy Policy" };
        // The layout must contain a ListView with id android.R.id.list, as ListActivity requires,
        // or setListAdapter has nowhere to show the rows.
        setContentView(R.layout.about);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            R.layout.about_list_item, android.R.id.text1, values);
        setListAdapter(adapter);        
    }
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions follow the order of the values array, so 0 is "About Valratra" and 1 is
        // "Privacy Policy". Any other position is ignored, so a new entry needs a new case here.
        switch (position) {
            case 0:
                // About Valratra Activity
                Intent aboutValratraIntent = new Intent(this, AAboutValratraActivity.class);
                startActivity(aboutValratraIntent);
                break;
            case 1:
                // Privacy policy page
                Intent privacyPolicyIntent = new Intent(this, APrivacyPolicyActivity.class);
                startActivity(privacyPolicyIntent);
                break;
        }
        
    }
}
