/*
 * Checks that the About tab lists exactly two entries and that clicking each one starts a screen
 * whose first content view shows that entry's string resource.
 */
package com.valratra.tipster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valratra.tipster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AAboutActivityTest {

    @Test
    public void aboutValratraAndPrivacyPolicyEachOpenTheirScreen() {
        TabActivity tabs = (TabActivity) ATipsterTabActivityTest.openTabs().get();
        tabs.getTabHost().setCurrentTab(1);
        Activity about = tabs.getCurrentActivity();
        ListView list = about.findViewById(android.R.id.list);
        // Waiting zero milliseconds runs the main thread's pending work, so the list has laid out
        // its rows before they are counted.
        Host.wait(0);
        assertEquals(2, list.getChildCount());

        String[][] items = { { "About Valratra", about.getString(R.string.about_valratra) },
                { "Privacy Policy", about.getString(R.string.privacy_policy) } };
        for (int position = 0; position < items.length; position++) {
            TextView item = (TextView) list.getChildAt(position);
            assertEquals(items[position][0], item.getText());
            // The row's position doubles as its id in the simulated click.
            list.performItemClick(item, position, position);
            // The click only asks for an activity; starting the next requested one makes it the
            // screen to inspect.
            Activity screen = Host.startNext();
            // The screen's layout root sits as the first child of android.R.id.content and must be
            // a TextView for this cast.
            TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(text.isShown());
            assertEquals(items[position][1], text.getText().toString());
        }
    }
}
