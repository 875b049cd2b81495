/*
 * Checks the tab screen reached through the intro: two tabs, Tip and About Us, each with its
 * label, icon and activity, switching on tap. Its openTabs helper is how the other test classes
 * reach the tab screen; it returns the controller so callers can also pause or destroy it.
 */
package com.valratra.tipster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.valratra.tipster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ATipsterTabActivityTest {

    /** Opens the tab screen from the app's start, through the intro's OK. */
    static ActivityController<? extends Activity> openTabs() {
        // Launch, wait the second the splash takes, then the intro's OK asks for the tab screen,
        // which controlNext starts and hands over with its lifecycle.
        Host.launch();
        Host.wait(1000);
        Host.latestDialog().findViewById(R.id.buttonok).performClick();
        return Host.controlNext();
    }

    @Test
    public void showsTipAndAboutUsTabsEachWithItsActivity() {
        TabActivity tabs = (TabActivity) openTabs().get();
        TabWidget strip = tabs.getTabWidget();
        assertEquals(2, strip.getTabCount());
        assertTab(strip, 0, "Tip", R.drawable.tab_tip);
        assertTab(strip, 1, "About Us", R.drawable.tab_about);
        assertTrue(tabs.getCurrentActivity() instanceof ATipSubmissionActivity);
        assertTrue(tabs.getCurrentActivity().findViewById(R.id.submitbutton).isShown());

        strip.getChildTabViewAt(1).performClick();
        assertTrue(tabs.getCurrentActivity() instanceof AAboutActivity);
        assertTrue(tabs.getCurrentActivity().findViewById(android.R.id.list).isShown());
        strip.getChildTabViewAt(0).performClick();
        assertTrue(tabs.getCurrentActivity() instanceof ATipSubmissionActivity);
    }

    /**
     * Title and icon are found by the platform ids within the tab's view; the icon is compared by
     * the resource id its drawable came from.
     */
    private static void assertTab(TabWidget strip, int index, String label, int icon) {
        assertEquals(label, ((TextView) strip.getChildTabViewAt(index).findViewById(android.R.id.title)).getText());
        ImageView iconView = strip.getChildTabViewAt(index).findViewById(android.R.id.icon);
        assertTrue(iconView.isShown());
        assertEquals(icon, shadowOf(iconView.getDrawable()).getCreatedFromResId());
    }
}
