// Stand-in for the SDK's CheckImageView: an ImageView with a checked state (own drawables per state,
// a change listener) and a second "state checked" drawable state for backgrounds.
package com.baijiayun.liveuibase.widgets.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.baijiayun.liveuibase.R;

public class CheckImageView extends AppCompatImageView {
    private static final int[] STATE_CHECKED = {android.R.attr.state_checked};
    private static final int[] STATE_CHECKED_IMG = {R.attr.bjlive_state_checked_img};

    private boolean checked;
    private boolean stateChecked;
    private Drawable checkedDrawable, unCheckedDrawable;
    private OnCheckedChangeListener onCheckedChangeListener;

    public CheckImageView(Context context) {
        super(context);
    }

    public CheckImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isChecked() {
        return checked;
    }

    /** Shows the drawable of the new state and tells the listener when the state changes. */
    public void setChecked(boolean checked) {
        boolean changed = this.checked != checked;
        this.checked = checked;
        updateDrawable();
        refreshDrawableState();
        if (changed && onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(checked);
        }
    }

    /** Sets the bjlive_state_checked_img drawable state only (no listener, no image change). */
    public void setStateChecked(boolean stateChecked) {
        if (this.stateChecked == stateChecked) return;
        this.stateChecked = stateChecked;
        refreshDrawableState();
    }

    public void setCheckedDrawable(Drawable drawable) {
        checkedDrawable = drawable;
        updateDrawable();
    }

    public void setUnCheckedDrawable(Drawable drawable) {
        unCheckedDrawable = drawable;
        updateDrawable();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    private void updateDrawable() {
        Drawable drawable = checked ? checkedDrawable : unCheckedDrawable;
        if (drawable != null) {
            setImageDrawable(drawable);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 2);
        if (checked) mergeDrawableStates(state, STATE_CHECKED);
        if (stateChecked) mergeDrawableStates(state, STATE_CHECKED_IMG);
        return state;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }
}
