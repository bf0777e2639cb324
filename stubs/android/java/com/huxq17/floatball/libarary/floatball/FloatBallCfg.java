/*
 * Stand-in (replacement) for the floating-ball library's FloatBallCfg, which no served registry
 * has: the ball's view and the screen side it sits on.
 */
package com.huxq17.floatball.libarary.floatball;

import android.view.View;

/**
 * The floating ball's look: the view to show and where on the screen it sits.
 */
public class FloatBallCfg {
    public final View mView;
    public final Gravity mGravity;

    public FloatBallCfg(View view, Gravity gravity) {
        this.mView = view;
        this.mGravity = gravity;
    }

    /** Screen positions for the ball. */
    public enum Gravity {
        RIGHT_CENTER(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);

        private final int gravity;

        Gravity(int gravity) {
            this.gravity = gravity;
        }

        /** The android.view.Gravity flags of this position. */
        public int getGravity() {
            return gravity;
        }
    }
}
