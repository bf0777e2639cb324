/*
 * Stand-in (replacement) for the floating-ball library's FloatBallManager, which no served
 * registry has: a real floating view added through WindowManager; a tap reaches the listener.
 */
package com.huxq17.floatball.libarary;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.huxq17.floatball.libarary.floatball.FloatBallCfg;

/**
 * Shows the configured view as a floating window at the configured side. The view can be dragged
 * up and down; a tap calls the click listener. Without the overlay permission, show() asks for it
 * through the permission callback instead.
 */
public class FloatBallManager {
    private final Context context;
    private final FloatBallCfg cfg;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private OnFloatBallClickListener clickListener;
    private IFloatBallPermission permission;
    private boolean attached;

    public FloatBallManager(Context context, FloatBallCfg cfg) {
        this.context = context.getApplicationContext();
        this.cfg = cfg;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = cfg.mGravity.getGravity();
        cfg.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onFloatBallClick();
            }
        });
        cfg.mView.setOnTouchListener(new DragTapListener());
    }

    /** Menu items around the ball; this replacement has none. */
    public int getMenuItemSize() {
        return 0;
    }

    public void setOnFloatBallClickListener(OnFloatBallClickListener listener) {
        this.clickListener = listener;
    }

    public void setPermission(IFloatBallPermission permission) {
        this.permission = permission;
    }

    /** Adds the ball to the screen, or asks for the overlay permission when it is missing. */
    public void show() {
        if (attached) {
            return;
        }
        if (!permission.hasFloatBallPermission(context)) {
            permission.onRequestFloatBallPermission();
            return;
        }
        windowManager.addView(cfg.mView, params);
        attached = true;
    }

    /** Removes the ball from the screen. */
    public void hide() {
        if (!attached) {
            return;
        }
        windowManager.removeViewImmediate(cfg.mView);
        attached = false;
    }

    /** Moves the ball vertically on drag; a touch that did not move is a tap. */
    private class DragTapListener implements View.OnTouchListener {
        private float downRawY;
        private int downY;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawY = event.getRawY();
                    downY = params.y;
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dy = event.getRawY() - downRawY;
                    if (Math.abs(dy) > ViewConfiguration.get(context).getScaledTouchSlop()) {
                        moved = true;
                    }
                    if (moved && attached) {
                        params.y = downY + (int) dy;
                        windowManager.updateViewLayout(v, params);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!moved) {
                        v.performClick();
                    }
                    return true;
                default:
                    return false;
            }
        }
    }

    /** Called when the ball is tapped. */
    public interface OnFloatBallClickListener {
        void onFloatBallClick();
    }

    /** How the ball checks and asks for the overlay permission. */
    public interface IFloatBallPermission {
        /** Asked when show() finds no permission; returns whether the request was handled. */
        boolean onRequestFloatBallPermission();

        boolean hasFloatBallPermission(Context context);

        void requestFloatBallPermission(Activity activity);
    }
}
