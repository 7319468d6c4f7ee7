/*
 * Row holder that wraps one inflated item view and offers shortcuts to find child views by id and
 * set their text, text color, images, visibility, selection and click handlers. Only getView
 * caches its lookups in a SparseArray; every other helper calls findViewById afresh on each call.
 * All of them assume the id exists in this row and belongs to the expected widget type, since the
 * result is used without a null check.
 */
package com.baijiayun.groupclassui.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private View mContentView;
    /**
     * Id-to-view cache used by getView alone, filled lazily on the first lookup of each id.
     */
    private SparseArray<View> mViews;
    private Context mContext;

    public BaseViewHolder(Context context, View itemView) {
        super(itemView);
        this.mContext = context;
        this.mContentView = itemView;
        mViews = new SparseArray<View>();
    }

    /**
     * 获取控件，查找结果会被缓存
     */
    public <T extends View> T getView(@IdRes int viewId) {
        View view = mViews.get(viewId);
        // When an id is not found, null is stored, so the next call for that id searches the row
        // again.
        if (null == view) {
            view = mContentView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // Unchecked cast: the type the caller assigns to decides T, and a mismatch shows up as a
        // ClassCastException at the call site.
        return (T) view;
    }

    public View getRootView() {
        return mContentView;
    }
    /**
     * 设置控件Visibility
     */
    public void setVisibility(@IdRes int id, boolean isShow) {
        View v = mContentView.findViewById(id);
        // Hiding uses GONE, so the view also gives up its layout space instead of leaving blank
        // room.
        v.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置TextView文字
     */
    public void setText(@IdRes int id, @StringRes int resId) {
        TextView tv = mContentView.findViewById(id);
        tv.setText(resId);
    }

    /**
     * 设置TextView文字
     */
    public void setText(@IdRes int id, String text) {
        TextView tv = mContentView.findViewById(id);
        tv.setText(text);
    }

    /**
     * 设置TextView文字
     */
    public void setText(@IdRes int id, CharSequence text) {
        TextView tv = mContentView.findViewById(id);
        tv.setText(text);
    }

    /**
     * 设置TextView文字
     */
    public void setText(@IdRes int id, @StringRes int resId, String colorHexString) {
        TextView tv = mContentView.findViewById(id);
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on a string it cannot parse, before any text is set.
        tv.setTextColor(Color.parseColor(colorHexString));
        tv.setText(resId);
    }

    /**
     * 设置TextView文字
     */
    public void setText(@IdRes int id, String text, String colorHexString) {
        TextView tv = mContentView.findViewById(id);
        tv.setTextColor(Color.parseColor(colorHexString));
        tv.setText(text);
    }

    /**
     * 设置TextView文字
     */
    public void setText(@IdRes int id, CharSequence text, String colorHexString) {
        TextView tv = mContentView.findViewById(id);
        tv.setTextColor(Color.parseColor(colorHexString));
        tv.setText(text);
    }

    /**
     * 获取TextView文字
     */
    public String getText(@IdRes int id) {
        TextView tv = mContentView.findViewById(id);
        // toString turns the TextView's CharSequence into a plain String, dropping any styling
        // spans.
        return tv.getText().toString();
    }

    /**
     * 设置控件选中状态
     */
    public void setSelected(@IdRes int id, boolean selected) {
        View view = mContentView.findViewById(id);
        view.setSelected(selected);
    }

    /**
     * 给TextView增加drawableLeft属性
     */
    public void setTvDrawable(@IdRes int id, int resId) {
        TextView tv = mContentView.findViewById(id);
        Drawable drawable = mContext.getResources().getDrawable(resId);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set to its
        // minimum size here; with the default empty bounds the icon would not show.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        // Only the left slot is filled; passing null for top, right and bottom clears anything
        // shown there.
        tv.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * 设置ImageView图片Bitmap资源
     */
    public void setBitmap(@IdRes int id, Bitmap bitmap) {
        ImageView iv = mContentView.findViewById(id);
        iv.setImageBitmap(bitmap);
    }

    /**
     * 设置ImageView图片Drawable资源
     */
    public void setDrawable(@IdRes int id, Drawable drawable) {
        ImageView iv = mContentView.findViewById(id);
        iv.setImageDrawable(drawable);
    }

    /**
     * 给id对应的控件设置点击事件
     */
    public void click(@IdRes int id,View.OnClickListener listener) {
        mContentView.findViewById(id).setOnClickListener(listener);
    }


    /**
     * 设置ImageView图片资源
     */
    public BaseViewHolder setImageResource(@IdRes int id, @DrawableRes int resid) {
        ImageView imageView = mContentView.findViewById(id);
        imageView.setImageResource(resid);
        // Returns the holder itself so several setters can be chained in one statement.
        return this;
    }

    /**
     * 只查找ImageView，不加载图片
     */
    public void setImageUrl(@IdRes int id, String url) {
        ImageView iv = mContentView.findViewById(id);
    }

    /**
     * 只查找ImageView，不加载gif图片
     */
    public void setGifUrl(@IdRes int id, String url){
        ImageView iv = mContentView.findViewById(id);
    }

    /**
     * 只查找ImageView，不加载圆形图片
     */
    public void setCircleImageUrl(@IdRes int id, String url) {
        ImageView iv = mContentView.findViewById(id);
    }
}
