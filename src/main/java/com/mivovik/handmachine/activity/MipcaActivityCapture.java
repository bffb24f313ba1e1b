/*
 * Opens the default camera while the screen is resumed and the camera permission is held. It shows
 * the camera preview on the layout's SurfaceView once that surface exists, and runs each preview
 * frame through one ZXing QR reader. Camera and surface can become ready in either order, so
 * onResume and surfaceCreated each start the preview only when the other half is ready, as tracked
 * by mCamera and mHasSurface. The first frame that decodes ends the activity, and onPause releases
 * the camera so each resume opens it afresh.
 */
package com.mivovik.handmachine.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mivovik.handmachine.R;

import java.io.IOException;
import java.util.List;

/**
 * QR scanner: shows the back camera's preview and decodes each preview frame (NV21). The first
 * code read is returned with RESULT_OK and extra "result". Without a camera (or camera
 * permission) it finishes with RESULT_CANCELED.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to decide whether the
     * preview can start now or must wait for surfaceCreated.
     */
    private boolean mHasSurface;
    /**
     * One reader serves every frame and is reset after each decode attempt, whether it succeeded
     * or failed.
     */
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        mHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        mHolder.addCallback(this);
        // On a first run without the permission, onResume returns early until the user answers the
        // dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When granted, onResume runs again after the permission dialog and opens the camera.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is opened without the permission; a refusal is handled by
        // onRequestPermissionsResult, which cancels.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera.open() with no argument opens the first back-facing camera. It returns null
            // when there is none and throws when the camera cannot be opened, and both cases end
            // in cancel().
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            cancel();
            return;
        }
        Camera.Parameters p = mCamera.getParameters();
        List<String> modes = p.getSupportedFocusModes();
        // Continuous-picture focus is set only when the camera lists it, because setParameters
        // rejects an unsupported mode.
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(p);
        }
        mCamera.setPreviewCallback(this);
        if (mHasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is cleared before release, so no frame reaches onPreviewFrame for a
            // released camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            // Turns only the displayed preview 90 degrees for a portrait screen; the buffers given
            // to onPreviewFrame keep the sensor's orientation.
            mCamera.setDisplayOrientation(90);
            mCamera.startPreview();
        } catch (IOException e) {
            cancel();
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still be delivered after finish() or while the camera is being released; they
        // are ignored.
        if (mCamera == null || isFinishing()) {
            return;
        }
        // The buffer is NV21 of this size, so its first width*height bytes are the luminance
        // plane, which the source reads over the whole frame with no crop and no mirroring.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return; // no code in this frame
        } finally {
            // Runs on success and on failure alike, so no state from this frame carries into the
            // next one.
            mReader.reset();
        }
        Intent intent = new Intent();
        intent.putExtra("result", result.getText());
        setResult(RESULT_OK, intent);
        // After finish(), isFinishing() is true, so frames still arriving are dropped by the guard
        // above and only one result is ever set.
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared here; the camera is stopped and released in onPause.
        mHasSurface = false;
    }
}
