/*
 * Shows a drawable scaled to fit the view, which the user can drag with one finger and pinch-zoom
 * with two. Every change goes through the image matrix: matrix is the live transform, and
 * savedMatrix is its snapshot at gesture start. savedMatrix2 is the last transform accepted by
 * matrixTurning and is used to undo zoom beyond 10x. setImagePit records the fitted size, and
 * matrixTurning compares against it to set bSmallest. The handler gets message 5 when a pinch
 * starts and message 6 when a finger lifts at fitted size, so setHandler must be called before
 * touch input.
 */
package com.lorriza.studyii.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CustomImageView extends ImageView implements View.OnTouchListener {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	
	/**
	 * Image size in pixels at the fitted scale; this is the baseline for bSmallest.
	 */
	int o_scaleWidth;
	int o_scaleHeight;
	
	private static final int WIDTH = 0;
	private static final int HEIGHT = 1;
	
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private Matrix savedMatrix2 = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	private boolean isInit = false;
	public Handler handler = null;
	private boolean bMoved = false;
	
	
	Context ctx = null;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public CustomImageView(Context context, AttributeSet attributeSet, int arg2) {
		super(context, attributeSet, arg2);
		ctx = null;
		setOnTouchListener(this);
		// The MATRIX scale type is what makes setImageMatrix control drawing.
		setScaleType(ScaleType.MATRIX);
	}

	public CustomImageView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
		ctx = context;
	}

	public CustomImageView(Context context) {
		this(context, null);
		ctx = context;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// fit the picture once; a later layout keeps the user's zoom and pan
		if (!isInit) {
			// The first layout is the earliest point at which getWidth and getHeight return real
			// sizes.
			init();
			isInit = true;
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Clearing isInit makes the next layout fit the image again, which is needed when the
		// image arrives before the view has a size.
		isInit = false;
		init();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		isInit = false;
		init();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		isInit = false;
		init();
	}

	protected void init() {
		matrixTurning(matrix, this);
		setImageMatrix(matrix);
		setImagePit();
	}

	/**
	 * Rebuilds scale and translation from scratch: the image is scaled to fit inside the view with
	 * its aspect ratio kept, then centered on any axis where it is smaller than the view.
	 */
	public void setImagePit() {
		final float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);

		final int viewWidth = this.getWidth();
		final int viewHeight = this.getHeight();
		final Drawable d = getDrawable();

		if (d == null) {
			return;
		}
		int iWidth = d.getIntrinsicWidth();
		int iHeight = d.getIntrinsicHeight();
		float dWidth = (float) iWidth;
		float dHeight = (float) iHeight;

		float saveScale = matrixValues[Matrix.MSCALE_X];
		float saveScaleY = matrixValues[Matrix.MSCALE_Y];

		matrixValues[matrix.MTRANS_X] = 0;
		matrixValues[matrix.MTRANS_Y] = 0;

		// 이미지가 다 들어간 경우
		if ((iWidth <= viewWidth) && (iHeight <= viewHeight)) {
			// Small image: it is scaled up by the smaller ratio. View 1000x800, image 500x200: fX
			// is 2 and fY is 4, so scale 2 gives 1000x400.
			float fX = (float) viewWidth / dWidth;
			float fY = (float) viewHeight / dHeight;

			if (fX > fY) {
				matrixValues[matrix.MSCALE_X] = matrixValues[matrix.MSCALE_Y] = fY;
			} else {
				matrixValues[matrix.MSCALE_X] = matrixValues[matrix.MSCALE_Y] = fX;
			}
		} else { // 상하 & 좌우로 마이너스가 있는 경우
			// Large image: it is scaled by its longer side, then shrunk further if the other side
			// still overflows. View 1080x1920, image 4000x3000: 1080/4000 = 0.27 gives 1080x810.
			int widthHeight = (iWidth < iHeight) ? HEIGHT : WIDTH;

			if (widthHeight == WIDTH) {
				matrixValues[matrix.MSCALE_X] = matrixValues[matrix.MSCALE_Y] = (float) viewWidth
						/ (float) iWidth;
			}

			if (widthHeight == HEIGHT) {
				matrixValues[matrix.MSCALE_X] = matrixValues[matrix.MSCALE_Y] = (float) viewHeight
						/ (float) iHeight;
			}

			int nX = (int) (dWidth * matrixValues[Matrix.MSCALE_X]);
			int nY = (int) (dHeight * matrixValues[Matrix.MSCALE_Y]);

			if (nX > viewWidth) {
				matrixValues[matrix.MSCALE_X] = matrixValues[matrix.MSCALE_Y] = (float) viewWidth
						/ (float) iWidth;
			}
			if (nY > viewHeight) {
				matrixValues[matrix.MSCALE_X] = matrixValues[matrix.MSCALE_Y] = (float) viewHeight
						/ (float) iHeight;
			}
		}

		int nX = (int) (dWidth * matrixValues[Matrix.MSCALE_X]);
		int nY = (int) (dHeight * matrixValues[Matrix.MSCALE_Y]);

		if (nX < viewWidth) {
			// Centering: in the first example the 400-high image gets top offset 800/2 - 400/2 =
			// 200; in the second, 1920/2 - 810/2 = 555.
			matrixValues[matrix.MTRANS_X] = viewWidth / 2f - nX / 2f;
		}

		if (nY < viewHeight) {
			matrixValues[matrix.MTRANS_Y] = viewHeight / 2f - nY / 2f;
		}
		o_scaleWidth = nX;
		o_scaleHeight = nY;
		matrix.setValues(matrixValues);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// 화면에 최초 터치가 일어난 경우 savedMatrix에 정보저장
			// 그리고 start 위치 저장
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			bMoved = false;
			break;
		case MotionEvent.ACTION_UP:
			// matrixTurning sets bSmallest on an earlier event; lifting a finger at roughly fitted
			// size reports message 6 once and clears the flag.
			if(bSmallest == true){
				handler.sendEmptyMessage(6);
				bSmallest = false;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 화면에서 손을 땐경우
			mode = NONE;
			// 이동여부 검사 않함
			bMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// 한손가락 터치하고 있는 경우 이동처리
				matrix.set(savedMatrix);
				// Each move rebuilds from the gesture-start snapshot, so the offset is the total
				// movement since the start rather than a sum of per-event steps.
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y);
			} else if (mode == ZOOM) {
				// 두손가락으로 확대축소하고 있는 경우
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Scale is relative to the finger spacing at pinch start and is applied around
					// the midpoint at that moment; spacing that grows from 100 to 150 gives 1.5x.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			// 이동여부를 검사
			bMoved = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// 허플터치 일때 확대축소 처리를 위한 이벤트
			oldDist = spacing(event);
			// 두손가락의 간격이 너무 촤우터치 이벤트가 발생하지 않도록 함
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				handler.sendEmptyMessage(5);
			}
			break;
		}
		// Clamping runs after every event, including down and up.
		matrixTurning(matrix, view);
		view.setImageMatrix(matrix);

		// Returning true consumes the event, so the view keeps receiving the rest of the gesture.
		return true;
	}

	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1; it is only called while a second finger is down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// 중간값을 구하는 함수
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Set when the current image size is within 10 pixels of the fitted size on both axes;
	 * ACTION_UP reads and clears it.
	 */
	boolean bSmallest = false;
	/**
	 * Clamps the given matrix in place and records the result in savedMatrix2. The steps run in
	 * this order: bound the translation, undo zoom over 10x, refit if the image is smaller than
	 * the view on both axes, center any smaller axis, then update bSmallest.
	 */
	private void matrixTurning(Matrix matrix, ImageView view) {
		float[] f = new float[9];
		matrix.getValues(f);

		float[] sec = new float[9];
		savedMatrix2.getValues(sec);

		int nWidth = view.getWidth();
		int nHeight = view.getHeight();

		Drawable d = view.getDrawable();

		// 객체화가 안되었을 경우
		if (d == null) {
			return;
		}

		int nIntWidth = d.getIntrinsicWidth();
		int nIntHeight = d.getIntrinsicHeight();

		float fwidth = (float) nIntWidth;
		float fheight = (float) nIntHeight;

		int scaleWidth = (int) (fwidth * f[Matrix.MSCALE_X]);
		int scaleHeight = (int) (fheight * f[Matrix.MSCALE_Y]);
		// 보여 지는것이 이미지 사이즈와 작지 않고, 초과 되었을때...
		if (f[Matrix.MTRANS_X] < (nWidth - scaleWidth)) {
			// When the image is wider than the view, translation stays within [view - image, 0];
			// with a 1000-wide view and a 1500-wide image, X stays between -500 and 0.
			f[Matrix.MTRANS_X] = (nWidth - scaleWidth);
		}

		// 세로가 bottom보다 커졌을때
		if (f[Matrix.MTRANS_Y] < (nHeight - scaleHeight)) {
			f[Matrix.MTRANS_Y] = (nHeight - scaleHeight);
		}

		// 가로 left보다 커졌을때
		if (f[Matrix.MTRANS_X] > 0) {
			f[Matrix.MTRANS_X] = 0f;
		}

		// 세로 top보다 커졌을때
		if (f[Matrix.MTRANS_Y] > 0) {
			f[Matrix.MTRANS_Y] = 0f;
		}

		// 확대 축소 10배까지
		if (f[Matrix.MSCALE_X] > 10 || f[Matrix.MSCALE_Y] > 10) {
			// Reverts to the last accepted transform, so zoom stops at its previous value rather
			// than being capped at exactly 10.
			f[Matrix.MSCALE_X] = sec[Matrix.MSCALE_X];
			f[Matrix.MSCALE_Y] = sec[Matrix.MSCALE_Y];
			f[Matrix.MTRANS_X] = sec[Matrix.MTRANS_X];
			f[Matrix.MTRANS_Y] = sec[Matrix.MTRANS_Y];
		}

		// 찌그러짐을 방지
		if (scaleWidth < nWidth && scaleHeight < nHeight) {
			// Shrinking until both sides are smaller than the view snaps back to the same fit
			// scale that setImagePit computes, so the image cannot end up smaller than its fitted
			// size.
			int widthHeight = (nIntWidth < nIntHeight) ? HEIGHT : WIDTH;

			if (widthHeight == WIDTH) {
				f[Matrix.MSCALE_X] = f[Matrix.MSCALE_Y] = (float) nWidth
						/ (float) nIntWidth;
			}

			if (widthHeight == HEIGHT) {
				f[Matrix.MSCALE_X] = f[Matrix.MSCALE_Y] = (float) nHeight
						/ (float) nIntHeight;
			}

			int nX = (int) (fwidth * f[Matrix.MSCALE_X]);
			int nY = (int) (fheight * f[Matrix.MSCALE_Y]);

			if (nX > nWidth) {
				f[Matrix.MSCALE_X] = f[Matrix.MSCALE_Y] = (float) nWidth
						/ (float) nIntWidth;
			}
			if (nY > nHeight) {
				f[Matrix.MSCALE_X] = f[Matrix.MSCALE_Y] = (float) nHeight
						/ (float) nIntHeight;
			}
		}

		scaleWidth = (int) (fwidth * f[Matrix.MSCALE_X]);
		scaleHeight = (int) (fheight * f[Matrix.MSCALE_Y]);
		// Any axis smaller than the view is centered, overriding the bounds set above.
		if (scaleWidth < nWidth) {
			f[Matrix.MTRANS_X] = nWidth / 2f - scaleWidth / 2f;
		}

		if (scaleHeight < nHeight) {
			f[Matrix.MTRANS_Y] = nHeight / 2f - scaleHeight / 2f;
		}
		// The 10-pixel tolerance absorbs float rounding of the fitted size.
		if(Math.abs(scaleWidth-o_scaleWidth)<10&&Math.abs(scaleHeight-o_scaleHeight)<10){
				bSmallest = true;
		}else{
			bSmallest = false;
		}
		matrix.setValues(f);
		// This becomes the revert point for the 10x limit on the next call.
		savedMatrix2.set(matrix);
	}
}
