/*
 * The scale detector and a small touch state machine share the events. mScale tracks the total
 * zoom; above 1 a single-finger move pans the matrix. At 1, a one-finger gesture whose horizontal
 * travel beats both the threshold and the vertical travel is reported as a left or right swipe.
 * reset() returns to FIT_CENTER and scale 1.
 */
package com.brilatia.iotcam.ui.imagescaling;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms by pinch and pans by drag while zoomed; while not zoomed, a horizontal
 * swipe is reported to the SwipeListener.
 */
public class PinchImageView extends ImageView {

    public interface SwipeListener {
        void onActionDown();

        void onLeftSwipe();

        void onRightSwipe();
    }

    /**
     * Upper limit of the total zoom held in mScale; the lower limit is 1.
     */
    private static final float MAX_SCALE = 5f;
    /**
     * In raw touch pixels, not density-independent units.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;

    private SwipeListener mSwipeListener;
    private ScaleGestureDetector mScaleGestureDetector;
    private Matrix mMatrix = new Matrix();
    private float mScale = 1f;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mMultiTouch;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so mScale stays between 1 and 5. Example: at mScale 4 a detector
                // factor of 2 becomes min(2, 1.25) = 1.25, bringing mScale to exactly 5.
                float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
                // On the first zoom the current matrix is copied before switching to MATRIX, so
                // the image starts from where FIT_CENTER placed it instead of jumping.
                if (getScaleType() != ScaleType.MATRIX) {
                    mMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                mScale *= factor;
                // Scaling about the pinch focus keeps the point between the fingers in place.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        mSwipeListener = swipeListener;
    }

    /**
     * Drops any zoom and pan, showing the whole image again.
     */
    public void reset() {
        // Back to FIT_CENTER, so the next pinch copies a fresh fitted matrix.
        mScale = 1f;
        mMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, including those the switch below also handles.
        mScaleGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                // Cleared at the start of each gesture; set by a second finger, it stops a pinch
                // from ending as a swipe.
                mMultiTouch = false;
                if (mSwipeListener != null) {
                    mSwipeListener.onActionDown();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMultiTouch = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A drag goes on from the finger that stays down.
                int remaining = (event.getActionIndex() == 0) ? 1 : 0;
                mLastX = event.getX(remaining);
                mLastY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning happens only while zoomed and with one finger; the last position is
                // updated in every case so the next delta starts from here.
                if (mScale > 1f && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    setImageMatrix(mMatrix);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                // Example: dx = -150 and dy = 40 give a left swipe; dx = 80 is under the threshold
                // and gives nothing.
                if (!mMultiTouch && mScale <= 1f && mSwipeListener != null
                        && Math.abs(dx) > SWIPE_MIN_DISTANCE && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    if (dx < 0) {
                        mSwipeListener.onLeftSwipe();
                    } else {
                        mSwipeListener.onRightSwipe();
                    }
                }
                break;
        }
        // Always true, so the view keeps getting every event of the gesture.
        return true;
    }
}
