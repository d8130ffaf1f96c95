/*
 * Turns taps on the camera preview into focus and metering areas. A GestureDetector passes single
 * taps to handleTouch, which maps the point into the camera's -1000..1000 area grid, rotates it by
 * the preview orientation, forces macro focus and starts an auto-focus run. A focus ring animates
 * at the tap. setCamera must come first: it wires touches only when focus areas are supported and
 * records the focus mode that onAutoFocus restores after each run. Where focus-move callbacks
 * exist, the ring also shows while focus moves, once a tap has moved it.
 */
package cz.com.belrinix.lab.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import cz.com.belrinix.lab.R;
import cz.com.belrinix.lab.util.CrashUtils;
import cz.com.belrinix.lab.view.CameraPreviewSurface;

import java.util.ArrayList;

/**
 * Handles auto-focus callbacks and touch events.
 */
public class AutoFocusHelper implements View.OnTouchListener, Camera.AutoFocusCallback {

    /**
     * This is the Camera.Area coordinate space: the whole preview maps to -1000..1000 on both
     * axes, and focus rectangles are clipped to it.
     */
    private static final Rect sAutoFocusGridRect = new Rect(-1000, -1000, 1000, 1000);

    private final Context mContext;
    private final GestureDetector mGestureDetector;
    private View mPreviewView;
    private View mFocusView;
    private String mFocusMode;
    private Camera mCamera;
    private CameraPreviewSurface mPreviewSurface;

    public AutoFocusHelper(View previewView, View focusView, CameraPreviewSurface previewSurface) {
        mContext = previewView.getContext();
        mPreviewView = previewView;
        mFocusView = focusView;
        mPreviewSurface = previewSurface;

        // onDown returns true so the detector keeps receiving the rest of the gesture; only a
        // single tap acts.
        mGestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // No action (not useful when touch has ended)
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                // No action (not useful when touch has ended)
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // An improvised ACTION_UP event
                handleTouch(e);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                // No action (not useful when touch has ended)
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // No action (not useful when touch has ended)
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                // No action (not useful when touch has ended)
                return false;
            }
        });
    }

    private int toGridCoord(int coord, int rangeWidth) {
        // For example, x = 540 on a 1080-wide preview gives 540 * 2000 / 1080 - 1000 = 0, so the
        // centre maps to 0 and the edges map to -1000 and 1000.
        return toGridSize(coord, rangeWidth) - 1000;
    }

    public void setCamera(Camera camera, Camera.Parameters parameters) {
        mCamera = camera;
        // Without focus areas, taps are not wired up at all.
        if (parameters.getMaxNumFocusAreas() > 0) {
            mPreviewView.setOnTouchListener(this);
            setFocusMoveCallback();
        }
        // The mode is captured before any tap switches it to macro; onAutoFocus writes it back.
        mFocusMode = parameters.getFocusMode();
    }

    private void setFocusMoveCallback() {
        // setAutoFocusMoveCallback exists only from API 16 (Jelly Bean).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        try {
            mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    if (mFocusView.getTranslationX() != 0f ||
                            mFocusView.getTranslationY() != 0f) {
                        // Show viewfinder when auto-focus moves
                        // (only if manual focus has been used before)
                        showFocus(start);
                    }
                }
            });
        } catch (Exception e) {
            CrashUtils.logCameraException(e);
        }
    }

    private void showFocus(boolean start) {
        // Cancel comes before the visibility change, so the tap animation's end listener cannot
        // hide the ring afterwards.
        mFocusView.animate().cancel();
        mFocusView.setVisibility(start ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private void handleTouch(MotionEvent m) {
        float touchX = m.getX();
        float touchY = m.getY();

        // Half the ring's width serves as the focus radius, so the ring must be square; a
        // non-square view throws instead of focusing.
        if (mFocusView.getWidth() != mFocusView.getHeight()) {
            throw new RuntimeException("Not a circle?");
        }
        autoFocus((int) touchX, (int) touchY, mFocusView.getWidth() / 2);
        animateFocus(touchX, touchY);
    }

    private void animateFocus(float x, float y) {
        // Offsets the ring by half its size so its centre sits on the tap, relative to its
        // laid-out position.
        final int translationX = (int) (x - mFocusView.getWidth() / 2);
        final int translationY = (int) (y - mFocusView.getHeight() / 2);
        mFocusView.setTranslationX(translationX);
        mFocusView.setTranslationY(translationY);

        // The ring starts at 40% size, grows to full size, and is hidden when the animation ends.
        final float scaleSteadyPreview = 0.4f;
        mFocusView.setScaleX(scaleSteadyPreview);
        mFocusView.setScaleY(scaleSteadyPreview);
        mFocusView.setVisibility(View.VISIBLE);

        mFocusView.animate().scaleX(1).scaleY(1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mFocusView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void autoFocus(int x, int y, int tappingCircleRadius) {
        try {
            // The order is: cancel any running focus, set the new parameters, then start focus.
            // Any camera exception is logged and shown as a toast.
            mCamera.cancelAutoFocus();
            Camera.Parameters parameters = mCamera.getParameters();
            configureAutofocus(x, y, tappingCircleRadius, parameters);
            mCamera.setParameters(parameters);
            mCamera.autoFocus(AutoFocusHelper.this);

        } catch (Exception e) {
            CrashUtils.logCameraException(e);
            Toast.makeText(mContext, R.string.camera_autofocus_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void configureAutofocus(int x, int y, int tappingCircleRadius, Camera.Parameters parameters) {
        ArrayList<Camera.Area> areas = new ArrayList<>();

        // Convert our coordinates to the weird centered ones
        int centeredPercentX = toGridCoord(x, mPreviewView.getWidth());
        int centeredPercentY = toGridCoord(y, mPreviewView.getHeight());
        // For example, radius 60 on a 1080-wide preview gives 60 * 2000 / 1080 = 111 grid units.
        int areaPercentW = toGridSize(tappingCircleRadius, mPreviewView.getWidth());
        int areaPercentH = toGridSize(tappingCircleRadius, mPreviewView.getHeight());

        // A tap at (540, 960) on 1080x1920 with radius 60 gives centre (0, 0) and half sizes 111
        // and 62, so the rect is (-111, -62, 111, 62).
        Rect focusRect = new Rect(centeredPercentX - areaPercentW,
                centeredPercentY - areaPercentH,
                centeredPercentX + areaPercentW,
                centeredPercentY + areaPercentH);
        // Clips areas near an edge; for example, a tap at x = 0 gives a left of -1111, which is
        // raised to -1000.
        focusRect.intersect(sAutoFocusGridRect);

        Rect orientedRect = applyOrientation(focusRect);
        Log.w("Camera", "Focusing at: " + orientedRect);
        // 1000 is the highest weight a Camera.Area accepts.
        areas.add(new Camera.Area(orientedRect, 1000));

        // We force macro for all types of photos
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);

        // Each area list is set only when the camera accepts at least one such area.
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(areas);
        }

        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
    }

    @NonNull
    private Rect applyOrientation(Rect focusRect) {
        // The rotation is about the origin, the grid centre, and mapRect returns the bounding box.
        // At -90 degrees, (-111, -62, 111, 62) becomes (-62, -111, 62, 111).
        RectF sourceRect = new RectF(focusRect);
        Matrix rotate = new Matrix();
        // This is an intuitive order of calling functions. Watch out.
        rotate.setRotate(-mPreviewSurface.getOrientation());
        rotate.mapRect(sourceRect);
        return toRect(sourceRect);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        try {
            // After an AF has finished we have to switch for example
            // from auto back to continuous.
            // Otherwise, manual AF would not start again.
            Camera.Parameters params = camera.getParameters();
            params.setFocusMode(mFocusMode);
            camera.setParameters(params);
        } catch (Exception e) {
            // Ignore all errors when restoring the camera to normal.
            CrashUtils.logCameraException(e);
        }
    }

    /**
     * Convert a RectF to Rect
     */
    private static Rect toRect(RectF rectF) {
        // The casts truncate toward zero; for example, -62.5 becomes -62.
        return new Rect(
                (int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
    }

    private int toGridSize(int coord, int rangeWidth) {
        // The float constant keeps the scale fractional: on a 1080-pixel range, each pixel is
        // about 1.85 grid units.
        return (int) (coord * (2000f / rangeWidth));
    }
}
