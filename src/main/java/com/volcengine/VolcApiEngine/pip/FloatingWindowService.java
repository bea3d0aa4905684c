/*
 * Shows a video surface in a system overlay window and lets the user move and resize it by touch.
 * A drag snaps the window to the nearer side edge on release. A pinch scales it within limits that
 * keep its aspect ratio. A double tap switches between a large and a small size and moves the
 * window into a corner. A single tap shows playback controls, which hide again after a delay.
 * onCreate registers the service with FloatingWindowHelper, and onStartCommand builds the window
 * from the intent extras through initUI. The touch listener, its animations and updateWindowConfig
 * all change the one shared mLayoutParams and then push it to the WindowManager.
 */
package com.volcengine.VolcApiEngine.pip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.galvivo.meeting.MeetingPlatformHelper;
import com.volcengine.VolcApiEngine.R;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.util.List;

/**
 * Cannot be bound, since onBind returns null. It is driven by start intents and by public methods
 * called on the instance that onCreate passes to FloatingWindowHelper.setService.
 */
public class FloatingWindowService extends Service {
    private static final VolcLogger logger = VolcLogger.getInstance();

    private static final String TAG = FloatingWindowService.class.getSimpleName();
    /**
     * Extras read in onStartCommand. A missing aspect ratio defaults to 16/9 and a missing
     * position to 300 pixels on each axis.
     */
    public static final String INTENT_EXTRA_KEY_ASPECT_RATIO = "aspect_ratio";
    public static final String INTENT_EXTRA_KEY_X_POS = "x_pos";
    public static final String INTENT_EXTRA_KEY_Y_POS = "y_pos";
    /**
     * Raw pixel insets that define the drawable area used for sizing and clamping. Drawable width
     * is screen width minus 40, and drawable height is screen height minus 80.
     */
    private static final int MARGIN_LEFT = 20;
    private static final int MARGIN_RIGHT = 20;
    private static final int MARGIN_TOP = 40;
    private static final int MARGIN_BOTTOM = 40;
    private static final int LONGER_SIDE_MAX_LEN = 1000;
    /**
     * Milliseconds the control overlay stays up after the last scheduleAutoHide call.
     */
    private static final int AUTO_HIDE_DELAY = 3000;
    /**
     * The only action ActivityLaunchReceiver reacts to. The receiver is registered only after the
     * new-window button has launched the app.
     */
    public static final String ACTION_STOP_PIP_SERVICE = "com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE";

    private WindowManager mWindowManager;
    private View mSmallWindowView;
    private SurfaceView mSurfaceView;
    /**
     * One instance shared by every resize, drag and animation path. Each path changes its fields
     * in place and then calls updateViewLayout, so x, y, width and height always hold the window's
     * current geometry.
     */
    private WindowManager.LayoutParams mLayoutParams;
    private FloatingWindowHelper mFloatingWindowHelper;
    private ActivityLaunchReceiver mActivityLaunchReceiver;
    /**
     * Bound to the main looper. The public update methods post through it, so they can be called
     * from any thread.
     */
    private Handler mHandler;
    /**
     * Hides the controls. scheduleAutoHide removes it before posting it again, so at most one run
     * is pending.
     */
    private Runnable mHideControlsRunnable;

    private View mControlOverlay;
    private View mPlayBtn;
    private View mPauseBtn;
    private View mProgressContainer;
    private ProgressBar mProgressBar;
    private View mCloseBtn;
    private View mNewWindowBtn;

    /**
     * Latest playback state and progress pushed by updatePlaybackState and updateProgress. They
     * are written only on the main thread, inside posted runnables.
     */
    private boolean mIsPlaying = false;
    private int mCurrentTime = 0;
    private int mDuration = 0;
    /**
     * Also read by the touch listener, so that touches over a visible overlay are not taken by
     * drag or zoom.
     */
    private boolean mControlsVisible = false;

    public FloatingWindowService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the service when the stop action arrives. The onReceive log line runs for every
     * broadcast, but only the matching action acts.
     */
    public class ActivityLaunchReceiver extends BroadcastReceiver {
        private ActivityLaunchReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.debug("[PIP][%s] Received broadcast to stop PIP service", TAG);
            if (ACTION_STOP_PIP_SERVICE.equals(intent.getAction())) {
                stopSelf();
                // Runs after stopSelf. onDestroy unregisters again, but that second call does
                // nothing because a successful unregister clears the field.
                unregisterActivityLaunchReceiver();
            }
        }
    }

    /**
     * Gesture state machine for the overlay window, created anew in each initUI. mode selects
     * between drag and zoom handling. isDragging records that the finger has moved past the touch
     * slop, which stops the release from counting as a tap. lastClickTime pairs two downs into a
     * double tap.
     */
    public class FloatingOnTouchListener implements View.OnTouchListener {
        /**
         * x and y hold the last raw pointer position, for step-by-step drag deltas. downX and
         * downY mark where the gesture began, for slop and tap tests.
         */
        private int x, y, downX, downY;
        /**
         * Refreshed on every ACTION_DOWN, so a rotation takes effect from the next gesture onward.
         */
        private int screenWidth, screenHeight, drawableWidth, drawableHeight;
        private int initialWidth, initialHeight;
        /**
         * Taken from the window's size at each down. Zoom and double tap both size the window with
         * this ratio.
         */
        private float initialAspectRatio;
        private boolean isPortraitScreen;

        /**
         * True while the double-tap corner animation runs. onTouch swallows every event during
         * that time.
         */
        private boolean isDoubleClickAnimating = false;

        private final int touchSlop;
        private static final int MODE_NONE = 0;
        private static final int MODE_DRAG = 1;
        private static final int MODE_ZOOM = 2;
        private int mode = MODE_NONE;
        /**
         * Serves two purposes: the longest gap in milliseconds between two downs of a double tap,
         * and the length of the double-tap and snap animations.
         */
        private static final long DOUBLE_CLICK_TIME_DELTA = 200;
        /**
         * Finger spacing at the last applied zoom step. Each move scales by newDist / oldDist, so
         * the zoom builds up step by step.
         */
        private float oldDist = 1f;
        private DisplayMetrics displayMetrics;
        private boolean isDragging;
        private long lastClickTime = 0;
        /**
         * Set when a down completes a double tap, so that the following up does not also toggle
         * the controls.
         */
        private boolean justHandledDoubleClick = false;

        private FloatingOnTouchListener() {
            // Distance in pixels a pointer may move and still count as a tap rather than a drag.
            touchSlop = ViewConfiguration.get(getApplicationContext()).getScaledTouchSlop();
            displayMetrics = new DisplayMetrics();
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Runs before the animation check, so the metrics are current even for a swallowed
                // down.
                updateScreenMetrics();
            }

            // Consumes all events during the double-tap animation. Resetting mode on a down means
            // that later moves in this gesture, arriving after the animation ends, neither drag
            // nor zoom.
            if (isDoubleClickAnimating) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mode = MODE_NONE;
                    return true;
                }
                return true;
            }

            // Compares view-local coordinates with the overlay's width and height, which treats
            // the overlay as anchored at the view's top-left corner. Returning false leaves the
            // event unconsumed by this listener.
            if (mControlsVisible && mControlOverlay != null) {
                float x = event.getX();
                float y = event.getY();
                if (x >= 0 && x <= mControlOverlay.getWidth() &&
                        y >= 0 && y <= mControlOverlay.getHeight()) {
                    return false;
                }
            }

            // Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP match
            // whichever finger caused them.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    handleDownEvent(view, event);
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Fingers closer than 10 px give an unstable ratio, so the gesture then stays
                    // in drag mode. A second finger also means the gesture can no longer be a tap
                    // after a double tap.
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        mode = MODE_ZOOM;
                    }
                    justHandledDoubleClick = false;
                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                // Both lift actions go to handleUpEvent, which uses the action and the pointer
                // count to tell a partial lift from the final one.
                case MotionEvent.ACTION_UP:
                    handleUpEvent(view, event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    handleMoveEvent(view, event);
                    return true;
            }
            // Other actions, such as ACTION_CANCEL, are consumed without changing mode or
            // isDragging.
            return true;
        }

        /**
         * Example: a 1080x2340 display gives a drawable area of 1040x2260, and isPortraitScreen is
         * true.
         */
        private void updateScreenMetrics() {
            mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
            drawableWidth = screenWidth - MARGIN_LEFT - MARGIN_RIGHT;
            drawableHeight = screenHeight - MARGIN_TOP - MARGIN_BOTTOM;
            isPortraitScreen = screenHeight > screenWidth;
        }

        /**
         * Enters MODE_DRAG at once, but the window moves only after handleDragMove has seen the
         * touch slop crossed.
         */
        private void handleDownEvent(View view, MotionEvent event) {
            x = (int) event.getRawX();
            y = (int) event.getRawY();
            downX = x;
            downY = y;
            mode = MODE_DRAG;
            // Example: a 640x360 window gives a ratio of about 1.778.
            initialAspectRatio = (float) mLayoutParams.width / mLayoutParams.height;
            initialWidth = mLayoutParams.width;
            initialHeight = mLayoutParams.height;
            justHandledDoubleClick = false;

            long currentTime = System.currentTimeMillis();
            // The gap is measured between two downs. A quick third down also counts as a double
            // tap, because lastClickTime is updated on every down.
            if (currentTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                handleDoubleClick(view);
                justHandledDoubleClick = true;
            }
            lastClickTime = currentTime;
        }

        private void handleUpEvent(View view, MotionEvent event) {
            // Read before the reset on the next line, so the snap decision still knows that a
            // pinch just ended.
            boolean wasZooming = (mode == MODE_ZOOM);
            mode = MODE_NONE;

            if (isDragging) {
                // Until the last finger lifts the gesture stays a drag, so that lift is no tap.
                isDragging = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
                // ACTION_POINTER_UP still counts the lifting finger, so a pointer count of 1
                // happens only on the final ACTION_UP. After a pinch, the snap runs as soon as the
                // first finger lifts.
                if (event.getPointerCount() == 1 || wasZooming) {
                    animateSnapToEdge(view);
                }
            } else if (event.getPointerCount() == 1 && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                // Both axes must stay within the slop of the down point. Example: with a slop of
                // 24 px, a lift 10 px right and 30 px down is not a tap.
                if (Math.abs(event.getRawX() - downX) < touchSlop && Math.abs(event.getRawY() - downY) < touchSlop) {
                    if (!justHandledDoubleClick) {
                        logger.debug("[PIP][%s] Single tap detected, toggling controls", TAG);
                        // The overlay is toggled locally first, and then the helper is told about
                        // the tap.
                        toggleControlsVisibility();
                        mFloatingWindowHelper.onClickFloatingWindow(FloatingWindowService.this);
                    } else {
                        logger.debug("[PIP][%s] Single tap ignored due to recent double click", TAG);
                    }
                }
            }
        }

        /**
         * Handle the move event: drag or zoom the floating window
         * @param view The floating window view
         * @param event The motion event
         */
        private void handleMoveEvent(View view, MotionEvent event) {
            // Mode and pointer count must agree. After a pinch drops to one finger, mode is
            // MODE_NONE, so moves do nothing until the next down.
            if (mode == MODE_DRAG && event.getPointerCount() == 1) {
                handleDragMove(view, event);
            } else if (mode == MODE_ZOOM && event.getPointerCount() >= 2) {
                handleZoomMove(view, event);
            }
        }

        /**
         * Handle the drag move event: drag the floating window
         * @param view The floating window view
         * @param event The motion event
         */
        private void handleDragMove(View view, MotionEvent event) {
            int newX = (int) event.getRawX();
            int newY = (int) event.getRawY();

            // The slop is checked against the down point, and only until it is first crossed. From
            // then on, isDragging stays true until the lift.
            if (!isDragging && (Math.abs(newX - downX) > touchSlop || Math.abs(newY - downY) > touchSlop)) {
                isDragging = true;
                justHandledDoubleClick = false;
            }

            if (isDragging) {
                // Deltas run from the previous event. Because x and y advance on every move, even
                // before the slop is crossed, movement inside the slop is never applied to the
                // window.
                int dx = newX - x;
                int dy = newY - y;

                mLayoutParams.x += dx;
                mLayoutParams.y += dy;

                // Only y is clamped while dragging, to [40, screenHeight - height - 40]. x may go
                // past the side edges, and the snap on release brings it back.
                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
                mWindowManager.updateViewLayout(view, mLayoutParams);

            }

            x = newX;
            y = newY;
        }

        /**
         * Handle the zoom move event: zoom the floating window
         * @param view The floating window view
         * @param event The motion event
         */
        private void handleZoomMove(View view, MotionEvent event) {
            float newDist = spacing(event);
            if (newDist > 10f) {
                // The finger midpoint is in view-local coordinates. Adding the window origin turns
                // it into the screen point that should stay under the fingers.
                float midX = (event.getX(0) + event.getX(1)) / 2;
                float midY = (event.getY(0) + event.getY(1)) / 2;
                float focusX = mLayoutParams.x + midX;
                float focusY = mLayoutParams.y + midY;
                // Incremental factor. Example: spacing that grows from 300 to 330 gives a scale of
                // 1.1.
                float scale = newDist / oldDist;
                int oldWidth = mLayoutParams.width;
                int oldHeight = mLayoutParams.height;

                // Only the width is scaled. The height is always derived from it through
                // initialAspectRatio, never from the old height.
                int scaledWidth = (int) (oldWidth * scale);

                int minWidth;
                int minHeight;
                int maxWidthLimit;
                int maxHeightLimit;

                // The size limits depend on content shape and screen orientation. Example: tall
                // 0.5625 content on a portrait 1040x2260 drawable area gets a minimum of 260x462
                // and a maximum of 520x924. The maximum is capped by height when needed.
                if (initialAspectRatio < 1.0f) {
                    if (isPortraitScreen) {
                        minWidth = drawableWidth / 4;
                        minHeight = (int)(minWidth / initialAspectRatio);
                        maxWidthLimit = drawableWidth / 2;
                        maxHeightLimit = (int)(maxWidthLimit / initialAspectRatio);
                        
                        if (maxHeightLimit > drawableHeight) {
                            maxHeightLimit = drawableHeight;
                            maxWidthLimit = (int)(maxHeightLimit * initialAspectRatio);
                        }
                    } else {
                        // Tall content on a landscape screen is bounded by height, from a third of
                        // the drawable height up to the full height. The width cap keeps the
                        // ratio.
                        minHeight = drawableHeight / 3;
                        minWidth = (int)(minHeight * initialAspectRatio);
                        maxHeightLimit = drawableHeight;
                        maxWidthLimit = (int)(maxHeightLimit * initialAspectRatio);
                        
                        if (maxWidthLimit > drawableWidth) {
                            maxWidthLimit = drawableWidth;
                            maxHeightLimit = (int)(maxWidthLimit / initialAspectRatio);
                        }
                    }
                } else {
                    // Wide content on a landscape screen is bounded by width, from a quarter to a
                    // half of the drawable width, with a height cap.
                    if (!isPortraitScreen) {
                        minWidth = drawableWidth / 4;
                        minHeight = (int)(minWidth / initialAspectRatio);
                        maxWidthLimit = drawableWidth / 2;
                        maxHeightLimit = (int)(maxWidthLimit / initialAspectRatio);
                        
                        if (maxHeightLimit > drawableHeight) {
                            maxHeightLimit = drawableHeight;
                            maxWidthLimit = (int)(maxHeightLimit * initialAspectRatio);
                        }
                    } else {
                        // Wide content on a portrait screen is bounded by height from a third of
                        // the drawable height, and the maximum is capped to the drawable width.
                        minHeight = drawableHeight / 3;
                        minWidth = (int)(minHeight * initialAspectRatio);
                        maxHeightLimit = drawableHeight;
                        maxWidthLimit = (int)(maxHeightLimit * initialAspectRatio);
                        
                        if (maxWidthLimit > drawableWidth) {
                            maxWidthLimit = drawableWidth;
                            maxHeightLimit = (int)(maxWidthLimit / initialAspectRatio);
                        }
                    }
                }

                // Integer division on a very small display could give 0. These keep the minimums
                // at one pixel or more.
                minWidth = Math.max(1, minWidth);
                minHeight = Math.max(1, minHeight);
                
                // Shrinking checks only the minimums and growing only the maximums. Each adjusts
                // the width so that its derived height stays in range.
                if (scale < 1.0f) {
                    scaledWidth = Math.max(minWidth, scaledWidth);
                    int scaledHeight = (int)(scaledWidth / initialAspectRatio);
                    if (scaledHeight < minHeight) {
                        scaledHeight = minHeight;
                        scaledWidth = (int)(scaledHeight * initialAspectRatio);
                    }
                } else {
                    scaledWidth = Math.min(maxWidthLimit, scaledWidth);
                    int scaledHeight = (int)(scaledWidth / initialAspectRatio);
                    if (scaledHeight > maxHeightLimit) {
                        scaledHeight = maxHeightLimit;
                        scaledWidth = (int)(scaledHeight * initialAspectRatio);
                    }
                }

                // The heights in the branches above are block-local. Only their width adjustment
                // survives, and the height is derived again from the final width.
                scaledWidth = Math.max(minWidth, Math.min(scaledWidth, maxWidthLimit));
                int scaledHeight = (int)(scaledWidth / initialAspectRatio);
                
                // Keeps the focus point fixed. Example: window x=100 and width 400 with mid=200
                // gives focus 300. At a new width of 440, x = 300 - 200*440/400 = 80.
                mLayoutParams.x = (int) (focusX - midX * scaledWidth / oldWidth);
                mLayoutParams.y = (int) (focusY - midY * scaledHeight / oldHeight);
                mLayoutParams.width = scaledWidth;
                mLayoutParams.height = scaledHeight;

                // y keeps the top and bottom margins, while x is clamped only to the screen
                // without side margins.
                mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
                mLayoutParams.x = Math.max(0, Math.min(mLayoutParams.x, screenWidth - mLayoutParams.width));

                // Keeps the video surface the same size as the window.
                if (mSurfaceView != null) {
                    ViewGroup.LayoutParams surfaceParams = mSurfaceView.getLayoutParams();
                    if (surfaceParams != null) {
                        surfaceParams.width = mLayoutParams.width;
                        surfaceParams.height = mLayoutParams.height;
                        mSurfaceView.setLayoutParams(surfaceParams);
                    }
                }
                mWindowManager.updateViewLayout(view, mLayoutParams);
                // Updated only when a step is applied, so moves with spacing under 10 px do not
                // reset the baseline.
                oldDist = newDist;
            }
            // Set even when no step was applied, so a finished pinch is never taken for a tap, and
            // the release triggers a snap.
            isDragging = true;
        }

        /**
         * Euclidean distance between the first two pointers in view-local coordinates. It returns
         * 0 with fewer than two pointers, which is below the 10 px threshold the callers use.
         */
        private float spacing(MotionEvent event) {
            if (event.getPointerCount() < 2) {
                return 0;
            }
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        /**
         * Switches between a large and a small preset size for the current ratio and orientation.
         * The new size is applied at once, and only the move into a corner is animated.
         */
        private void handleDoubleClick(View view) {
            logger.debug("[PIP][%s] Double tap detected, resizing window", TAG);
            int startX = mLayoutParams.x;
            int startY = mLayoutParams.y;
            int startWidth = mLayoutParams.width;
            int startHeight = mLayoutParams.height;

            int maxWidth;
            int maxHeight;
            int smallWidth;
            int smallHeight;

            // Example on a landscape 2340x1080 display (drawable 2300x1000) with 16:9 content,
            // ratio 1.778: large is 888x500, small is 444x250, and the midpoint is 666x375.
            if (initialAspectRatio < 1.0f) {
                if (!isPortraitScreen) {
                    maxHeight = drawableHeight;
                    maxWidth = (int) (maxHeight * initialAspectRatio);
                    
                    smallHeight = drawableHeight / 2;
                    smallWidth = (int) (smallHeight * initialAspectRatio);
                } else {
                    maxWidth = drawableWidth / 2;
                    maxHeight = (int) (maxWidth / initialAspectRatio);
                    
                    smallWidth = drawableWidth / 4;
                    smallHeight = (int) (smallWidth / initialAspectRatio);
                }
            } else {
                if (!isPortraitScreen) {
                    maxHeight = drawableHeight / 2;
                    maxWidth = (int) (maxHeight * initialAspectRatio);
                    
                    smallHeight = drawableHeight / 4;
                    smallWidth = (int) (smallHeight * initialAspectRatio);
                } else {
                    maxWidth = drawableWidth;
                    maxHeight = (int) (maxWidth / initialAspectRatio);
                    
                    smallWidth = drawableWidth / 2;
                    smallHeight = (int) (smallWidth / initialAspectRatio);
                }
            }

            // Caps both presets to the drawable area while keeping the ratio, width first and then
            // height.
            if (maxWidth > drawableWidth) {
                maxWidth = drawableWidth;
                maxHeight = (int) (maxWidth / initialAspectRatio);
            }
            if (maxHeight > drawableHeight) {
                maxHeight = drawableHeight;
                maxWidth = (int) (maxHeight * initialAspectRatio);
            }

            if (smallWidth > drawableWidth) {
                smallWidth = drawableWidth;
                smallHeight = (int) (smallWidth / initialAspectRatio);
            }
            if (smallHeight > drawableHeight) {
                smallHeight = drawableHeight;
                smallWidth = (int) (smallHeight * initialAspectRatio);
            }

            // The threshold is halfway between the presets. In the example above, a 640x360 window
            // is within 666x375 on both axes, so it grows to 888x500. Any window larger on either
            // axis shrinks.
            int midWidth = (maxWidth + smallWidth) / 2;
            int midHeight = (maxHeight + smallHeight) / 2;

            int targetWidth;
            int targetHeight;

            if (startWidth <= midWidth && startHeight <= midHeight) {
                targetWidth = maxWidth;
                targetHeight = maxHeight;
            } else {
                targetWidth = smallWidth;
                targetHeight = smallHeight;
            }

            if (targetWidth > drawableWidth) {
                targetWidth = drawableWidth;
                targetHeight = (int) (targetWidth / initialAspectRatio);
            }

            if (targetHeight > drawableHeight) {
                targetHeight = drawableHeight;
                targetWidth = (int) (targetHeight * initialAspectRatio);
            }

            // Keeps the size at one pixel or more when integer division rounds to zero.
            targetWidth = Math.max(1, targetWidth);
            targetHeight = Math.max(1, targetHeight);

            logger.debug("[PIP][%s] handleDoubleClick: aspectRatio=%f, isPortrait=%b, currentSize=%dx%d, maxSize=%dx%d, smallSize=%dx%d, targetSize=%dx%d",
                    TAG, initialAspectRatio, isPortraitScreen, startWidth, startHeight, maxWidth, maxHeight,
                    smallWidth, smallHeight, targetWidth, targetHeight);
            
            // The size is committed before any check on the view, so mLayoutParams holds the
            // target even if the window is detached.
            mLayoutParams.width = targetWidth;
            mLayoutParams.height = targetHeight;
            
            // A null window token means the view is not attached. updateViewLayout would throw
            // IllegalArgumentException for such a view.
            if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                
                if (mSurfaceView != null) {
                    ViewGroup.LayoutParams surfaceParams = mSurfaceView.getLayoutParams();
                    if (surfaceParams != null) {
                        surfaceParams.width = targetWidth;
                        surfaceParams.height = targetHeight;
                        mSurfaceView.setLayoutParams(surfaceParams);
                        mSurfaceView.requestLayout();
                    }
                }
            }

            // Compares the starting top-left corner with the position that would center the window
            // in the drawable area. Example: screen height 1080 and height 360 give a threshold of
            // 500 - 180 + 40 = 360, so y < 360 counts as the top half.
            boolean inTopRegion = startY < (screenHeight - MARGIN_TOP - MARGIN_BOTTOM) / 2 - startHeight / 2 + MARGIN_TOP;
            boolean inLeftRegion = startX < (screenWidth - MARGIN_LEFT - MARGIN_RIGHT) / 2 - startWidth / 2 + MARGIN_LEFT;

            int finalX, finalY;
            // Each corner sits at the margins, using the target size rather than the starting
            // size.
            if (inLeftRegion && inTopRegion) {
                finalX = MARGIN_LEFT;
                finalY = MARGIN_TOP;
            } else if (inLeftRegion && !inTopRegion) {
                finalX = MARGIN_LEFT;
                finalY = screenHeight - targetHeight - MARGIN_BOTTOM;
            } else if (!inLeftRegion && inTopRegion) {
                finalX = screenWidth - targetWidth - MARGIN_RIGHT;
                finalY = MARGIN_TOP;
            } else {
                finalX = screenWidth - targetWidth - MARGIN_RIGHT;
                finalY = screenHeight - targetHeight - MARGIN_BOTTOM;
            }
            
            // The clamp applies the margin bounds. If the target is larger than the screen minus
            // margins, the lower bound wins and the window sits at the left or top margin.
            final int constrainedTargetX = Math.max(MARGIN_LEFT, Math.min(finalX, screenWidth - targetWidth - MARGIN_RIGHT));
            final int constrainedTargetY = Math.max(MARGIN_TOP, Math.min(finalY, screenHeight - targetHeight - MARGIN_BOTTOM));

            // Both axes animate together over DOUBLE_CLICK_TIME_DELTA. Each frame writes the
            // shared params and pushes them to the window.
            ValueAnimator xAnim = ValueAnimator.ofInt(startX, constrainedTargetX);
            xAnim.setDuration(DOUBLE_CLICK_TIME_DELTA);
            xAnim.addUpdateListener(animation -> {
                mLayoutParams.x = (Integer) animation.getAnimatedValue();
                mWindowManager.updateViewLayout(view, mLayoutParams);
            });
            ValueAnimator yAnim = ValueAnimator.ofInt(startY, constrainedTargetY);
            yAnim.setDuration(DOUBLE_CLICK_TIME_DELTA);
            yAnim.addUpdateListener(animation -> {
                mLayoutParams.y = (Integer) animation.getAnimatedValue();
                mWindowManager.updateViewLayout(view, mLayoutParams);
            });

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(xAnim, yAnim);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Set when the set starts, so onTouch swallows input for the whole animation.
                    isDoubleClickAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isDoubleClickAnimating = false;
                    
                    // Writes the exact target, so the end position does not depend on which frame
                    // was delivered last.
                    mLayoutParams.x = constrainedTargetX;
                    mLayoutParams.y = constrainedTargetY;
                    
                    if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                        mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                    }
                }
                
                @Override
                public void onAnimationCancel(Animator animation) {
                    // Clears only the flag. The window stays wherever the last frame placed it.
                    isDoubleClickAnimating = false;
                }
            });
            animatorSet.start();
        }

        /**
         * Animate the window position to align with the edge
         * This method calculates the target edge (left/right) and animates the window to that position.
         * It also handles the case where the window is already at the target position.
         * The animation duration is defined by DOUBLE_CLICK_TIME_DELTA.
         *
         * @param view The view to animate, typically the floating window
         */
        private void animateSnapToEdge(View view) {
            // Picks the side by the window's center against the screen's center. Example: screen
            // 1080, width 400, x 500 gives a center of 700, which is at least 540, so the target
            // is 1080 - 400 - 20 = 660. y is not changed.
            int currentWidth = mLayoutParams.width;
            int currentX = mLayoutParams.x;
            int currentWindowCenterX = currentX + currentWidth / 2;
            int screenCenterX = screenWidth / 2;
            
            int targetX;
            if (currentWindowCenterX < screenCenterX) {
                targetX = MARGIN_LEFT;
            } else {
                targetX = screenWidth - currentWidth - MARGIN_RIGHT;
            }
            
            // Starts no animator when the window already sits at the target.
            if (currentX == targetX) {
                return;
            }

            ValueAnimator xAnim = ValueAnimator.ofInt(currentX, targetX);
            xAnim.setDuration(DOUBLE_CLICK_TIME_DELTA);
            // The width is captured now, so the clamping in each frame uses the size the window
            // had at release.
            xAnim.addUpdateListener(animation -> onSnapAnimationUpdate(currentWidth, view, animation));
            xAnim.start();
        }

        /**
         * Clamps each frame to the screen without margins. If the view has been detached during
         * the animation, updateViewLayout throws, so the animator is cancelled rather than left
         * failing on every frame.
         */
        private void onSnapAnimationUpdate(int width, View view, ValueAnimator animation) {
            mLayoutParams.x = (Integer) animation.getAnimatedValue();
            
            if (mLayoutParams.x < 0) {
                mLayoutParams.x = 0;
            }
            
            if (mLayoutParams.x + width > screenWidth) {
                mLayoutParams.x = screenWidth - width;
            }
            
            try {
                if (mSmallWindowView != null && mSmallWindowView.getWindowToken() != null) {
                    mWindowManager.updateViewLayout(view, mLayoutParams);
                }
            } catch (IllegalArgumentException e) {
                logger.warn("[PIP][%s] animateSnapToEdge: View not attached? %s", TAG, e.getMessage());
                if (animation.isRunning()) {
                    animation.cancel();
                }
            }
        }
    }

    /**
     * Initialize the floating window UI
     * @param aspectRatio The aspect ratio of the video
     * @param xPos The requested X position of the window
     * @param yPos The requested Y position of the window
     */
    private void initUI(float aspectRatio, int xPos, int yPos) {
        // Builds the overlay params, sizes and places them, and only then adds the window, which
        // needs the overlay permission.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mLayoutParams = new WindowManager.LayoutParams();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Apps may not use TYPE_SYSTEM_ALERT from Android O onward, so
            // TYPE_APPLICATION_OVERLAY is used there.
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        mLayoutParams.format = PixelFormat.RGBA_8888;
        mLayoutParams.gravity = Gravity.START | Gravity.TOP;
        // NOT_FOCUSABLE leaves key input and focus with the app underneath. NOT_TOUCH_MODAL lets
        // touches outside the window pass through to it.
        mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        
        boolean isPortrait = screenHeight > screenWidth;
        
        // Example: a portrait 1080x2340 display with 16:9 content gets a drawable width of 1040,
        // so the window is 1040x585.
        int[] dimensions = calculateWindowDimensionsWithNewLogic(aspectRatio, 
                                                  screenWidth - MARGIN_LEFT - MARGIN_RIGHT, 
                                                  screenHeight - MARGIN_TOP - MARGIN_BOTTOM,
                                                  isPortrait);
        int floatWidth = dimensions[0];
        int floatHeight = dimensions[1];

        mLayoutParams.width = Math.max(1, floatWidth);
        mLayoutParams.height = Math.max(1, floatHeight);
        // Continuing the example, the default xPos of 300 is clamped to min(300, 1080 - 1040 - 20)
        // = 20.
        mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(xPos, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
        mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(yPos, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));

        // Without the permission the method returns after setting the params. No view is added,
        // and mSmallWindowView and mSurfaceView stay as they were, which is null on a first start.
        if (!Settings.canDrawOverlays(this)) {
            return;
        }
        // A second start replaces the window that an earlier one added.
        if (mSmallWindowView != null) {
            mWindowManager.removeView(mSmallWindowView);
        }
        // Inflated without a parent, since the overlay window itself becomes the parent once it is
        // added.
        mSmallWindowView = LayoutInflater.from(this).inflate(R.layout.floating_window_layout, null);
        // A new listener on each init resets all gesture state.
        mSmallWindowView.setOnTouchListener(new FloatingOnTouchListener());
        mWindowManager.addView(mSmallWindowView, mLayoutParams);
        
        mSurfaceView = mSmallWindowView.findViewById(R.id.surface_view);
        
        mControlOverlay = mSmallWindowView.findViewById(R.id.control_overlay);
        mPlayBtn = mSmallWindowView.findViewById(R.id.play_btn);
        mPauseBtn = mSmallWindowView.findViewById(R.id.pause_btn);
        mProgressContainer = mSmallWindowView.findViewById(R.id.progress_container);
        mProgressBar = mSmallWindowView.findViewById(R.id.progress_bar);
        mCloseBtn = mSmallWindowView.findViewById(R.id.close_btn);
        mNewWindowBtn = mSmallWindowView.findViewById(R.id.new_window_btn);

        // The controls start hidden, and any auto-hide left from an earlier start is cancelled.
        hideControls();
        
        mCloseBtn.setOnClickListener(this::onCloseClick);
        
        mPlayBtn.setOnClickListener(this::onPlayClick);
        mPauseBtn.setOnClickListener(this::onPauseClick);
        mNewWindowBtn.setOnClickListener(this::onNewWindowClick);
        
        // A tap on the overlay background only restarts the auto-hide countdown, which keeps the
        // controls up.
        mControlOverlay.setOnClickListener(this::onOverlayClick);
    }

    /**
     * Calculate window dimensions based on different screen orientations with new logic
     * @param aspectRatio The aspect ratio of the surface view
     * @param maxWidth The maximum allowed width
     * @param maxHeight The maximum allowed height
     * @param isPortrait Whether the screen is in portrait mode
     * @return An array containing [width, height] of the calculated window
     */
    private int[] calculateWindowDimensionsWithNewLogic(float aspectRatio, int maxWidth, int maxHeight, boolean isPortrait) {
        // Picks a starting size from content shape and orientation, always keeping the ratio. A
        // ratio of exactly 1.0 takes the wide branch.
        int width, height;
        
        logger.debug("[PIP][%s] calculateWindowDimensionsWithNewLogic: aspectRatio=%f, isPortrait=%b", TAG, aspectRatio, isPortrait);
        
        if (aspectRatio < 1.0f) {
            // Tall content on a landscape screen fills the drawable height, and the size shrinks
            // by width if it would not fit.
            if (!isPortrait) {
                int adjustedHeight = maxHeight;
                int adjustedWidth = (int)(adjustedHeight * aspectRatio);
                
                if (adjustedWidth > maxWidth) {
                    adjustedWidth = maxWidth;
                    adjustedHeight = (int)(adjustedWidth / aspectRatio);
                }
                
                width = adjustedWidth;
                height = adjustedHeight;
            } else {
                // Tall content on a portrait screen takes half the drawable width, capped by
                // height.
                int adjustedWidth = maxWidth / 2;
                int adjustedHeight = (int)(adjustedWidth / aspectRatio);
                
                if (adjustedHeight > maxHeight) {
                    adjustedHeight = maxHeight;
                    adjustedWidth = (int)(adjustedHeight * aspectRatio);
                }
                
                width = adjustedWidth;
                height = adjustedHeight;
            }
        } else {
            if (!isPortrait) {
                // Wide content on a landscape screen takes half the drawable height, capped by
                // width. Example: 2300x1000 with ratio 1.778 gives 888x500.
                int adjustedHeight = maxHeight / 2;
                int adjustedWidth = (int)(adjustedHeight * aspectRatio);
                
                if (adjustedWidth > maxWidth) {
                    adjustedWidth = maxWidth;
                    adjustedHeight = (int)(adjustedWidth / aspectRatio);
                }
                
                width = adjustedWidth;
                height = adjustedHeight;
            } else {
                // Wide content on a portrait screen takes the full drawable width, capped by
                // height.
                int adjustedWidth = maxWidth;
                int adjustedHeight = (int)(adjustedWidth / aspectRatio);
                
                if (adjustedHeight > maxHeight) {
                    adjustedHeight = maxHeight;
                    adjustedWidth = (int)(adjustedHeight * aspectRatio);
                }
                
                width = adjustedWidth;
                height = adjustedHeight;
            }
        }

        return new int[]{width, height};
    }

    /**
     * Calculate window dimensions based on different screen orientations
     * @param aspectRatio The aspect ratio of the surface view
     * @param maxWidth The maximum allowed width
     * @param maxHeight The maximum allowed height
     * @param isPortrait Whether the screen is in portrait mode
     * @return An array containing [width, height] of the calculated window
     */
    private int[] calculateWindowDimensions(float aspectRatio, int maxWidth, int maxHeight, boolean isPortrait) {
        int width, height;
        int baseSize = isPortrait ? maxWidth : maxHeight;
        
        if (aspectRatio >= 1.0f) {
            width = baseSize;
            height = (int) (baseSize / aspectRatio);
            
            if (isPortrait && baseSize > maxWidth) {
                width = maxWidth;
                height = (int) (maxWidth / aspectRatio);
            }
            if (!isPortrait && height > maxHeight) {
                width = (int) (maxHeight * aspectRatio);
                height = maxHeight;
            }
        } else {
            width = (int) (baseSize * aspectRatio);
            height = baseSize;
            
            if (!isPortrait && baseSize > maxHeight) {
                width = (int) (maxHeight * aspectRatio);
                height = maxHeight;
            }
            if (isPortrait && width > maxWidth) {
                width = maxWidth;
                height = (int) (maxWidth / aspectRatio);
            }
        }

        logger.debug("[PIP][%s] calculateWindowDimensions result: width=%d, height=%d", TAG, width, height);

        return new int[]{width, height};
    }

    /**
     * Update the floating window configuration (aspect ratio and position)
     * This method updates the size and position of the floating window based on the provided
     * aspect ratio and position parameters. It also adjusts the surface view layout accordingly.
     * If the window is not initialized, it logs an error and returns without making changes.
     *
     * @param aspectRatio The new aspect ratio for the window
     * @param xPos        The new X position for the window
     * @param yPos        The new Y position for the window
     */
    private void updateWindowConfigInternal(float aspectRatio, Integer xPos, Integer yPos) {
        // Checked on the calling thread before posting. Calls made before the window has been
        // added are logged and dropped.
        if (mWindowManager == null || mLayoutParams == null || mSmallWindowView == null) {
            logger.error("[PIP][%s] updateWindowConfig: Window not initialized", TAG);
            return;
        }
        // The window and view updates run on the main thread through mHandler.
        mHandler.post(() -> {
            try {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                boolean isPortrait = screenHeight > screenWidth;

                int[] dimensions = calculateWindowDimensionsWithNewLogic(aspectRatio,
                        screenWidth - MARGIN_LEFT - MARGIN_RIGHT,
                        screenHeight - MARGIN_TOP - MARGIN_BOTTOM,
                        isPortrait);
                int floatWidth = dimensions[0];
                int floatHeight = dimensions[1];

                mLayoutParams.width = Math.max(1, floatWidth);
                mLayoutParams.height = Math.max(1, floatHeight);
                // The new size is set before the position is clamped, because the clamp bounds
                // depend on the width and height.
                updateWindowPosition(screenWidth, screenHeight, xPos, yPos);
                mWindowManager.updateViewLayout(mSmallWindowView, mLayoutParams);
                updateSurfaceViewLayout();
                // Null positions mean the call only changed the aspect ratio. The current position
                // is kept and clamped again for the new size.
                String updateType = xPos != null && yPos != null ? "config" : "aspect ratio";
                logger.debug("[PIP][%s] Window %s updated: aspectRatio=%f, x=%d, y=%d, width=%d, height=%d", TAG, updateType, aspectRatio, mLayoutParams.x, mLayoutParams.y, mLayoutParams.width, mLayoutParams.height);
            } catch (Exception e) {
                logger.error("[PIP][%s] Error updating window config: %s", TAG, e.getMessage());
            }
        });
    }

    /**
     * A caller position is used only when both coordinates are present; otherwise the current one
     * is kept. Either way the result stays inside the margins. Example: x=1000 with width 400 on a
     * 1080 screen becomes 660.
     */
    private void updateWindowPosition(int screenWidth, int screenHeight, Integer xPos, Integer yPos) {
        if (xPos != null && yPos != null) {
            mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(xPos, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
            mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(yPos, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
        } else {
            mLayoutParams.x = Math.max(MARGIN_LEFT, Math.min(mLayoutParams.x, screenWidth - mLayoutParams.width - MARGIN_RIGHT));
            mLayoutParams.y = Math.max(MARGIN_TOP, Math.min(mLayoutParams.y, screenHeight - mLayoutParams.height - MARGIN_BOTTOM));
        }
    }

    /**
     * Update the surface view layout dimensions to match the window dimensions
     * This method ensures that the SurfaceView is resized to match the current
     * window layout parameters and requests a layout update.
     */
    private void updateSurfaceViewLayout() {
        if (mSurfaceView != null) {
            ViewGroup.LayoutParams surfaceParams = mSurfaceView.getLayoutParams();
            if (surfaceParams != null) {
                surfaceParams.width = mLayoutParams.width;
                surfaceParams.height = mLayoutParams.height;
                mSurfaceView.setLayoutParams(surfaceParams);
                mSurfaceView.requestLayout();
            }
        }
    }

    /**
     * Unregisters the receiver and notifies the helper before stopSelf. onDestroy later removes
     * the window.
     */
    private void onCloseClick(View v) {
        logger.debug("[PIP][%s] Close button clicked", TAG);
        unregisterActivityLaunchReceiver();
        if (mFloatingWindowHelper != null) {
            mFloatingWindowHelper.closeFloatingWindow(this);
            mFloatingWindowHelper.onClickFloatingWindowCloseBtn(this);
        }
        stopSelf();
    }
    
    /**
     * Sends "play" to the helper and restarts the auto-hide countdown. The play and pause buttons
     * swap only when updatePlaybackState reports the new state.
     */
    private void onPlayClick(View v) {
        logger.debug("[PIP][%s] Play button clicked", TAG);
        mFloatingWindowHelper.triggerCustomBtnClickEvent(this, "play", null);
        scheduleAutoHide();
    }
    
    private void onPauseClick(View v) {
        logger.debug("[PIP][%s] Pause button clicked", TAG);
        mFloatingWindowHelper.triggerCustomBtnClickEvent(this, "pause", null);
        scheduleAutoHide();
    }
    
    /**
     * If the app is already in the foreground, the overlay is closed and the service stops.
     * Otherwise the app is launched, and the service keeps running until the stop broadcast
     * arrives.
     */
    private void onNewWindowClick(View v) {
        logger.debug("[PIP][%s] New window button clicked", TAG);
        
        try {
            if (isAppRunningInForeground()) {
                logger.debug("[PIP][%s] App is already running in foreground, stopping service", TAG);
                unregisterActivityLaunchReceiver();
                if (mFloatingWindowHelper != null) {
                    mFloatingWindowHelper.closeFloatingWindow(this);
                    mFloatingWindowHelper.onClickFloatingWindowRestoreBtn(this);
                }
                stopSelf();
                return;
            }
            
            String packageName = getPackageName();
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                logger.debug("[PIP][%s] Launching app with intent: %s", TAG, launchIntent);
                // A start from a Service context, which has no task of its own, needs
                // FLAG_ACTIVITY_NEW_TASK.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Registered before the launch, so a stop broadcast sent while the activity starts
                // is not missed.
                registerActivityLaunchReceiver();
                startActivity(launchIntent);
            } else {
                logger.error("[PIP][%s] Could not create launch intent for package: %s", TAG, packageName);
            }
            // The helper is told to close in both the launch case and the no-intent case, but this
            // path does not call stopSelf.
            if (mFloatingWindowHelper != null) {
                mFloatingWindowHelper.closeFloatingWindow(this);
            }
        } catch (Exception e) {
            logger.error("[PIP][%s] Error launching app: %s", TAG, e.getMessage());
        }
        // Reached after a launch attempt or an error, but not after the early return for a
        // foreground app.
        scheduleAutoHide();
    }

    /**
     * Set up the handler and attach this service to the floating window helper
     */
    @Override
    public void onCreate() {
        logger.debug("[PIP][%s] onCreate", TAG);
        super.onCreate();
        // Built here rather than in a field initializer, so it exists before any update method can
        // post to it.
        mHandler = new Handler(Looper.getMainLooper());
        mHideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        };
        
        // The helper is a singleton that may be null. In that case the service runs without it.
        mFloatingWindowHelper = FloatingWindowHelper.getInstance();
        if (mFloatingWindowHelper != null) {
            mFloatingWindowHelper.setService(this);
            mFloatingWindowHelper.onStartService();
        }
    }
    
    /**
     * Called when the service is started
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.debug("[PIP][%s] onStartCommand", TAG);
        // A sticky restart after the process died brings no intent and no video to show.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // When no extras are sent, the content is taken as 16:9 at position 300,300, clamped
        // inside initUI.
        initUI(intent.getFloatExtra(INTENT_EXTRA_KEY_ASPECT_RATIO, 16.0f / 9), intent.getIntExtra(INTENT_EXTRA_KEY_X_POS, 300), intent.getIntExtra(INTENT_EXTRA_KEY_Y_POS, 300));
        // Passes null if initUI returned early for lack of the overlay permission.
        mFloatingWindowHelper.setSurfaceView(mSurfaceView);

        // Returns the default start mode, which can lead to a restart with a null intent, handled
        // above.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Called when the service is destroyed
     */
    @Override
    public void onDestroy() {
        logger.debug("[PIP][%s] onDestroy", TAG);
        super.onDestroy();
        // Covers exits that bypass the close button, such as the receiver or another stop. When
        // nothing is registered it does nothing.
        unregisterActivityLaunchReceiver();
        
        // Stops a pending auto-hide from touching views after the window is removed.
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.removeCallbacks(mHideControlsRunnable);
        }
        
        if (mSmallWindowView != null) {
            // removeView throws if the view is no longer attached. The failure is logged so that
            // the helper is still notified below.
            try {
                mWindowManager.removeView(mSmallWindowView);
            } catch (Exception e) {
                logger.error("[PIP][%s] Error removing view: %s", TAG, e.getMessage());
            }
        }
        // A service restarted after the process died has no helper.
        if (mFloatingWindowHelper != null) {
            mFloatingWindowHelper.onStopService();
        }
    }

    /**
     * Get the current surface view
     */
    public SurfaceView getCurrentSurfaceView() {
        // Null until initUI has added the window.
        return mSurfaceView;
    }

    /**
     * Does nothing if already registered. On API 33 and later, registration goes through
     * MeetingPlatformHelper instead of the plain call.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerActivityLaunchReceiver() {
        if (mActivityLaunchReceiver == null) {
            mActivityLaunchReceiver = new ActivityLaunchReceiver();
            IntentFilter filter = new IntentFilter(ACTION_STOP_PIP_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                MeetingPlatformHelper.registerFloatingReceiver(this, mActivityLaunchReceiver, filter);
            } else {
                registerReceiver(mActivityLaunchReceiver, filter);
            }
            logger.debug("[PIP][%s] ActivityLaunchReceiver registered", TAG);
        }
    }

    /**
     * The field is cleared only after a successful unregister. An IllegalArgumentException for a
     * receiver that is not registered is logged and the field is kept.
     */
    private void unregisterActivityLaunchReceiver() {
        if (mActivityLaunchReceiver != null) {
            try {
                unregisterReceiver(mActivityLaunchReceiver);
                mActivityLaunchReceiver = null;
                logger.debug("[PIP][%s] ActivityLaunchReceiver unregistered", TAG);
            } catch (IllegalArgumentException e) {
                logger.error("[PIP][%s] Receiver not registered: %s", TAG, e.getMessage());
            }
        }
    }

    /**
     * True only if a process whose name equals the package name has IMPORTANCE_FOREGROUND. A
     * missing ActivityManager or process list gives false.
     */
    private boolean isAppRunningInForeground() {
        android.app.ActivityManager activityManager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        String packageName = getPackageName();
        List<android.app.ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(packageName) &&
                    process.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    logger.debug("[PIP][%s] App is running in foreground: %s", TAG, packageName);
                    return true;
                }
            }
        }
        logger.debug("[PIP][%s] App is not running in foreground: %s", TAG, packageName);
        return false;
    }
    
    /**
     * Update the window configuration with new aspect ratio
     * 
     * @param aspectRatio The new aspect ratio
     */
    public void updateWindowConfig(float aspectRatio) {
        // Keeps the current position and only re-clamps it for the new size.
        updateWindowConfigInternal(aspectRatio, null, null);
    }
    
    /**
     * Update the window configuration with new aspect ratio and position
     * 
     * @param aspectRatio The new aspect ratio
     * @param xPos The new X position
     * @param yPos The new Y position
     */
    public void updateWindowConfig(float aspectRatio, int xPos, int yPos) {
        updateWindowConfigInternal(aspectRatio, xPos, yPos);
    }

    /**
     * The state is stored even while the controls are hidden, and showControls applies it on the
     * next show.
     */
    public void updatePlaybackState(final boolean isPlaying) {
        mHandler.post(() -> {
            mIsPlaying = isPlaying;
            updatePlaybackButtonVisibility();
        });
    }
    
    /**
     * The progress row becomes visible on the first update and stays visible after that.
     */
    public void updateProgress(final int currentTime, final int duration) {
        mHandler.post(() -> {
            mCurrentTime = currentTime;
            mDuration = duration;
            if (mProgressContainer != null) {
                mProgressContainer.setVisibility(View.VISIBLE);
            }
            updateProgress();
        });
    }
    
    /**
     * Sets the flag first, because updatePlaybackButtonVisibility returns early while it is false.
     * Then the 3 s countdown starts.
     */
    private void showControls() {
        mControlsVisible = true;
        logger.debug("[PIP][%s] Showing controls", TAG);
        if (mControlOverlay != null) {
            mControlOverlay.setVisibility(View.VISIBLE);
        }
        updatePlaybackButtonVisibility();
        scheduleAutoHide();
    }
    
    /**
     * Also cancels any pending auto-hide, so a hide by tap leaves no timer behind.
     */
    private void hideControls() {
        mControlsVisible = false;
        logger.debug("[PIP][%s] Hiding controls", TAG);
        if (mControlOverlay != null) {
            mControlOverlay.setVisibility(View.GONE);
        }
        cancelAutoHide();
    }
    
    /**
     * Cancels first, so each call restarts the full 3000 ms countdown instead of adding a second
     * one.
     */
    private void scheduleAutoHide() {
        cancelAutoHide();
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.postDelayed(mHideControlsRunnable, AUTO_HIDE_DELAY);
        }
    }
    
    private void cancelAutoHide() {
        if (mHandler != null && mHideControlsRunnable != null) {
            mHandler.removeCallbacks(mHideControlsRunnable);
        }
    }
    
    private void toggleControlsVisibility() {
        if (mControlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }
    
    private void onOverlayClick(View v) {
        logger.debug("[PIP][%s] Control overlay background clicked", TAG);
        scheduleAutoHide();
    }
    
    /**
     * Returns while the controls are hidden. The buttons are set when the controls are next shown.
     */
    private void updatePlaybackButtonVisibility() {
        if (!mControlsVisible) {
            return;
        }
        if (mIsPlaying) {
            if (mPlayBtn != null) {
                mPlayBtn.setVisibility(View.GONE);
            }
            if (mPauseBtn != null) {
                mPauseBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if (mPlayBtn != null) {
                mPlayBtn.setVisibility(View.VISIBLE);
            }
            if (mPauseBtn != null) {
                mPauseBtn.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateProgress() {
        if (mDuration > 0) {
            // Float math gives a percentage without int overflow in currentTime * 100. Example: 45
            // of 180 gives 25. A duration of zero or less leaves the bar unchanged.
            int progress = (int) ((mCurrentTime * 100.0f) / mDuration);
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);
            }
        }
    }
}
