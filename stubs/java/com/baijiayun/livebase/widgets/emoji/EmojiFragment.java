// Stand-in for the SDK's EmojiFragment: a scrolling grid of the room's emoji (pictures loaded by
// Glide); a tap hands the emoji to the callback.
package com.baijiayun.livebase.widgets.emoji;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.livebase.models.LPExpressionModel;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class EmojiFragment extends Fragment {

    public interface EmojiSelectCallBack {
        void onEmojiSelected(LPExpressionModel emoji);
    }

    private int itemSize;
    private int maxWidth;
    private int maxHeight;
    private int columns = 6;
    private int rows = 5;
    private EmojiPresenter presenter;
    private EmojiSelectCallBack callBack;

    public static EmojiFragment newInstance() {
        return new EmojiFragment();
    }

    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /** columns emoji to a row, rows rows visible at a time. */
    public void setCount(int columns, int rows) {
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
    }

    public void setPresenter(EmojiPresenter presenter) {
        this.presenter = presenter;
    }

    public void setCallBack(EmojiSelectCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        float density = getResources().getDisplayMetrics().density;
        int size = itemSize > 0 ? itemSize : maxWidth > 0 ? maxWidth / columns : Math.round(40 * density);
        int height = rows * size;
        if (maxHeight > 0) height = Math.min(height, maxHeight);
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(maxWidth > 0 ? Math.min(maxWidth, columns * size) : columns * size, height));
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), columns));
        List<LPExpressionModel> emojis = presenter == null ? new ArrayList<>() : presenter.getExpressions();
        int padding = Math.round(6 * density);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ImageView imageView = new ImageView(parent.getContext());
                imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
                imageView.setPadding(padding, padding, padding, padding);
                return new RecyclerView.ViewHolder(imageView) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                LPExpressionModel emoji = emojis.get(position);
                ImageView imageView = (ImageView) holder.itemView;
                imageView.setContentDescription(emoji.getBoxName());
                Glide.with(imageView).load(emoji.url).into(imageView);
                imageView.setOnClickListener(v -> {
                    if (callBack != null) callBack.onEmojiSelected(emoji);
                });
            }

            @Override
            public int getItemCount() {
                return emojis.size();
            }
        });
        return recyclerView;
    }
}
