// Stand-in for the SDK's LinearLayoutWrapManager: a LinearLayoutManager that survives the
// RecyclerView "inconsistency detected" crash when the data changes during a layout pass.
package com.baijiayun.liveuibase.utils;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutWrapManager extends LinearLayoutManager {
    public LinearLayoutWrapManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.w("LinearLayoutWrapManager", "layout skipped: " + e.getMessage());
        }
    }
}
