/*
 * Lists blocked users for the blacklist section. The adapter holds no list of its own: the item
 * count and each user come straight from the presenter, so after the presenter's data changes a
 * notifyDataSetChanged call is all it needs. Each row shows the user's name and a remove button
 * that asks the presenter to unblock that user by number.
 */
package com.baijiayun.groupclassui.user;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.livebase.models.LPUserModel;

public class BlockListRecyclerViewAdapter extends RecyclerView.Adapter<BlockListRecyclerViewAdapter.ViewHolder> {
    private IUserContract listener;
    private OnlineUserPresenter presenter;

    BlockListRecyclerViewAdapter(OnlineUserPresenter presenter, IUserContract listener) {
        this.presenter = presenter;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bjysc_item_kickout_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Takes the item at this position from the presenter and casts it to LPUserModel to read
        // its name and number.
        final LPUserModel userModel = (LPUserModel) presenter.getBlockList(position);
        holder.userNameTv.setText(userModel.getName());
        // The click handler is replaced on every bind, so a recycled row always unblocks the user
        // it currently shows.
        holder.ivRemoveBlocklist.setOnClickListener(
                view -> {
                    presenter.removeBlockList(userModel.number);
                }
        );
    }

    @Override
    public int getItemCount() {
        return presenter.getBlockedUserListCount();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView userNameTv;
        ImageView ivRemoveBlocklist;

        ViewHolder(View itemView) {
            super(itemView);
            userNameTv = itemView.findViewById(R.id.tv_user_name);
            ivRemoveBlocklist = itemView.findViewById(R.id.iv_remove_blocklist);
            // The remove icon is made visible for every blacklist row.
            ivRemoveBlocklist.setVisibility(View.VISIBLE);
        }
    }
}
