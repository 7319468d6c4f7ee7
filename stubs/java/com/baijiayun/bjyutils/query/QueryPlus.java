// Stand-in for the SDK's QueryPlus: finds a view under a root by id and changes it in chained calls;
// a missing view makes the calls do nothing.
package com.baijiayun.bjyutils.query;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.reactivex.Observable;

public class QueryPlus {
    private final View root;
    private final View view;

    private QueryPlus(View root, View view) {
        this.root = root;
        this.view = view;
    }

    public static QueryPlus with(View root) {
        return new QueryPlus(root, root);
    }

    /** The view with this id under the root (the root itself if it has the id). */
    public QueryPlus id(int id) {
        return new QueryPlus(root, root == null ? null : root.findViewById(id));
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view() {
        return (T) view;
    }

    public QueryPlus clicked(View.OnClickListener listener) {
        if (view != null) view.setOnClickListener(listener);
        return this;
    }

    /** Emits the view on each click while subscribed; replaces the view's click listener. */
    public Observable<View> clicks() {
        if (view == null) return Observable.never();
        return Observable.create(emitter -> {
            view.setOnClickListener(v -> {
                if (!emitter.isDisposed()) emitter.onNext(v);
            });
            emitter.setCancellable(() -> view.setOnClickListener(null));
        });
    }

    public QueryPlus text(CharSequence text) {
        if (view instanceof TextView) ((TextView) view).setText(text);
        return this;
    }

    public QueryPlus text(int resId) {
        if (view instanceof TextView) ((TextView) view).setText(resId);
        return this;
    }

    public QueryPlus textColor(int colorRes) {
        if (view instanceof TextView) ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
        return this;
    }

    public QueryPlus image(int drawableRes) {
        if (view instanceof ImageView) ((ImageView) view).setImageResource(drawableRes);
        return this;
    }

    public QueryPlus setBitmap(Bitmap bitmap) {
        if (view instanceof ImageView) ((ImageView) view).setImageBitmap(bitmap);
        return this;
    }

    public QueryPlus background(Drawable drawable) {
        if (view != null) view.setBackground(drawable);
        return this;
    }

    public QueryPlus visible() {
        return visibility(View.VISIBLE);
    }

    public QueryPlus invisible() {
        return visibility(View.INVISIBLE);
    }

    public QueryPlus gone() {
        return visibility(View.GONE);
    }

    public QueryPlus visibility(int visibility) {
        if (view != null) view.setVisibility(visibility);
        return this;
    }

    public QueryPlus enable(boolean enabled) {
        if (view != null) view.setEnabled(enabled);
        return this;
    }
}
