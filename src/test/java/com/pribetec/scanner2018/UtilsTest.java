/*
 * Checks that ImageSaver stores a bitmap under a directory and file name and loads it back with
 * the same size and pixels, and that it loads null for a name never saved.
 */
package com.pribetec.scanner2018;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pribetec.scanner2018.Utils.ImageSaver;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UtilsTest extends AppTestCase {
    @Test
    public void imageSaverLoadsWhatItSavedAndNothingForAnUnsavedName() {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 2, Color.RED);
        new ImageSaver(app()).setDirectoryName("background").setFileName("101_a.png").save(bitmap);
        Bitmap loaded = new ImageSaver(app()).setDirectoryName("background").setFileName("101_a.png").load();
        assertEquals(4, loaded.getWidth());
        assertEquals(3, loaded.getHeight());
        assertEquals(Color.RED, loaded.getPixel(1, 2));
        // A pixel never set in a new ARGB_8888 bitmap is transparent black, so it reads as 0.
        assertEquals(0, loaded.getPixel(0, 0));
        assertNull(new ImageSaver(app()).setDirectoryName("background").setFileName("102_b.png").load());
    }
}
