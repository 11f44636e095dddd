package com.lorriza.studyii.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Host part: the phone's camera. It focuses at once and takes a 640 x 480 JPEG of what it sees (a plain scene).
 * The phone has a back-facing one (see Phone); as on Android, Camera.open() gives null on a phone without.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        // Only a back-facing camera counts. Phone registers one as id 0; with none registered the
        // loop finds nothing and open gives null.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return ShadowCamera.open();
            }
        }
        return null;
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        // Focus always succeeds within the call, so a caller that waits for focus before
        // takePicture goes on at once.
        callback.onAutoFocus(true, camera);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            // Each shot encodes a fresh bitmap of one colour. The raw callback is never called.
            Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            new Canvas(scene).drawColor(Color.rgb(30, 120, 60));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
