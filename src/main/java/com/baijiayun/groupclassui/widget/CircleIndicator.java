/*
 * Draws one dot per page of a bound ViewPager and keeps the dots in step with it. setViewPager
 * attaches a page-change listener that only redraws, and a data-set observer that remeasures and
 * redraws. It also keeps the adapter it found so it can detach later. The adapter is read once at
 * bind time, so an adapter set on the pager afterwards is seen only after setViewPager is called
 * again. onMeasure and onDraw both derive the row size from the same page count.
 */
package com.baijiayun.groupclassui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page of the bound ViewPager, with the current page's dot highlighted.
 * Nothing is drawn for a single page.
 */
public class CircleIndicator extends View {

    private static final int COLOR_NORMAL = 0xFFCCCCCC;
    private static final int COLOR_SELECTED = 0xFF1795FF;

    /**
     * A single Paint is shared by all dots, and its colour is switched before each circle is
     * drawn.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int spacing;
    private ViewPager viewPager;
    /**
     * Held apart from viewPager so that the observer is unregistered from the adapter it was added
     * to, even if the pager's adapter changes later.
     */
    private PagerAdapter observedAdapter;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // A new selection only changes dot colours, so the view is redrawn without a new
            // layout.
            invalidate();
        }
    };

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A change in page count changes the measured width, so the view is measured again
            // before it is redrawn.
            requestLayout();
            invalidate();
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and rounded to px; at density 2 the radius is 6 px and the spacing
        // is 12 px.
        radius = Math.round(3 * density);
        spacing = Math.round(6 * density);
    }

    /**
     * Binds to viewPager, whose adapter must already be set. Calling it again (as on a rebind)
     * drops the previous pager and adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from the old pager first; otherwise both pagers would keep invalidating this
        // view.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
            observedAdapter = null;
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            observedAdapter = viewPager.getAdapter();
            if (observedAdapter != null) {
                observedAdapter.registerDataSetObserver(dataSetObserver);
            }
        }
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        // With no bound adapter there are 0 pages, which gives zero content width and draws
        // nothing.
        return observedAdapter == null ? 0 : observedAdapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each dot takes one diameter, with spacing only between dots. For 3 pages, radius 6 and
        // spacing 12, the width is 3*12 + 2*12 = 60 px plus padding. resolveSize then fits this to
        // the parent's spec.
        int width = getPaddingLeft() + getPaddingRight() + (count > 0 ? count * 2 * radius + (count - 1) * spacing : 0);
        int height = getPaddingTop() + getPaddingBottom() + 2 * radius;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count <= 1) return;
        // viewPager cannot be null here, because observedAdapter is only set while a pager is
        // bound and the count is above 1.
        int current = viewPager.getCurrentItem();
        // The row is centred in the view.
        float rowWidth = count * 2 * radius + (count - 1) * spacing;
        // This is the centre of the first dot. In a 100 px wide view with a 60 px row it is
        // (100-60)/2 + 6 = 26.
        float cx = (getWidth() - rowWidth) / 2 + radius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? COLOR_SELECTED : COLOR_NORMAL);
            canvas.drawCircle(cx, cy, radius, paint);
            // Each step is one diameter plus the spacing, 24 px in the example, so the centres
            // fall at 26, 50 and 74.
            cx += 2 * radius + spacing;
        }
    }
}
