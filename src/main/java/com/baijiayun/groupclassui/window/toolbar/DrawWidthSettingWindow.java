/*
 * Adapts the shared stroke-width settings popup to the group classroom. Width and colour choices
 * are published on router subjects, and colour updates broadcast on DrawColorAllChange are applied
 * back to the picker. showMarker is passed to the base class and also kept here. onDestroy must be
 * called to release the router subscription.
 */
package com.baijiayun.groupclassui.window.toolbar;

import android.content.Context;

import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.liveuibase.widgets.toolbar.BaseDrawWidthSettingWindow;
import com.baijiayun.liveuibase.widgets.toolbar.ColorSelectData;
import com.baijiayun.liveuibase.widgets.toolbar.WidthSelectData;

import io.reactivex.disposables.Disposable;

public class DrawWidthSettingWindow extends BaseDrawWidthSettingWindow {

    private IRouter iRouter;
    private boolean showMarker;
    private Disposable disposableOfColorAllChange;

    public DrawWidthSettingWindow(boolean showMarker, Context context, IRouter router) {
        super(showMarker, context);
        this.iRouter = router;
        this.showMarker = showMarker;
    }

    @Override
    protected boolean initColorsSelect() {
        boolean rst = super.initColorsSelect();
        if (rst) {

            // Disposing the earlier subscription stops repeated calls from stacking handlers on
            // DrawColorAllChange.
            if (disposableOfColorAllChange != null) {
                disposableOfColorAllChange.dispose();
            }

            disposableOfColorAllChange = iRouter.getSubjectByKey(EventKey.DrawColorAllChange)
                    .ofType(String.class)
                    .subscribe(value -> {
                        handleColorAllChangeRst(value);
                    });
        }

        return rst;
    }

    @Override
    protected void onChangeWidth(WidthSelectData widthSelectData) {
        iRouter.getSubjectByKey(EventKey.DrawWidthChange).onNext(widthSelectData);

    }

    @Override
    protected void onChangeColor(ColorSelectData colorSelectData) {
        // Marks the paint colour as changed before the colour event is emitted.
        iRouter.setObjectByKey(EventKey.IsChangedPaintColor, true);
        iRouter.getSubjectByKey(EventKey.DrawColorChange).onNext(colorSelectData);
    }

    public void onDestroy() {
        if (disposableOfColorAllChange != null) {
            // Set to null after disposal, so a second onDestroy does not dispose it again.
            disposableOfColorAllChange.dispose();
            disposableOfColorAllChange = null;
        }
    }
}
