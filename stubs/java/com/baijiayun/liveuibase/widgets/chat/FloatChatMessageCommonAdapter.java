// Stand-in for the SDK's FloatChatMessageCommonAdapter: the floating chat list. While attached to a
// RecyclerView it shows the newest received messages, at most maxChatCount(), each for
// setDisplayTime() ms.
package com.baijiayun.liveuibase.widgets.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiayun.glide.Glide;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.models.imodels.IMessageModel;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public abstract class FloatChatMessageCommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_IMAGE = 1;

    private final Context context;
    private final LiveRoom liveRoom;
    private final List<IMessageModel> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Disposable disposable;

    public FloatChatMessageCommonAdapter(Context context, LiveRoom liveRoom) {
        this.context = context;
        this.liveRoom = liveRoom;
    }

    public Context getContext() {
        return context;
    }

    public void setItemViewClickListener(View itemView) {
    }

    public Drawable setItemBackground() {
        return null;
    }

    @NonNull
    public abstract TextViewHolder createTextViewHolder(ViewGroup parent);

    @NonNull
    public abstract ImageViewHolder createImageViewHolder(ViewGroup parent);

    public int maxChatCount() {
        return 3;
    }

    /** How long (ms) a message stays on the list. */
    public int setDisplayTime() {
        return 5000;
    }

    public boolean shouldNameAppendToTextContent() {
        return false;
    }

    /** Whether a received message is shown. */
    public boolean filterWhenMsgAdd(@NonNull IMessageModel message) {
        return true;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (liveRoom == null || (disposable != null && !disposable.isDisposed())) return;
        disposable = liveRoom.getChatVM().getObservableOfReceiveMessage()
                .filter(this::filterWhenMsgAdd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::addMessage);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (disposable != null) disposable.dispose();
        handler.removeCallbacksAndMessages(null);
        messages.clear();
        notifyDataSetChanged();
    }

    private void addMessage(IMessageModel message) {
        messages.add(message);
        int inserted = messages.size() - 1;
        notifyItemInserted(inserted);
        while (messages.size() > Math.max(1, maxChatCount())) {
            messages.remove(0);
            notifyItemRemoved(0);
        }
        handler.postDelayed(() -> {
            int index = messages.indexOf(message);
            if (index >= 0) {
                messages.remove(index);
                notifyItemRemoved(index);
            }
        }, setDisplayTime());
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getMessageType() == LPConstants.MessageType.Image ? TYPE_IMAGE : TYPE_TEXT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = viewType == TYPE_IMAGE ? createImageViewHolder(parent) : createTextViewHolder(parent);
        Drawable background = setItemBackground();
        if (background != null) holder.itemView.setBackground(background);
        setItemViewClickListener(holder.itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        IMessageModel message = messages.get(position);
        String name = message.getFrom() == null ? "" : message.getFrom().getName();
        if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageHolder = (ImageViewHolder) holder;
            if (imageHolder.userNameTextView != null) imageHolder.userNameTextView.setText(name + "：");
            if (imageHolder.contentImageView != null && !TextUtils.isEmpty(message.getUrl())) {
                Glide.with(context).load(message.getUrl()).into(imageHolder.contentImageView);
            }
        } else if (holder instanceof TextViewHolder) {
            TextView textView = ((TextViewHolder) holder).contentTextView;
            if (textView == null) return;
            String content = message.getContent() == null ? "" : message.getContent();
            textView.setText(shouldNameAppendToTextContent() && !TextUtils.isEmpty(name) ? name + "：" + content : content);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        private TextView contentTextView;

        public TextViewHolder(View itemView) {
            super(itemView);
        }

        public void setContentTextView(TextView contentTextView) {
            this.contentTextView = contentTextView;
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private ImageView contentImageView;
        private TextView userNameTextView;

        public ImageViewHolder(View itemView) {
            super(itemView);
        }

        public void setContentImageView(ImageView contentImageView) {
            this.contentImageView = contentImageView;
        }

        public void setUserNameTextView(TextView userNameTextView) {
            this.userNameTextView = userNameTextView;
        }
    }
}
