/*
 * Shows a loading screen while a study report is generated on the server, then switches to a
 * viewer that shows one student's report at a time. onCreate starts requestStudyReportTaskNo,
 * which passes the returned task number to getReportStatus for polling once a second. When the
 * task succeeds, getStudyReport loads the student list and, if it is not empty,
 * initStudyReportView swaps the layout and initListener wires up navigation. currStudyReport and
 * lpStudyReportModelList are shared by the previous/next buttons, the list dialog and updateUI,
 * and the detail fragment is reused so that switching students only changes its URL.
 */
package com.baijiayun.groupclassui.studyreport;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.baijiayun.bjyutils.reactivex.RxUtils;
import com.baijiayun.bjyutils.toast.ToastCompat;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.util.IntentDataHolder;
import com.baijiayun.livebase.widgets.dialog.preview.PictureWatcherFragment;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.models.LPStudyReportModel;
import com.baijiayun.livecore.models.studyreport.LPBlackboardInfoModel;
import com.baijiayun.livecore.models.studyreport.LPStudyReportInfo;
import com.baijiayun.liveuibase.widgets.StudyReportDetailFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StudyReportActivity extends AppCompatActivity {

   private LiveRoom liveRoom;
   private TextView studyReportClassNameTv;
   private TextView studyReportDateTv;
   private TextView studyReportStatusMessageTv;
   private TextView reloadStudyReportTv;
   private AppCompatImageView closeStudyReportIv;
   private SimpleDateFormat simpleDateFormat;

   private StudyReportDetailFragment studyReportDetailFragment;
    private ImageView closeIv;
    private TextView reportNameTv;
   private ImageView preStudyReportIv;
   private ImageView nextStudyReportIv;
   private TextView studyReportTitleTv;
    private RelativeLayout studyReportBottomRl;
   private StudyReportListDialog studyReportListDialog;
   private FrameLayout detailContainer;

   /**
    * The report on screen; the previous/next handlers find its position with indexOf, so it is
    * expected to be an element of lpStudyReportModelList.
    */
   private LPStudyReportModel currStudyReport;
   private List<LPStudyReportModel> lpStudyReportModelList;

   private StudyReportListDialog.ReportItemClickListener reportItemClickListener;

   /**
    * One handle per asynchronous request, kept so that a reload can cancel the earlier run and
    * onDestroy can dispose all of them.
    */
   private Disposable disposableOfRequestStudyReport;
   private Disposable disposableOfGetReportStatus;
   private Disposable disposableOfStudyReportList;
   private Disposable disposableOfBlackboardImgList;

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.bjy_activity_loading_study_report);

      studyReportClassNameTv = findViewById(R.id.bjy_group_loading_study_report_room_name);
      studyReportDateTv = findViewById(R.id.bjy_group_loading_study_report_date);
      studyReportStatusMessageTv = findViewById(R.id.bjy_group_study_report_status_message);
      reloadStudyReportTv = findViewById(R.id.bjy_group_reload_study_report_text);
      closeStudyReportIv = findViewById(R.id.bjy_group_close_study_report_image);
      // Screen-size buckets LARGE and above count as tablets and are locked to landscape; smaller
      // screens are locked to portrait.
      boolean isTabletDevice =
              (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                      Configuration.SCREENLAYOUT_SIZE_LARGE;
      if (!isTabletDevice) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
      // The room must be put into IntentDataHolder under "liveroom" before this activity starts,
      // because the next line dereferences it.
      liveRoom = (LiveRoom) IntentDataHolder.getInstance().getData("liveroom");
      studyReportClassNameTv.setText(liveRoom.getRoomInfo().title);
      simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
      studyReportDateTv.setText(simpleDateFormat.format(new Date()));
      requestStudyReportTaskNo();
      // Reload restarts the whole flow from the task-number request and resets the status text to
      // the loading message.
      reloadStudyReportTv.setOnClickListener(v -> {
         requestStudyReportTaskNo();
         studyReportStatusMessageTv.setText(R.string.bjy_group_study_report_loading_words);
      });
      closeStudyReportIv.setOnClickListener(v -> finish());
   }


   private void requestStudyReportTaskNo() {
      // Both the old request and any running poll are disposed first, so a reload never leaves two
      // pollers writing to the status text or fetching the report list twice.
      RxUtils.dispose(disposableOfRequestStudyReport);
      RxUtils.dispose(disposableOfGetReportStatus);
      // The emitted string is the task number handed to getReportStatus; an error only shows a
      // toast and leaves the loading message in place.
      disposableOfRequestStudyReport = liveRoom.requestStudyReport()
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(s -> {
                 getReportStatus(s);
              }, throwable -> ToastCompat.showToast(getContext(), throwable.getMessage(), Toast.LENGTH_SHORT));

   }

   private void getReportStatus(String taskNo) {
      // The first state check runs one second after subscribing and then once every second;
      // flatMap merges the state responses. Any state not handled below keeps the polling running.
      // An Rx error ends the stream, so the error handler shows the failure text and the reload
      // button.
      disposableOfGetReportStatus = Observable.interval(1, TimeUnit.SECONDS)
              .flatMap(o -> liveRoom.getTaskStateSegment(taskNo)).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> {
                 switch ((int) o) {
                    case 3://成功
                       // Disposing before loading the list stops later ticks from calling
                       // getStudyReport a second time.
                       RxUtils.dispose(disposableOfGetReportStatus);
                       getStudyReport();
                       break;
                    case 4://失败
                       RxUtils.dispose(disposableOfGetReportStatus);
                       studyReportStatusMessageTv.setText(getString(R.string.bjy_group_get_study_report_fail));
                       reloadStudyReportTv.setVisibility(View.VISIBLE);
                       break;
                    case -1://不存在
                       RxUtils.dispose(disposableOfGetReportStatus);
                       studyReportStatusMessageTv.setText(getString(R.string.bjy_group_study_report_not_exist));
                       reloadStudyReportTv.setVisibility(View.VISIBLE);
                       break;

                    default:
                       break;
                 }
              }, throwable -> {
                 studyReportStatusMessageTv.setText(getString(R.string.bjy_group_get_study_report_fail));
                 reloadStudyReportTv.setVisibility(View.VISIBLE);
              });
   }


   private void getStudyReport() {
      // An empty list is treated like a failed generation; otherwise the first student's report
      // becomes the current one.
      disposableOfStudyReportList = liveRoom.getStudyReportList()
              .subscribe(lpStudyReportModels -> {
                 if (lpStudyReportModels.isEmpty()) {
                    studyReportStatusMessageTv.setText(R.string.bjy_group_get_study_report_fail);
                    reloadStudyReportTv.setVisibility(View.VISIBLE);
                    return;
                 }
                 lpStudyReportModelList = lpStudyReportModels;
                 currStudyReport = lpStudyReportModels.get(0);
                 // initStudyReportView must run first because it looks up the views that
                 // initListener dereferences.
                 initStudyReportView();
                 initListener();
              }, throwable -> ToastCompat.showToast(getContext(), throwable.getMessage(), Toast.LENGTH_SHORT));
   }

    private Context getContext() {
        return this;
    }


    private void initStudyReportView() {
        // Replaces the loading layout, so views found in onCreate are no longer on screen.
        setContentView(R.layout.activity_expression_reportion);
       this.detailContainer = findViewById(R.id.detail_container);
       this.closeIv = findViewById(R.id.iv_exp_close);
       this.reportNameTv = findViewById(R.id.tv_exp_name);
       this.preStudyReportIv = findViewById(R.id.iv_exp_left);
       this.nextStudyReportIv = findViewById(R.id.iv_exp_right);
       this.studyReportTitleTv = findViewById(R.id.tv_exp_title);
       this.studyReportBottomRl = findViewById(R.id.rl_exp_bottom);

        reportNameTv.setText(currStudyReport.userName);

       studyReportTitleTv.setText(String.format("%s的学情报告", currStudyReport.userName));



        // The fragment is created only once, from the first report; later student switches go
        // through updateReportUrl instead of building a new one.
        if (studyReportDetailFragment == null) {
           studyReportDetailFragment = StudyReportDetailFragment.Companion.newInstance(currStudyReport.reportUrl, currStudyReport.reportNo);
            studyReportDetailFragment.setIsShowToolbar(false);
            studyReportDetailFragment.setShowImageListener(new StudyReportDetailFragment.ShowBlackboardImageListener() {
                @Override
                public void requestImageAndShow(@Nullable String reportNumber) {
                   // Looks up the blackboard images for the report number the fragment asks about.
                   // An empty image list does nothing; otherwise the image URLs open in a picture
                   // viewer starting at the first image, together with the whiteboard URL.
                   disposableOfBlackboardImgList = liveRoom.getBlackboardImgList(reportNumber).subscribe(lpStudyReportInfo -> {
                        if (lpStudyReportInfo.imgList.size() == 0) {
                            return;
                        }
                        ArrayList<String> imgUrls = new ArrayList<String>();
                       for (LPBlackboardInfoModel lpBlackboardInfoModel : lpStudyReportInfo.imgList) {
                           imgUrls.add(lpBlackboardInfoModel.url);
                       }

                        PictureWatcherFragment pictureWatcherFragment = PictureWatcherFragment.Companion.newInstance(imgUrls, 0,
                                true, lpStudyReportInfo.whiteboardUrl, R.style.BJYGroupDialogStyle);
                        pictureWatcherFragment.show(getSupportFragmentManager(), PictureWatcherFragment.class.getName());

                    }, throwable -> ToastCompat.showToast(getContext(), throwable.getMessage(), Toast.LENGTH_SHORT));
                }
            });
        }
        // commitAllowingStateLoss commits even if the activity state was already saved, which can
        // happen because this runs from an asynchronous callback.
        getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, studyReportDetailFragment).commitAllowingStateLoss();
    }

    private void initListener() {
       closeIv.setOnClickListener(v -> finish());

       preStudyReportIv.setOnClickListener(v -> {
           // With three reports, tapping at index 0 shows a toast and keeps the current report;
           // tapping at index 2 moves to index 1.
           if (lpStudyReportModelList.indexOf(currStudyReport) == 0) {
               ToastCompat.showToast(this,"已经是第一个学生了哦",Toast.LENGTH_SHORT);
               return;
           }
            currStudyReport = lpStudyReportModelList.get(lpStudyReportModelList.indexOf(currStudyReport) - 1);
            updateUI(currStudyReport);
        });

       nextStudyReportIv.setOnClickListener(v -> {
           // The last valid index is size - 1, so with three reports index 2 shows the toast
           // instead of moving on.
           if (lpStudyReportModelList.indexOf(currStudyReport) == lpStudyReportModelList.size() - 1) {
               ToastCompat.showToast(this,"已经是最后一个学生了哦",Toast.LENGTH_SHORT);
               return;
           }
            currStudyReport = lpStudyReportModelList.get(lpStudyReportModelList.indexOf(currStudyReport) + 1);
            updateUI(currStudyReport);
        });

       // The dialog is created on the first tap, with its width taken from the detail container's
       // width at that moment. Each opening passes the current report and the full list so the
       // highlighted row matches the screen. reportItemClickListener is read at tap time, after it
       // has been assigned at the end of this method.
       studyReportBottomRl.setOnClickListener(v -> {
           if (studyReportListDialog == null) {
               studyReportListDialog = new StudyReportListDialog(StudyReportActivity.this, reportItemClickListener);
                studyReportListDialog.setLayout(detailContainer.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
           if (!studyReportListDialog.isShowing()) {
               studyReportListDialog.setCurrReportItem(currStudyReport)
                        .setAllReport(lpStudyReportModelList)
                        .show();
            }
        });

       reportItemClickListener = new StudyReportListDialog.ReportItemClickListener() {
            @Override
            public void onLoad(LPStudyReportModel studyReportModel) {
                updateUI(studyReportModel);
            }
        };

    }

    private void updateUI(LPStudyReportModel lpStudyReportModel) {
       // Students are compared by userNumber. Updating currStudyReport here keeps previous/next in
       // step with a choice made in the dialog, while the title and name are refreshed in every
       // case.
       if (!currStudyReport.userNumber.equals(lpStudyReportModel.userNumber)) {
           currStudyReport = lpStudyReportModel;
        }
       studyReportTitleTv.setText(String.format("%s的学情报告", lpStudyReportModel.userName));
        reportNameTv.setText(lpStudyReportModel.userName);
        if (studyReportDetailFragment != null)
           studyReportDetailFragment.updateReportUrl(lpStudyReportModel.reportUrl, lpStudyReportModel.reportNo);
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the detail fragment's own page history and leaves the activity
        // only when there is nothing left to go back to.
        if (studyReportDetailFragment != null && studyReportDetailFragment.canGoBack()) {
           studyReportDetailFragment.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
   protected void onDestroy() {
      super.onDestroy();
      // All four request handles are released, so no callback touches views after the activity is
      // destroyed.
      RxUtils.dispose(disposableOfRequestStudyReport);
      RxUtils.dispose(disposableOfGetReportStatus);
      RxUtils.dispose(disposableOfStudyReportList);
      RxUtils.dispose(disposableOfBlackboardImgList);
   }
}
