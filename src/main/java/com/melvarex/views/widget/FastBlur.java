package com.melvarex.views.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Makes a blurred snapshot of a view, used as a frosted background behind popups. The view is
 * drawn at a reduced scale, then softened with a box blur run across the rows and then the
 * columns.
 */
public class FastBlur {

    private static final int SCALE = 8;
    private static final int RADIUS = 4;

    public static Bitmap blur(View view) {
        // An eighth of the size is cheap to blur, and scaling it back up softens it further.
        int width = Math.max(1, view.getWidth() / SCALE);
        int height = Math.max(1, view.getHeight() / SCALE);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The whole view draws into the small bitmap; e.g. a 1080×1920 view becomes 135×240.
        canvas.scale(1f / SCALE, 1f / SCALE);
        view.draw(canvas);

        int[] pixels = new int[width * height];
        // blurRows writes its result transposed, so it needs a second buffer; the second pass
        // transposes back into pixels.
        int[] transposed = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        blurRows(pixels, transposed, width, height);
        blurRows(transposed, pixels, height, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel of a row with its RADIUS neighbours on either side (edge pixels
     * repeated) and writes the rows of the result as columns of out. Running it twice blurs
     * both directions and restores the orientation.
     */
    private static void blurRows(int[] in, int[] out, int width, int height) {
        // 9 pixels for RADIUS 4; each channel sum is divided by it, rounding down.
        int window = RADIUS * 2 + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIUS; i <= RADIUS; i++) {
                // Seeds the sums with the window around x = 0; positions off either end of the row
                // repeat the edge pixel.
                int pixel = in[row + Math.min(Math.max(i, 0), width - 1)];
                // >>> so the alpha byte isn't sign-extended; the other channels are masked to
                // 0..255.
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xff;
                g += (pixel >> 8) & 0xff;
                b += pixel & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // A sum is at most 9 × 255 = 2295, so it can't overflow and each average stays
                // within 0..255.
                out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                // Slide the window one pixel: drop its leftmost pixel, add the next on the right.
                int leaving = in[row + Math.max(x - RADIUS, 0)];
                // Past the right edge the last pixel of the row keeps entering, matching the
                // clamping used for the seed.
                int entering = in[row + Math.min(x + RADIUS + 1, width - 1)];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }
}
