/*
 * Adapts the shared shape menu to the group classroom. Shape, width and colour choices become
 * router events, and colour broadcasts on DrawColorAllChange feed back into the picker.
 * initDefaultDrawable captures the base class's default shape, and the constructor replays it once
 * the router exists.
 */
package com.baijiayun.groupclassui.window.toolbar;

import android.content.Context;

import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.liveuibase.widgets.toolbar.BaseGraphMenuWindow;
import com.baijiayun.liveuibase.widgets.toolbar.ColorSelectData;
import com.baijiayun.liveuibase.widgets.toolbar.WidthSelectData;

import io.reactivex.disposables.Disposable;

public class GraphMenuWindow extends BaseGraphMenuWindow {

    private Disposable disposableOfColorAllChange;
    private IRouter iRouter;
    /**
     * Has no initializer, so a value assigned during super(context) is not reset when this class's
     * field initializers run.
     */
    private BaseGraphMenuWindow.OnShapeChangeModel defaultModel;

    public GraphMenuWindow(Context context, IRouter router) {
        super(context);
        this.iRouter = router;
        // 应用 initDefaultDrawable 中记录的默认图形
        if (defaultModel != null) {
            // The replay waits until iRouter is assigned, because onChangeShape publishes through
            // the router.
            onChangeShape(defaultModel);
        }
    }

    @Override
    protected boolean initColorsSelect() {
        boolean rst = super.initColorsSelect();
        if (rst) {

            // Disposing any earlier subscription stops repeated calls from stacking handlers.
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
    protected void initDefaultDrawable(BaseGraphMenuWindow.OnShapeChangeModel initShapeModel) {
        defaultModel = initShapeModel;
    }

    @Override
    protected void onChangeShape(BaseGraphMenuWindow.OnShapeChangeModel onShapeChangeModel) {
        iRouter.getSubjectByKey(EventKey.GraphDrawEnable).onNext(onShapeChangeModel);
    }

    @Override
    protected void onChangeWidth(WidthSelectData widthSelectData) {
        // Shape widths go to CustomGraphWidthChange, which is separate from the DrawWidthChange
        // used by the pen width popup.
        iRouter.getSubjectByKey(EventKey.CustomGraphWidthChange).onNext(widthSelectData);
    }

    @Override
    protected void onChangeColor(ColorSelectData colorSelectData) {
        iRouter.setObjectByKey(EventKey.IsChangedPaintColor, true);
        iRouter.getSubjectByKey(EventKey.DrawColorChange).onNext(colorSelectData);
    }

    public void onDestroy() {
        if (disposableOfColorAllChange != null) {
            disposableOfColorAllChange.dispose();
            disposableOfColorAllChange = null;
        }
    }
}
