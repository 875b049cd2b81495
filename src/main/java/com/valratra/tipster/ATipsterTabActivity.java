/*
 * Builds the main two-tab screen: a "Tip" tab that hosts ATipSubmissionActivity and an "About Us"
 * tab that hosts AAboutActivity. An optional image path from the launching Intent is passed on to
 * the Tip tab's Intent. It starts on the Tip tab, paints every tab indicator black, and repaints
 * the selected tab black on each tab change. It also turns off the tab strip.
 */
package com.valratra.tipster;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

public class ATipsterTabActivity extends TabActivity {
    	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tablayout);
        
        // get the image path
        String imagePath = this.getIntent().getStringExtra(ATipsterActivity.kImagePathKey);
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, ATipSubmissionActivity.class);

        // pass the image path to the activity
        if (null != imagePath) {
        	// Only added when the launching Intent carried a path, so ATipSubmissionActivity sees
        	// the extra missing otherwise.
        	Log.i(ATipsterTabActivity.class.getName(), "Adding imagePath to ATipSubmissionActivity extras");
        	intent.putExtra(ATipsterActivity.kImagePathKey, imagePath);
        }
        
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("tip").setIndicator("Tip",
                res.getDrawable(R.drawable.tab_tip))
                .setContent(intent);
        // Tabs are indexed in the order they are added: "tip" is 0 and "about" is 1.
        tabHost.addTab(spec);

        // Do the same for the other tabs
        
        intent = new Intent().setClass(this, AAboutActivity.class);
        spec = tabHost.newTabSpec("about").setIndicator("About Us",
                res.getDrawable(R.drawable.tab_about))
                .setContent(intent);
        tabHost.addTab(spec);
                      
        // Each tab change paints the newly selected indicator black, the same colour setTabColor
        // gives every tab.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				int currentTabNumber = tabHost.getCurrentTab();
				tabHost.getTabWidget().getChildAt(currentTabNumber).setBackgroundColor(Color.BLACK);
				
			}
		});
        
        tabHost.getHeight();
        
        // Selecting tab 0 before setTabColor makes getCurrentTab() point at the Tip indicator when
        // the colours are applied.
        tabHost.setCurrentTab(0);
		setTabColor(tabHost);
		tabHost.getTabWidget().setStripEnabled(false);
    }
    
    /**
     * First paints every indicator in the TabWidget black, then paints the current tab's indicator
     * black too. The TabHost must already have its tabs added.
     */
    public static void setTabColor(TabHost tabhost) {
    	for(int i=0;i<tabhost.getTabWidget().getChildCount();i++) {
            tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.BLACK);   //unselected
        }
    	tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.BLACK); // selected
    }

}
