/*
 * Drives the tip form in the Tip tab: picking or taking a picture, the five-face anger meter, the
 * zoomed preview, removing the picture, the order of submit's checks, draft saving, and sending to
 * the tip server. Every test reaches the form by launching the app through the intro and then
 * installs Host's media store, whose one held path answers the form's picture queries. Gallery and
 * camera requests go through Host, which starts the requested activity or hands a result back, and
 * submit returns the text of the alert that the button brings after tapping its OK. Sent tips are
 * found by caption among the folders under target/stubs/tips.
 */
package com.valratra.tipster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.valratra.tipster.host.Host;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ATipSubmissionActivityTest {

    /**
     * The alert that submit gives while no picture is attached; it is the first check, so it also
     * shows after a removal.
     */
    private static final String kNoPicture = "Please include either an image from your gallery or a new picture to complete your submission.";

    /**
     * Kept so a test can pause and destroy the tab screen, and the tip form with it, to exercise
     * the draft.
     */
    private ActivityController<? extends Activity> fTabScreen;
    private TabActivity fTabs;
    private Activity fTip;

    @Before
    public void openTheTipTab() {
        fTabScreen = ATipsterTabActivityTest.openTabs();
        fTabs = (TabActivity) fTabScreen.get();
        fTip = fTabs.getCurrentActivity();
        // The held path is static, so each test starts with an empty store rather than a picture
        // left by an earlier test.
        Host.MediaStore.install();
    }

    /** Taps Attach, and the gallery picks the picture from the media store. */
    private static void attach(Activity tip, File picture) {
        tip.findViewById(R.id.attachpicture).performClick();
        pick(tip, Host.MediaStore.hold(picture.getPath()));
    }

    /**
     * The click starts an activity of the app, which itself asks for ACTION_PICK on external
     * images; that pick's result goes back to it, and once it has finished, its own result is
     * handed to the form.
     */
    private static void pick(Activity tip, Uri picked) {
        Activity gallery = Host.startNext();
        Intent pick = Host.nextIntent();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        Host.answer(gallery, pick, Activity.RESULT_OK, new Intent().setData(picked));
        Host.returnResult(tip, gallery);
    }

    /**
     * Also used by the registration test, which shares the email field id.
     */
    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static String text(Activity activity, int field) {
        return ((EditText) activity.findViewById(field)).getText().toString();
    }

    /**
     * Gives the resource id that the view's drawable was created from, so lit and unlit faces
     * compare as plain ids.
     */
    private static int drawn(Activity activity, int view) {
        return shadowOf(((ImageView) activity.findViewById(view)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A shown preview and a hidden Attach button together mean the form holds a picture.
     */
    private static void assertPreviewOf(Activity tip, int width, int height) {
        ImageView preview = tip.findViewById(R.id.previewpicture);
        assertTrue(preview.isShown());
        assertFalse(tip.findViewById(R.id.attachpicture).isShown());
        // The preview is decoded at the smallest halving that still covers 70x58: an eighth here.
        Bitmap bitmap = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // For 640x480 the preview is 80x60; one more halving would give 40x30, under 70x58, and
        // the division drops any remainder.
        assertEquals(width / 8, bitmap.getWidth());
        assertEquals(height / 8, bitmap.getHeight());
    }

    /**
     * The alert is awaited rather than read at once, since sending can finish off the main thread.
     */
    private String submit() throws InterruptedException {
        return Host.alertAfter(fTip.findViewById(R.id.submitbutton));
    }

    /**
     * Parallel arrays indexed by face 0 to 4: the face's view, its lit and unlit drawables, and
     * the speech bubble shown when it is lit.
     */
    private static final int[] kFaces = { R.id.emoticon1, R.id.emoticon2, R.id.emoticon3, R.id.emoticon4, R.id.emoticon5 };
    private static final int[] kLit = { R.drawable.emoticon_1, R.drawable.emoticon_2, R.drawable.emoticon_3,
            R.drawable.emoticon_4, R.drawable.emoticon_5 };
    private static final int[] kOff = { R.drawable.emoticon_1_off, R.drawable.emoticon_2_off,
            R.drawable.emoticon_3_off, R.drawable.emoticon_4_off, R.drawable.emoticon_5_off };
    private static final int[] kBubbles = { R.drawable.emoticonspeech1, R.drawable.emoticonspeech2,
            R.drawable.emoticonspeech3, R.drawable.emoticonspeech4, R.drawable.emoticonspeech5 };

    /**
     * The lit index is zero-based: 2 means the third face lit, the other four unlit, and the third
     * bubble shown.
     */
    private void assertOnlyLit(int lit) {
        for (int face = 0; face < kFaces.length; face++) {
            assertEquals(face == lit ? kLit[face] : kOff[face], drawn(fTip, kFaces[face]));
        }
        assertEquals(kBubbles[lit], drawn(fTip, R.id.emoticonspeech));
    }

    @Test
    public void angerMeterStartsOnTheMiddleFaceAndLightsOnlyTheTappedOne() {
        // The form opens with index 2, the middle face, lit.
        assertOnlyLit(2);
        fTip.findViewById(R.id.emoticon1).performClick();
        assertOnlyLit(0);
        fTip.findViewById(R.id.emoticon5).performClick();
        assertOnlyLit(4);
    }

    @Test
    public void attachFromTheGalleryPreviewsThePickedPicture() throws Exception {
        attach(fTip, Host.picture(640, 480, "png"));
        assertPreviewOf(fTip, 640, 480);
    }

    @Test
    public void aPickWithoutAMediaStorePathUsesTheUrisOwnPath() throws Exception {
        File picture = Host.picture(640, 480, "png");
        fTip.findViewById(R.id.attachpicture).performClick();
        pick(fTip, Uri.parse("content://media" + picture.getPath()));
        assertPreviewOf(fTip, 640, 480);
    }

    @Test
    public void takePictureHasTheCameraWriteATimeStampedJpegInPicturesAndPreviewsIt() throws Exception {
        // Storage must be mounted for the form to choose a file for the camera to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long before = System.currentTimeMillis();
        fTip.findViewById(R.id.takepicture).performClick();
        Intent capture = Host.nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output file comes to the camera through the media store.
        assertEquals(Host.MediaStore.hold(Host.MediaStore.held()), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The held path is the file the form asked the camera to write.
        File output = new File(Host.MediaStore.held());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.getParentFile());
        // The file name is a millisecond time stamp plus ".jpg", so 12345.jpg gives 12345, which
        // must fall between the times read before the tap and now.
        long stamp = Long.parseLong(output.getName().replace(".jpg", ""));
        assertTrue(before <= stamp && stamp <= System.currentTimeMillis());

        // The test plays the camera by writing an 800x600 jpeg to the chosen file.
        Files.copy(Host.picture(800, 600, "jpg").toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The capture returns RESULT_OK with no data intent, so the form must read the picture
        // from the file it chose itself.
        Host.answer(fTip, capture, Activity.RESULT_OK, null);
        assertPreviewOf(fTip, 800, 600);
    }

    @Test
    public void takePictureWithoutWritableStorageGivesAnAlert() {
        // A read-only card and a removed card each get their own alert.
        String[][] cases = { { Environment.MEDIA_MOUNTED_READ_ONLY, "External storage is not writable." },
                { Environment.MEDIA_REMOVED, "External storage is not available." } };
        for (String[] storage : cases) {
            ShadowEnvironment.setExternalStorageState(storage[0]);
            fTip.findViewById(R.id.takepicture).performClick();
            AlertDialog alert = (AlertDialog) Host.latestDialog();
            assertEquals(storage[1], Host.message(alert));
            Host.tap(alert, AlertDialog.BUTTON_POSITIVE);
            // After the alert's OK no camera request has been sent.
            assertNull(Host.nextIntent());
        }
    }

    @Test
    public void tappingThePreviewZoomsThePictureAndATouchClosesIt() throws Exception {
        File picture = Host.picture(640, 480, "png");
        attach(fTip, picture);
        View preview = fTip.findViewById(R.id.previewpicture);
        preview.performClick();
        preview.performClick();
        Activity zoom = Host.startNext();
        // The zoom screen asks for nothing further when it opens.
        assertNull(Host.nextIntent());
        assertEquals(picture.getPath(), zoom.getIntent().getStringExtra(ATipsterActivity.kImagePathKey));
        ImageView image = zoom.findViewById(R.id.zoomimage);
        // The screen is 320x470, so no halving still covers it.
        assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // A touch-down anywhere on the zoomed image finishes the zoom screen.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(zoom.isFinishing());
        // Handing the zoom's result back leaves the form ready, so a single click now opens the
        // zoom again.
        Host.returnResult(fTip, zoom);
        preview.performClick();
        assertTrue(Host.startNext() instanceof AZoomPreviewActivity);
    }

    @Test
    public void removePictureAsksFirstAndYesClearsThePreview() throws Exception {
        attach(fTip, Host.picture(640, 480, "png"));
        fTip.findViewById(R.id.removepicture).performClick();
        AlertDialog confirm = (AlertDialog) Host.latestDialog();
        assertEquals("Are you sure you want to remove the picture?", Host.message(confirm));
        // The negative button keeps the picture and its preview.
        Host.tap(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertPreviewOf(fTip, 640, 480);

        fTip.findViewById(R.id.removepicture).performClick();
        Host.tap((AlertDialog) Host.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // After a confirmed removal the preview hides and Attach shows again.
        assertFalse(fTip.findViewById(R.id.previewpicture).isShown());
        assertTrue(fTip.findViewById(R.id.attachpicture).isShown());
        assertEquals(kNoPicture, submit());
    }

    @Test
    public void submitReportsTheFirstMissingOfPictureCaptionNameAndEmail() throws Exception {
        // The bad email is only reported last, since the checks run picture, caption, name, then
        // email.
        type(fTip, R.id.email, "not an email");
        assertEquals(kNoPicture, submit());
        attach(fTip, Host.picture(640, 480, "png"));
        assertEquals("Please include a caption to complete your submission.", submit());
        type(fTip, R.id.tiptext, "Pothole on Main Street");
        assertEquals("Please include a Submitted By name to complete your submission.", submit());
        type(fTip, R.id.name, "Jo Smith");
        assertEquals("Please provide a valid email address.", submit());
    }

    @Test
    public void submitRefusesAPictureWhoseShorterSideIsUnder480() throws Exception {
        type(fTip, R.id.tiptext, "Pothole on Main Street");
        type(fTip, R.id.name, "Jo Smith");
        type(fTip, R.id.email, "jo@example.com");
        // Portrait and landscape are both refused: the shorter side is 479 either way, one under
        // the 480 limit.
        for (File picture : new File[] { Host.picture(479, 800, "png"), Host.picture(800, 479, "png") }) {
            attach(fTip, picture);
            assertEquals("Sorry that image is too small for us to use.", submit());
            // Each refused picture is removed, with its confirmation accepted, so the next attach
            // starts from an empty form.
            fTip.findViewById(R.id.removepicture).performClick();
            Host.tap((AlertDialog) Host.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        }
    }

    @Test
    public void theDraftIsSavedOnPauseAndRestoredOnResume() throws Exception {
        attach(fTip, Host.picture(640, 480, "png"));
        type(fTip, R.id.tiptext, "Pothole on Main Street");
        // Pausing saves the draft; destroying the screen leaves only what was saved for the next
        // launch to restore.
        fTabScreen.pause().stop().destroy();

        fTip = ((TabActivity) ATipsterTabActivityTest.openTabs().get()).getCurrentActivity();
        assertPreviewOf(fTip, 640, 480);
        assertEquals("Pothole on Main Street", text(fTip, R.id.tiptext));
    }

    /**
     * The 640x480 picture has a shorter side of exactly 480, the smallest one accepted.
     */
    private void fillIn(String caption, String email) throws IOException {
        fillIn(Host.picture(640, 480, "png"), caption, email);
    }

    private void fillIn(File picture, String caption, String email) {
        attach(fTip, picture);
        type(fTip, R.id.tiptext, caption);
        type(fTip, R.id.name, "Jo Smith");
        type(fTip, R.id.email, email);
    }

    /** The folder in which the tip server's stand-in stored the tip with this caption. */
    private static Path storedTip(String caption) throws IOException {
        try (Stream<Path> tips = Files.list(Paths.get("target/stubs/tips"))) {
            // The get fails the test with NoSuchElementException when no folder has this caption.
            return tips.filter(tip -> caption.equals(read(tip.resolve("description")))).findFirst().get();
        }
    }

    /**
     * The IOException is turned into an AssertionError so that reading fits inside the stream's
     * lambda.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void submitSendsTheScaledPictureAndFieldsToTheTipServerAndResetsTheForm() throws Exception {
        // The nanoTime suffix makes the caption unique, so storedTip finds this run's folder among
        // those left by earlier runs.
        String caption = "Pothole on Main Street " + System.nanoTime();
        fillIn(Host.picture(1800, 1350, "png"), caption, "jo@example.com");
        // The second face has index 1 and is sent as angerLevel "2", so the level sent is
        // one-based.
        fTip.findViewById(R.id.emoticon2).performClick();
        // A look at the About tab pauses the form, which saves the draft.
        fTabs.getTabHost().setCurrentTab(1);
        fTabs.getTabHost().setCurrentTab(0);
        // The draft saved on the pause must not keep the form from sending.
        assertEquals("Your tip has been submitted.", submit());

        Path tip = storedTip(caption);
        assertEquals("Jo Smith", read(tip.resolve("name")));
        assertEquals("jo@example.com", read(tip.resolve("email")));
        assertEquals("2", read(tip.resolve("angerLevel")));
        BufferedImage picture = ImageIO.read(tip.resolve("imageData").toFile());
        // 1800x1350 arrives as 1440x1080, both sides scaled by 0.8, keeping the 4:3 shape.
        assertEquals(1440, picture.getWidth());
        assertEquals(1080, picture.getHeight());
        // Still the picture: a red top row over black.
        assertTrue((picture.getRGB(720, 0) & 0xff0000) > 0x800000);
        // The middle pixel must be exactly black, while the top row is only required to be
        // strongly red.
        assertEquals(0, picture.getRGB(720, 540) & 0xffffff);

        assertFalse(fTip.findViewById(R.id.previewpicture).isShown());
        assertTrue(fTip.findViewById(R.id.attachpicture).isShown());
        assertEquals("", text(fTip, R.id.tiptext));
        // After sending, the meter is back on the middle face.
        assertOnlyLit(2);

        // The draft is forgotten and the email kept.
        fTabScreen.pause().stop().destroy();
        fTip = ((TabActivity) ATipsterTabActivityTest.openTabs().get()).getCurrentActivity();
        assertFalse(fTip.findViewById(R.id.previewpicture).isShown());
        assertEquals("", text(fTip, R.id.tiptext));
        assertEquals("jo@example.com", text(fTip, R.id.email));
    }

    @Test
    public void aMailFailureShowsTheEmailAlertAndSubmitCanBeTappedAgain() throws Exception {
        String caption = "Pothole on Main Street " + System.nanoTime();
        // A shorter side of exactly 480 is big enough to be sent.
        fillIn(caption, "jo@example.invalid");
        assertEquals("There was a problem sending an email to the address you specified. Check your email and try again.", submit());
        // The refused tip keeps its picture, so submit can be tapped again at once.
        assertPreviewOf(fTip, 640, 480);

        type(fTip, R.id.email, "jo@example.com");
        assertEquals("Your tip has been submitted.", submit());
        // The stored tip carries the corrected address.
        assertEquals("jo@example.com", read(storedTip(caption).resolve("email")));
    }

    private static final String kError = "An error was encountered submitting your tip request. Please make sure you have network connectivity and try again.";

    @Test
    public void withoutTheTipServerSubmitShowsTheErrorAlertAndKeepsTheTip() throws Exception {
        fillIn("Pothole on Main Street", "jo@example.com");
        // Every connection goes to a closed local port until the finally block restores the
        // network.
        Host.networkOff();
        try {
            assertEquals(kError, submit());
        } finally {
            Host.networkOn();
        }
        // A failed send keeps the picture and caption.
        assertPreviewOf(fTip, 640, 480);
        assertEquals("Pothole on Main Street", text(fTip, R.id.tiptext));

        // Nor when the machine refuses the picture a temporary file.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                if (permission.getName().contains("myfile")) {
                    throw new SecurityException("no temporary file");
                }
            }
        });
        try {
            assertEquals(kError, submit());
        } finally {
            // Removing the security manager afterwards keeps later tests free of it even when the
            // assertion fails.
            System.setSecurityManager(null);
        }
        assertEquals("Pothole on Main Street", text(fTip, R.id.tiptext));
    }
}
