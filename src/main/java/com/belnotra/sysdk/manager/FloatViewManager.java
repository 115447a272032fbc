package com.belnotra.sysdk.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.belnotra.sysdk.http.FloatRedPointManager;
import com.belnotra.sysdk.utils.ScreenUtils;
import com.belnotra.sysdk.widget.FloatView;

/**
 * The floating ball over the game's activity. It is a child of the activity's decor view, not a
 * system window, so it needs no overlay permission and goes with the activity.
 */
public class FloatViewManager {

    private static volatile FloatViewManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private FloatView mFloatView;

    private FloatViewManager() {
    }

    public static FloatViewManager getInstance() {
        if (sInstance == null) {
            synchronized (FloatViewManager.class) {
                if (sInstance == null) {
                    sInstance = new FloatViewManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The float view while it is shown, else null.
     */
    public FloatView getFloatView() {
        return mFloatView;
    }

    /**
     * Shows the float view over the activity, from any thread. While it is shown over the same
     * activity a second call changes nothing.
     */
    public void show(final Activity activity) {
        if (activity == null) {
            return;
        }
        runOnMain(() -> showNow(activity));
    }

    /**
     * Removes the float view; nothing happens when it is not shown.
     */
    public void hide() {
        runOnMain(this::hideNow);
    }

    private void showNow(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (mFloatView != null) {
            if (mFloatView.getParent() != null && mFloatView.getContext() == activity) {
                return;
            }
            hideNow();
        }
        View decorView = activity.getWindow().getDecorView();
        if (!(decorView instanceof FrameLayout)) {
            return;
        }
        final FloatView floatView = new FloatView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        params.topMargin = ScreenUtils.getScreenHeight(activity) / 3;
        ((FrameLayout) decorView).addView(floatView, params);
        mFloatView = floatView;

        // the reply may come on a network thread; the view is touched on the main thread, and only
        // while it is still the one shown
        FloatRedPointManager.getNewInfo(entity -> mMainHandler.post(() -> {
            if (mFloatView == floatView) {
                floatView.setRedPointEntity(entity);
            }
        }));
    }

    private void hideNow() {
        FloatView floatView = mFloatView;
        mFloatView = null;
        if (floatView == null) {
            return;
        }
        ViewParent parent = floatView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(floatView);
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
