/*
 * Checks AUtils.getScaledBitmap on a generated 3264x2448 png and on a path that doesn't exist. It
 * covers both the overload that takes precomputed bounds and the one that reads them itself.
 */
package com.valratra.tipster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valratra.tipster.host.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AUtilsTest {

    @Test
    public void scalingToBoundsHalvesWhileBothHalvesStayAtOrAboveTheTarget() throws Exception {
        File picture = Host.picture(3264, 2448, "png");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight without
        // decoding pixels, so bounds carries the picture's size.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), bounds);

        Bitmap scaled = AUtils.getScaledBitmap(picture.getPath(), bounds, 480, 800);
        // 3264x2448 halved twice gives 816x612; one more halving, to 408x306, would fall below
        // both 480 and 800.
        assertEquals(816, scaled.getWidth());
        assertEquals(612, scaled.getHeight());
        // The overload without bounds reads them itself.
        scaled = AUtils.getScaledBitmap(picture.getPath(), 480, 800);
        assertEquals(816, scaled.getWidth());
        assertEquals(612, scaled.getHeight());
    }

    @Test
    public void aMissingFileGivesNoBitmap() {
        assertNull(AUtils.getScaledBitmap("/no/such/picture.png", 58, 70));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // These bounds claim a 640x480 picture, yet the result is still null, so sizes passed in
        // don't make up for a file that can't be read.
        bounds.outWidth = 640;
        bounds.outHeight = 480;
        assertNull(AUtils.getScaledBitmap("/no/such/picture.png", bounds, 480, 640));
    }
}
