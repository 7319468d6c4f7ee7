// Stand-in for the SDK's StateListDrawableBuilder: builds a StateListDrawable.
package com.baijiayun.bjyutils.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class StateListDrawableBuilder {
    private Drawable normal;
    private Drawable selected;
    private Drawable pressed;
    private int[][] states;
    private Drawable[] drawables;

    public StateListDrawableBuilder normal(Drawable drawable) {
        normal = drawable;
        return this;
    }

    public StateListDrawableBuilder selected(Drawable drawable) {
        selected = drawable;
        return this;
    }

    public StateListDrawableBuilder pressed(Drawable drawable) {
        pressed = drawable;
        return this;
    }

    /** The drawable of each state set, matched in the given order. */
    public StateListDrawableBuilder multiState(int[][] states, Drawable[] drawables) {
        this.states = states;
        this.drawables = drawables;
        return this;
    }

    /** The pressed, selected and normal drawables; the first whose state matches is drawn. */
    public Drawable build() {
        StateListDrawable drawable = new StateListDrawable();
        if (pressed != null) drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        if (selected != null) drawable.addState(new int[]{android.R.attr.state_selected}, selected);
        if (normal != null) drawable.addState(new int[]{}, normal);
        return drawable;
    }

    public Drawable multiBuild() {
        StateListDrawable drawable = new StateListDrawable();
        if (states != null && drawables != null) {
            for (int i = 0; i < Math.min(states.length, drawables.length); i++) {
                drawable.addState(states[i], drawables[i]);
            }
        }
        if (normal != null) drawable.addState(new int[]{}, normal);
        return drawable;
    }
}
