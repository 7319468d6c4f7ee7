package com.baijiayun.groupclassui.widget;

import android.content.Context;
import android.text.style.LineHeightSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baijiayun.groupclassui.R;
import com.baijiayun.livecore.models.imodels.IMessageModel;

/**
 * Chat text bubble. From top to bottom: the quoted message with a divider (shown only for a reply),
 * the message text, and a divider with the translation (shown once translated). The caller fills
 * the two text views; this view takes the translation from the "-@translate@-" suffix of the
 * message. A long press asks the listener for the message menu.
 */
public class ChatMessageView extends LinearLayout {

    public interface IChatMessageListener {
        void showMenu(int x, int y, View parentView, IMessageModel messageModel, boolean isImage);
    }

    private static final String TRANSLATE_MARK = "-@translate@-";
    private static final int[] STATE_CHECKED = {R.attr.state_checked};

    private TextView referenceTextView;
    private View referenceDivider;
    private TextView textView;
    private View translateDivider;
    private TextView translateTextView;
    private IMessageModel messageModel;
    private IChatMessageListener chatMessageListener;
    private boolean isStateChecked;
    private boolean isTranslate;
    private GestureDetector gestureDetector;
    private LineHeightSpan lineHeightSpan;

    public ChatMessageView(Context context) {
        this(context, null);
    }

    public ChatMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatMessageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        int dp = Math.round(getResources().getDisplayMetrics().density);
        if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0) {
            setPadding(10 * dp, 6 * dp, 10 * dp, 6 * dp);
        }
        referenceTextView = newTextView(context);
        referenceDivider = newDivider(dp);
        textView = newTextView(context);
        translateDivider = newDivider(dp);
        translateTextView = newTextView(context);
        addView(referenceTextView);
        addView(referenceDivider);
        addView(textView);
        addView(translateDivider);
        addView(translateTextView);
        removeReferenceMessage();
        removeTranslateMessage();

        // Every line of the message gets 3dp more below it.
        final int extra = 3 * dp;
        lineHeightSpan = (text, start, end, spanstartv, lineHeight, fm) -> {
            fm.descent += extra;
            fm.bottom += extra;
        };
        // Clickable so the bubble takes the whole gesture even where no child does; the detector
        // then sees the finger lift and does not report a tap as a long press.
        setClickable(true);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                if (chatMessageListener != null) {
                    chatMessageListener.showMenu((int) e.getRawX(), (int) e.getRawY(), ChatMessageView.this, messageModel, false);
                }
            }
        });
    }

    private TextView newTextView(Context context) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    private View newDivider(int dp) {
        View divider = new View(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, Math.max(1, dp / 2));
        lp.topMargin = 4 * dp;
        lp.bottomMargin = 4 * dp;
        divider.setLayoutParams(lp);
        return divider;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event, also those a link in the text consumes.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shows the text after the last "-@translate@-" as the translation. A message without the
     * mark hides the translation.
     */
    public void setMessage(String message) {
        int index = message == null ? -1 : message.lastIndexOf(TRANSLATE_MARK);
        if (index < 0) {
            translateTextView.setText("");
            removeTranslateMessage();
            return;
        }
        translateTextView.setText(message.substring(index + TRANSLATE_MARK.length()));
        translateMessage();
    }

    public void setMessageModel(IMessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public void setChatMessageListener(IChatMessageListener chatMessageListener) {
        this.chatMessageListener = chatMessageListener;
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getReferenceTextView() {
        return referenceTextView;
    }

    public LineHeightSpan getLineHeightSpan() {
        return lineHeightSpan;
    }

    public void addReferenceMessage() {
        referenceTextView.setVisibility(VISIBLE);
        referenceDivider.setVisibility(VISIBLE);
    }

    public void removeReferenceMessage() {
        referenceTextView.setVisibility(GONE);
        referenceDivider.setVisibility(GONE);
    }

    public boolean isTranslate() {
        return isTranslate;
    }

    /**
     * Opens the translation part. Until a translation arrives it shows "...".
     */
    public void translateMessage() {
        isTranslate = true;
        if (translateTextView.getText().length() == 0) {
            translateTextView.setText("...");
        }
        translateDivider.setVisibility(VISIBLE);
        translateTextView.setVisibility(VISIBLE);
    }

    public void removeTranslateMessage() {
        isTranslate = false;
        translateDivider.setVisibility(GONE);
        translateTextView.setVisibility(GONE);
    }

    public void setMessageColor(int color) {
        textView.setTextColor(color);
        referenceTextView.setTextColor(color);
        translateTextView.setTextColor(color);
    }

    public void setDividerLineColor(int color) {
        referenceDivider.setBackgroundColor(color);
        translateDivider.setBackgroundColor(color);
    }

    public void setStateChecked(boolean checked) {
        if (isStateChecked == checked) return;
        isStateChecked = checked;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (isStateChecked) {
            mergeDrawableStates(state, STATE_CHECKED);
        }
        return state;
    }
}
