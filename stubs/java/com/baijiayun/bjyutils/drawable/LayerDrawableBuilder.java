// Stand-in for the SDK's LayerDrawableBuilder: stacks drawables, first added at the bottom.
package com.baijiayun.bjyutils.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.util.ArrayList;
import java.util.List;

public class LayerDrawableBuilder {
    private final List<Drawable> layers = new ArrayList<>();

    public LayerDrawableBuilder add(Drawable drawable) {
        layers.add(drawable);
        return this;
    }

    public Drawable build() {
        return new LayerDrawable(layers.toArray(new Drawable[0]));
    }
}
