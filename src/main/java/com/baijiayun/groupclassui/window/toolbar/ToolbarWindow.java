/*
 * Builds and drives the whiteboard toolbar window. onCreateView inflates the layout into a
 * draggable container and positions it, and the constructor hides tools by user role and screen
 * mode and wires each tool's click handler. subscribe() listens on router event streams while the
 * room is shown. Clicks and key codes push events through iRouter subjects and report the touched
 * item through notifyItemSelected; the ToolbarItemSelected subscriber then calls updateChecked,
 * which moves the highlight and records it in lastImageId. Per-tool colour swatches come from a
 * static cache shared by all instances and cleared on destroy.
 */
package com.baijiayun.groupclassui.window.toolbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.base.BaseGroupPresenter;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.widget.DragRelativeLayout;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.liveuibase.base.BaseUIConstant;
import com.baijiayun.liveuibase.widgets.common.CheckImageView;
import com.baijiayun.liveuibase.widgets.toolbar.BaseGraphMenuWindow;
import com.baijiayun.liveuibase.widgets.toolbar.ColorSelectData;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工具栏的具体UI实现类
 */
public class ToolbarWindow extends ToolbarBaseWindow implements ToolbarContract.ToolbarView {

    /**
     * Top margins used by onCreateView: the small value is for admins and the big one (40) for
     * everyone else, each converted through UtilsKt.getDp.
     */
    static final int TOOL_WINDOW_TOP_MARGIN_BIG = 40;
    static final int TOOL_WINDOW_TOP_MARGIN_SMALL = 4;
    private ToolbarContract.ToolbarPresenter presenter;


    /**
     * True while the eraser is in delete-selected-shape mode. It is set from Action2ShapeSelected,
     * cleared by the eraser click, and decides which branch that click takes.
     */
    private boolean isSelectEraseMode = false;

    private CheckImageView eraseIv;

    /**
     * Returns null until onCreateView has built the view; the cast holds because onCreateView
     * always assigns FrameLayout.LayoutParams.
     */
    public FrameLayout.LayoutParams getParams() {
        if (view == null) {
            return null;
        }
        return (FrameLayout.LayoutParams) view.getLayoutParams();
    }

    /**
     * Last colour chosen per tool source, filled by DrawColorChange events and re-applied over the
     * global colour in initToolbarItemBackgroundColor. It is static, so every instance reads the
     * same map and onDestroy clears it for all of them.
     */
    public static Map<BaseUIConstant.SelectSrc, Integer> preColorCache = new HashMap<>();


    /**
     * Ignores the given presenter; this window builds its own ToolbarPresenter in the constructor.
     */
    @Override
    public void setPresenter(BaseGroupPresenter presenter) {

    }

    public void groupManage() {
        presenter.groupManage();
    }

    private boolean isFullScreen;

    public ToolbarWindow(final Context context, final boolean isFullScreen) {
        super(context);
        this.isFullScreen = isFullScreen;
        // The presenter gets the router at once because the click handlers and key-code paths
        // below call into it.
        presenter = new ToolbarPresenter(this);
        presenter.setRouter(iRouter);
        // initDrawable dereferences view, which must already be created at this point.
        initDrawable();

        // Students and full-screen windows lose the courseware and tool box entries together with
        // the split line.
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student || isFullScreen) {
            $.id(R.id.activity_toolbar_split_line).view().setVisibility(View.GONE);
            $.id(R.id.activity_toolbar_courseware_image).view().setVisibility(View.GONE);
            $.id(R.id.activity_toolbar_box_image).view().setVisibility(View.GONE);
        }
        // The laser is hidden for students and visitors here, and below for teachers and
        // assistants in full screen. Outside full screen the LaserShowState subscription can show
        // it again later; in full screen that subscription returns early.
        if (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Student || iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Visitor) {
            $.id(R.id.activity_toolbar_laser_image).visibility(View.GONE);
        }

        if (isFullScreen && (iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Teacher || iRouter.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Assistant)) {
            $.id(R.id.activity_toolbar_laser_image).visibility(View.GONE);
        }
        eraseIv = (CheckImageView) $.id(R.id.activity_toolbar_eraser_image).view();
        // ppt授权
        $.id(R.id.toolbar_ppt_auth_img).clicked(v -> {
            // PPT auth always resets the whole toolbar first, then reports its pre-click state so
            // updateChecked gives it the opposite state.
            boolean isChecked = ((CheckImageView) $.id(R.id.toolbar_ppt_auth_img).view()).isChecked();
            iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
            notifyItemSelected(R.id.toolbar_ppt_auth_img, isChecked);
        });
        //config ERASE icon, then clicking icon to change
        setEraseMode(false);

        // Each tool click follows one pattern: the checked state read at click time picks the
        // branch. If the tool is already checked, the whole toolbar is reset; otherwise the tool
        // is activated. Either way notifyItemSelected reports that state so updateChecked flips
        // it. Example: brush unchecked and lastImageId is the marker, so lineDrawMode runs and
        // updateChecked(brush,false) checks the brush, gives it the layer background, unchecks the
        // marker and sets lastImageId to the brush.
        $.id(R.id.activity_toolbar_selector_image).clicked(v -> {
            boolean isChecked = ((CheckImageView) $.id(R.id.activity_toolbar_selector_image).view()).isChecked();
            if (isChecked) {
                iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
            } else {
                presenter.selectMode(true);
            }
            notifyItemSelected(R.id.activity_toolbar_selector_image, isChecked);

        });

        $.id(R.id.activity_toolbar_brush_image).clicked(v -> {
            boolean isChecked = ((CheckImageView) $.id(R.id.activity_toolbar_brush_image).view()).isChecked();
            if (isChecked) {
                iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
            } else {
                // clickData carries the draw mode first and the tapped view second; the key-code
                // path adds a third empty string.
                List<Object> clickData = new ArrayList<>();
                clickData.add(DrawLineMode.LINE_MODE);
                clickData.add($.id(R.id.activity_toolbar_brush_image).view());
                presenter.lineDrawMode(clickData);
            }
            notifyItemSelected(R.id.activity_toolbar_brush_image, isChecked);

        });
        $.id(R.id.activity_toolbar_marker_image).clicked(v -> {
            boolean isChecked = ((CheckImageView) $.id(R.id.activity_toolbar_marker_image).view()).isChecked();
            if (isChecked) {
                iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
            } else {
                List<Object> clickData = new ArrayList<>();
                clickData.add(DrawLineMode.MARKER_MODE);
                clickData.add($.id(R.id.activity_toolbar_marker_image).view());
                presenter.lineDrawMode(clickData);
            }
            notifyItemSelected(R.id.activity_toolbar_marker_image, isChecked);
        });

        $.id(R.id.activity_toolbar_graph_image).clicked(v -> {
            final CheckImageView checkImageView = ((CheckImageView) $.id(R.id.activity_toolbar_graph_image).view());
            boolean isChecked = checkImageView.isChecked();
            if (isChecked) {
                iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
            } else {
                // The tag is cleared before the view is sent to the graph menu; the key-code path
                // sets it to false instead.
                v.setTag(null);
                iRouter.getSubjectByKey(EventKey.GraphMenuEnable).onNext(v);
            }

            notifyItemSelected(R.id.activity_toolbar_graph_image, isChecked);
        });
        // There is no explicit enable event on activation. The checked-change listener attached
        // next emits LaserDrawEnable on every change of the checked state, including changes made
        // by updateChecked, resetToolbar or LaserShowState.
        $.id(R.id.activity_toolbar_laser_image).clicked(v -> {
            boolean isChecked = ((CheckImageView) $.id(R.id.activity_toolbar_laser_image).view()).isChecked();
            if (isChecked) {
                iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
            }
            notifyItemSelected(R.id.activity_toolbar_laser_image, isChecked);
        });
        ((CheckImageView) $.id(R.id.activity_toolbar_laser_image).view()).setOnCheckedChangeListener(isChecked -> iRouter.getSubjectByKey(EventKey.LaserDrawEnable).onNext(isChecked));

        $.id(R.id.activity_toolbar_word_image).clicked(v -> {
            boolean isChecked = ((CheckImageView) $.id(R.id.activity_toolbar_word_image).view()).isChecked();
            if (isChecked) {
                iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
            } else {
                // A tap sends the word view itself on DrawTextEnable, whereas the EditTextShape
                // handler sends true.
                iRouter.getSubjectByKey(EventKey.DrawTextEnable).onNext(($.id(R.id.activity_toolbar_word_image).view()));
            }
            notifyItemSelected(R.id.activity_toolbar_word_image, isChecked);
        });

        $.id(R.id.activity_toolbar_eraser_image).clicked(v -> {
            boolean isChecked = ((CheckImageView) $.id(R.id.activity_toolbar_eraser_image).view()).isChecked();
            // In select-erase mode a click deletes the selected shapes and drops back to normal
            // erase mode without reporting a selection. Otherwise it sends erase mode as the
            // inverse of the checked state, forces the icon checked and reports the pre-click
            // state, so a second click (isChecked true) makes updateChecked uncheck it again.
            if (isSelectEraseMode) {
                iRouter.getSubjectByKey(EventKey.GraphSelectEraseMode).onNext(true);
                isSelectEraseMode = false;
                //config ERASE icon, then clicking icon to change
                setEraseMode(isSelectEraseMode);
            } else {
                iRouter.getSubjectByKey(EventKey.GraphEraseMode).onNext(!isChecked);
                //config ERASE icon, then clicking icon to change
                setEraseMode(isSelectEraseMode);
                eraseIv.setChecked(true);
                notifyItemSelected(R.id.activity_toolbar_eraser_image, isChecked);
            }
        });

        // Erase-all is shown only to admins; it fires a single event and takes no part in
        // selection state.
        $.id(R.id.activity_toolbar_eraser_all).visibility(isAdmin() ? View.VISIBLE : View.GONE).clicked(v -> iRouter.getSubjectByKey(EventKey.GraphEraseAll).onNext(true));

        // Courseware management only fires an event and never becomes the highlighted item.
        $.id(R.id.activity_toolbar_courseware_image).clicked(v -> iRouter.getSubjectByKey(EventKey.CoursewareManageEnable).onNext(true));

        $.id(R.id.activity_toolbar_box_image).clicked(v -> {
            // The tool box click always opens the box, then reports its state like a tool, so it
            // can take the highlight.
            boolean isChecked = ((CheckImageView) $.id(R.id.activity_toolbar_box_image).view()).isChecked();
            iRouter.getSubjectByKey(EventKey.ToolBox).onNext(true);
            notifyItemSelected(R.id.activity_toolbar_box_image, isChecked);
        });

        // The roll-call dot is an oval filled with the theme product colour; its visibility is
        // driven by the ShowRollCallDot subscription, which only acts for admins and while the
        // tool box is visible.
        $.id(R.id.activity_toolbar_roll_call_tip).background(new DrawableBuilder().solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color)).oval().build());
    }

    @Override
    protected View onCreateView(Context context) {
        // The root is a DragRelativeLayout so that setDragParam and
        // setOnUpdateLayoutParamsListener can cast view to it.
        view = new DragRelativeLayout(context);
        LayoutInflater.from(context).inflate(R.layout.bjy_group_activity_brush_toolbar, (ViewGroup) view);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The default template pins the window to the top end. Any other template centres it
        // vertically on the end edge and hides courseware, split line and tool box. Study rooms
        // hide the tool box in either case.
        if (iRouter.getLiveRoom().getSmallClassTemplateType() == LPConstants.SmallClassTemplateType.DEFAULT) {
            layoutParams.gravity = Gravity.END;
        } else {
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            view.findViewById(R.id.activity_toolbar_courseware_image).setVisibility(View.GONE);
            view.findViewById(R.id.activity_toolbar_split_line).setVisibility(View.GONE);
            view.findViewById(R.id.activity_toolbar_box_image).setVisibility(View.GONE);
        }
        if (iRouter.getLiveRoom().getStudyRoomVM().isStudyRoom()) {
            view.findViewById(R.id.activity_toolbar_box_image).setVisibility(View.GONE);
        }
        layoutParams.rightMargin = UtilsKt.getDp(4);
        if (isAdmin()) {
            layoutParams.topMargin = UtilsKt.getDp(TOOL_WINDOW_TOP_MARGIN_SMALL);
        } else {
            layoutParams.topMargin = UtilsKt.getDp(TOOL_WINDOW_TOP_MARGIN_BIG);
        }
        view.setLayoutParams(layoutParams);
        return view;
    }

    /**
     * Gives the root container a rounded fill in the theme container colour with a 1-unit stroke;
     * called once from the constructor.
     */
    private void initDrawable() {
        view.findViewById(R.id.bjysc_toolbar_root_container).setBackground(
                new DrawableBuilder().solidColor(
                        ThemeDataUtil.getColorFromThemeConfigByAttrId(
                                context,
                                R.attr.base_theme_brand_container_color
                        )
                ).cornerRadius(context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius))
                        .strokeWidth(UtilsKt.getDp(1))
                        .strokeColor(ContextCompat.getColor(context, R.color.bjysc_bg_stroke_10))
                        .build()
        );
    }

    /**
     * 界面显示状态变化的回调
     */
    @Override
    public boolean onRoomStatusChange(boolean isShow) {
        // Subscriptions only change when super reports the window as initialised. Hiding resets
        // the highlight before clearing every subscription, and a later show subscribes afresh.
        // The return value is always true.
        boolean isWindowInit = super.onRoomStatusChange(isShow);
        if (isWindowInit) {
            if (isShow) {
                subscribe();
            } else {
                resetToolbar();
                compositeDisposable.clear();
            }
        }
        return true;
    }


    /**
     * Swatch background: a GradientDrawable filled with the colour and a corner radius of 3
     * pixels.
     */
    private GradientDrawable getDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(3);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * 把所有的初始化收藏、对工具栏某些点击的控制放到这里
     */
    private void subscribe() {
        // Per-tool colour picks are cached before painting so that a later global colour change
        // can re-apply them.
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.DrawColorChange).ofType(ColorSelectData.class).subscribe((colorData) -> {
            ColorSelectData colorSelectData = (ColorSelectData) colorData;
            if (colorSelectData == null) {
                return;
            }
            preColorCache.put(colorSelectData.getSelectSrc(), colorSelectData.getSelectColor());
            updatePreColor(colorSelectData.getSelectSrc(), colorSelectData.getSelectColor());
        }));

        // The current global colour is read once at subscribe time; an Integer is used as is and
        // anything else falls back to the fixed default.
        Object initializeColor = iRouter.getValueByKey(EventKey.DrawColorAllChange, Object.class);
        if (initializeColor instanceof Integer) {
            initToolbarItemBackgroundColor(((Integer) initializeColor));
        } else {
            initToolbarItemBackgroundColor(Color.parseColor("#1795FF"));
        }

        // Later global colour updates are only taken when they arrive as Strings; Color.parseColor
        // throws on a malformed one.
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.DrawColorAllChange).ofType(String.class).subscribe((colorString) -> {
            initToolbarItemBackgroundColor(Color.parseColor(colorString));
        }));

        //接收图形选择
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.GraphDrawEnable).ofType(BaseGraphMenuWindow.OnShapeChangeModel.class).subscribe((shapeModel) -> {
            BaseGraphMenuWindow.OnShapeChangeModel model = (BaseGraphMenuWindow.OnShapeChangeModel) shapeModel;

            // view.post runs the icon swap on the UI thread. lastImageId is then set to the graph
            // item, even when isInitDrawable made updateChecked clear it.
            view.post(() -> {
                CheckImageView checkImageView = (CheckImageView) $.id(R.id.activity_toolbar_graph_image).view();
                checkImageView.setCheckedDrawable(model.getSelectDrawable());
                checkImageView.setUnCheckedDrawable(model.getNormalDrawable());
                updateChecked(R.id.activity_toolbar_graph_image, model.isInitDrawable());
                lastImageId = R.id.activity_toolbar_graph_image;
            });
        }));
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.EditTextShape).ofType(String.class).subscribe((value) -> {
            //编辑
            iRouter.getSubjectByKey(EventKey.DrawTextEnable).onNext(true);
            // Editing an existing text shape turns text drawing on and marks the word tool
            // selected by reporting it as previously unchecked.
            notifyItemSelected(R.id.activity_toolbar_word_image, false);
        }));
        //重置Toolbar的状态
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).filter((o) -> {
            // Only a true value triggers a reset. resetToolbar itself emits false, which this
            // filter drops, so the reset cannot loop.
            return o instanceof Boolean && ((Boolean) o);
        }).subscribe((o) -> resetToolbar()));

        //激光笔的显示状态变化
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.LaserShowState).ofType(Boolean.class).observeOn(AndroidSchedulers.mainThread()).subscribe(isShow -> {
            // Full-screen windows keep the laser hidden whatever this event says.
            if (isFullScreen) {
                return;
            }
            // This is captured before visibility changes: if the laser was the highlighted tool
            // when it disappears, the whole toolbar is reset.
            boolean isReset = lastImageId == R.id.activity_toolbar_laser_image;
            if (isShow) {
                $.id(R.id.activity_toolbar_laser_image).visibility(View.VISIBLE);
                ((CheckImageView) $.id(R.id.activity_toolbar_laser_image).view()).setChecked(false);
            } else {
                $.id(R.id.activity_toolbar_laser_image).visibility(View.GONE);
                if (isReset) {
                    iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(true);
                }
            }
        }));
        //橡皮图形正常模式 还有选中模式的切换
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.Action2ShapeSelected).observeOn(AndroidSchedulers.mainThread()).ofType(Boolean.class).subscribe(aBoolean -> {
            // Only records the mode and swaps the eraser icons; the next eraser click acts on it.
            isSelectEraseMode = aBoolean;
            //config ERASE icon, then clicking icon to change
            setEraseMode(isSelectEraseMode);
        }));

        //当有新的图元产生的时候，就要自动取消掉上一个被选中的选项
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.ToolbarItemSelected).observeOn(AndroidSchedulers.mainThread()).ofType(HashMap.class).subscribe(hashMap -> {
            // Only the first entry is read; notifyItemSelected always sends a single-entry map,
            // and the Boolean emitted by resetToolbar is dropped by ofType.
            Map.Entry<Integer, Boolean> entry = ((HashMap<Integer, Boolean>) hashMap).entrySet().iterator().next();
            updateChecked(entry.getKey(), entry.getValue());
        }));
        //点名提示小红点
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.ShowRollCallDot)
                .observeOn(AndroidSchedulers.mainThread())
                .ofType(Boolean.class)
                .filter(aBoolean -> isAdmin())
                .subscribe(aBoolean -> $.id(R.id.activity_toolbar_roll_call_tip).visibility(aBoolean && $.id(R.id.activity_toolbar_box_image).view().getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE)));
        // Key codes are delivered on the main thread and mapped to tools in doSoftKeyCallBack.
        compositeDisposable.add(iRouter.getSubjectByKey(EventKey.ZXYBSoftKey).ofType(Integer.class).observeOn(AndroidSchedulers.mainThread()).subscribe(keyCode -> doSoftKeyCallBack((Integer) keyCode)));

    }

    /**
     * Clears the checked or selected state and the background of the highlighted item, then
     * announces the reset with two false emissions; lastImageId itself is left as it was.
     */
    private void resetToolbar() {
        if (lastImageId != -1) {
            if ($.id(lastImageId).view() instanceof CheckImageView) {
                ((CheckImageView) $.id(lastImageId).view()).setChecked(false);
            } else {
                $.id(lastImageId).view().setSelected(false);
            }
            $.id(lastImageId).view().setBackground(null);
        }

        // This class's own ToolbarItemSelected and ResetToolbarStatus subscribers ignore these
        // false values because of their ofType and filter steps.
        iRouter.getSubjectByKey(EventKey.ToolbarItemSelected).onNext(false);
        iRouter.getSubjectByKey(EventKey.ResetToolbarStatus).onNext(false);
    }

    /**
     * 增加物理按键的支持
     *
     * @param keyCode 键值
     */
    private void doSoftKeyCallBack(int keyCode) {
        boolean isBrushChecked;
        // Each key only activates its tool when the tool is not already checked, so repeating a
        // key never toggles it off; codes without a case do nothing.
        switch (keyCode) {
            case 104:
                //选择
                boolean isSelectChecked = ((CheckImageView) $.id(R.id.activity_toolbar_selector_image).view()).isChecked();
                if (!isSelectChecked) {
                    presenter.selectMode(true);
                    notifyItemSelected(R.id.activity_toolbar_selector_image, false);
                }
                break;
            case 105:
                //笔
                isBrushChecked = ((CheckImageView) $.id(R.id.activity_toolbar_brush_image).view()).isChecked();
                if (!isBrushChecked) {
                    List<Object> clickData = new ArrayList<>();
                    clickData.add(DrawLineMode.LINE_MODE);
                    clickData.add($.id(R.id.activity_toolbar_brush_image).view());
                    clickData.add("");
                    presenter.lineDrawMode(clickData);
                    notifyItemSelected(R.id.activity_toolbar_brush_image, false);
                }
                break;
            case 106:
                //荧光笔
                isBrushChecked = ((CheckImageView) $.id(R.id.activity_toolbar_marker_image).view()).isChecked();
                if (!isBrushChecked) {
                    List<Object> clickData = new ArrayList<>();
                    clickData.add(DrawLineMode.MARKER_MODE);
                    clickData.add($.id(R.id.activity_toolbar_marker_image).view());
                    clickData.add("");
                    presenter.lineDrawMode(clickData);
                    notifyItemSelected(R.id.activity_toolbar_marker_image, false);
                }
                break;
            case 107:
                //画图
                final CheckImageView checkImageView = ((CheckImageView) $.id(R.id.activity_toolbar_graph_image).view());
                boolean isGrapImageChecked = checkImageView.isChecked();
                if (!isGrapImageChecked) {
                    // Unlike a tap, which clears the tag, this path marks the view with false
                    // before opening the graph menu.
                    checkImageView.setTag(false);
                    iRouter.getSubjectByKey(EventKey.GraphMenuEnable).onNext(checkImageView);
                    notifyItemSelected(R.id.activity_toolbar_graph_image, false);
                }
                break;
            case 108:
                //清除
                if(!eraseIv.isChecked()) {
                    // performClick runs the eraser click listener, so the select-erase branch
                    // applies here too.
                    eraseIv.performClick();
                }
                break;
        }
    }

    /**
     * 修改橡皮擦的模式以及ICON
     *
     * @param isSelectEraseMode 是否为删除选中图形的模式
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void setEraseMode(boolean isSelectEraseMode) {
        // Delete icons are used in select-erase mode and erase icons otherwise.
        if (isSelectEraseMode) {
            eraseIv.setCheckedDrawable(context.getResources().getDrawable(R.drawable.base_ic_toolbar_delete_select));
            eraseIv.setUnCheckedDrawable(context.getResources().getDrawable(R.drawable.base_ic_toolbar_delete_normal));
        } else {
            eraseIv.setCheckedDrawable(context.getResources().getDrawable(R.drawable.base_ic_toolbar_erase_select));
            eraseIv.setUnCheckedDrawable(context.getResources().getDrawable(R.drawable.base_ic_toolbar_erase_normal));
        }
        // Re-applies the current checked state after the drawables are swapped; the state itself
        // does not change.
        eraseIv.setChecked(eraseIv.isChecked());
    }


    private void updateChecked(int checkId, boolean isChecked) {
        // isChecked is the item's state before the action, so the item gets the opposite. Only a
        // newly checked item other than the graph gets the layer background.
        if ($.id(checkId).view() instanceof CheckImageView) {
            ((CheckImageView) $.id(checkId).view()).setChecked(!isChecked);
        } else {
            $.id(checkId).view().setSelected(!isChecked);
        }
        boolean needBg = !isChecked && checkId != R.id.activity_toolbar_graph_image;
        $.id(checkId).view().setBackground(needBg ? ContextCompat.getDrawable(context, R.drawable.tool_bar_check_layer_bg) : null);
        // The previous highlight is unchecked, or its selected flag is toggled if it is not a
        // CheckImageView; the null view check covers the case of no previous item.
        if (lastImageId != checkId && $.id(lastImageId).view() != null) {
            if ($.id(lastImageId).view() instanceof CheckImageView && lastImageId != checkId) {
                ((CheckImageView) $.id(lastImageId).view()).setChecked(false);
            } else {
                $.id(lastImageId).view().setSelected(!$.id(lastImageId).view().isSelected());
            }
        }
        if (lastImageId != -1 && lastImageId != checkId) {
            $.id(lastImageId).view().setBackground(null);
        }
        // Example: updateChecked(word,false) leaves lastImageId as word; a later
        // updateChecked(word,true) unchecks word and sets it to -1.
        lastImageId = isChecked ? -1 : checkId;
    }

    /**
     * Wraps the id and the pre-action state in a one-entry map. The ToolbarItemSelected subscriber
     * applies it through updateChecked via the main-thread scheduler rather than inline.
     */
    private void notifyItemSelected(int checkId, boolean isChecked) {
        HashMap<Integer, Boolean> map = new HashMap<>();
        map.put(checkId, isChecked);
        iRouter.getSubjectByKey(EventKey.ToolbarItemSelected).onNext(map);
    }


    /**
     * Paints all four swatches with the global colour, then overlays each cached per-tool colour.
     * For example, with Brush cached as red, a global blue leaves the brush swatch red.
     */
    private void initToolbarItemBackgroundColor(int color) {
        $.id(R.id.activity_toolbar_word_color).view().setBackground(getDrawable(color));
        $.id(R.id.activity_toolbar_brush_color).view().setBackground(getDrawable(color));
        $.id(R.id.activity_toolbar_graph_color).view().setBackground(getDrawable(color));
        $.id(R.id.activity_toolbar_marker_color).view().setBackground(getDrawable(color));
        for (Map.Entry<BaseUIConstant.SelectSrc, Integer> entry : preColorCache.entrySet()) {
            updatePreColor(entry.getKey(), entry.getValue());
        }
    }

    private void updatePreColor(BaseUIConstant.SelectSrc selectSrc, int color) {
        Drawable selectDrawable = getDrawable(color);

        // Sources without a case here leave every swatch unchanged; a null source throws in the
        // enum switch.
        switch (selectSrc) {
            case Text:
                $.id(R.id.activity_toolbar_word_color).view().setBackground(selectDrawable);
                break;
            case Brush:
                $.id(R.id.activity_toolbar_brush_color).view().setBackground(selectDrawable);
                break;
            case Graph:
                $.id(R.id.activity_toolbar_graph_color).view().setBackground(selectDrawable);
                break;
            case Marker:
                $.id(R.id.activity_toolbar_marker_color).view().setBackground(selectDrawable);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // preColorCache is static, so clearing it here also drops colours cached for any other
        // instance.
        super.onDestroy();
        compositeDisposable.clear();
        preColorCache.clear();
    }

    /**
     * The cast relies on onCreateView having created the DragRelativeLayout; before that, view is
     * null.
     */
    public void setOnUpdateLayoutParamsListener(DragRelativeLayout.OnUpdateLayoutParamsListener listener) {
        ((DragRelativeLayout) this.view).setOnUpdateLayoutParamsListener(listener);
    }

    /**
     * Same cast as above; the width and height are passed straight to the drag container.
     */
    public void setDragParam(final int width, final int height) {
        ((DragRelativeLayout) view).setDragParams(width, height);
    }

    /**
     * Shows or hides the PPT authorisation item and the brush group independently.
     */
    public void updateView(boolean showPPTAuth, boolean showBrush) {
        $.id(R.id.toolbar_ppt_auth).visibility(showPPTAuth ? View.VISIBLE : View.GONE);
        $.id(R.id.brush_container).visibility(showBrush ? View.VISIBLE : View.GONE);
    }
}
