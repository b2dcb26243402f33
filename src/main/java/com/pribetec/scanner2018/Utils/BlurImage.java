package com.pribetec.scanner2018.Utils;

import android.graphics.Bitmap;

/**
 * Box blur: every pixel becomes the average of the pixels within radius, first along the rows,
 * then along the columns.
 */
public class BlurImage {

    /**
     * Returns a blurred copy of sentBitmap scaled by scale; with a radius below 1 only the scaled
     * copy.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, float scale, int radius) {
        int width = Math.round(sentBitmap.getWidth() * scale);
        int height = Math.round(sentBitmap.getHeight() * scale);
        Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false).copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int[] pix = new int[width * height];
        bitmap.getPixels(pix, 0, width, 0, 0, width, height);
        blurLines(pix, width, height, 1, width, radius);
        blurLines(pix, height, width, width, 1, radius);
        bitmap.setPixels(pix, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Blurs lines of len pixels; step is the index distance between neighbours in a line,
     * lineStep the distance between the starts of two lines.
     */
    private static void blurLines(int[] pix, int len, int lines, int step, int lineStep, int radius) {
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                line[i] = pix[l * lineStep + i * step];
                pix[l * lineStep + i * step] = 0;
            }
            // One channel (alpha, red, green, blue) per pass, with a running sum over the window
            // [i - radius, i + radius] cut off at the ends of the line.
            for (int shift = 0; shift < 32; shift += 8) {
                int sum = 0, count = 0;
                for (int i = 0; i < Math.min(radius, len); i++, count++) {
                    sum += (line[i] >>> shift) & 0xff;
                }
                for (int i = 0; i < len; i++) {
                    if (i + radius < len) {
                        sum += (line[i + radius] >>> shift) & 0xff;
                        count++;
                    }
                    if (i - radius - 1 >= 0) {
                        sum -= (line[i - radius - 1] >>> shift) & 0xff;
                        count--;
                    }
                    pix[l * lineStep + i * step] |= (sum / count) << shift;
                }
            }
        }
    }
}
