package com.belnotra.sysdk.manager;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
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
     * Shows the float view over the activity. While it is shown a second call changes nothing.
     */
    public void show(Activity activity) {
        if (mFloatView != null) {
            return;
        }
        FloatView floatView = new FloatView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        // Starts a third of the way down, e.g. a top margin of 640 on a screen 1920 px high.
        params.topMargin = ScreenUtils.getScreenHeight(activity) / 3;
        ((FrameLayout) activity.getWindow().getDecorView()).addView(floatView, params);
        // Recorded only after addView succeeds, so a failed add leaves nothing marked as shown.
        mFloatView = floatView;
        // Each new float view asks for its own red-point data.
        FloatRedPointManager.getNewInfo(floatView::setRedPointEntity);
    }

    /**
     * Removes the float view; nothing happens when it is not shown.
     */
    public void hide() {
        if (mFloatView == null) {
            return;
        }
        ((ViewGroup) mFloatView.getParent()).removeView(mFloatView);
        mFloatView = null;
    }
}
