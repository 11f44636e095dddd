/*
 * Runs a capture screen on the android.hardware.Camera API. onCreate opens the camera, picks 4:3
 * preview and picture sizes, sizes a frame to fit, and asks mHandler to add a CameraPreview into
 * the camera_preview layout. Capture autofocuses, takes a JPEG kept in pic, and shows a rotated
 * copy in photo_view. Cancel returns to the live preview, while Save writes pic to the file named
 * by the "path" extra on a worker thread and reports back through mHandler. mHandler runs the UI
 * steps by message code (0 camera unavailable, 1 attach preview, 2 saved, 3 save failed); onPause
 * releases the camera and onResume reopens it.
 */
package com.lorriza.studyii.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.lorriza.studyii.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraViewActivity extends Activity {

	/**
	 * Null whenever the camera is not held; onPause and onBackPressed reset it to null, which
	 * onResume uses to decide whether to reopen.
	 */
	Camera mCamera = null;
	Camera.Parameters mParameters = null;
	CameraPreview mPreview;
	String filepath;
	/**
	 * Bytes of the last captured JPEG; Save writes exactly these.
	 */
	byte[] pic = null;
	/**
	 * Latest device angle from oel, in degrees from 0 to 359, read when Capture is pressed.
	 */
	int gRotation = 0;

	ImageView photo_view;
	Button captureButton;
	Button saveButton;
	Button cancelButton;

	/**
	 * Frame size computed at the end of onCreate and given to every CameraPreview that message 1
	 * creates.
	 */
	ViewGroup.LayoutParams l_params;
	Handler mHandler = null;

	OrientationEventListener oel = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera);

		oel = new OrientationEventListener(getApplicationContext()) {
			@Override
			public void onOrientationChanged(int orientation) {
				// ORIENTATION_UNKNOWN is skipped, so gRotation keeps the last known angle.
				if (orientation != ORIENTATION_UNKNOWN)
					gRotation = orientation;
			}
		};
		oel.enable();

		// Created in onCreate on the main thread, so handleMessage runs there; the save thread
		// sends messages to it for finish and Toast.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Camera could not be opened: the dialog explains this and closes the screen when
				// confirmed.
				case 0:
					AlertDialogBuilder db = new AlertDialogBuilder(CameraViewActivity.this);
					db.setTitle(
							CameraViewActivity.this.getResources().getString(
									R.string.info))
							.setMessage(
									CameraViewActivity.this.getResources()
											.getString(R.string.cameraunavailable))
							.setPositiveButton(
									CameraViewActivity.this.getResources()
											.getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											finish();
										}
									}).show();
					break;
				// Handled after onCreate has set l_params. onResume also sends it after removing
				// the old preview, so each reopened camera gets a new CameraPreview; this is also
				// where the preview field is first set.
				case 1:
					mPreview = new CameraPreview(CameraViewActivity.this,
							mCamera);
					preview = (FrameLayout) findViewById(R.id.camera_preview);
					mPreview.setLayoutParams(l_params);
					preview.addView(mPreview);
					break;
				// Save succeeded: returns RESULT_OK with an empty Intent.
				case 2:
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
					break;
				// Save failed: finishes without calling setResult.
				case 3:
					Toast.makeText(CameraViewActivity.this, getResources().getString(R.string.savefail), Toast.LENGTH_SHORT).show();
					finish();
					break;
				}
			}
		};

		filepath = getIntent().getStringExtra("path");

		PictureCallback mPicture = new PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Copied into pic so Save can write the bytes later, apart from the callback's
				// array.
				pic = new byte[data.length];
				System.arraycopy(data, 0, pic, 0, data.length);

				// showing a image as imageview on your app
				System.gc();
				// For display only: the bitmap is rotated 90 degrees about its centre to match the
				// portrait preview, while pic keeps the camera's bytes unchanged.
				Bitmap decodedByte = BitmapFactory.decodeByteArray(data, 0,
						data.length);

				photo_view.setScaleType(ScaleType.CENTER_INSIDE);
				Matrix m = new Matrix();
				m.setRotate(90, (float) decodedByte.getWidth() / 2,
						(float) decodedByte.getHeight() / 2);
				try {
					Bitmap b = Bitmap.createBitmap(decodedByte, 0, 0,
							decodedByte.getWidth(), decodedByte.getHeight(), m,
							true);
					decodedByte.recycle();
					photo_view.setImageBitmap(b);
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
					// If the rotated copy cannot be allocated, the unrotated bitmap is shown
					// instead.
					photo_view.setImageBitmap(decodedByte);
				}

				// Freezes the preview while photo_view shows the shot; Cancel restarts it.
				mPreview.stopPreview();
			}
		};

		photo_view = (ImageView) findViewById(R.id.photo_view);
		photo_view.setVisibility(View.GONE);

		captureButton = (Button) findViewById(R.id.button_capture);
		captureButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Camera.Parameters parameters = mCamera.getParameters();

				// Adds the device angle, rounded to the nearest quarter turn, to the 90 degrees
				// used for the display. For example, gRotation 100 gives (145 / 90) * 90 = 90, so
				// 180; gRotation 350 gives 90 + 360 = 450, and 450 % 360 = 90.
				int t_rot = 90;
				t_rot += ((gRotation + 45) / 90) * 90;
				parameters.setRotation(t_rot % 360);

				mCamera.setParameters(parameters);
				// Hidden while focusing so another tap cannot start a second autofocus; the
				// failure branch shows it again.
				captureButton.setVisibility(View.GONE);
				mCamera.autoFocus(new Camera.AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						if (success) {
							// takePicture returns at once, so the views swap before onPictureTaken
							// has filled photo_view.
							mCamera.takePicture(null, null, mPicture);
							saveButton.setVisibility(View.VISIBLE);
							cancelButton.setVisibility(View.VISIBLE);
							preview.setVisibility(View.GONE);
							photo_view.setVisibility(View.VISIBLE);
						}
						else
						{
							captureButton.setVisibility(View.VISIBLE);
							Toast.makeText(CameraViewActivity.this, CameraViewActivity.this.getResources().getString(R.string.focusunavailable), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Both buttons are hidden, so neither can be tapped again while the worker thread
				// runs.
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {

							// File I/O runs off the main thread; only messages 2 and 3 reach the
							// UI.
							File imageFile = new File(filepath);

							// try-with-resources closes the stream even when write throws, before
							// the catch below sends message 3.
							try (FileOutputStream fos = new FileOutputStream(
									imageFile)) {
								fos.write(pic);
							}

							// Tell the media scanner about the new file so
							// that it is immediately available to the user.
							Uri picUri = Uri.fromFile(imageFile);
							// Registers the file in MediaStore with its path, the JPEG type and
							// the app name as title, then also asks the media scanner to scan it.
							ContentValues values = new ContentValues();
							values.put(Images.Media.DATA,
									imageFile.getAbsolutePath());
							values.put(Images.Media.MIME_TYPE, "image/jpeg");
							values.put(
									Images.Media.TITLE,
									getResources().getString(R.string.app_name));
							getContentResolver().insert(
									Images.Media.EXTERNAL_CONTENT_URI, values);
							sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
									picUri));

						} catch (FileNotFoundException e) {
							// FileOutputStream throws this when the path cannot be opened for
							// writing; the thread then stops without sending message 2.
							e.printStackTrace();
							mHandler.sendEmptyMessage(3);
							return;
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(3);
							return;
						}
						// Reached only when writing and registration finished without an
						// IOException.
						mHandler.sendEmptyMessage(2);
					}
				}).start();
			}
		});

		cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Restores the pre-capture state; pic keeps the discarded shot until the next
				// capture overwrites it.
				captureButton.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);

				mPreview.startPreview();
				photo_view.setVisibility(View.GONE);
				preview.setVisibility(View.VISIBLE);
			}
		});
		

		saveButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);		
		// Create an instance of Camera, retrying twice before giving up
		try {
			// Pauses 20 ms and then 30 ms between attempts; a throw on the third try posts message
			// 0 and leaves onCreate.
			if (mCamera == null)
				mCamera = Camera.open();
		} catch (Exception e) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException eM) {
			}

			try {
				if (mCamera == null)
					mCamera = Camera.open();
			} catch (Exception e1) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException eM) {
				}

				try {
					if (mCamera == null)
						mCamera = Camera.open();
				} catch (Exception e2) {
					e2.printStackTrace();
					mHandler.sendEmptyMessage(0);
					return;
				}
			}
		}
		if (mCamera == null) {		// no back-facing camera
			mHandler.sendEmptyMessage(0);
			return;
		}

		Camera.Parameters parameters = mCamera.getParameters();
		List<Size> mSupportedPreviewSizes = parameters
				.getSupportedPreviewSizes();
		// Keeps the widest 4:3 preview size, where width * 3 == height * 4 (for example 640x480).
		// If the list has none, index 0 is used as is.
		int lastFitIndex = 0;
		int previewSize = 0;

		for (int i = 0; i < mSupportedPreviewSizes.size(); i++) {
			if (mSupportedPreviewSizes.get(i).width * 3 == mSupportedPreviewSizes
					.get(i).height * 4) {
				if (previewSize < mSupportedPreviewSizes.get(i).width) {
					lastFitIndex = i;
					previewSize = mSupportedPreviewSizes.get(i).width;
				}
			}
		}
		parameters.setPreviewSize(mSupportedPreviewSizes.get(lastFitIndex).width,
				mSupportedPreviewSizes.get(lastFitIndex).height);

		lastFitIndex = 0;
		previewSize = 0;
		List<Size> mSupportedPictureSizes = parameters
				.getSupportedPictureSizes();
		for (int i = 0; i < mSupportedPictureSizes.size(); i++) {
			if (mSupportedPictureSizes.get(i).width * 3 == mSupportedPictureSizes
					.get(i).height * 4) {
				// Same 4:3 rule for the picture, but only for widths under 1800, so 1600x1200 is
				// picked over 2048x1536; with no match, index 0 is used.
				if (previewSize < mSupportedPictureSizes.get(i).width
						&& mSupportedPictureSizes.get(i).width < 1800) {
					lastFitIndex = i;
					previewSize = mSupportedPictureSizes.get(i).width;
				}
			}
		}
		parameters.setPictureSize(
				mSupportedPictureSizes.get(lastFitIndex).width,
				mSupportedPictureSizes.get(lastFitIndex).height);
		parameters.setPictureFormat(ImageFormat.JPEG);

		mCamera.setParameters(parameters);
		// Shows the preview turned 90 degrees, in portrait; the capture rotation and the frame
		// sizing below assume this.
		mCamera.setDisplayOrientation(90);
		// Kept so onResume can reapply the same settings to a reopened camera.
		mParameters = parameters;
		
		// Getting your phone screen size and define Height and Width to set it
		// on layout previewframe
		float fRatio = (float)mSupportedPictureSizes.get(lastFitIndex).width / (float)mSupportedPictureSizes
				.get(lastFitIndex).height;

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// In landscape the height is raised to the width, so the frame computed below is still
		// taller than wide.
		if (width > height) {
			height = width;
		}

		// Fits a frame with aspect fRatio (picture width over height) inside the screen, long side
		// vertical. For example, 1080x1920 with 4/3 gives 1.78 > 1.33, so the frame is 1080x1440.
		// A 1920x1080 landscape screen becomes 1920x1920 above, then width 1920 / 1.33 = 1440.
		if ((float) height / (float) width > fRatio) {
			height = (int) ((float) width * fRatio);
		} else {
			width = (int) ((float) height / fRatio);
		}

		l_params = new ViewGroup.LayoutParams(width, height);

		// Queued, so the preview is attached after onCreate returns, on the main thread.
		mHandler.sendEmptyMessage(1);
	}

	/**
	 * Set when message 1 is handled; Capture and Cancel toggle its visibility, so they need that
	 * message to have run.
	 */
	FrameLayout preview;

	@Override
	protected void onResume() {
		super.onResume();

		// onPause released the camera: open it again with its settings, in a new preview
		if (mCamera == null && mPreview != null) {
			// Camera.open may throw or return null; both cases end in the unavailable dialog.
			try {
				mCamera = Camera.open();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mCamera == null) {
				mHandler.sendEmptyMessage(0);
				return;
			}
			mCamera.setParameters(mParameters);
			mCamera.setDisplayOrientation(90);
			// The old CameraPreview was built with the released camera object, so it is removed
			// and message 1 adds a new one.
			preview.removeView(mPreview);
			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mCamera != null) {
			// Stops the preview before release; setting mCamera to null marks the camera as
			// released for onResume.
			mPreview.stopPreview();
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	@Override
	protected void onDestroy() {
		RecycleUtils.recursiveRecycle(getWindow().getDecorView());
		System.gc();

		// oel stays enabled from onCreate until this call.
		oel.disable();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// super.onBackPressed finishes the activity; the camera is still released here, and the
		// null mCamera makes the later onPause skip its own release.
		super.onBackPressed();

		if (mCamera != null) {
			mPreview.stopPreview();
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}

		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
