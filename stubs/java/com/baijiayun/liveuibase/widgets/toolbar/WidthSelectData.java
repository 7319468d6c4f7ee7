// Stand-in for the SDK's WidthSelectData: a stroke width chosen for one drawing tool.
package com.baijiayun.liveuibase.widgets.toolbar;

import com.baijiayun.liveuibase.base.BaseUIConstant;

public class WidthSelectData {
    private final BaseUIConstant.SelectSrc selectSrc;
    private final float width;

    public WidthSelectData(BaseUIConstant.SelectSrc selectSrc, float width) {
        this.selectSrc = selectSrc;
        this.width = width;
    }

    public BaseUIConstant.SelectSrc getSelectSrc() {
        return selectSrc;
    }

    public float getWidth() {
        return width;
    }
}
