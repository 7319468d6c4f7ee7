/*
 * Lets the user type a question of up to 300 characters and attach images shown in a grid. The
 * inner adapter keeps one display list of image paths plus separate lists for images picked on the
 * device and images set by the caller. It also adds an "add" tile that opens a multi-image picker.
 * setUploaded switches between an editable layout and read-only layouts. The adapter reads the
 * isUploaded flag to hide delete icons and drop the add tile. Tapping an image publishes its URL
 * on the router's DisplayImgPreview subject.
 */
package com.baijiayun.groupclassui.window.multiupload;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiahulian.common.cropperv2.BJCommonImageCropHelper;
import com.baijiahulian.common.cropperv2.ThemeConfig;
import com.baijiahulian.common.cropperv2.model.PhotoInfo;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.glide.Glide;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.liveuibase.chat.LengthFilter;
import com.baijiayun.liveuibase.utils.BaseUIUtils;

import java.util.ArrayList;
import java.util.List;

public class MultiUploadWindow extends InteractiveBaseWindow implements IMultiUploadListener {
    /**
     * Maximum question length in characters, enforced by the LengthFilter set in initView, whose
     * tip quotes this number.
     */
    private static final int LENGTH_LIMIT = 300;
    private ImgAdapter imgAdapter;
    /**
     * True once the question is submitted; the adapter reads it to hide delete icons and to leave
     * out the add tile.
     */
    private boolean isUploaded = false;
    /**
     * Cap on images in the grid; initView also uses it as the grid's column count and spacing
     * column count, so at 5 every tile fits one row.
     */
    private int imgCountLimit = 5;

    public MultiUploadWindow(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        RecyclerView recyclerView = $.id(R.id.recycler_view).view();
        imgAdapter = new ImgAdapter();
        recyclerView.setLayoutManager(new GridLayoutManager(context, imgCountLimit));
        recyclerView.setAdapter(imgAdapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(imgCountLimit, UtilsKt.getDp(6), false));
        EditText editText = $.id(R.id.et_question).view();
        LengthFilter lengthFilter = new LengthFilter(context, LENGTH_LIMIT);
        lengthFilter.setTip(context.getString(R.string.bjysc_enter_limit_less, LENGTH_LIMIT));
        editText.setFilters(new InputFilter[]{lengthFilter});
    }

    public void showTitle(boolean show) {
        $.id(R.id.title_container).visibility(show ? View.VISIBLE : View.GONE);
    }


    public void showTitleIcon(boolean show) {
        $.id(R.id.tv_title_new).visibility(show ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        $.id(R.id.tv_title).text(title);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View onCreateView(Context context) {
        return View.inflate(context, R.layout.bjysc_window_upload_multi, null);
    }

    @Override
    public String getContent() {
        // Reads the edit field even when setUploaded has hidden it; setContent keeps that field
        // and the text view in step.
        return ((TextView) $.id(R.id.et_question).view()).getText().toString();
    }

    //用于设置文字
    @Override
    public void setContent(String s) {
        $.id(R.id.et_question).text(s);
        $.id(R.id.tv_question).text(s);
    }

    @Override
    public List<String> getLocalImgPaths() {
        // Returns the adapter's own list, so the caller sees later picks and deletions.
        return imgAdapter.getLocalImgPaths();
    }

    @Override
    public List<String> getRemoteImgPaths() {
        return imgAdapter.getRemoteImgPaths();
    }

    @Override
    public void setRemoteImgPaths(List<String> imgPaths) {
        // With null or empty input, the grid is hidden only when there are no local picks. In both
        // branches setRemoteData discards the local picks and replaces the displayed images.
        if (imgPaths == null || imgPaths.isEmpty()) {
            if (getLocalImgPaths() == null || getLocalImgPaths().isEmpty()) {
                $.id(R.id.recycler_view).gone();
            }
            imgAdapter.setRemoteData(new ArrayList<>());
        } else {
            imgAdapter.setRemoteData(imgPaths);
        }
    }

    @Override
    public void refresh() {
        // Undoes the gone state set by setRemoteImgPaths and rebinds every tile, which picks up a
        // changed isUploaded or count limit.
        $.id(R.id.recycler_view).visible();
        imgAdapter.notifyDataSetChanged();
    }

    @Override
    public void setUploaded(boolean uploaded) {
        setUploaded(uploaded, false);
    }

    @Override
    public void setUploaded(boolean uploaded, boolean fillParent) {
        // Stored before the layout changes; the adapter only sees it on its next notify, such as
        // refresh().
        isUploaded = uploaded;
        if (uploaded) {
            // fillParent keeps the disabled edit field visible and pins the grid's bottom to the
            // parent. Otherwise the text view replaces the field, and the grid drops its parent
            // anchor and sits below the text view.
            if (fillParent) {
                $.id(R.id.et_question).visible().enable(false);
                $.id(R.id.tv_question).gone();
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ($.id(R.id.recycler_view).view().getLayoutParams());
                layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            } else {
                $.id(R.id.et_question).gone();
                $.id(R.id.tv_question).visible();
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ($.id(R.id.recycler_view).view().getLayoutParams());
                layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                layoutParams.topToBottom = R.id.tv_question;
            }
        } else {
            // Editable mode: the field is enabled, the text view is hidden and the grid is
            // anchored to the parent bottom, as in the fillParent case.
            $.id(R.id.et_question).visible().enable(true);
            $.id(R.id.tv_question).gone();
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ($.id(R.id.recycler_view).view().getLayoutParams());
            layoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        }
    }

    @Override
    public void setImgCountLimit(int imgCountLimit) {
        // Read by getItemCount and by the picker's count of free slots.
        this.imgCountLimit = imgCountLimit;
    }


    /**
     * imgPaths is the display order: remote paths first, then local picks appended. The local and
     * remote lists are tracked alongside it and handed out as the same list objects.
     */
    class ImgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> imgPaths = new ArrayList<>();
        private final List<String> localImgPaths = new ArrayList<>();
        private List<String> remoteImgPaths = new ArrayList<>();
        private static final int VIEW_TYPE_IMG = 1;
        private static final int VIEW_TYPE_ADD = 2;

        /**
         * Replaces everything and discards local picks. remoteImgPaths refers to the given list
         * itself, so a delete in the grid also removes from that list.
         */
        public void setRemoteData(List<String> paths) {
            imgPaths.clear();
            localImgPaths.clear();
            remoteImgPaths = paths;
            imgPaths.addAll(paths);
            notifyDataSetChanged();
        }

        public List<String> getLocalImgPaths() {
            return localImgPaths;
        }

        public List<String> getRemoteImgPaths() {
            return remoteImgPaths;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_IMG) {
                View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.bjysc_item_img_upload, parent, false);
                // Both tile kinds get the same rounded corners from the common background radius.
                BaseUIUtils.setRoundCorner(inflate, context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius));
                return new ImgViewHolder(inflate);
            } else {
                View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.bjysc_item_img_add, parent, false);
                BaseUIUtils.setRoundCorner(inflate, context.getResources().getDimensionPixelSize(R.dimen.bjy_base_common_bg_radius));
                return new AddViewHolder(inflate);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ImgViewHolder) {
                ImgViewHolder imgViewHolder = (ImgViewHolder) holder;
                // Only positions below imgPaths.size() get an image tile (see getItemViewType), so
                // this get stays in range.
                String url = imgPaths.get(position);
                Glide.with(context).load(url).into(imgViewHolder.ivSrc);
                // INVISIBLE rather than GONE keeps the tile's layout unchanged in uploaded mode.
                imgViewHolder.ivDelete.setVisibility(isUploaded ? View.INVISIBLE : View.VISIBLE);
                imgViewHolder.ivDelete.setOnClickListener(v -> {
                    // Removes by value, so with a duplicate path only the first copy in each list
                    // goes. The full notify then recounts and may bring back the add tile.
                    imgPaths.remove(url);
                    localImgPaths.remove(url);
                    remoteImgPaths.remove(url);
                    notifyDataSetChanged();
                });
                // Publishes the URL on the DisplayImgPreview subject for a preview window to show.
                imgViewHolder.ivSrc.setOnClickListener(v -> iRouter.getSubjectByKey(EventKey.DisplayImgPreview).onNext(url));
            } else {
                AddViewHolder addViewHolder = (AddViewHolder) holder;
                addViewHolder.ivAdd.setOnClickListener(v -> {
                    ThemeConfig.Builder builder = new ThemeConfig.Builder();
                    builder.setScreenOrientation(0)
                            .setMainElementsColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color));
                    // Asks the picker for at most the free slots: with a limit of 5 and 2 images
                    // shown, it passes 3.
                    BJCommonImageCropHelper.openImageMulti(context, (imgCountLimit - imgPaths.size()), builder.build(), new BJCommonImageCropHelper.OnHandlerResultCallback() {
                        @Override
                        public void onHandlerSuccess(List<PhotoInfo> resultList) {
                            // Picked files go into both the local list and the display list, after
                            // any remote paths.
                            for (PhotoInfo photoInfo : resultList) {
                                localImgPaths.add(photoInfo.getPhotoPath());
                                imgPaths.add(photoInfo.getPhotoPath());
                            }
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onHandlerFailure(String s) {
                            // The picker's failure text is shown as a toast.
                            showToastMessage(s);
                        }
                    });
                });
            }
        }

        @Override
        public int getItemCount() {
            // 已提问:展示封面
            // 为提问且列表空:只显示添加图片
            // 列表展示图片+1
            return isUploaded ? imgPaths.size() : imgPaths.isEmpty() ? 1 : imgPaths.size() < imgCountLimit ? imgPaths.size() + 1 : imgCountLimit;
        }

        @Override
        public int getItemViewType(int position) {
            // Any position past the image list is the add tile; getItemCount adds at most one such
            // position.
            if (position < imgPaths.size())
                return VIEW_TYPE_IMG;
            else return VIEW_TYPE_ADD;
        }
    }

    static class ImgViewHolder extends RecyclerView.ViewHolder {

        ImageView ivDelete;
        ImageView ivSrc;

        public ImgViewHolder(@NonNull View itemView) {
            super(itemView);
            ivDelete = itemView.findViewById(R.id.iv_delete);
            ivSrc = itemView.findViewById(R.id.iv);
        }
    }

    static class AddViewHolder extends RecyclerView.ViewHolder {

        ImageView ivAdd;

        public AddViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAdd = itemView.findViewById(R.id.iv_add);
        }
    }
}
