/*
 * Renders text as a QR code bitmap with ZXing and can overlay a centred logo on it.
 */
package com.mivovik.handmachine.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {

    /**
     * Encodes content as a w×h QR code bitmap (null if it can't be encoded). A logo, if given,
     * is drawn centred at a fifth of the width.
     */
    public static Bitmap createImage(String content, int w, int h, Bitmap logo) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // UTF-8 lets non-ASCII content encode, and margin 1 narrows the quiet zone to one module
        // instead of ZXing's wider default.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
        // The bitmap is filled row by row, so pixel (x, y) sits at y*w+x; for w=200 the pixel at
        // (3, 2) is index 403.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        if (logo != null) {
            int lw = w / 5;
            // The logo keeps its aspect ratio: for w=300 and a 100x50 logo, lw=60 and
            // lh=60*50/100=30, with integer division truncating.
            int lh = lw * logo.getHeight() / logo.getWidth();
            Bitmap scaled = Bitmap.createScaledBitmap(logo, lw, lh, true);
            // Halving the leftover space centres it; with w=300 and lw=60 the logo's left edge
            // lands at 120.
            new Canvas(bitmap).drawBitmap(scaled, (w - lw) / 2f, (h - lh) / 2f, null);
        }
        return bitmap;
    }
}
