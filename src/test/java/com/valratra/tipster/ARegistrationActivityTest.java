/*
 * Drives the registration screen: the order of its field checks, the server call through Sign Me
 * Up, No Thanks, the Learn More dialog and the two web-page dialogs. Each test builds a fresh
 * screen, fills it with helpers that reuse the tip-form test's typing helper, and reads results
 * through Host.alertAfter, which taps the button, waits for the alert, taps its OK and returns the
 * message. A successful sign-up is checked both in the registrations file and in the tip form of a
 * newly opened tab screen.
 */
package com.valratra.tipster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.valratra.tipster.host.Host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ARegistrationActivityTest {

    /**
     * Rebuilt before every test, so no state carries over between tests.
     */
    private Activity fScreen;

    @Before
    public void openTheRegistrationScreen() {
        fScreen = Robolectric.buildActivity(ARegistrationActivity.class).setup().get();
    }

    private void fillIn(String firstName, String lastName, String email, boolean agree) {
        ATipSubmissionActivityTest.type(fScreen, R.id.firstName, firstName);
        ATipSubmissionActivityTest.type(fScreen, R.id.lastName, lastName);
        ATipSubmissionActivityTest.type(fScreen, R.id.email, email);
        ((CheckBox) fScreen.findViewById(R.id.agreeToTerms)).setChecked(agree);
    }

    /**
     * Returns the text of the alert that Sign Me Up brings, after dismissing it with OK.
     */
    private String signUp() throws InterruptedException {
        return Host.alertAfter(fScreen.findViewById(R.id.buttonsignmeup));
    }

    private void touch(int view) {
        // Sends a lone ACTION_DOWN at (1,1) through touch dispatch; with no ACTION_UP no click
        // follows, so only a handler of the down event reacts.
        fScreen.findViewById(view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void signMeUpRegistersSavesTheNameAndEmailForTheTipFormAndCloses() throws Exception {
        // The nanoTime suffix makes the address unique, so the contains check finds this run's
        // line even though the file keeps lines from earlier runs.
        String email = "jo" + System.nanoTime() + "@example.com";
        fillIn("Jo", "Smith", email, true);
        assertTrue(signUp().startsWith("Thank you for joining"));
        assertTrue(fScreen.isFinishing());
        // Each registration is one tab-separated line: app id, first name, last name, email and
        // platform.
        assertTrue(Files.readAllLines(Paths.get("target/stubs/registrations.txt"))
                .contains("YOUR_APP_ID\tJo\tSmith\t" + email + "\tAndroid"));

        // A fresh launch of the tab screen reads what the registration saved, joining the names as
        // "first last" in the Submitted By field.
        Activity tip = ((TabActivity) ATipsterTabActivityTest.openTabs().get()).getCurrentActivity();
        assertEquals("Jo Smith", ATipSubmissionActivityTest.text(tip, R.id.name));
        assertEquals(email, ATipSubmissionActivityTest.text(tip, R.id.email));
    }

    @Test
    public void signMeUpChecksFirstNameLastNameEmailAndAgreementInThatOrder() throws Exception {
        // A first name of one space counts as missing, and only the first failing check is
        // reported, so the bad email is not mentioned yet.
        fillIn(" ", "", "jo@", false);
        assertEquals("Please provide your first name for the registration.", signUp());
        fillIn("Jo", " ", "jo@", false);
        assertEquals("Please provide your last name for the registration.", signUp());
        // "jo@" has no domain and fails the address check once both names are present.
        fillIn("Jo", "Smith", "jo@", false);
        assertEquals("Please provide a valid email address.", signUp());
        fillIn("Jo", "Smith", "jo@example.com", false);
        assertEquals("You must agree to the terms of service before submitting the registration.", signUp());
        // No rejected attempt closes the screen.
        assertFalse(fScreen.isFinishing());
    }

    @Test
    public void withoutTheServerSignUpShowsTheErrorAndTheScreenStays() throws Exception {
        fillIn("Jo", "Smith", "jo@example.com", true);
        // Every connection is sent to a closed local port; the finally block gives the network
        // back so later tests are unaffected even when the assertion fails.
        Host.networkOff();
        try {
            assertEquals("An error was encountered submitting your registration request.  Please make sure you have network connectivity and try again.", signUp());
        } finally {
            Host.networkOn();
        }
        assertFalse(fScreen.isFinishing());
    }

    @Test
    public void noThanksClosesTheScreen() {
        fScreen.findViewById(R.id.buttonnothanks).performClick();
        assertTrue(fScreen.isFinishing());
    }

    @Test
    public void learnMoreOpensItsDialogWhoseOkClosesIt() {
        touch(R.id.learnMore);
        Dialog learnMore = Host.latestDialog();
        assertTrue(learnMore.isShowing());
        learnMore.findViewById(R.id.buttonok).performClick();
        assertFalse(learnMore.isShowing());
    }

    @Test
    public void userAgreementAndPrivacyPolicyOpenTheWebViewDialogWhoseProgressEndsWithThePage() {
        int[] links = { R.id.userAgreement, R.id.privacyPolicy };
        String[] urls = { "http://www.publisher.example/customer-service/user-agreement/index.htm",
                "http://www.publisher.example/customer-service/privacy/index.htm" };
        for (int link = 0; link < links.length; link++) {
            touch(links[link]);
            Dialog progress = Host.latestDialog();
            assertTrue(progress.isShowing());
            // The touch shows the page dialog first and the progress dialog over it, so the page
            // dialog is second from last among those shown.
            Dialog page = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
            LinearLayout layout = page.findViewById(R.id.linearlayout);
            // In the page's linearlayout, child 1 is the WebView and child 2 the control that
            // closes the dialog.
            WebView web = (WebView) layout.getChildAt(1);
            assertEquals(urls[link], shadowOf(web).getLastLoadedUrl());

            // The page finishes loading.
            shadowOf(web).getWebViewClient().onPageFinished(web, urls[link]);
            // Finishing the page is what dismisses the progress dialog.
            assertFalse(progress.isShowing());
            layout.getChildAt(2).performClick();
            assertFalse(page.isShowing());
        }
    }
}
