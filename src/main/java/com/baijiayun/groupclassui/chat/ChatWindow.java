/*
 * Runs the chat panel of a group-class window. It lists the room's messages in a RecyclerView
 * whose rows are read from a ChatPresenter by position, and passes user actions to that presenter:
 * sending text, emoji and images, translating, forbidding chat, recalling, copying and reporting.
 * The presenter reports changes back through the notify* methods; when called off the main thread,
 * these are re-posted to the UI thread only if the context is an AppCompatActivity. The presenter
 * is created while the view is built, gets the router and subscribes when onRoomStatusChange
 * reports an active window, and is destroyed in onDestroy. The draft text in messageText, the
 * inputType flag and the send button icon are kept in step, so a non-empty draft turns the button
 * into "send" and an empty one into "pick image".
 */
package com.baijiayun.groupclassui.chat;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baijiahulian.common.cropperv2.BJCommonImageCropHelper;
import com.baijiahulian.common.cropperv2.ThemeConfig;
import com.baijiahulian.common.cropperv2.model.PhotoInfo;
import com.baijiayun.bjyutils.drawable.DrawableBuilder;
import com.baijiayun.bjyutils.drawable.StateListDrawableBuilder;
import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.bjyutils.screen.DisplayUtils;
import com.baijiayun.bjyutils.toast.ToastCompat;
import com.baijiayun.glide.Glide;
import com.baijiayun.glide.load.engine.DiskCacheStrategy;
import com.baijiayun.glide.load.resource.bitmap.RoundedCorners;
import com.baijiayun.glide.request.RequestOptions;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.chat.preview.IChatMessageCallback;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.util.ChatImageUtil;
import com.baijiayun.groupclassui.util.KUtilsKt;
import com.baijiayun.liveuibase.utils.LinearLayoutWrapManager;
import com.baijiayun.groupclassui.widget.ChatMessageView;
import com.baijiayun.groupclassui.window.InteractiveBaseWindow;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPExpressionModel;
import com.baijiayun.livebase.utils.AliCloudImageUtil;
import com.baijiayun.livebase.utils.ThemeDataUtil;
import com.baijiayun.livebase.utils.URLImageParser;
import com.baijiayun.livebase.widgets.emoji.EmojiFragment;
import com.baijiayun.livebase.widgets.emoji.EmojiPresenter;
import com.baijiayun.livecore.models.LPGroupItem;
import com.baijiayun.livecore.models.LPMessageModel;
import com.baijiayun.livecore.models.LPMessageTranslateModel;
import com.baijiayun.livecore.models.imodels.IMessageModel;
import com.baijiayun.liveuibase.utils.BaseUIUtils;
import com.baijiayun.liveuibase.utils.ShadowUtil;
import com.baijiayun.liveuibase.widgets.chat.BitmapCropTarget;
import com.baijiayun.liveuibase.widgets.chat.CenterImageSpan;
import com.baijiayun.liveuibase.widgets.chat.GifCropTarget;
import com.baijiayun.liveuibase.widgets.common.CheckImageView;
import com.baijiayun.liveuibase.widgets.courseware.models.UploadingImageModel;
import com.baijiayun.liveuibase.widgets.dialog.ReportDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the presenter's view and as the listener for ChatMessageView events, so the presenter
 * and each message row call back into this one object.
 */
public class ChatWindow extends InteractiveBaseWindow implements IChatContract.View, ChatMessageView.IChatMessageListener {

    /**
     * Message ids for synthetic join and leave rows; getItemViewType checks them before the
     * message type and gives such rows the join/leave layout.
     */
    public static final String MESSAGE_USER_IN = "fake_message_user_in";
    public static final String MESSAGE_USER_OUT = "fake_message_user_out";
    /**
     * Send button modes: in IMAGE mode the button opens the picture picker, in TEXT mode it sends
     * messageText and then falls back to IMAGE mode.
     */
    private static final int INPUT_TYPE_IMAGE = 0;
    private static final int INPUT_TYPE_TEXT = 1;
    /**
     * Limit shown in the input hint and checked before each emoji is added; the check is a strict
     * greater-than on the current draft length.
     */
    private static final int MAX_MESSAGE_LENGTH = 400;

    /**
     * view
     */
    private RecyclerView chatRv;
    private CheckBox forbiddenCheckBox;
    private TextView msgSendTv;
    private ImageView msgSendIv;
    private ImageView emojiSendIv;
    private ImageView closeIv;
    private TextView chatUserCountTv;
    /**
     * Shown when a message from someone else arrives while the list is not at its bottom; any
     * vertical scroll or a tap on it hides it.
     */
    private TextView newMessageTv;
    private FrameLayout emojiContainer;
    private ImageView floatWindowIv;
    private ImageView languageSelectBtn;

    private ChatMessageAdapter messageAdapter;
    private ChatPresenter chatPresenter;
    /**
     * When true, binding removes the bubble background from text and image rows instead of
     * applying the state-list bubble.
     */
    private boolean isHideBubbleBg = false;
    EmojiFragment emojiFragment;
    Context context;
    /**
     * Tracks whether the emoji panel is meant to be open; the emoji button flips it and
     * removeEmojiFragment resets it to false.
     */
    private boolean isShowEmoji;
    /**
     * The hosting context cast to IChatMessageCallback; a single tap on an image row uses it to
     * open the image preview. It is cleared in onDestroy.
     */
    private IChatMessageCallback callback;

    private int inputType = INPUT_TYPE_IMAGE;
    /**
     * Room expressions keyed by box name, filled once in initEmoji; sendTextMessage uses it to
     * spot a draft that is exactly one emoji.
     */
    private Map<String, LPExpressionModel> emojiMap;

    /**
     * Target language code for translations, set from the partner config in initView and replaced
     * by the language popup; codes are "hkm", "en", "jp", "vie", "id", "zh" and "cht".
     */
    private String languageTranslateTo;

    /**
     * Read from the partner config in updateView; when it is false, bound text rows hide their
     * translate button.
     */
    private boolean enableChatTranslation;

    /**
     * Formats message times as hour and minute in 24-hour form, for example 14:05.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Matches a bracketed token of ASCII letters, digits or CJK ideographs, such as "[smile]"; the
     * unescaped closing bracket is a literal here. Only tokens that are also known expressions are
     * drawn as emoji.
     */
    private final Pattern pattern = Pattern.compile("\\[[a-zA-Z0-9\u4e00-\u9fa5]+]");
    /**
     * Draft text held apart from the TextView; sending, emoji appends and the send fragment all
     * work from this string, not from the shown text.
     */
    private String messageText = "";
    /**
     * Stays null until the presenter answers the request made in updateView and delivers the list
     * through notifyQuickReplyList.
     */
    private List<String> quickReplyList = null;

    /**
     * The cast needs the hosting context to implement IChatMessageCallback; any other context
     * makes construction fail with ClassCastException.
     */
    public ChatWindow(Context context) {
        super(context);
        callback = (IChatMessageCallback) context;
        initEmoji();
    }

    /**
     * Builds emojiMap from the live room's expression list; a later duplicate box name replaces
     * the earlier entry. The back button's handler reads chatPresenter only when clicked, so the
     * presenter can be created after this runs.
     */
    private void initEmoji() {
        emojiMap = new HashMap<>();
        List<LPExpressionModel> expressions = iRouter.getLiveRoom().getExpressions();
        for (LPExpressionModel lpExpressionModel : expressions) {
            emojiMap.put(lpExpressionModel.getBoxName(), lpExpressionModel);
        }
        $.id(R.id.dialog_back_rl).clicked(v -> chatPresenter.closeChatWindow());
    }

    /**
     * Keeps the context for later use by the adapter and popups. The shadow is shown unless a live
     * room exists, the fixed 1v1 chat panel is on and the device is a pad; a phone therefore
     * always gets the shadow.
     */
    @Override
    protected View onCreateView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.bjy_group_dialog_chat_layout, null);
        setNeedShowShadow(routerListener.getLiveRoom() == null || !routerListener.getLiveRoom().enableFixChatPanel1v1() || !DisplayUtils.isPad(context));
        initView(context, view);
        return view;
    }

    /**
     * Binds the views, creates the adapter and the presenter, and picks the default translate
     * language by role before wiring the listeners, which depend on all of these.
     */
    private void initView(Context context, View view) {
        chatUserCountTv = view.findViewById(R.id.chat_user_count_tv);
        chatRv = view.findViewById(R.id.chat_rv);
        forbiddenCheckBox = view.findViewById(R.id.chat_forbidden_cb);
        msgSendTv = view.findViewById(R.id.chat_messageText);
        msgSendIv = view.findViewById(R.id.text_send_iv);
        emojiSendIv = view.findViewById(R.id.dialog_message_emoji);
        emojiContainer = view.findViewById(R.id.dialog_message_send_emoji);
        newMessageTv = view.findViewById(R.id.new_message_tips_tv);
        floatWindowIv = view.findViewById(R.id.chat_float_window_iv);
        languageSelectBtn = view.findViewById(R.id.language_select_button);
        msgSendTv.setHint(context.getString(R.string.chat_enter_editText_hint, MAX_MESSAGE_LENGTH));
        messageAdapter = new ChatMessageAdapter();
        // Sets a pool size of zero for view types 0 and 1 (own and others' text rows), so those
        // rows are never taken from the recycled pool and are inflated again when needed.
        chatRv.getRecycledViewPool().setMaxRecycledViews(0, 0);
        chatRv.getRecycledViewPool().setMaxRecycledViews(1, 0);
        chatRv.setLayoutManager(new LinearLayoutWrapManager(context));
        chatRv.setAdapter(messageAdapter);
        closeIv = view.findViewById(R.id.chat_close_iv);
        chatPresenter = new ChatPresenter(this, context);
        // Admins and students read different default translate-language fields from the partner
        // config.
        languageTranslateTo = isAdmin() ? iRouter.getLiveRoom().getPartnerConfig().defaultTranslateLanguage : iRouter.getLiveRoom().getPartnerConfig().defaultTranslateLanguageStu;
        initListener();
    }

    /**
     * Acts only when the base class reports the window as initialised. An active room gives the
     * presenter the router before subscribe and then refreshes the view; an inactive one
     * unsubscribes. It returns true in every case.
     */
    @Override
    public boolean onRoomStatusChange(boolean isActive) {
        boolean isWindowInit = super.onRoomStatusChange(isActive);
        if (isWindowInit) {
            if (isActive) {
                chatPresenter.setRouter(iRouter);
                chatPresenter.subscribe();
                updateView();
            } else {
                chatPresenter.unSubscribe();
            }
        }
        return true;
    }

    /**
     * Refreshes everything that depends on room state: translate button, online count, forbid
     * state and, for the fixed 1v1 panel, a stripped-down layout with a single-line hint. It ends
     * by asking the presenter for quick replies, which arrive later through notifyQuickReplyList.
     */
    private void updateView() {
        enableChatTranslation = iRouter.getLiveRoom().getPartnerConfig().isEnableChatTranslation();
        if (enableChatTranslation) languageSelectBtn.setVisibility(View.VISIBLE);
        else languageSelectBtn.setVisibility(View.GONE);
        chatUserCountTv.setText(context.getString(R.string.chat_user_count, chatPresenter.getOnlineUserCount()));
        chatRv.smoothScrollToPosition(messageAdapter.getItemCount());
        notifyForbidStatus(chatPresenter.getForbidAllChatStatus());
        // In fixed 1v1 mode the top bar and the forbid checkbox are hidden, and the back button is
        // shown only on phones.
        if (chatPresenter.enableFixChatPanel1v1()) {
            $.id(R.id.chat_window_top_ll).gone();
            $.id(R.id.chat_forbidden_cb).gone();
            if (!DisplayUtils.isPad(context)) $.id(R.id.dialog_back_rl).visible();
            msgSendTv.setHint(getString(R.string.bjysc_input_chat_hint));
            msgSendTv.setMaxLines(1);
            msgSendTv.setEllipsize(TextUtils.TruncateAt.END);
            view.setBackgroundColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_bg_color));
        }
        // Runs after notifyForbidStatus, so for admins the checkbox is set twice from the same
        // presenter status; students never see it.
        if (!isAdmin()) {
            forbiddenCheckBox.setVisibility(View.GONE);
        } else {
            forbiddenCheckBox.setChecked(chatPresenter.getForbidAllChatStatus());
        }
        chatPresenter.getQuickReplyList();
    }

    /**
     * Wires every input control. The send, emoji and float buttons all change shared state
     * (inputType, isShowEmoji, the selected flag) that other methods also read.
     */
    private void initListener() {
        forbiddenCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // setChecked called from notifyForbidStatus or updateView also fires this listener;
            // checking isPressed lets only a real user tap reach the presenter, so state received
            // from the server is not sent back.
            if (!forbiddenCheckBox.isPressed()) return;
            chatPresenter.forbidChat(isChecked);
        });
        // Tapping the input line opens the presenter's send fragment pre-filled with the current
        // draft and closes the emoji panel.
        msgSendTv.setOnClickListener(v -> {
            chatPresenter.showMessageSendFragment(messageText);
            removeEmojiFragment();
        });
        msgSendIv.setOnClickListener(v -> {
            // The emptiness test uses the trimmed TextView text, but messageText is sent
            // untrimmed. Whether or not anything was sent, the draft is cleared and the button
            // goes back to image mode with 2dp padding.
            if (inputType == INPUT_TYPE_TEXT) {
                String toSendMsg = msgSendTv.getText().toString().trim();
                if (!TextUtils.isEmpty(toSendMsg)) {
                    sendTextMessage(messageText);
                }
                messageText = "";
                msgSendTv.setText(messageText);
                msgSendIv.setImageResource(R.drawable.bg_chat_send_img_selector);
                int _2dp = UtilsKt.getDp(2);
                msgSendIv.setPadding(_2dp, _2dp, _2dp, _2dp);
                inputType = INPUT_TYPE_IMAGE;
                removeEmojiFragment();
                BaseUIUtils.hideSoftInput(msgSendTv, context);
            } else {
                showPictureSelect();
            }
        });
        // Hides the keyboard first, then opens or closes the emoji panel depending on the flipped
        // flag.
        emojiSendIv.setOnClickListener(v -> {
            BaseUIUtils.hideSoftInput(msgSendTv, context);
            isShowEmoji = !isShowEmoji;
            if (!isShowEmoji) removeEmojiFragment();
            else showEmojiMenu();
        });
        closeIv.setOnClickListener(v -> chatPresenter.closeChatWindow());
        newMessageTv.setOnClickListener(v -> chatRv.smoothScrollToPosition(messageAdapter.getItemCount()));
        chatRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any vertical movement, even a small programmatic scroll, hides the new-message
                // tip.
                if (Math.abs(dy) > 0 && newMessageTv.getVisibility() == View.VISIBLE) {
                    newMessageTv.setVisibility(View.GONE);
                }
            }
        });
        // The float-chat toggle starts from the partner config. Each click flips the selected
        // state, swaps the icon and publishes the new state on the DisplayFloatChat subject.
        floatWindowIv.setSelected(routerListener.getLiveRoom().getPartnerConfig().enableFloatChatPanel);
        floatWindowIv.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), floatWindowIv.isSelected() ? R.drawable.bjy_group_float_chat_window : R.drawable.bjy_group_float_chat_window_hide, null));
        floatWindowIv.setOnClickListener(v -> {
            floatWindowIv.setSelected(!floatWindowIv.isSelected());
            floatWindowIv.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), floatWindowIv.isSelected() ? R.drawable.bjy_group_float_chat_window : R.drawable.bjy_group_float_chat_window_hide, null));
            iRouter.getSubjectByKey(EventKey.DisplayFloatChat).onNext(floatWindowIv.isSelected());
        });

        //语种选择菜单
        languageSelectBtn.setOnClickListener(v -> {
            PopupWindow popupWindow = new PopupWindow(context);
            popupWindow.setFocusable(true);
            popupWindow.setWidth(UtilsKt.getDp(100));
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            List<String> items = new ArrayList<>();
            items.add(context.getString(R.string.bjy_live_translate_language_cambodian));
            items.add(context.getString(R.string.bjysc_translate_language_english));
            items.add(context.getString(R.string.bjysc_translate_language_japanese));
            items.add(context.getString(R.string.bjysc_translate_language_vietnamese));
            items.add(context.getString(R.string.bjysc_translate_language_indonesian));
            items.add(context.getString(R.string.bjysc_translate_language_simplified_chinese));
            items.add(context.getString(R.string.bjysc_translate_language_traditional_chinese));
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            int position;
            switch (languageTranslateTo) {
                case "hkm":
                    position = 0;
                    break;
                case "en":
                    position = 1;
                    break;
                case "jp":
                    position = 2;
                    break;
                case "vie":
                    position = 3;
                    break;
                case "id":
                    position = 4;
                    break;
                case "zh":
                    position = 5;
                    break;
                case "cht":
                    position = 6;
                    break;
                default:
                    position = 1;
                    break;
            }
            LanguageSelectMenuAdapter adapter = new LanguageSelectMenuAdapter(items, position);
            ListView listView = new ListView(context);
            ShadowUtil.ShadowGroup shadowGroup = ShadowUtil.initShadowView(context, listView);
            // If no shadow wrapper can be built, the click does nothing and no popup appears.
            if (shadowGroup == null) {
                return;
            }
            if (shadowGroup.getContentView() != null) {
                ShadowUtil.setViewBoundShadow(shadowGroup.getShadowContainer());
            }
            GradientDrawable bgDrawable = new GradientDrawable();
            bgDrawable.setColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color));
            bgDrawable.setCornerRadius(UtilsKt.getDp(4));

            listView.setBackground(bgDrawable);
            listView.setAdapter(adapter);
            listView.setDividerHeight(0);
            listView.setPadding(0, UtilsKt.getDp(2), 0, UtilsKt.getDp(2));
            // A row tap restyles the visible rows and updates languageTranslateTo before the popup
            // closes.
            listView.setOnItemClickListener((parent, view, positions, id) -> {
                setLanguageSelect(listView, positions, items.size());
                popupWindow.dismiss();
            });
            popupWindow.setContentView(shadowGroup.getContentView());

            // Places the popup by screen coordinates: its left edge is 100dp left of the button,
            // which equals the popup width, so it ends at the button's left edge, and its bottom
            // sits at the button's top, using the measured content height.
            int[] location = new int[2];
            languageSelectBtn.getLocationOnScreen(location);
            int measuredHeight = KUtilsKt.atMostViewSize(shadowGroup.getContentView())[1];
            popupWindow.showAtLocation(languageSelectBtn, 0, location[0] - UtilsKt.getDp(100), location[1] - measuredHeight);
        });
    }

    /**
     * Works on the list's child views indexed by adapter position, so it needs every row to be
     * laid out as a child. The chosen row is highlighted and mapped back to a language code;
     * position 1 and any unmatched index give "en".
     */
    private void setLanguageSelect(ListView listView, int position, int size) {
        for (int i = 0; i < size; i++) {
            TextView languageTv = listView.getChildAt(i).findViewById(R.id.tv_language);
            if (i == position) {
                listView.getChildAt(i).findViewById(R.id.ic_language_is_selected).setVisibility(View.VISIBLE);
                languageTv.setTextColor(ContextCompat.getColor(context, R.color.base_theme_live_product));
                switch (i) {
                    case 0:
                        languageTranslateTo = "hkm";
                        break;
                    case 2:
                        languageTranslateTo = "jp";
                        break;
                    case 3:
                        languageTranslateTo = "vie";
                        break;
                    case 4:
                        languageTranslateTo = "id";
                        break;
                    case 5:
                        languageTranslateTo = "zh";
                        break;
                    case 6:
                        languageTranslateTo = "cht";
                        break;
                    default:
                        languageTranslateTo = "en";
                        break;
                }
            } else {
                listView.getChildAt(i).findViewById(R.id.ic_language_is_selected).setVisibility(View.INVISIBLE);
                languageTv.setTextColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_main_text_color));
            }
        }
    }

    /**
     * A draft that equals exactly one emoji box name is sent as an emoji message in the form
     * "[key]" using that expression's key; anything else, including text mixed with emoji names,
     * goes out as plain text.
     */
    public void sendTextMessage(String messageText) {
        LPExpressionModel singleEmoji = emojiMap.get(messageText);
        if (singleEmoji != null) {
            chatPresenter.sendEmojiMessage("[" + singleEmoji.getKey() + "]");
        } else {
            chatPresenter.sendTextMessage(messageText);
        }
    }

    /**
     * Always clears isShowEmoji, but hides the container and removes the fragment only if one was
     * ever created. commitAllowingStateLoss lets the removal go through even after the activity
     * has saved its state. The context must be an AppCompatActivity.
     */
    private void removeEmojiFragment() {
        isShowEmoji = false;
        if (emojiFragment != null) {
            emojiContainer.setVisibility(View.GONE);
            emojiSendIv.setSelected(false);
            FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
            transaction.remove(emojiFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Reads the count from the presenter rather than from the notification, so it always shows the
     * presenter's current value.
     */
    @Override
    public void notifyOnlineUserCountChange() {
        chatUserCountTv.setText(context.getString(R.string.chat_user_count, chatPresenter.getOnlineUserCount()));
    }

    /**
     * Off the main thread, the refresh is posted to the UI thread only when the context is an
     * AppCompatActivity; with any other context, or after onDestroy has nulled it, the refresh is
     * skipped.
     */
    @Override
    public void notifyMessageDataSetChange() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (context instanceof AppCompatActivity) {
                ((AppCompatActivity) context).runOnUiThread(() -> {
                    messageAdapter.notifyDataSetChanged();
                    chatRv.smoothScrollToPosition(messageAdapter.getItemCount());
                });
            }
        } else {
            messageAdapter.notifyDataSetChanged();
            chatRv.smoothScrollToPosition(messageAdapter.getItemCount());
        }
    }

    /**
     * Uses the same thread handling as notifyMessageDataSetChange and then calls onMessageArrived,
     * which decides between scrolling and showing the tip.
     */
    @Override
    public void notifyMessageItemInsert(final int position, final boolean isSendByMyself) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (context instanceof AppCompatActivity) {
                ((AppCompatActivity) context).runOnUiThread(() -> onMessageArrived(position, isSendByMyself));
            }
        } else {
            onMessageArrived(position, isSendByMyself);
        }
    }

    /**
     * Makes no thread switch, so it must be called on the main thread.
     */
    @Override
    public void notifyMessageItemRemove(int index) {
        messageAdapter.notifyItemRemoved(index);
    }

    /**
     * Only non-admins lose input: the hint changes and the emoji and send buttons stop taking
     * clicks. The checkbox follows the presenter's current status rather than the isForbid
     * argument.
     */
    @Override
    public void notifyForbidStatus(boolean isForbid) {
        if (!isAdmin()) {
            msgSendTv.setHint(isForbid ? context.getString(R.string.chat_forbidden) : context.getString(R.string.chat_enter_editText_hint, MAX_MESSAGE_LENGTH));
            emojiSendIv.setClickable(!isForbid);
            msgSendIv.setClickable(!isForbid);
        }
        forbiddenCheckBox.setChecked(chatPresenter.getForbidAllChatStatus());
    }

    /**
     * The presenter applies the translation to its stored message and returns that row's position;
     * only the row refresh is moved to the UI thread.
     */
    @Override
    public void notifyTranslateMessage(LPMessageTranslateModel translateModel) {
        int pos = chatPresenter.translateMessage(translateModel);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (context instanceof AppCompatActivity) {
                ((AppCompatActivity) context).runOnUiThread(() -> onTranslateMessageArrived(pos));
            }
        } else {
            onTranslateMessageArrived(pos);
        }
    }

    /**
     * Stores the list as given; getQuickReplyList returns null until this has been called.
     */
    @Override
    public void notifyQuickReplyList(List<String> quickReplyList) {
        this.quickReplyList = quickReplyList;
    }

    public List<String> getQuickReplyList() {
        return this.quickReplyList;
    }

    /**
     * Must run after the item is inserted so that isChatRVAtBottom sees the new total. Your own
     * messages always scroll to the end; someone else's scroll only if the list was already at the
     * bottom, and otherwise show the tip.
     */
    private void onMessageArrived(int position, boolean isSendByMyself) {
        messageAdapter.notifyItemInserted(position);
        if (!isChatRVAtBottom() && !isSendByMyself) {
            newMessageTv.setVisibility(View.VISIBLE);
        } else {
            newMessageTv.setVisibility(View.GONE);
            chatRv.smoothScrollToPosition(messageAdapter.getItemCount());
        }
    }

    private void onTranslateMessageArrived(int position) {
        messageAdapter.notifyItemChanged(position);
    }

    /**
     * Called with a draft from outside, for example from the send fragment; it sets the button
     * mode to match, so an empty string returns to image mode.
     */
    public void setMessageText(String message) {
        messageText = message;
        msgSendTv.setText(message);
        if (!TextUtils.isEmpty(messageText)) {
            msgSendIv.setImageResource(R.drawable.ic_chat_send);
            msgSendIv.setPadding(0, 0, 0, 0);
            inputType = INPUT_TYPE_TEXT;
        } else {
            msgSendIv.setImageResource(R.drawable.bg_chat_send_img_selector);
            int _2dp = UtilsKt.getDp(2);
            msgSendIv.setPadding(_2dp, _2dp, _2dp, _2dp);
            inputType = INPUT_TYPE_IMAGE;
        }
    }

    /**
     * Creates a new EmojiFragment each time, after a 100 ms delay on the container. The fixed 1v1
     * panel uses a 7x5 grid of 48dp items, and on a pad its height is the window height minus the
     * input bar minus 20px; otherwise a 6x5 grid is used. The width falls back to 330dp if the
     * window is not yet measured.
     */
    public void showEmojiMenu() {
        isShowEmoji = true;
        emojiContainer.postDelayed(() -> {
            emojiContainer.setVisibility(View.VISIBLE);
            emojiSendIv.setSelected(true);
            emojiFragment = EmojiFragment.newInstance();
            if (routerListener.getLiveRoom() != null && routerListener.getLiveRoom().enableFixChatPanel1v1()) {
                emojiFragment.setItemSize(UtilsKt.getDp(48));
                emojiFragment.setMaxWidth(view.getMeasuredWidth() == 0 ? UtilsKt.getDp(330) : view.getMeasuredWidth());
                emojiFragment.setCount(7, 5);
                if (DisplayUtils.isPad(context)) {
                    ViewGroup.LayoutParams layoutParams = emojiContainer.getLayoutParams();
                    layoutParams.height = view.getMeasuredHeight() - $.id(R.id.chat_enter_rl).view().getMeasuredHeight() - 20;
                    emojiFragment.setMaxHeight(layoutParams.height);
                }
            } else {
                emojiFragment.setCount(6, 5);
                emojiFragment.setMaxWidth(view.getMeasuredWidth() == 0 ? UtilsKt.getDp(330) : view.getMeasuredWidth());
            }
            EmojiPresenter presenter = new EmojiPresenter(emojiFragment, iRouter.getLiveRoom().getChatVM().getExpressions());
            emojiFragment.setPresenter(presenter);
            emojiFragment.setCallBack(emoji -> {
                // The length is checked before the box name is added, so a draft of exactly 400
                // characters can still take one more emoji and go past the limit.
                if (messageText.length() > MAX_MESSAGE_LENGTH) {
                    ToastCompat.showToast(context, context.getString(R.string.chat_input_text_beyond_tips, MAX_MESSAGE_LENGTH), Toast.LENGTH_SHORT);
                } else {
                    messageText += emoji.getBoxName();
                    msgSendTv.setText(messageText);
                    if (!TextUtils.isEmpty(messageText)) {
                        msgSendIv.setImageResource(R.drawable.ic_chat_send);
                        msgSendIv.setPadding(0, 0, 0, 0);
                        inputType = INPUT_TYPE_TEXT;
                    } else {
                        msgSendIv.setImageResource(R.drawable.bg_chat_send_img_selector);
                        int _2dp = UtilsKt.getDp(2);
                        msgSendIv.setPadding(_2dp, _2dp, _2dp, _2dp);
                        inputType = INPUT_TYPE_IMAGE;
                    }
                }
            });
            FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.dialog_message_send_emoji, emojiFragment);
            transaction.commitAllowingStateLoss();
        }, 100);


    }

    /**
     * Opens a single-image album picker in landscape with no cropping; only a result of exactly
     * one photo is sent. The emoji panel and keyboard are closed as soon as the picker opens, not
     * when it returns.
     */
    public void showPictureSelect() {
        if (context == null) return;
        ThemeConfig.Builder builder = new ThemeConfig.Builder();
        builder.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .setMainElementsColor(ContextCompat.getColor(context, R.color.bjysc_live_blue));
        BJCommonImageCropHelper.openImageSingleAblum(context, BJCommonImageCropHelper.PhotoCropType.None, builder.build(), new BJCommonImageCropHelper.OnHandlerResultCallback() {
            @Override
            public void onHandlerSuccess(List<PhotoInfo> list) {
                if (list.size() == 1) {
                    chatPresenter.sendImageMessage(list.get(0).getPhotoPath());
                }
            }

            @Override
            public void onHandlerFailure(String errorMsg) {
                showToastMessage(errorMsg);
            }
        });
        removeEmojiFragment();
        BaseUIUtils.hideSoftInput(msgSendTv, context);
    }

    /**
     * Keeps no list of its own: the count, the view types and each bound row come from the
     * presenter by position, so every notify call must match the presenter's data.
     */
    class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.BaseViewHolder> {

        /**
         * View type ids; the gap between 1 and 4 is harmless because each type is mapped to a
         * layout by exact value. Types 0 and 1 have their recycled pool set to zero in initView.
         */
        private static final int MESSAGE_TYPE_TEXT_MINE = 0;
        private static final int MESSAGE_TYPE_TEXT_OTHERS = 1;
        private static final int MESSAGE_TYPE_IMAGE_MINE = 4;
        private static final int MESSAGE_TYPE_IMAGE_OTHERS = 5;
        private static final int MESSAGE_TYPE_USER_IN_USER_OUT = 6;

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            if (viewType == MESSAGE_TYPE_TEXT_MINE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_text_msg_myself, viewGroup, false);
                return new TextViewHolder(view);
            } else if (viewType == MESSAGE_TYPE_TEXT_OTHERS) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_text_msg_others, viewGroup, false);
                return new TextViewHolder(view);
            } else if (viewType == MESSAGE_TYPE_IMAGE_MINE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_img_msg_myself, viewGroup, false);
                return new ImageViewHolder(view);
            } else if (viewType == MESSAGE_TYPE_IMAGE_OTHERS) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_img_msg_others, viewGroup, false);
                return new ImageViewHolder(view);
            } else if (viewType == MESSAGE_TYPE_USER_IN_USER_OUT) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chat_user_in_user_out, viewGroup, false);
                return new UserInUserOutViewHolder(view);
            }
            return null;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(@NonNull final BaseViewHolder baseViewHolder, int position) {
            final IMessageModel messageModel = chatPresenter.getMessage(position);
            if (context == null || null == messageModel) return;
            // Join and leave rows show only the content and an optional time, and skip the sender
            // and bubble logic below.
            if (baseViewHolder instanceof UserInUserOutViewHolder) {
                UserInUserOutViewHolder userInUserOutViewHolder = (UserInUserOutViewHolder) baseViewHolder;
                userInUserOutViewHolder.nameTv.setText(messageModel.getContent());
                if (null != messageModel.getTimestamp()) {
                    userInUserOutViewHolder.timeTv.setVisibility(View.VISIBLE);
                    userInUserOutViewHolder.timeTv.setText(simpleDateFormat.format(messageModel.getTimestamp()));
                } else {
                    userInUserOutViewHolder.timeTv.setVisibility(View.GONE);
                }
            } else {
                // Looks up the sender's group. The group tag is shown only when the current user
                // belongs to a non-zero group and the group is known. Your own messages put the
                // tag before the name; others put it after, so for name "Amy" and group "A" the
                // text is "Amy「A」" with the colour span on characters 3 to 6.
                @SuppressWarnings("ConstantConditions")
                LPGroupItem groupItem = (LPGroupItem) iRouter.getLiveRoom().getOnlineUserVM().getGroupMap().get(messageModel.getFrom().getGroup());
                SpannableStringBuilder ssbName = new SpannableStringBuilder();
                if (iRouter.getLiveRoom().getCurrentUser().getGroup() != 0 && groupItem != null && groupItem.groupItemModel != null) {
                    String str = "「" + groupItem.groupItemModel.name + "」";
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_window_assistant_text_color));
                    if (isMyself(messageModel)) {
                        ssbName.append(str);
                        ssbName.append(UtilsKt.getEncodePhoneNumber(messageModel.getFrom().getName()));
                        ssbName.setSpan(colorSpan, 0, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        ssbName.append(UtilsKt.getEncodePhoneNumber(messageModel.getFrom().getName()));
                        ssbName.append(str);
                        int start = UtilsKt.getEncodePhoneNumber(messageModel.getFrom().getName()).length();
                        ssbName.setSpan(colorSpan, start, start + str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                } else {
                    ssbName.append(UtilsKt.getEncodePhoneNumber(messageModel.getFrom().getName()));
                }

                baseViewHolder.chatNameTv.setText(ssbName);
                // Unlike join and leave rows, this path assumes every regular message has a
                // timestamp.
                baseViewHolder.chatTimeTv.setText(simpleDateFormat.format(messageModel.getTimestamp()));
                if (baseViewHolder instanceof TextViewHolder) {
                    final TextViewHolder textViewHolder = (TextViewHolder) baseViewHolder;
                    // Releases GIF drawables left from the message this holder showed before,
                    // before new ones are gathered.
                    textViewHolder.clearGifCache();

                    textViewHolder.chatMessageView.setMessage(messageModel.getContent());
                    textViewHolder.chatMessageView.setMessageModel(messageModel);
                    textViewHolder.chatMessageView.setChatMessageListener(ChatWindow.this);
                    // The translate button appears only when translation is enabled and the
                    // message is not an emoji type.
                    if (enableChatTranslation && messageModel.getMessageType() != LPConstants.MessageType.EmojiWithName &&
                            messageModel.getMessageType() != LPConstants.MessageType.Emoji)
                        textViewHolder.chatTranslateBtn.setVisibility(View.VISIBLE);
                    else textViewHolder.chatTranslateBtn.setVisibility(View.GONE);
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    String contentMessage = messageModel.getContent();
                    // Content may carry a "-@translate@-" marker; only the part before it is
                    // displayed.
                    if (contentMessage.contains("-@translate@-"))
                        contentMessage = contentMessage.split("-@translate@-")[0];
                    ssb.append(replaceWithEmoji(contentMessage, textViewHolder.chatMessageView.getTextView(), textViewHolder));
                    // Emoji spans do not change text length, so ssb has exactly as many characters
                    // as contentMessage.
                    ssb.setSpan(textViewHolder.chatMessageView.getLineHeightSpan(), 0, ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    textViewHolder.chatMessageView.getTextView().setText(ssb);

                    // Holders are reused, so any reference block from an earlier message is
                    // removed first and added back only when this message quotes one.
                    textViewHolder.chatMessageView.removeReferenceMessage();

                    if (messageModel.getReference() != null) {
                        textViewHolder.chatMessageView.addReferenceMessage();

                        String referenceMessage = messageModel.getReference().content;
                        SpannableStringBuilder referenceMessageSsb = new SpannableStringBuilder();
                        referenceMessageSsb.append(replaceWithEmoji(referenceMessage, textViewHolder.chatMessageView.getReferenceTextView(), textViewHolder));
                        // The span end is taken from referenceMessage, which is valid because
                        // replaceWithEmoji only adds spans and keeps the length unchanged.
                        referenceMessageSsb.setSpan(textViewHolder.chatMessageView.getLineHeightSpan(), 0, referenceMessage.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        textViewHolder.chatMessageView.getReferenceTextView().setText(referenceMessageSsb);
                    }

                    // If the view already shows a translation into the current target language, a
                    // tap only hides it and sends no request. Otherwise the row is marked as
                    // translating, the target is stored on the model so later binds and taps can
                    // see it, and the text with emoji removed is sent with an id made from the
                    // sender's user id and timestamp. The model must be an LPMessageModel for the
                    // casts to hold.
                    textViewHolder.chatTranslateBtn.setOnClickListener((v) -> {
                        // An empty target language falls back to English.
                        String toLanguage = TextUtils.isEmpty(languageTranslateTo) ? "en" : languageTranslateTo;

                        if (TextUtils.equals(toLanguage, ((LPMessageModel) messageModel).translateLanguage) &&
                                textViewHolder.chatMessageView.isTranslate()) {
                            textViewHolder.chatMessageView.removeTranslateMessage();
                            return;
                        }

                        textViewHolder.chatMessageView.translateMessage();

                        String message = getTranslateText(messageModel.getContent());
                        String fromLanguage = "auto";
                        ((LPMessageModel) messageModel).translateLanguage = toLanguage;
                        chatPresenter.sendTranslateMessage(message, messageModel.getFrom().getUserId() + messageModel.getTimestamp().getTime(), String.valueOf(iRouter.getLiveRoom().getRoomInfo().roomId), iRouter.getLiveRoom().getCurrentUser().getUserId(), fromLanguage, toLanguage);
                    });


                    // Only teacher and assistant messages get clickable web and email links;
                    // Linkify runs after setText because it rewrites the text it finds. For others
                    // the auto-link mask is cleared so a reused view keeps no links.
                    if (messageModel.getFrom().getType() == LPConstants.LPUserType.Teacher || messageModel.getFrom().getType() == LPConstants.LPUserType.Assistant) {
                        Linkify.addLinks(textViewHolder.chatMessageView.getTextView(), Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                    } else {
                        textViewHolder.chatMessageView.getTextView().setAutoLinkMask(0);
                    }
                    // Text and divider colours depend only on whether the current user sent the
                    // message.
                    if (isMyself(messageModel)) {
                        textViewHolder.chatMessageView.setMessageColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_positive_text_color));
                        textViewHolder.chatMessageView.setDividerLineColor(ContextCompat.getColor(context, R.color.bjysc_divider_line_white));
                    } else {
                        textViewHolder.chatMessageView.setMessageColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_negative_text_color));
                        textViewHolder.chatMessageView.setDividerLineColor(ContextCompat.getColor(context, R.color.bjysc_divider_line_black));
                    }
                    if (isHideBubbleBg) {
                        textViewHolder.chatMessageView.setBackgroundResource(0);
                    } else {
                        setMultiState(textViewHolder.chatMessageView, messageModel);
                    }
                } else if (baseViewHolder instanceof ImageViewHolder) {
                    ImageViewHolder imageViewHolder = (ImageViewHolder) baseViewHolder;
                    if (isHideBubbleBg) {
                        imageViewHolder.chatImageView.setBackgroundResource(0);
                    } else {
                        setMultiCheckedState(imageViewHolder.chatImageView, messageModel);
                    }
                    // An uploading image still points at a local file. Decoding with
                    // inJustDecodeBounds reads only the dimensions, which
                    // ChatImageUtil.calculateImageSize changes in place using 100dp and 50dp
                    // before Glide loads the file at that size.
                    if (messageModel instanceof UploadingImageModel) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(messageModel.getUrl(), options);

                        int[] size = new int[]{options.outWidth, options.outHeight};

                        ChatImageUtil.calculateImageSize(size, UtilsKt.getDp(100), UtilsKt.getDp(50));
                        Glide.with(context)
                                .load(messageModel.getUrl())
                                .apply(new RequestOptions().override(size[0], size[1]).transform(new RoundedCorners(UtilsKt.getDp(10))))
                                .into(imageViewHolder.chatImageView);

                        // Status 0 hides the warning mark; status 1 shows it and makes a tap retry
                        // the upload. Other values leave both as they were.
                        if (((UploadingImageModel) messageModel).getStatus() == 0) {
                            imageViewHolder.exclamationTv.setVisibility(View.GONE);
                        } else if (((UploadingImageModel) messageModel).getStatus() == 1) {
                            imageViewHolder.exclamationTv.setVisibility(View.VISIBLE);
                            imageViewHolder.chatImageView.setOnClickListener(v -> {
                                chatPresenter.reUploadImage();
                            });
                        }
                    } else {
                        // Remote images: URLs ending in ".gif" load as animated GIFs with disk
                        // caching of the decoded resource; others load as bitmaps from a 300x300
                        // scaled URL. Both targets crop into a 180x135 frame.
                        RequestOptions requestOptions = new RequestOptions().transform(new RoundedCorners(UtilsKt.getDp(10)));

                        if (messageModel.getUrl().endsWith(".gif")) {
                            Glide.with(context)
                                    .asGif()
                                    .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                                    .load(messageModel.getUrl())
                                    .into(new GifCropTarget(imageViewHolder.chatImageView, 180, 135));
                        } else {
                            Glide.with(context)
                                    .asBitmap()
                                    .apply(requestOptions)
                                    .load(AliCloudImageUtil.getScaledUrl(messageModel.getUrl(), "m_mfit", 300, 300))
                                    .into(new BitmapCropTarget(imageViewHolder.chatImageView, 180, 135));
                        }
                        // A new detector is made on each bind so long press and tap act on this
                        // row's message. The touch listener returns true, so the image view takes
                        // every touch event itself.
                        final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(context, new PressListener(messageModel, baseViewHolder));
                        //noinspection ClickableViewAccessibility
                        imageViewHolder.chatImageView.setOnTouchListener((v, event) -> {
                            gestureDetectorCompat.onTouchEvent(event);
                            return true;
                        });
                    }
                }
            }
        }

        /**
         * Releases the recycled row's GIF drawables and image parsers so they stop once the row is
         * out of view.
         */
        @Override
        public void onViewRecycled(@NonNull BaseViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof TextViewHolder) {
                ((TextViewHolder) holder).clearGifCache();
            }

        }

        /**
         * Join and leave ids are checked first. A message with no sender counts as not yours;
         * ownership is decided by comparing user numbers. Any message type not listed falls back
         * to the own-text layout.
         */
        @Override
        public int getItemViewType(int position) {
            IMessageModel messageModel = chatPresenter.getMessage(position);
            boolean isMineMessage = false;
            if (messageModel.getFrom() != null) {
                isMineMessage = messageModel.getFrom().getNumber().equals(chatPresenter.getCurrentUser().getNumber());
            }
            if (MESSAGE_USER_IN.equals(messageModel.getId()) || MESSAGE_USER_OUT.equals(messageModel.getId())) {
                return MESSAGE_TYPE_USER_IN_USER_OUT;
            }
            switch (messageModel.getMessageType()) {
                case Text:
                case Emoji:
                case EmojiWithName: {
                    return isMineMessage ? MESSAGE_TYPE_TEXT_MINE : MESSAGE_TYPE_TEXT_OTHERS;
                }
                case Image: {
                    return isMineMessage ? MESSAGE_TYPE_IMAGE_MINE : MESSAGE_TYPE_IMAGE_OTHERS;
                }
            }
            return MESSAGE_TYPE_TEXT_MINE;
        }

        @Override
        public int getItemCount() {
            return chatPresenter.getMessageCount();
        }

        /**
         * Teacher messages are always checked and selected only if the current user is that
         * teacher; your own messages are checked and selected; all others are neither. These flags
         * choose the bubble from getMultiTextStateDrawable: checked and selected gives your
         * bubble, checked alone gives the teacher's, neither gives the plain one.
         */
        private void setMultiState(final ChatMessageView view, IMessageModel messageModel) {
            if (messageModel.getFrom().getType() == LPConstants.LPUserType.Teacher) {
                view.setSelected(messageModel.getFrom().getNumber().equals((chatPresenter.getCurrentUser().getNumber())));
                view.setStateChecked(true);
            } else if (messageModel.getFrom().getNumber().equals(chatPresenter.getCurrentUser().getNumber())) {
                view.setSelected(true);
                view.setStateChecked(true);
            } else {
                view.setSelected(false);
                view.setStateChecked(false);
            }
        }

        /**
         * Same rule as setMultiState, applied to image views and the state list from
         * getMultiImgStateDrawable.
         */
        private void setMultiCheckedState(final CheckImageView view, IMessageModel messageModel) {
            if (messageModel.getFrom().getType() == LPConstants.LPUserType.Teacher) {
                view.setSelected(messageModel.getFrom().getNumber().equals((chatPresenter.getCurrentUser().getNumber())));
                view.setStateChecked(true);
            } else if (messageModel.getFrom().getNumber().equals(chatPresenter.getCurrentUser().getNumber())) {
                view.setSelected(true);
                view.setStateChecked(true);
            } else {
                view.setSelected(false);
                view.setStateChecked(false);
            }
        }

        /**
         * Compares the sender's user number with the current user's; a message with no sender
         * would fail here, so it is used only on rows that have one.
         */
        private boolean isMyself(IMessageModel messageModel) {
            return messageModel.getFrom().getNumber().equals(chatPresenter.getCurrentUser().getNumber());
        }

        /**
         * Holds the time and sender-name views that every row layout looks up by the same ids.
         */
        class BaseViewHolder extends RecyclerView.ViewHolder {

            TextView chatTimeTv;
            TextView chatNameTv;

            BaseViewHolder(@NonNull View itemView) {
                super(itemView);
                chatTimeTv = itemView.findViewById(R.id.chat_time_tv);
                chatNameTv = itemView.findViewById(R.id.chat_user_tv);
            }
        }

        /**
         * Text row holder. Its background is built once per holder, and it keeps the GIF drawables
         * and image parsers of the emoji it shows so they can be released.
         */
        class TextViewHolder extends BaseViewHolder {
            ChatMessageView chatMessageView;
            ImageView chatTranslateBtn;
            private List<URLImageParser.GlideGifDrawable> gifDrawables;
            private List<URLImageParser> imageParserList;

            TextViewHolder(@NonNull View itemView) {
                super(itemView);
                chatMessageView = itemView.findViewById(R.id.chat_message_view);
                chatMessageView.setBackground(getMultiTextStateDrawable());
                chatTranslateBtn = itemView.findViewById(R.id.translate_btn);
            }

            /**
             * Called once for the body and again for a reference, so the lists build up. The first
             * call keeps the caller's list object and later calls append to it.
             */
            public void setGifCache(List<URLImageParser.GlideGifDrawable> drawables, List<URLImageParser> imageParserList) {
                if (this.gifDrawables == null) this.gifDrawables = drawables;
                else this.gifDrawables.addAll(drawables);
                if (this.imageParserList == null) this.imageParserList = imageParserList;
                else if (imageParserList != null) this.imageParserList.addAll(imageParserList);
            }

            /**
             * Calls onDestroy on each cached GIF drawable and parser, then drops both lists so the
             * next bind starts empty.
             */
            public void clearGifCache() {
                if (gifDrawables != null) {
                    for (URLImageParser.GlideGifDrawable drawable : gifDrawables) {
                        drawable.onDestroy();
                    }
                }
                if (imageParserList != null) {
                    for (URLImageParser urlImageParser : imageParserList) {
                        urlImageParser.onDestroy();
                    }
                }
                gifDrawables = null;
                imageParserList = null;
            }
        }

        /**
         * Image row holder; CheckImageView carries the checked state that picks the image bubble
         * drawable.
         */
        class ImageViewHolder extends BaseViewHolder {
            CheckImageView chatImageView;
            TextView exclamationTv;

            ImageViewHolder(@NonNull View itemView) {
                super(itemView);
                chatImageView = itemView.findViewById(R.id.img_msg_iv);
                exclamationTv = itemView.findViewById(R.id.item_chat_image_exclamation);
                chatImageView.setBackground(getMultiImgStateDrawable());
            }
        }

        class UserInUserOutViewHolder extends BaseViewHolder {
            TextView nameTv;
            TextView timeTv;

            UserInUserOutViewHolder(@NonNull View itemView) {
                super(itemView);
                nameTv = itemView.findViewById(R.id.tv_user_name);
                timeTv = itemView.findViewById(R.id.user_in_time);
            }
        }

        /**
         * Puts an image span over each bracketed token that is a known expression, leaving the
         * text itself unchanged. For "hi [a]" with "[a]" known, the span covers 3 to 6. Only GIF
         * drawables and their parsers are saved on the holder for later release.
         */
        private SpannableStringBuilder replaceWithEmoji(String content, TextView textView, TextViewHolder textViewHolder) {
            Matcher matcher = pattern.matcher(content);
            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
            List<URLImageParser.GlideGifDrawable> cacheDrawables = null;
            List<URLImageParser> imageParserList = null;
            while (matcher.find()) {
                String group = matcher.group();
                if (chatPresenter.getExpressions().containsKey(group)) {
                    URLImageParser urlImageParser = new URLImageParser(textView, textView.getTextSize());
                    Drawable drawable = urlImageParser.getDrawable(chatPresenter.getExpressions().get(group));
                    CenterImageSpan centerImageSpan = new CenterImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
                    ssb.setSpan(centerImageSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    ssb.removeSpan(group);
                    if (drawable instanceof URLImageParser.GlideGifDrawable) {
                        if (cacheDrawables == null) {
                            cacheDrawables = new ArrayList<>();
                        }
                        cacheDrawables.add((URLImageParser.GlideGifDrawable) drawable);
                        if (imageParserList == null)
                            imageParserList = new ArrayList<>();
                        imageParserList.add(urlImageParser);
                    }
                }
            }
            if (cacheDrawables != null) {
                textViewHolder.setGifCache(cacheDrawables, imageParserList);
            }
            return ssb;
        }

        private String getTranslateText(String content) {
            content = content.split("-@translate@-")[0];
            Matcher m = pattern.matcher(content);
            while (m.find()) {
                String group = m.group();
                if (chatPresenter.getExpressions().containsKey(group)) {
                    content = content.replace(group, "");
                }
            }
            return content;
        }

    }

    /**
     * Builds the text bubble state list. Order matters because the first matching row wins:
     * checked and selected gives your product-coloured bubble, checked alone gives the teacher
     * bubble, and unchecked and unselected gives the plain one. The teacher and plain bubbles are
     * drawn identically.
     */
    private Drawable getMultiTextStateDrawable() {
        int dp_16 = UtilsKt.getDp(16);
        Drawable mySelfDrawable = new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                .cornerRadii(dp_16, 0, dp_16, dp_16)
                .build();
        Drawable otherTeacherDrawable = new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_negative_bg_color))
                .cornerRadii(0, dp_16, dp_16, dp_16)
                .build();
        Drawable otherDrawable = new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_negative_bg_color))
                .cornerRadii(0, dp_16, dp_16, dp_16)
                .build();

        return new StateListDrawableBuilder()
                .multiState(new int[][]{
                                        {R.attr.state_checked, android.R.attr.state_selected},
                                        {R.attr.state_checked, -android.R.attr.state_selected},
                                        {-R.attr.state_checked, -android.R.attr.state_selected}
                                },
                        new Drawable[]{mySelfDrawable, otherTeacherDrawable, otherDrawable})
                .multiBuild();
    }

    /**
     * Same three-state bubble as the text version, keyed on the image-specific checked attribute
     * that CheckImageView uses.
     */
    private Drawable getMultiImgStateDrawable() {
        int dp_16 = UtilsKt.getDp(16);
        Drawable mySelfDrawable = new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_live_product_color))
                .cornerRadii(dp_16, 0, dp_16, dp_16)
                .build();
        Drawable otherTeacherDrawable = new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_negative_bg_color))
                .cornerRadii(0, dp_16, dp_16, dp_16)
                .build();
        Drawable otherDrawable = new DrawableBuilder()
                .solidColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_dialog_negative_bg_color))
                .cornerRadii(0, dp_16, dp_16, dp_16)
                .build();

        return new StateListDrawableBuilder()
                .multiState(new int[][]{
                                {R.attr.bjlive_state_checked_img, android.R.attr.state_selected},
                                {R.attr.bjlive_state_checked_img, -android.R.attr.state_selected},
                                {-R.attr.bjlive_state_checked_img, -android.R.attr.state_selected}
                        },
                        new Drawable[]{mySelfDrawable, otherTeacherDrawable, otherDrawable})
                .multiBuild();
    }

    /**
     * After this, context is null, so pending binds and showPictureSelect return early, and
     * off-thread notify calls are no longer posted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        chatPresenter.destroy();
        callback = null;
        context = null;
    }

    /**
     * Called after an insert, so "at bottom" means the last visible row is the one before the new
     * item and scrolling has stopped. For example, with 10 items after the insert and row 8 last
     * visible, it returns true. An empty layout always counts as at the bottom.
     */
    private boolean isChatRVAtBottom() {
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) chatRv.getLayoutManager();
        int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
        int visibleItemCount = linearLayoutManager.getChildCount();
        int totalItemCount = linearLayoutManager.getItemCount();
        int state = chatRv.getScrollState();
        return visibleItemCount == 0 || (visibleItemCount > 0 && lastVisibleItemPosition == (totalItemCount - 2) && state == RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * Passes the filter listener straight to the presenter, so it must be called after the view,
     * and with it the presenter, has been created.
     */
    public void setOnChatFilterListener(OnChatFilterListener listener) {
        chatPresenter.setOnChatFilterListener(listener);
    }

    /**
     * Builds a context menu for one message. Recall status 1 adds revoke and status 2 adds delete;
     * copy is always present; report appears only for another user's message when the room and
     * current user are known. The popup is 64dp wide and centred horizontally on the touch point.
     */
    @Override
    public void showMenu(int x, int y, View parentView, final IMessageModel messageModel, final boolean isImage) {
        PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setFocusable(true);
        popupWindow.setWidth(UtilsKt.getDp(64));
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        final List<String> items = new ArrayList<>();
        int recallStatus = chatPresenter.getRecallStatus(messageModel);
        if (recallStatus == 1)
            items.add(getString(R.string.bjy_base_chat_revoke));
        if (recallStatus == 2)
            items.add(getString(R.string.bjy_base_chat_delete));
        items.add(getString(R.string.bjy_base_chat_copy));
        if (messageModel.getFrom() != null && routerListener.getLiveRoom() != null && routerListener.getLiveRoom().getCurrentUser() != null) {
            if (!messageModel.getFrom().getNumber().equals(routerListener.getLiveRoom().getCurrentUser().getNumber())) {
                items.add(getString(R.string.bjy_base_chat_report));
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.bjy_group_menu_chat_message, items.toArray(new String[0]));
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(ThemeDataUtil.getColorFromThemeConfigByAttrId(context, R.attr.base_theme_brand_container_color));
        bgDrawable.setCornerRadius(UtilsKt.getDp(4));
        ListView listView = new ListView(context);
        listView.setBackground(bgDrawable);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setPadding(0, UtilsKt.getDp(2), 0, UtilsKt.getDp(2));
        // Actions are matched by their label text, so each label string must stay distinct.
        // Copying an image yields "[img:" plus its URL plus "]" instead of the content.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String item = items.get(position);
            if (getString(R.string.bjy_base_chat_copy).equals(item)) {
                if (isImage) {
                    copy("[img:" + messageModel.getUrl() + "]");
                } else {
                    copy(messageModel.getContent());
                }
            } else if (getString(R.string.bjy_base_chat_revoke).equals(item) || getString(R.string.bjy_base_chat_delete).equals(item)) {
                chatPresenter.reCallMessage(messageModel);
            } else if (getString(R.string.bjy_base_chat_report).equals(item)) {
                ReportDialog reportDialog = new ReportDialog(context);
                reportDialog.setSubmitListener(reasonList -> {
                    chatPresenter.reportMessage(reasonList, messageModel);
                    reportDialog.dismiss();
                });
                reportDialog.show();
            }
            popupWindow.dismiss();
        });

        popupWindow.setContentView(listView);
        popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, x - popupWindow.getWidth() / 2, y - popupWindow.getHeight());
    }

    /**
     * Puts the text on the system clipboard as plain text; any failure, such as a null context, is
     * ignored.
     */
    private void copy(String copyStr) {
        try {
            //获取剪贴板管理器
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // 创建普通字符型ClipData
            ClipData mClipData = ClipData.newPlainText("Label", copyStr);
            // 将ClipData内容放到系统剪贴板里。
            cm.setPrimaryClip(mClipData);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adapter for the language popup. It inflates a new row on every call and ignores convertView;
     * rows are gray except the selected one, which gets the product colour and a visible tick.
     */
    private class LanguageSelectMenuAdapter extends BaseAdapter {
        private List<String> mData;
        private int selectPosition;

        LanguageSelectMenuAdapter(List<String> list, int position) {
            this.mData = list;
            selectPosition = position;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.bjysc_language_select_menu, null);
            TextView languageTv = view.findViewById(R.id.tv_language);
            languageTv.setText(mData.get(position));
            languageTv.setTextColor(Color.GRAY);
            if (position == selectPosition) {
                languageTv.setTextColor(ContextCompat.getColor(context, R.color.base_theme_live_product));
                view.findViewById(R.id.ic_language_is_selected).setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * Gesture handler for a remote image row: a long press opens the copy and recall menu at the
     * raw screen point, and a tap opens the preview of all chat images starting at this image's
     * index.
     */
    class PressListener extends GestureDetector.SimpleOnGestureListener {

        private IMessageModel iMessageModel;
        private View parent;

        public PressListener(IMessageModel iMessageModel, RecyclerView.ViewHolder holder) {
            this.iMessageModel = iMessageModel;
            this.parent = holder.itemView;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            showMenu((int) e.getRawX(), (int) e.getRawY(), parent, iMessageModel, true);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The callback is nulled in onDestroy, so this depends on a tap arriving while the
            // window is still alive.
            callback.displayImage(chatPresenter.getChatImageUrls(), chatPresenter.getIndexOfChatImage(iMessageModel.getUrl()));
            return true;
        }
    }
}
