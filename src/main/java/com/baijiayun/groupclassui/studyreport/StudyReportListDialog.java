/*
 * Bottom-anchored dialog that lists students' study reports, highlights the current one and
 * reports a different selection through ReportItemClickListener. The caller configures it with
 * setLayout, setCurrReportItem and setAllReport, then calls show, which refreshes the adapter. The
 * adapter's public list and currentStudyReport fields are shared by the row binding and the
 * dialog's click handler.
 */
package com.baijiayun.groupclassui.studyreport;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.livecore.models.LPStudyReportModel;
import com.baijiayun.livecore.utils.LPRecyclerItemClickSupport;

import java.util.List;

public class StudyReportListDialog extends Dialog {

    private Context context;
    private View view;
    private ImageView closeDialogIv;
    private RecyclerView reportStudentListRv;

    /**
     * The defaults -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT; setLayout overrides
     * them.
     */
    private int mWidth = -1;
    private int mHeight = -2;
    private ReportStudnetListAdapter adapter;
    private ReportItemClickListener listener;

    public StudyReportListDialog(@NonNull Context context, ReportItemClickListener listener) {
        super(context);
        this.context = context;
        adapter = new ReportStudnetListAdapter();
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.BJYGroupShareAnimation);
        // The cast requires that the dialog was built with a StudyReportActivity as its context;
        // any other Context causes a ClassCastException here.
        LayoutInflater inflater = ((StudyReportActivity) context).getLayoutInflater();
        view = inflater.inflate(R.layout.dialog_share_user_list_group_class, null);
        setContentView(view);
        // The stored size is applied again after setting the content, so a size set through
        // setLayout before the first show still holds.
        getWindow().setLayout(mWidth, mHeight);
        initView();
    }

    private void initView() {
        closeDialogIv = findViewById(R.id.iv_gc_user_list_cancle);
        reportStudentListRv = findViewById(R.id.rl_gc_user_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        reportStudentListRv.setLayoutManager(linearLayoutManager);
        reportStudentListRv.setAdapter(adapter);
        // Tapping a different student updates the adapter's current report and calls onLoad.
        // Tapping the student already shown sends no callback. The dialog is dismissed in both
        // cases.
        LPRecyclerItemClickSupport.addTo(reportStudentListRv).setOnItemClickListener((recyclerView, position, v) -> {
            if (adapter != null && adapter.getItemCount() > 0) {
                if (listener != null) {
                    LPStudyReportModel studyReportModel = adapter.list.get(position);
                    if (!studyReportModel.userNumber.equals(adapter.currentStudyReport.userNumber)) {
                        adapter.currentStudyReport = studyReportModel;
                        listener.onLoad(studyReportModel);
                    }
                    dismiss();
                    return;
                }
            }
            dismiss();
        });
        closeDialogIv.setOnClickListener(v -> dismiss());
    }

    /**
     * Can be called before show: the size is applied to the window immediately and kept for
     * onCreate to apply again.
     */
    public void setLayout(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
        getWindow().setLayout(mWidth, mHeight);
    }

    public StudyReportListDialog setCurrReportItem(LPStudyReportModel studyReportModel) {
        adapter.currentStudyReport = studyReportModel;
        return this;
    }

    /**
     * An empty list is stored as null, which getItemCount treats as zero rows.
     */
    public StudyReportListDialog setAllReport(List<LPStudyReportModel> list) {
        if (list.isEmpty()) {
            adapter.list = null;
        } else {
            adapter.list = list;
        }
        return this;
    }

    @Override
    public void show() {
        // The adapter is refreshed after showing, so rows reflect the current report and list set
        // since the last opening.
        super.show();
        adapter.notifyDataSetChanged();
    }

    public interface ReportItemClickListener {
        void onLoad(LPStudyReportModel studyReportModel);
    }


    public class ReportStudnetListAdapter extends RecyclerView.Adapter<ReportStudentViewHolder> {

        public List<LPStudyReportModel> list;
        public LPStudyReportModel currentStudyReport;

        @NonNull
        @Override
        public ReportStudentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gc_share_user_list, parent, false);

            return new ReportStudentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ReportStudentViewHolder holder, int position) {
            // currentStudyReport must be set before binding. The row whose userNumber matches gets
            // the highlight colour and a visible state icon. Other rows are white with the icon
            // INVISIBLE, which keeps its space so the names stay aligned.
            LPStudyReportModel model = list.get(position);
            if (model.userNumber.equals(currentStudyReport.userNumber)) {
                holder.reportStudentRl.setBackgroundColor(Color.parseColor("#FFF6FBFF"));
                holder.reportStateIv.setVisibility(View.VISIBLE);
            } else {
                holder.reportStudentRl.setBackgroundColor(Color.WHITE);
                holder.reportStateIv.setVisibility(View.INVISIBLE);
            }
            holder.reportStudentNameTv.setText(model.userName);
        }

        @Override
        public int getItemCount() {
            // setAllReport stores null for an empty list
            if (list == null || list.isEmpty())
                return 0;
            return list.size();
        }
    }

    public static class ReportStudentViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout reportStudentRl;
        private ImageView reportStateIv;
        private TextView reportStudentNameTv;

        public ReportStudentViewHolder(@NonNull View itemView) {
            super(itemView);
            reportStudentRl = itemView.findViewById(R.id.rl_gc_item_user_list);
            reportStateIv = itemView.findViewById(R.id.iv_gc_item_user_list_state);
            reportStudentNameTv = itemView.findViewById(R.id.tv_gc_item_user_list_title);
        }
    }


}
