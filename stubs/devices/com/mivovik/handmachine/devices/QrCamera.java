// Stand-in for the phone's back camera held over a QR code (printed, or on another screen): it
// turns the code's image into an NV21 preview frame of the camera's preview size (the code in the
// middle, on white) and hands it to the scan screen's preview callback, as the camera does.
package com.mivovik.handmachine.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.mivovik.handmachine.qrcode.QRCodeUtil;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class QrCamera {

    /** Shows the scan screen a code of this text, drawn by QRCodeUtil. */
    public static void show(Activity scanner, String text) {
        show(scanner, QRCodeUtil.createImage(text, 400, 400, null));
    }

    /** Shows the scan screen this image (no larger than the preview) for one frame. */
    public static void show(Activity scanner, Bitmap image) {
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, iw = image.getWidth(), ih = image.getHeight();
        int x0 = (w - iw) / 2, y0 = (size.height - ih) / 2;
        byte[] frame = new byte[w * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        int[] px = new int[iw * ih];
        image.getPixels(px, 0, iw, 0, 0, iw, ih);
        for (int y = 0; y < ih; y++) {
            for (int x = 0; x < iw; x++) {
                int c = px[y * iw + x];
                frame[(y0 + y) * w + x0 + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }
}
