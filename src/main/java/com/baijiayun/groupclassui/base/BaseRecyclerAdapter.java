/*
 * Generic RecyclerView adapter in which every row is inflated from one layout resource and filled
 * by the subclass's convert method with the item at that position. The list is held by reference,
 * not copied, so the add and remove helpers change the caller's own list and then send the
 * matching RecyclerView notification. A null list shows as zero rows and makes every add and
 * remove helper return early, so a list must be supplied through the constructor or setData before
 * items can be added.
 */
package com.baijiayun.groupclassui.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Backing list shared with whoever passed it in; it stays null until a list is given.
     */
    private List<T> mList;
    private int mResId;
    protected Context mContext;
    private SparseArray<OnItemClickListener> mOnItemClickListeners;
    private SparseArray<OnItemLongClickListener> mOnItemLongClickListeners;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private RecyclerView recyclerView;

    public BaseRecyclerAdapter(Context context, List<T> data, @LayoutRes int resId) {
        this.mContext = context;
        this.mList = data;
        this.mResId = resId;
        mOnItemClickListeners = new SparseArray<>();
        mOnItemLongClickListeners = new SparseArray<>();
    }

    public BaseRecyclerAdapter(Context context, @LayoutRes int resId) {
        this(context, null, resId);
    }

    @Override
    public int getItemCount() {
        // Treating a null list as empty means RecyclerView never asks onBindViewHolder for a row
        // before a list exists.
        return mList != null ? mList.size() : 0;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets RecyclerView apply the parent's
        // layout params and add the view itself.
        View view = LayoutInflater.from(mContext).inflate(mResId, parent, false);
        return new BaseViewHolder(this.mContext, view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        convert(holder, mList.get(position));
    }

    protected abstract void convert(BaseViewHolder holder, T mData);

    public void bindToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(this);
    }

    /**
     * 由子类决定是否启用监听
     */
    protected abstract boolean isEnableListener();

    /**
     * 设置新的列表数据
     */
    public void setData(List<T> data) {
        // The old list object is emptied before it is replaced, so a caller still holding it sees
        // it cleared; the identity check stops setData(getData()) from wiping the very list it is
        // about to show.
        if (mList != null && mList != data) {
            mList.clear();
        }
        mList = data;
        notifyDataSetChanged();
    }

    /**
     * 获得列表数据.
     */
    public List<T> getData() {
        return mList;
    }

    /**
     * 添加数据item
     */
    public void addData(T data) {
        if (mList == null || data == null) return;
        mList.add(data);
        notifyItemInserted(mList.size() - 1);
    }

    public void addData(List<T> data) {
        if (mList == null || data == null) return;
        mList.addAll(data);
        // The inserted range starts at the old size: with 3 items and 2 added, the size becomes 5
        // and positions 3 and 4 are reported.
        notifyItemRangeInserted(mList.size() - data.size(), data.size());
    }

    /**
     * 移除数据item
     */
    public void removeData(int data) {
        if (mList == null) return;
        // Out-of-range or negative positions are ignored quietly instead of throwing from
        // List.remove.
        if (mList.size() == 0 || data < 0 || data >= mList.size()) return;
        mList.remove(data);
        notifyItemRemoved(data);
    }

    /**
     * 移除数据item
     */
    public void removeData(T data) {
        if (null == mList) return;
        // indexOf compares with equals and finds only the first match, so one duplicate goes per
        // call, and the whole list is then refreshed rather than a single row.
        int index = mList.indexOf(data);
        if (index == -1) {
            return;
        }
        mList.remove(index);
        notifyDataSetChanged();
    }

    /**
     * 移除数据item
     */
    public void removeData(List<T> data) {
        if (null == mList) return;
        // Removal is all or nothing: if any requested item is missing, nothing changes; otherwise
        // removeAll drops every occurrence of each item.
        if (!mList.containsAll(data)) {
            return;
        }
        mList.removeAll(data);
        notifyDataSetChanged();
    }


    /**
     * item点击监听
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * item的长按监听
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    public interface OnChildClickListener {
        void onClick(View view, int position);
    }

    public interface OnItemClickListener {
        void onItemCLick(View view, int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public interface OnItemTouchListener {
        void onItmTouch(int x, int y);
    }

}
