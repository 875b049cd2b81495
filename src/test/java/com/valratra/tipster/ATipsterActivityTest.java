/*
 * Checks the launch screen: the splash background, the intro dialog at exactly one second, OK and
 * Don't Show both opening the tab screen, Don't Show lasting over later launches, a rotation that
 * still yields one intro, and Back on the intro closing the app. Time passes only when Host.wait
 * idles the main looper, so every delay is stepped through exactly.
 */
package com.valratra.tipster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.valratra.tipster.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ATipsterActivityTest {

    private Activity fApp;

    /**
     * One second after launch the intro is the latest dialog shown.
     */
    private Dialog launchToIntro() {
        fApp = Host.launch();
        Host.wait(1000);
        return Host.latestDialog();
    }

    @Test
    public void showsTheSplashScreenThenTheIntroDialogAfterOneSecond() {
        long start = SystemClock.uptimeMillis();
        fApp = Host.launch();
        ViewGroup content = fApp.findViewById(android.R.id.content);
        assertEquals(R.drawable.splashscreen, shadowOf(content.getChildAt(0).getBackground()).getCreatedFromResId());
        // Waits until 999 ms after start: a launch that took 3 ms of clock leaves 996 to wait, and
        // still no dialog may show.
        Host.wait((int) (start + 999 - SystemClock.uptimeMillis()));
        assertNull(Host.latestDialog());

        // One more millisecond reaches 1000, when the intro appears.
        Host.wait(1);
        Dialog intro = Host.latestDialog();
        assertTrue(intro.isShowing());
        assertTrue(intro.findViewById(R.id.buttonok).isShown());
        assertTrue(intro.findViewById(R.id.buttondontshow).isShown());
    }

    @Test
    public void okOpensTheTabScreenAndTheIntroShowsAgainNextTime() {
        Dialog intro = launchToIntro();
        intro.findViewById(R.id.buttonok).performClick();
        assertFalse(intro.isShowing());
        assertTrue(Host.startNext() instanceof ATipsterTabActivity);

        assertTrue(launchToIntro().isShowing());
    }

    @Test
    public void dontShowAgainOpensTheTabScreenAndLaterLaunchesGoStraightToIt() {
        launchToIntro().findViewById(R.id.buttondontshow).performClick();
        assertTrue(Host.startNext() instanceof ATipsterTabActivity);

        // The second launch must show no new dialog, so the latest stays the one from the first
        // launch.
        Dialog first = Host.latestDialog();
        fApp = Host.launch();
        Host.wait(1000);
        assertEquals(first, Host.latestDialog());
        assertTrue(Host.startNext() instanceof ATipsterTabActivity);
    }

    @Test
    public void rotatingDuringTheSplashScreenShowsTheIntroOnceOnTheNewScreen() {
        ActivityController<ATipsterActivity> splash = Robolectric.buildActivity(ATipsterActivity.class).setup();
        Host.wait(500);
        // The recreate comes 500 ms in; 500 ms later, a full second after the first screen, no
        // dialog may show, and after 500 more exactly one has shown in all.
        splash.recreate();
        Host.wait(500);
        assertNull(Host.latestDialog());
        Host.wait(500);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backOnTheIntroClosesTheApp() {
        launchToIntro().onBackPressed();
        // Closing goes through posted work, which waiting zero milliseconds runs.
        Host.wait(0);
        assertTrue(fApp.isFinishing());
    }
}
