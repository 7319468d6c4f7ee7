/*
 * Supplies group-class settings to the shared floating chat adapter. It gives a themed rounded
 * card background, at most three messages, a display time of 5000, and the sender's name inside
 * text content. Tapping any item opens the full chat panel through the router's `DisplayChat`
 * subject. Two view holders bind the group-class item layouts' views for the base class to fill.
 */
package com.baijiayun.groupclassui.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livecore.models.imodels.IMessageModel;
import com.baijiayun.liveuibase.widgets.chat.FloatChatMessageCommonAdapter;

public class FloatChatMessageAdapter extends FloatChatMessageCommonAdapter {

    private final IRouter router;

    public FloatChatMessageAdapter(Context context, IRouter router) {
        super(context, router.getLiveRoom());
        this.router = router;
    }

    @Override
    public void setItemViewClickListener(View itemView) {
        // Publishes true on `DisplayChat`, the same subject `ChatPresenter.closeChatWindow` sets
        // to false.
        itemView.setOnClickListener(v -> {
            router.getSubjectByKey(EventKey.DisplayChat).onNext(true);
        });
    }

    @Override
    public Drawable setItemBackground() {
        // The card uses the theme's window background color, a 1 dp stroke and 6 dp corners.
        int dp6 = UtilsKt.getDp(6);
        return new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(getContext(), R.attr.base_theme_window_bg_color))
                .strokeColor(ContextCompat.getColor(getContext(), R.color.bjysc_bg_stroke_10))
                .strokeWidth(UtilsKt.getDp(1))
                .cornerRadius(dp6)
                .build();
    }

    @NonNull
    @Override
    public FloatChatMessageCommonAdapter.TextViewHolder createTextViewHolder(ViewGroup parent) {
        return new TextViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bjy_group_item_float_chat_text, parent, false));
    }

    @NonNull
    @Override
    public FloatChatMessageCommonAdapter.ImageViewHolder createImageViewHolder(ViewGroup parent) {
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bjy_group_item_float_chat_image, parent, false));
    }

    @Override
    public int maxChatCount() {
        return 3;
    }

    @Override
    public int setDisplayTime() {
        return 5000;
    }

    @Override
    public boolean shouldNameAppendToTextContent() {
        return true;
    }

    @Override
    public boolean filterWhenMsgAdd(@NonNull IMessageModel message) {
        // Returns true for every message, whatever its content or sender.
        return true;
    }

    static class TextViewHolder extends FloatChatMessageCommonAdapter.TextViewHolder {
        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            // Binds the text layout's content view so the base class can fill it.
            setContentTextView(itemView.findViewById(R.id.float_chat_content_tv));
        }
    }

    static class ImageViewHolder extends FloatChatMessageCommonAdapter.ImageViewHolder {
        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            // Image items bind both the image view and a separate user-name label.
            setContentImageView(itemView.findViewById(R.id.float_img_msg_iv));
            setUserNameTextView(itemView.findViewById(R.id.float_chat_user_tv));
        }
    }
}
