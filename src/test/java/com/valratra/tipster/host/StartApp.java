/*
 * Drives the app through Host in the order a user would: launch, a one-second wait, a click on the
 * dialog's OK button, then the activity that click starts. After each step it dumps that window's
 * decor view as an indented tree of the views that are shown.
 */
package com.valratra.tipster.host;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valratra.tipster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric from its launcher activity and prints each screen that a user sees
 * on the way to the tip form: the splash screen, the intro dialog a second later, then, after its
 * OK, the tab screen. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity app = Host.launch();
        print("Splash screen", app.getWindow().getDecorView(), "");
        // Host.latestDialog() is read only after this wait, because the intro dialog appears only
        // after it.
        Host.wait(1000);
        print("Intro dialog", Host.latestDialog().getWindow().getDecorView(), "");
        Host.latestDialog().findViewById(R.id.buttonok).performClick();
        // The cast throws ClassCastException if the activity started next is not a TabActivity.
        TabActivity tabs = (TabActivity) Host.startNext();
        print("Tab screen", tabs.getWindow().getDecorView(), "");
    }

    private static void print(String title, View view, String indent) {
        // Only the top call passes a title, and recursive calls pass null, so each screen prints
        // one heading.
        if (title != null) {
            System.out.println("== " + title);
        }
        // Returning here skips the view's whole subtree as well, so hidden or gone views and their
        // children never print.
        if (!view.isShown()) {
            return;
        }
        // Ids of 0 or below, such as View.NO_ID (-1), get no name, because getResourceEntryName
        // throws for ids it can't find.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                // Each level adds two spaces, so a view three levels below the decor view prints
                // with six.
                print(null, ((ViewGroup) view).getChildAt(child), indent + "  ");
            }
        }
    }
}
