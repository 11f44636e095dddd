/*
 * Draws the live picture of a Camera that the owning activity opened and will release. When the
 * surface is created, the camera is attached to it; when its size or format changes, the preview
 * is restarted. startPreview and stopPreview let the activity pause and resume the preview.
 */
package com.lorriza.studyii.activity;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;

		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push buffers are needed for a camera preview on old Android versions; newer versions
		// ignore the setting.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// the activity releases the camera
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mHolder.getSurface() == null)
			return;

		// The preview is stopped before the display is set again, then restarted on the changed
		// surface.
		stopPreview();
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// the camera may already be released (onPause, onBackPressed)
	public void startPreview() {
		try {
			mCamera.startPreview();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void stopPreview() {
		try {
			mCamera.stopPreview();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
