/*
 * Animated vertical bar chart of percentage values, with a label under each bar and two captions
 * at the ends of the base line. The setters store data, axis labels, the selection, max and
 * captions without redrawing; they must be called before layout, because onLayout turns them into
 * bar entries with fixed pixel bounds. onDraw draws the base line, captions and labels each frame
 * and raises every bar by a fixed step. It reposts itself every DELAY ms until the tallest bar
 * reaches its final top. mHorizontalAxis needs at least as many entries as mDataList, since both
 * are indexed by bar position.
 */
package com.baijiayun.groupclassui.widget.barchart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.baijiayun.bjyutils.log.LPLogger;
import com.baijiayun.groupclassui.R;
import com.baijiayun.livebase.utils.ThemeDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnswererBarChart extends View {

    private String[] mHorizontalAxis;
    private Paint mXAxisLabelPaint;
    private Paint mXAxisSelectedLabelPaint;
    private Paint mYAxisValuePaint;
    private Paint mBarPaint;
    private Paint mXAxisPaint;
    private Rect mTextRect;
    private Rect mValueRect;
    private Rect mCountRect;
    private Rect mRateRect;
    /**
     * Captions drawn centered on the base line, left and right of the bars; their measured widths
     * are taken out of the space left for the bars.
     */
    private String mCountString = "";
    private String mRateString = "";
    /**
     * The value that maps to the full usable bar height; bar heights scale linearly against it.
     */
    private float mMax = 100;
    private float mRatio = 0.7f; // >0~<=1, the percentage of single step
    /**
     * Horizontal slot width per bar, set in onLayout; each bar is centered in its slot.
     */
    private int mStep;
    private int mRadius;
    private RectF mBarRectF;

    private float[] mDataList;
    private List<String> mSelectedAxis;
    private List<AnswererBarEntry> mBars = new ArrayList<>();
    private RectF mClipRectF;

    /**
     * Gradient stops, spread along the diagonal from each bar's bottom-left to its top-right, so
     * only the top end fades toward white.
     */
    private int[] mColors = new int[]{
            0xFF1795FF, 0xFF1795FF, 0xFF1795FF, 0xFF1795FF, 0xFF63B8FF, 0xFFFFFFFF
    };

    private int mBarWidth;
    private int mGap;
    /**
     * Set during onDraw once the tallest bar has reached its top; it stops the redraw loop.
     */
    private boolean canStop;
    public static final int DELAY = 10;
    /**
     * Pixels each bar rises per frame; with DELAY, a 300 px bar takes 20 frames.
     */
    public static final int BAR_GROWTH_STEP = 15;

    public AnswererBarChart(Context context) {
        this(context, null);
    }

    public AnswererBarChart(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnswererBarChart(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mXAxisLabelPaint = new Paint();
        mXAxisLabelPaint.setColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color));
        mXAxisLabelPaint.setAntiAlias(true);
        mXAxisLabelPaint.setTextSize(dip2px(context, 11));
        mXAxisLabelPaint.setTextAlign(Paint.Align.CENTER);

        mXAxisSelectedLabelPaint = new Paint();
        mXAxisSelectedLabelPaint.setAntiAlias(true);
        mXAxisSelectedLabelPaint.setTextSize(dip2px(context, 11));
        mXAxisSelectedLabelPaint.setColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color));
        mXAxisSelectedLabelPaint.setTextAlign(Paint.Align.CENTER);

        mYAxisValuePaint = new Paint();
        mYAxisValuePaint.setColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color));
        mYAxisValuePaint.setAntiAlias(true);
        mYAxisValuePaint.setTextSize(dip2px(context, 9));
        mYAxisValuePaint.setTextAlign(Paint.Align.CENTER);

        mBarPaint = new Paint();
        mBarPaint.setColor(mColors[1]);
        mBarPaint.setAntiAlias(true);
        mBarWidth = dip2px(context, 10);

        mXAxisPaint = new Paint();
        mXAxisPaint.setColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color));
        mXAxisPaint.setAntiAlias(true);
        mXAxisPaint.setStrokeWidth(2.f);

        mTextRect = new Rect();
        mValueRect = new Rect();
        mCountRect = new Rect();
        mRateRect = new Rect();
        mBarRectF = new RectF();
        mClipRectF = new RectF();
        mGap = dip2px(context, 4);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Entries are rebuilt on every layout, so clearing first keeps bars from piling up across
        // layout passes.
        mBars.clear();
        if (mHorizontalAxis == null || mHorizontalAxis.length == 0) return;
        // Label heights are measured from the first axis label only, and all rows use that height.
        mXAxisLabelPaint.getTextBounds(mHorizontalAxis[0], 0, mHorizontalAxis[0].length(), mTextRect);
        mYAxisValuePaint.getTextBounds(mHorizontalAxis[0], 0, mHorizontalAxis[0].length(), mValueRect);
        mXAxisLabelPaint.getTextBounds(mCountString, 0, mCountString.length(), mCountRect);
        mXAxisLabelPaint.getTextBounds(mRateString, 0, mRateString.length(), mRateRect);

        // Bar area width after the padding, both captions and a gap on each side. For example,
        // width 400 with no padding, captions 30 px each and gap 4 gives 332; with five values
        // each slot is 66 px.
        int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - (mCountRect.width() + mRateRect.width() + 2*mGap);
        int contentHeight = getMeasuredHeight() - getPaddingBottom() - getPaddingTop();
        mStep = contentWidth / mDataList.length;
        mRadius = mBarWidth / 2;

        // Starts after the left caption and its gap, then shifts by half a slot less the bar
        // radius so the first bar is centered in its slot.
        int barLeft = getPaddingLeft() + mStep / 2 - mRadius + mCountRect.width() + mGap; // 第一个柱子bounds的left

        // Reserves one label height plus a gap above the bars for value text and one below for
        // axis labels.
        int realContentHeight = contentHeight-mTextRect.height() * 2 - mGap * 2;
        // Pixels per unit of value. For example, 200 px of height with mMax 100 gives 2, so a
        // value of 40 becomes an 80 px bar.
        float ratio = realContentHeight / mMax;
        for (float data : mDataList) {
            AnswererBarEntry bar = new AnswererBarEntry();
            bar.setValue(data);
            bar.setTransformedValue(bar.getValue() * ratio);
            bar.setLeft(barLeft);
            bar.setTop((int) (getPaddingTop() + realContentHeight - bar.getTransformedValue() + mTextRect.height() + mGap));
            bar.setRight(bar.getLeft() + mBarWidth);
            // All bars share one bottom edge, the base line.
            bar.setBottom(getPaddingTop() + realContentHeight  + mTextRect.height() + mGap);
            // The animated top starts at the bottom, so each bar grows up from zero height.
            bar.setCurrentTop(bar.getBottom());
            mBars.add(bar);

            barLeft += mStep;
        }
    }

    private int getMaxDataTop(List<AnswererBarEntry> bars) {
        int top = bars.get(0).getTop();
        for (AnswererBarEntry bar : bars) {
           if (top > bar.getTop()) {
               top = bar.getTop();
           }
        }
        return top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until onLayout has built the entries.
        if (mBars == null || mBars.size() == 0) return;

        LPLogger.d("canStop:" + canStop);
        canStop = false;
        AnswererBarEntry bar0 = mBars.get(0);
        int left = bar0.getLeft() + mRadius;
        int bottom = bar0.getBottom();

        AnswererBarEntry last = mBars.get(mBars.size() - 1);
        int right = last.getRight() - mRadius;
        int bottomRight = last.getBottom();
        // 画底边
        canvas.drawLine(left - mStep * 0.5f * mRatio, bottom, right + mStep * 0.5f * mRatio, bottomRight, mXAxisPaint);

        // 画左右两侧说明文字
        Paint.FontMetrics fontMetrics = mXAxisLabelPaint.getFontMetrics();
        float fontHeight = Math.abs(fontMetrics.ascent - fontMetrics.descent);
        // Baseline chosen so the caption text is centered vertically on the base line.
        float y = bottom + fontHeight / 2 - Math.abs(fontMetrics.descent);
        // Center x of the left caption, since the paint aligns text to the center: it sits past
        // the line's end by a gap plus half the caption's width. right2 mirrors this on the right.
        float left2 = left - mGap - mCountRect.width() * 0.5f - mStep * 0.5f * mRatio;
        float right2 = right + mGap + mRateRect.width() * 0.5f  + mStep * 0.5f * mRatio;
        canvas.drawText(mCountString, left2, y, mXAxisLabelPaint);
        canvas.drawText(mRateString, right2, y, mXAxisLabelPaint);

        int len = mDataList.length;
        for (int i = 0; i < len; i++) {
            AnswererBarEntry bar = mBars.get(i);
            String text = mHorizontalAxis[i];

            float x = bar.getLeft() + mRadius;
            float y2 = bar.getBottom() + mGap + mTextRect.height();

            // With a non-empty selection, matching labels use the product-color paint and the
            // others use the normal one.
            if (mSelectedAxis != null && mSelectedAxis.size() != 0) {
                if (mSelectedAxis.contains(text)) {
                    canvas.drawText(text, x, y2, mXAxisSelectedLabelPaint);
                } else {
                    canvas.drawText(text, x, y2, mXAxisLabelPaint);
                }
            } else {
                canvas.drawText(text, x, y2, mXAxisLabelPaint);
            }

            // Each frame raises the bar by BAR_GROWTH_STEP and clamps it at its final top, so
            // later frames leave finished bars unchanged.
            bar.setCurrentTop(bar.getCurrentTop() - BAR_GROWTH_STEP);
            if (bar.getCurrentTop() <= bar.getTop()) {
                bar.setCurrentTop(bar.getTop());
                // getMaxDataTop gives the smallest top, which belongs to the tallest bar. All bars
                // start at the same bottom and rise at the same speed, so that bar finishes last
                // and its arrival ends the animation.
                if (bar.getCurrentTop() == getMaxDataTop(mBars)) canStop = true;
            }

            // The drawn rect extends one radius below the bottom and is clipped at the bottom, so
            // only the top corners appear rounded.
            mBarRectF.set(bar.getLeft(), bar.getCurrentTop(), bar.getRight(), bar.getBottom() + mRadius);
            mClipRectF.set(bar.getLeft(), bar.getCurrentTop(), bar.getRight(), bar.getBottom());

            // The fraction is dropped, so 42.7 is shown as "42%". The label rides just above the
            // growing top.
            int value = (int) bar.getValue();

            canvas.drawText(String.valueOf(value).concat("%"), x, bar.getCurrentTop() - mGap, mYAxisValuePaint);

            LinearGradient linearGradient = new LinearGradient(
                    bar.getLeft(),
                    bar.getBottom(),
                    bar.getRight(),
                    bar.getTop(),
                    mColors,
                    null,
                    Shader.TileMode.CLAMP
            );
            mBarPaint.setShader(linearGradient);

            canvas.save();
            canvas.clipRect(mClipRectF);
            canvas.drawRoundRect(mBarRectF, mRadius, mRadius, mBarPaint);
            canvas.restore();
        }
        // Reposts the frame until the tallest bar has finished.
        if (!canStop) {
            postInvalidateDelayed(DELAY);
        }
    }

    public void setDataList(float[] data) {
        mDataList = data;
    }

    public void setHorizontalAxis(String[] axis) {
        mHorizontalAxis = axis;
    }

    public void setHorizontalAxis(List<String> axis) {
        mHorizontalAxis = axis.toArray(new String[0]);
    }

    public void setMax(float mMax) {
        this.mMax = mMax;
    }

    public void setSelectedAxis(String[] axes) {
        // Arrays.asList gives a fixed-size list backed by the passed array, so later changes to
        // that array show up in the selection.
        this.mSelectedAxis = Arrays.asList(axes);
    }

    public void setSelectedAxis(List<String> axes) {
        this.mSelectedAxis = axes;
    }

    public void setCountString(String mCountString) {
        this.mCountString = mCountString;
    }

    public void setRateString(String mRateString) {
        this.mRateString = mRateString;
    }

    /**
     *
     * @param ratio > 0~<=1, the percentage of one step.
     */
    public void setRatio(float ratio) {
        // Only values above 1 are clamped to 1; anything else is stored as given.
        if (ratio > 1) mRatio = 1;
        else mRatio = ratio;
    }

    private static int dip2px(Context context, float dipValue){
        float m = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 11 dp at density 2 is 22.5, which becomes 22
        // after truncation.
        return (int)(dipValue * m + 0.5f);
    }
}
