/*
 * Shows a RecyclerView list of small-blackboard submission states, one row per SbbStatusModel with
 * the user's name and two status icons, or spinner rows while isLoading is set. The caller
 * supplies the list through setData and sets isLoading. getItemViewType reads that flag,
 * onCreateViewHolder inflates the matching row layout, and onBindViewHolder fills it from the list
 * at the same position.
 */
package com.baijiayun.groupclassui.window.toolbox.smallblackboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.model.SbbStatusModel;

import java.util.List;

public class SbbCommitStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<SbbStatusModel> sbbStatusModelList;
    private static final int VIEW_TYPE_SBB = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    /**
     * Public flag read on every getItemViewType call. While it is true, every position becomes a
     * loading row, not just a trailing one, so 5 models give 5 spinners. A change shows only after
     * the caller refreshes the adapter.
     */
    public boolean isLoading;


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_SBB) {
            return new SbbCommitStatusViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sbb_commit_status, null));
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_snippet_loadmore, parent, false);
            return new SbbLoadingViewHolder(view);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // 如果数据错乱，则取消绑定
        if (position >= sbbStatusModelList.size()) {
            return;
        }
        if (viewHolder instanceof SbbCommitStatusViewHolder) {
            SbbCommitStatusViewHolder sbbCommitStatusViewHolder = (SbbCommitStatusViewHolder) viewHolder;
            SbbStatusModel sbbStatusModel = sbbStatusModelList.get(position);
            // Each case sets both icons because holders are recycled and would otherwise keep the
            // previous row's visibility. NORMAL hides both, COMMIT shows the check and the red
            // dot, and READ keeps the check but hides the dot.
            switch (sbbStatusModel.sbbStatus){
                case NORMAL:
                    sbbCommitStatusViewHolder.checkIv.setVisibility(View.GONE);
                    sbbCommitStatusViewHolder.redDotIv.setVisibility(View.GONE);
                    break;
                case COMMIT:
                    sbbCommitStatusViewHolder.checkIv.setVisibility(View.VISIBLE);
                    sbbCommitStatusViewHolder.redDotIv.setVisibility(View.VISIBLE);
                    break;
                case READ:
                    sbbCommitStatusViewHolder.checkIv.setVisibility(View.VISIBLE);
                    sbbCommitStatusViewHolder.redDotIv.setVisibility(View.GONE);
                    break;
            }
            // The name is shown as user.getName() returns it; unlike the expandable adapter, it is
            // not passed through getEncodePhoneNumber.
            sbbCommitStatusViewHolder.commitStudentTv.setText(sbbStatusModelList.get(position).user.getName());
        } else {
            SbbLoadingViewHolder loadingViewHolder= (SbbLoadingViewHolder) viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // The list is read directly, so setData must run before the RecyclerView asks for a count.
        return sbbStatusModelList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isLoading ? VIEW_TYPE_LOADING : VIEW_TYPE_SBB;
    }


    /**
     * Stores the caller's list by reference and does not notify, so the caller must call a notify
     * method after setting or changing it.
     */
    public void setData(List<SbbStatusModel> sbbStatusModelList) {
        this.sbbStatusModelList = sbbStatusModelList;
    }

    static class SbbCommitStatusViewHolder extends RecyclerView.ViewHolder {
        ImageView checkIv, redDotIv;
        TextView commitStudentTv;

        public SbbCommitStatusViewHolder(View itemView) {
            super(itemView);
            checkIv = itemView.findViewById(R.id.sbb_commit_item_check_iv);
            commitStudentTv = itemView.findViewById(R.id.sbb_commit_student_name);
            redDotIv = itemView.findViewById(R.id.sbb_red_dot);
        }
    }

    static class SbbLoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public SbbLoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.item_online_user_progress);
        }
    }
}
