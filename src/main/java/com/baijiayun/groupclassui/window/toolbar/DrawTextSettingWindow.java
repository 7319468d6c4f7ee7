/*
 * Adapts the shared text-drawing settings popup to the group classroom. Colour, text size and
 * enable events are published through the router, and colour updates broadcast on
 * DrawColorAllChange are applied back to the picker. This window owns the router subscription,
 * which must be released with onDestroy.
 */
package com.baijiayun.groupclassui.window.toolbar;

import android.content.Context;
import android.view.View;

import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.liveuibase.widgets.toolbar.BaseDrawTextSettingWindow;
import com.baijiayun.liveuibase.widgets.toolbar.ColorSelectData;

import io.reactivex.disposables.Disposable;

public class DrawTextSettingWindow extends BaseDrawTextSettingWindow {

    private Disposable disposableOfColorAllChange;
    IRouter iRouter;

    public DrawTextSettingWindow(Context context, IRouter router) {
        super(context);
        this.iRouter = router;
    }

    @Override
    protected boolean initColorsSelect() {
        boolean rst = super.initColorsSelect();
        if (rst) {

            // Disposing any earlier subscription stops a repeated call from leaving two handlers
            // on the same subject.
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
    protected void onChangeColor(ColorSelectData colorSelectData) {
        // The flag is stored before the colour event goes out, so subscribers already see it set.
        iRouter.setObjectByKey(EventKey.IsChangedPaintColor, true);
        iRouter.getSubjectByKey(EventKey.DrawColorChange).onNext(colorSelectData);
    }

    @Override
    protected void onChangeTextSize(int textSize) {
        iRouter.getSubjectByKey(EventKey.DrawTextSizeChange).onNext(textSize);
    }

    @Override
    public void show(View anchor) {
        super.show(anchor);
        if (iRouter != null) {
            // Posted only when a router was given; opening the popup turns text drawing on.
            iRouter.getSubjectByKey(EventKey.DrawTextEnable).onNext(true);
        }
    }

    public void onDestroy() {
        if (disposableOfColorAllChange != null) {
            disposableOfColorAllChange.dispose();
            disposableOfColorAllChange = null;
        }
    }
}
