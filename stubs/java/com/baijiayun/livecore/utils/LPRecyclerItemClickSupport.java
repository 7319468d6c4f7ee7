// Stand-in for the SDK's LPRecyclerItemClickSupport: item clicks for a RecyclerView.
package com.baijiayun.livecore.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LPRecyclerItemClickSupport {
    private final RecyclerView recyclerView;
    private OnItemClickListener listener;

    private LPRecyclerItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    int position = LPRecyclerItemClickSupport.this.recyclerView.getChildAdapterPosition(v);
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        listener.onItemClicked(LPRecyclerItemClickSupport.this.recyclerView, position, v);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public static LPRecyclerItemClickSupport addTo(RecyclerView recyclerView) {
        return new LPRecyclerItemClickSupport(recyclerView);
    }

    public LPRecyclerItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
