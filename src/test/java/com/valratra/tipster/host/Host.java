/*
 * Static helpers over Robolectric act for the system: requested activities are taken from the
 * shadow application's queue of started intents and built by class name, and results travel
 * through the shadow activity's receiveResult. Time passes only when the main looper is idled,
 * while alerts from other threads are polled with real sleeps. The media store's held path and the
 * default ProxySelector are process-wide, so install resets the store and every networkOff must be
 * followed by networkOn.
 */
package com.valratra.tipster.host;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the parts of Android that are not the app's: the launcher, the activity manager that starts
 * what the app asks for and hands results back, the gallery's media store, the user's waiting, and
 * the network.
 */
public final class Host {

    /**
     * Captured when the class loads, before any networkOff, so networkOn can put the machine's own
     * selector back.
     */
    private static final ProxySelector kNetwork = ProxySelector.getDefault();

    private Host() {
    }

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER activity. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    /** Starts the next activity that the app asked for. */
    public static Activity startNext() {
        return controlNext().get();
    }

    /** Starts the next activity that the app asked for, keeping its lifecycle in hand. */
    public static ActivityController<? extends Activity> controlNext() {
        return start(nextIntent());
    }

    /** The next activity that the app asked for, as its intent, for what nothing here starts. */
    public static Intent nextIntent() {
        // Each call takes the next queued request off the queue and gives null when none is left,
        // which tests use to prove that nothing was asked for.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The intent must name a component, or getComponent gives null and the lookup throws
     * NullPointerException; a class that cannot be loaded fails the test.
     */
    private static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the new activity through create, start and resume, so it is on screen
            // when returned.
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result of a request back to the activity that asked. */
    public static void answer(Activity caller, Intent request, int resultCode, Intent data) {
        shadowOf(caller).receiveResult(request, resultCode, data);
    }

    /** Hands a finished activity's result back to the activity that started it. */
    public static void returnResult(Activity caller, Activity finished) {
        // A result is only handed back once the activity has finished.
        assertTrue(finished.isFinishing());
        answer(caller, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * The media store: answers the DATA column of any Uri with the path of the picture that it
     * holds, null for none (as for a file manager's Uri), and scans a file into itself.
     */
    public static class MediaStore extends ContentProvider {
        /**
         * One fixed Uri stands for whatever path is held, so the store holds one picture at a time
         * and a new hold replaces the old.
         */
        private static final Uri kPicture = Uri.parse("content://media/external/images/media/1");
        private static String sPath;

        /** Puts the media store on the device, holding no picture. */
        public static void install() {
            sPath = null;
            Robolectric.setupContentProvider(MediaStore.class, "media");
        }

        /** Puts a picture in the store; the Uri returned stands for it. */
        public static Uri hold(String path) {
            sPath = path;
            return kPicture;
        }

        /** The file of the picture that the store holds. */
        public static String held() {
            return sPath;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // A scan holds the scanned path and returns the store's Uri under EXTRA_STREAM; other
            // methods get an empty bundle.
            if ("scan_file".equals(method)) {
                out.putParcelable(Intent.EXTRA_STREAM, hold(arg));
            }
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            // The Uri and selection are ignored, and the single-value row means the projection
            // must name exactly one column, or MatrixCursor refuses the row.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { sPath });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Reports a successful start, so the provider is used as registered.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    /** Lets the given milliseconds pass on the main thread. */
    public static void wait(int milliseconds) {
        // Advances the looper's clock by the given time and runs every task falling due, in order;
        // zero runs only what is already due.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(milliseconds));
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits, up to 20 s, for an alert other than a progress dialog, such as a background thread's. */
    public static AlertDialog awaitAlert() throws InterruptedException {
        // 200 tries with a 100 ms sleep between them give the 20 s limit.
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(getMainLooper()).idle();
            // ProgressDialog is itself an AlertDialog, so it is excluded explicitly, and a
            // dismissed alert does not count.
            if (latestDialog() instanceof AlertDialog && !(latestDialog() instanceof ProgressDialog)
                    && latestDialog().isShowing()) {
                return (AlertDialog) latestDialog();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no alert");
    }

    public static String message(AlertDialog alert) {
        // A missing message comes back as the string "null".
        return String.valueOf(shadowOf(alert).getMessage());
    }

    /** Taps a control, waits for the alert that it brings, taps its OK and returns its message. */
    public static String alertAfter(View control) throws InterruptedException {
        control.performClick();
        AlertDialog alert = awaitAlert();
        String message = message(alert);
        // The message is read before OK is tapped, since the tap dismisses the alert.
        tap(alert, AlertDialog.BUTTON_POSITIVE);
        return message;
    }

    /** Taps an alert's button and lets the main thread run what it started. */
    public static void tap(AlertDialog alert, int which) {
        alert.getButton(which).performClick();
        // Idling after the tap runs whatever the button's handler posted.
        shadowOf(getMainLooper()).idle();
    }

    /** A picture file of the given size, a red top row over black, as a camera or gallery holds. */
    public static File picture(int width, int height, String format) throws IOException {
        // The suffix gives the file the format's extension, and the name is unique per call.
        File file = File.createTempFile("picture", "." + format);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            // Only row 0 is set to red; every other pixel keeps the image's initial black.
            image.setRGB(x, 0, 0xff0000);
        }
        ImageIO.write(image, format, file);
        return file;
    }

    /** Cuts this machine's network for the app: every connection goes to a closed port. */
    public static void networkOff() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI is sent through a SOCKS proxy on the local machine, so connections
                // that consult the default selector fail instead of reaching the net.
                return List.of(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    public static void networkOn() {
        // Puts back the selector captured at class load.
        ProxySelector.setDefault(kNetwork);
    }
}
