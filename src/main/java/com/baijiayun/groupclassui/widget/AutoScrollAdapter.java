/*
 * Drives a looping name-picker wheel over an AbsListView. initListView wires one adapter instance
 * in as the list's touch listener, scroll listener and adapter, and sizes each row so that maxNum
 * rows fill the visible height. The adapter reports Integer.MAX_VALUE rows and wraps positions
 * with modulo, so the list seems endless. updateSelect turns a chosen index into a pixel distance,
 * and startScrollStep spends that distance in timed, shrinking steps. It then corrects any
 * leftover misalignment one pixel at a time, and notifies OnAutoScrollListener once the list is
 * idle. While the list scrolls, onScroll grows and recolours rows as they near the middle slot.
 */
package com.baijiayun.groupclassui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.baijiayun.groupclassui.R;

import java.util.List;

public class AutoScrollAdapter extends BaseAdapter implements AbsListView.OnScrollListener, View.OnTouchListener {

    private Context context;
    private List<String> dataList;
    /**
     * Number of rows visible at once; itemHeight is derived from it, and row maxNum / 2 is the
     * highlighted middle slot.
     */
    private int maxNum = 5;
    private AbsListView listView;
    /**
     * Adapter position of the top visible row, updated from onScroll; updateSelect measures the
     * spin distance from it.
     */
    private int nowFirstPosition;
    private float normalTextSize;
    private float selectTextSize;

    @ColorInt
    private int normalTextColor;

    @ColorInt
    private int selectTextColor;

    private int listViewVisibleHeight;
    private int itemHeight;
    private int listViewPaddingTop;
    /**
     * Lower bound on rows travelled per pick, so every selection spins for a while even when the
     * target is close.
     */
    private static final int MIN_SCROLL_NUM = 30;
    /**
     * Position the list is snapped to when the spin ends; -1 means no spin is pending.
     */
    private int targetFirstPosition = -1;
    /**
     * Pixels still to scroll; a non-zero value marks a spin in progress and makes updateSelect
     * ignore new requests.
     */
    private double remainLength = 0;
    /**
     * True while the final one-pixel alignment pass runs after the main scroll.
     */
    private boolean isMakeUpDeviation = false;
    private OnAutoScrollListener onAutoScrollListener = null;

    private AutoScrollAdapter(Context context) {
        this.context = context;
    }

    @SuppressLint("ClickableViewAccessibility")
    public static AutoScrollAdapter initListView(AbsListView listView, Context context) {

        AutoScrollAdapter autoScrollAdapter = new AutoScrollAdapter(context);

        listView.setOnTouchListener(autoScrollAdapter);
        listView.setOnScrollListener(autoScrollAdapter);
        listView.setAdapter(autoScrollAdapter);

        autoScrollAdapter.listViewPaddingTop = listView.getPaddingTop();
        // The layout params height is used as a pixel size, so the list needs a fixed height
        // rather than a wrap or match constant.
        autoScrollAdapter.initParams(listView.getLayoutParams().height - listView.getPaddingTop() - listView.getPaddingBottom());
        // Starting near the middle of the huge virtual range leaves room to scroll far in either
        // direction without reaching an end.
        autoScrollAdapter.nowFirstPosition = Integer.MAX_VALUE / 2;

        listView.setSelection(autoScrollAdapter.nowFirstPosition);

        autoScrollAdapter.listView = listView;

        autoScrollAdapter.normalTextSize = context.getResources().getDimensionPixelSize(R.dimen.bjysc_random_select_normal_text_size);
        autoScrollAdapter.selectTextSize = context.getResources().getDimensionPixelSize(R.dimen.bjysc_random_select_select_text_size);

        return autoScrollAdapter;
    }

    private void initParams(int listViewVisibleHeight) {
        this.listViewVisibleHeight = listViewVisibleHeight;
        // Integer division, e.g. a visible height of 503 px and maxNum 5 gives rows of 100 px.
        itemHeight = listViewVisibleHeight / maxNum;
    }

    public void initValues(List<String> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
        initParams(listViewVisibleHeight);
        // Re-selecting the current top row makes the list lay out again with the new row height;
        // listView must already be set by initListView.
        listView.setSelection(nowFirstPosition);
    }

    public void setTextColor(@ColorInt int normalTextColor, @ColorInt int selectTextColor) {
        this.normalTextColor = normalTextColor;
        this.selectTextColor = selectTextColor;
    }

    public void updateSelect(int targetPosition) {

        // Requests that arrive while a spin is still running are dropped.
        if (remainLength != 0) {
            return;
        }

        // dataList must be non-empty here, because its size is a divisor. Example: size 8, maxNum
        // 5, targetPosition 6, top row index 3; targetOffset is 4, so now2targetOffset is (4 - 3 +
        // 8) % 8 = 1.
        int targetOffset = targetPosition - maxNum / 2;
        int now2targetOffset = (targetOffset - nowFirstPosition % dataList.size() + dataList.size()) % dataList.size();

        int minRemainDistance = MIN_SCROLL_NUM - now2targetOffset;

        // Rounds the spin up to whole loops of the list so the target lands back in the middle:
        // (29 / 8 + 1) * 8 = 32 rows, so targetFirstPosition is 33 rows ahead.
        int remainDistance = (minRemainDistance / dataList.size() + 1) * dataList.size();
        targetFirstPosition = nowFirstPosition + remainDistance  + now2targetOffset;

        // Converted to pixels at itemHeight + 1 per row, e.g. 33 * 101 = 3333 px for 100 px rows.
        remainLength = (remainDistance +  now2targetOffset) * (itemHeight + 1);

        startScrollStep();
    }

    public void setOnAutoScrollListener(OnAutoScrollListener onAutoScrollListener) {
        this.onAutoScrollListener = onAutoScrollListener;
    }

    public interface OnAutoScrollListener {
        void onStateIdle();
    }

    private void startScrollStep() {
        // Each step moves 1/20 of what remains, capped at half a row, so the wheel slows as it
        // closes in; in the alignment pass it moves a single pixel.
        int scrollOffset = isMakeUpDeviation ? 1 : (int)Math.ceil(Math.min(Math.abs(remainLength) / 20, itemHeight / 2.0));
        int length = scrollOffset * (remainLength > 0 ? 1 : -1);
        listView.scrollListBy(length);
        remainLength -= length;


        // Each step is queued 10 ms after the previous one, which animates the spin on the UI
        // thread.
        listView.postDelayed(() -> {
            if (Math.abs(remainLength) > 1) {
                startScrollStep();
            } else {
                // Once less than a pixel or so remains, the real row offset is measured; if the
                // rows are not aligned, stepping continues by that amount.
                if (checkCalcDeviation()) {
                    startScrollStep();
                } else {

                    // A final snap to the computed position settles the exact top row before
                    // listeners are told the list is idle.
                    listView.setSelection(targetFirstPosition);
                    targetFirstPosition = -1;

                    if (onAutoScrollListener != null) {
                        onAutoScrollListener.onStateIdle();
                    }
                }
            }
        }, 10);
    }

    /**
     * Sets remainLength to the signed pixels between the current layout and targetFirstPosition's
     * row sitting flush at the top. It returns true while correction is still needed and false
     * when nothing is laid out.
     */
    private boolean checkCalcDeviation() {
        if (listView == null || listView.getChildAt(0) == null) {
            return false;
        }

        double calcDeviation = 0;

        // Past the target: scroll back by how far the first row overhangs the list's top; with no
        // overhang, move one full row forward.
        if (listView.getFirstVisiblePosition() > targetFirstPosition) {
            if (listView.getTop() > listView.getChildAt(0).getTop()) {
                calcDeviation = listView.getChildAt(0).getTop() - listView.getTop();
            } else {
                calcDeviation = itemHeight;
            }
        } else if (listView.getFirstVisiblePosition() == targetFirstPosition) {
            if (listView.getTop() > listView.getChildAt(0).getTop()) {
                calcDeviation = listView.getChildAt(0).getTop() - listView.getTop();
            }
        } else {
            // Before the target: move forward by the part of the first row still showing.
            calcDeviation = itemHeight - (listView.getTop() - listView.getChildAt(0).getTop());
        }

        remainLength = calcDeviation;
        isMakeUpDeviation = calcDeviation != 0;

        return isMakeUpDeviation;
    }

    @Override
    public int getCount() {
        // Effectively endless once names are set; getItem and getView wrap the position with modulo.
        return dataList == null || dataList.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position % dataList.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.bjysc_auto_scroll_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvName = convertView.findViewById(R.id.bjysc_auto_scroll_item_name);
            convertView.setTag(viewHolder);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.tvName.getLayoutParams();
            // The row height is set only when a view is first inflated, so that maxNum rows fill
            // the list.
            params.height = itemHeight;
            viewHolder.tvName.setLayoutParams(params);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.tvName.setText(dataList.get(position % dataList.size()));
        // Recycled views keep the styling from their last onScroll pass, so each bound row is
        // reset to the normal size and colour.
        viewHolder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        viewHolder.tvName.setTextColor(normalTextColor);

        return convertView;

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (view.getChildAt(0) == null) {
            return;
        }
        //计算第一个选项是否超过一半的位置
        int selectPosition = view.getTop() + listViewPaddingTop + (maxNum / 2 * itemHeight);
        // selectPosition above is the top edge of the middle slot, i.e. list top plus padding plus
        // maxNum / 2 rows.
        int newTopPosition = 0;

        double textSize;
        for (int i = 0; i < visibleItemCount; i++) {

            View item = view.getChildAt(i);

            if (item == null) {
                return;
            }

            int itemPosition = item.getTop();
            // Scale from 1 for a row whose top sits on the middle slot down to 0 for one a full
            // row or more away. E.g. a 30 px gap on 100 px rows gives 0.7, so the text size is 70%
            // of the way to selectTextSize and uses the select colour.
            double normal2selRatio = (itemHeight - Math.min(Math.abs(itemPosition - selectPosition), itemHeight)) / (double) itemHeight;
            if (normal2selRatio < 0.5) {
                newTopPosition = firstVisibleItem;
            }
            textSize = normalTextSize + (selectTextSize - normalTextSize) * normal2selRatio;

            Object viewHolder = item.getTag();

            if (viewHolder instanceof ViewHolder) {
                ((ViewHolder) viewHolder).tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
                ((ViewHolder) viewHolder).tvName.setTextColor(normal2selRatio < 0.5 ? normalTextColor : selectTextColor);
                // When the recorded top position changes, the row is laid out again so the new
                // text size takes effect.
                if (newTopPosition != nowFirstPosition) {
                    nowFirstPosition = newTopPosition;
                    ((ViewHolder) viewHolder).tvName.requestLayout();
                }
            }
        }
    }


    /**
     * 控制listview不能滑动
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming every move event stops drag scrolling, so only the programmatic spin moves the
        // list; down and up events still pass through.
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }

    static class ViewHolder {
        TextView tvName;
    }
}
