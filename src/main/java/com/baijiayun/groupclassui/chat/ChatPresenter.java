/*
 * Keeps the chat panel's in-memory message list in step with the live room and turns user actions
 * into chat requests. `subscribe` loads the room's expressions and attaches to the chat and
 * online-user streams on the main thread. Those streams fill `messageModelList` and its image-only
 * subset, and each change is reported to the view through the insert, remove or full-refresh
 * callbacks. Outgoing images go through a FIFO placeholder queue that uploads one file at a time.
 * The next upload starts only once the server echoes the previous image back. `setRouter` must be
 * called before `subscribe`, and `destroy` releases the router and view.
 */
package com.baijiayun.groupclassui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.baijiayun.bjyutils.kt.UtilsKt;
import com.baijiayun.groupclassui.R;
import com.baijiayun.groupclassui.global.EventKey;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPExpressionModel;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livebase.utils.LPChatMessageParser;
import com.baijiayun.livecore.models.LPMessageModel;
import com.baijiayun.livecore.models.LPMessageRevoke;
import com.baijiayun.livecore.models.LPMessageTranslateModel;
import com.baijiayun.livecore.models.LPRoomForbidChatResult;
import com.baijiayun.livecore.models.LPUploadDocModel;
import com.baijiayun.livecore.models.imodels.IMessageModel;
import com.baijiayun.livecore.models.imodels.IUserInModel;
import com.baijiayun.liveuibase.widgets.courseware.models.UploadingImageModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class ChatPresenter implements IChatContract.Presenter {

    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private IChatContract.View listener;
    private IRouter router;

    /**
     * Once `messageModelList` holds more than this many entries, `trimMessagePool` starts dropping
     * from the head before each received message is added.
     */
    private static final int DEFAULT_MESSAGE_POOL_SIZE = 500;
    private Context context;
    /**
     * Placeholder models for images the user picked, in pick order; only the head is ever
     * uploaded, and it leaves the queue when its own echoed message arrives.
     */
    private LinkedBlockingQueue<UploadingImageModel> imageMessageUploadingQueue;
    /**
     * Copy-on-write lists let the loops below remove entries while iterating without a
     * concurrent-modification error; `imageMessageModelList` holds only image messages and backs
     * the image gallery lookups.
     */
    private List<IMessageModel> messageModelList = new CopyOnWriteArrayList<>();
    private List<IMessageModel> imageMessageModelList = new CopyOnWriteArrayList<>();

    private OnChatFilterListener mOnChatFilterListener;
    /**
     * Time of the last fake join/leave message that carried a timestamp; drives the 60-second rule
     * in `constructFakeUserInAndOutMsg`.
     */
    private long lastUserInUserOutTimestamp = 0;
    private Map<String, String> expressions;
    /**
     * `isDestroy` stops new image sends and failure updates after unsubscribe; `isUploadingImage`
     * keeps uploads to one at a time.
     */
    private boolean isDestroy = false;
    private boolean isUploadingImage = false;

    ChatPresenter(IChatContract.View listener, Context context) {
        this.context = context;
        this.listener = listener;
        imageMessageUploadingQueue = new LinkedBlockingQueue<>();
        expressions = new HashMap<>();
    }


    @Override
    public void setRouter(IRouter router) {
        this.router = router;
    }

    @Override
    public void subscribe() {
        // Clearing first stops a second `subscribe` from stacking duplicate observers;
        // `unSubscribe` sets `isDestroy`, so it is reset right after.
        unSubscribe();
        isDestroy = false;
        // Keys are wrapped in square brackets, so both "[name]" and "[key]" map to the same image
        // URL for text lookup.
        for (LPExpressionModel lpExpressionModel : router.getLiveRoom().getExpressions()) {
            expressions.put("[" + lpExpressionModel.name + "]", lpExpressionModel.url);
            expressions.put("[" + lpExpressionModel.key + "]", lpExpressionModel.url);
            expressions.put("[" + lpExpressionModel.name + "]", lpExpressionModel.url);
        }
        compositeDisposable.add(router.getLiveRoom().getChatVM().getObservableOfNotifyDataChange()
                .filter(iMessageModels -> iMessageModels.size() > 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iMessageModels -> {
                    // A full data change replaces both lists outright; empty lists are filtered
                    // out upstream, so an empty push never wipes the panel.
                    messageModelList.clear();
                    imageMessageModelList.clear();
                    messageModelList.addAll(iMessageModels);
                    for (IMessageModel msg : iMessageModels)
                        if (msg.getMessageType() == LPConstants.MessageType.Image)
                            imageMessageModelList.add(msg);
                    listener.notifyMessageDataSetChange();
                }));


        compositeDisposable.add(router.getLiveRoom().getChatVM().getObservableOfReceiveMessage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iMessageModel -> {
                    // Trimming runs before the add, so the list can briefly sit one above the pool
                    // size.
                    trimMessagePool();
                    messageModelList.add(iMessageModel);
                    if (iMessageModel.getMessageType() == LPConstants.MessageType.Image) {
                        imageMessageModelList.add(iMessageModel);
                    }

                    // Own image messages are the server echo of an upload: the placeholder whose
                    // upload URL matches is removed from the queue and both lists, and the next
                    // queued image is started.
                    if (iMessageModel.getMessageType() == LPConstants.MessageType.Image && iMessageModel.getFrom().equals(router.getLiveRoom().getCurrentUser())) {
                        UploadingImageModel toRemoveModel = null;
                        for (IMessageModel messageModel : imageMessageUploadingQueue) {
                            if (iMessageModel.getUrl().equals(((UploadingImageModel) messageModel).getUploadUrl())) {
                                toRemoveModel = (UploadingImageModel) messageModel;
                                break;
                            }
                        }
                        if (toRemoveModel != null) {
                            imageMessageUploadingQueue.remove(toRemoveModel);
                            messageModelList.remove(toRemoveModel);
                            imageMessageModelList.remove(toRemoveModel);
                            continueUploadQueue();
                        }
                    }
                    /* notify home message cnt + 1 */
                    if (!iMessageModel.getFrom().equals(router.getLiveRoom().getCurrentUser())) {
                        // Unread count: another user's message resets `NewMsgCount` to 0 while the
                        // chat panel is shown; otherwise it adds one to the current value, e.g. 2
                        // becomes 3.
                        Boolean displayChat = router.getSubjectValueByKey(EventKey.DisplayChat, Boolean.class, false);
                        if (displayChat) {
                            router.getSubjectByKey(EventKey.NewMsgCount).onNext(0);
                        } else {
                            int newMsgCount = router.getSubjectValueByKey(EventKey.NewMsgCount, Integer.class, 0);
                            router.getSubjectByKey(EventKey.NewMsgCount).onNext(newMsgCount + 1);
                        }

                    }
                    // The new item is always last; the flag tells the view whether the sender is
                    // the current user.
                    listener.notifyMessageItemInsert(getMessageCount() - 1, iMessageModel.getFrom().equals(router.getLiveRoom().getCurrentUser()));
                }));

        compositeDisposable.add(router.getLiveRoom().getChatVM().getObservableOfReceiveTranslateMessage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpMessageTranslateModel -> {
                    listener.notifyTranslateMessage(lpMessageTranslateModel);
                }));

        compositeDisposable.add(router.getLiveRoom().getOnlineUserVM().getObservableOfOnlineUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(iUserModels -> listener.notifyOnlineUserCountChange()));

        compositeDisposable.add(router.getLiveRoom().getChatVM().getObservableOfForbidAllChatStatus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    listener.notifyForbidStatus(result.isForbid);
                }));


        // Join notices skip the current user, skip assistants unless the partner config enables
        // them, and only show users in the same group.
        compositeDisposable.add(router.getLiveRoom().getOnlineUserVM().getObservableOfUserIn()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(iUserInModel -> !router.getLiveRoom().getCurrentUser().equals(iUserInModel.getUser()))
                .filter(iUserInModel -> iUserInModel.getUser().getType() != LPConstants.LPUserType.Assistant || router.getLiveRoom().getPartnerConfig().enableTipAssistantInOutRoom)
                .filter(iUserInModel -> iUserInModel.getUser().getGroup() == router.getLiveRoom().getCurrentUser().getGroup())
                .subscribe(iUserInModel -> {
                    // Fake join/leave entries go only into `messageModelList`, never the image
                    // list, so gallery indices stay unaffected.
                    IMessageModel messageModel = constructFakeUserInAndOutMsg(iUserInModel.getUser(), true);
                    messageModelList.add(messageModel);
                    listener.notifyMessageItemInsert(getMessageCount() - 1, true);
                }));

        compositeDisposable.add(router.getLiveRoom().getOnlineUserVM().getObservableOfUserOut()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(iUserModel -> !iUserModel.equals(router.getLiveRoom().getCurrentUser()))
                .filter(iUserModel -> iUserModel.getType() != LPConstants.LPUserType.Assistant || router.getLiveRoom().getPartnerConfig().enableTipAssistantInOutRoom)
                .filter(iUserModel -> iUserModel.getGroup() == router.getLiveRoom().getCurrentUser().getGroup())
                .subscribe(iUserModel -> {
                    IMessageModel messageModel = constructFakeUserInAndOutMsg(iUserModel, false);
                    messageModelList.add(messageModel);
                    listener.notifyMessageItemInsert(getMessageCount() - 1, true);
                }));

        compositeDisposable.add(router.getLiveRoom().getOnlineUserVM().getObservableOfOnLineUserCount()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onUserCount -> {
                    if (listener != null) {
                        listener.notifyOnlineUserCountChange();
                    }
                }));

        compositeDisposable.add(router.getLiveRoom().getChatVM().getObservableOfMsgRevoke()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lpMessageRevoke -> {
                    // A revoke without a message id is ignored without touching the view.
                    if (lpMessageRevoke.messageId == null) {
                        return;
                    }
                    // Stays -1 when no text or image entry matches, and the view is still notified
                    // with that value.
                    int index = -1;
                    for (IMessageModel iMessageModel : imageMessageModelList) {
                        if (lpMessageRevoke.messageId.equals(iMessageModel.getId())) {
                            imageMessageModelList.remove(iMessageModel);
                            break;
                        }
                    }
                    for (int i = 0; i < messageModelList.size(); i++) {
                        IMessageModel iMessageModel = messageModelList.get(i);
                        if (lpMessageRevoke.messageId.equals(iMessageModel.getId())) {
                            index = i;
                            messageModelList.remove(iMessageModel);
                            break;
                        }
                    }

                    listener.notifyMessageItemRemove(index);
                }));

    }

    /***
     * 构造假的用户进出的消息数据
     * @param userModel user model
     * @param isIn is user in or out
     * @return model
     */
    IMessageModel constructFakeUserInAndOutMsg(IUserModel userModel, boolean isIn) {
        LPMessageModel messageModel = new LPMessageModel();

        StringBuilder sb = new StringBuilder();

        // The name is passed through `getEncodePhoneNumber` before display, and teachers and
        // assistants get a localized role tag in brackets.
        String name = UtilsKt.getEncodePhoneNumber(userModel.getName());
        sb.append(name);
        if (userModel.getType() == LPConstants.LPUserType.Teacher) {
            sb.append(" [ ").append(context.getString(R.string.lp_override_role_teacher)).append(" ] ");
        } else if (userModel.getType() == LPConstants.LPUserType.Assistant) {
            sb.append(" [ ").append(context.getString(R.string.bjysc_role_assistant)).append(" ] ");
        }

        if (isIn) {
            sb.append(String.format(" %s", context.getString(R.string.base_live_enter_room)));
            messageModel.id = "fake_message_user_in";
        } else {
            sb.append(String.format(" %s", context.getString(R.string.base_live_leave_room)));
            messageModel.id = "fake_message_user_out";
        }
        // Only the first fake message in any 60-second window gets `newTime`; events at 0 s and 30
        // s give a time only to the first, and one at 70 s gets a time again.
        if (System.currentTimeMillis() - lastUserInUserOutTimestamp > 60 * 1000) {
            messageModel.newTime = new Date();
            lastUserInUserOutTimestamp = System.currentTimeMillis();
        }

        messageModel.content = sb.toString();
        return messageModel;
    }

    void sendTextMessage(String message) {
        // A registered filter that returns true drops the message before it reaches the chat VM.
        if (mOnChatFilterListener != null) {
            boolean isFilter = mOnChatFilterListener.onChatFilterListener(message);
            if (isFilter) return;
        }
        router.getLiveRoom().getChatVM().sendMessage(message);
    }

    void sendEmojiMessage(String emoji) {
        router.getLiveRoom().getChatVM().sendEmojiMessage(emoji);
    }

    @Override
    public void sendTranslateMessage(String message, String messageId, String classId, String userId, String fromLanguage, String toLanguage) {
        router.getLiveRoom().getChatVM().sendTranslateMessage(message, messageId, classId, userId, fromLanguage, toLanguage);
    }

    int getMessageCount() {
        return messageModelList.size();
    }

    IMessageModel getMessage(int pos) {
        // Out-of-range positions return null instead of throwing.
        if (pos < 0 || pos >= messageModelList.size()) return null;
        return messageModelList.get(pos);
    }

    int translateMessage(LPMessageTranslateModel translateModel) {
        int pos = -1;
        for (int i = 0; i < messageModelList.size(); i++) {
            // Matching key is the sender's user id joined with the timestamp in milliseconds; user
            // id "12" and timestamp 1000 give "121000". Entries without a sender are skipped.
            if (messageModelList.get(i) != null && messageModelList.get(i).getFrom() != null &&
                    (messageModelList.get(i).getFrom().getUserId() + messageModelList.get(i).getTimestamp().getTime()).equals(translateModel.messageId) &&
                    translateModel.content != null) {
                pos = i;
                break;
            }
        }
        if (!(pos < 0 || pos >= messageModelList.size())) {
            LPMessageModel messageModel = (LPMessageModel) messageModelList.get(pos);
            if (translateModel.code == 0) {
                // Any earlier translation after the "-@translate@-" marker is dropped, so a
                // repeated translation replaces it instead of stacking.
                messageModel.setContent(messageModel.getContent().split("-@translate@-")[0] + "-@translate@-" + translateModel.result);
            } else if (translateModel.code == 1) {
                // Code 1 appends a failure tip, in Chinese when the default locale's country is CN
                // and in English otherwise; other codes leave the content unchanged.
                String tips = Locale.getDefault().getCountry().equalsIgnoreCase("cn") ? "翻译失败" : "Translate Fail!";
                messageModel.setContent(messageModel.getContent() + "-@translate@-" + tips);
            }

            // The model was edited in place; `set` rewrites the same reference, and the returned
            // index lets the caller refresh one row.
            messageModelList.set(pos, messageModel);
            return pos;
        } else {
            return -1;
        }
    }

    public IUserModel getCurrentUser() {
        if (router.getLiveRoom() == null) {
            // With no live room, an empty user model is returned so callers get an object rather
            // than null.
            return new LPUserModel();
        }
        return router.getLiveRoom().getCurrentUser();
    }

    int getOnlineUserCount() {
        return router.getLiveRoom().getOnlineUserVM().getAllCount();
    }

    boolean enableFixChatPanel1v1() {
        return router.getLiveRoom().enableFixChatPanel1v1();
    }

    void forbidChat(boolean isForbid) {
        router.getLiveRoom().getChatVM().requestForbidAllChat(isForbid);
    }

    /**
     * 补发失败的图片
     */
    void reUploadImage() {
        // Retries the head of the queue; this works after a failure because the failed model still
        // has no upload URL.
        continueUploadQueue();
    }

    void sendImageMessage(final String imagePath) {
        // After `unSubscribe` or `destroy`, image sends are ignored.
        if (isDestroy) return;
        final UploadingImageModel model = new UploadingImageModel(imagePath, getCurrentUser(), null);
        // The placeholder shows in the list at once, before any upload result, and is swapped out
        // when the echo arrives.
        imageMessageUploadingQueue.offer(model);
        messageModelList.add(model);
        listener.notifyMessageItemInsert(getMessageCount() - 1, true);
        continueUploadQueue();
    }

    void showMessageSendFragment(String inputContent) {
        router.getSubjectByKey(EventKey.ShowMessageSendFragment).onNext(inputContent);
    }

    /**
     * 上传队列
     */
    private void continueUploadQueue() {
        // Uploads only when the queue has a head, nothing is in flight, and the head has no upload
        // URL yet. A head that already has a URL waits for its echo, which keeps sends in order.
        final UploadingImageModel model = imageMessageUploadingQueue.peek();
        if (model != null && !isUploadingImage && TextUtils.isEmpty(model.getUploadUrl())) {
            isUploadingImage = true;
            compositeDisposable.add(router.getLiveRoom().getChatVM()
                    .getObservableOfUploadImage(model.getUrl())
                    .subscribe(uploadDocModel -> {
                                String imageContent = LPChatMessageParser.toImageMessage(uploadDocModel.url);
                                if (router != null) {
                                    router.getLiveRoom().getChatVM().sendImageMessageToUser(null, imageContent, uploadDocModel.width, uploadDocModel.height);
                                    // Setting the upload URL lets the receive handler match the
                                    // echoed message to this placeholder.
                                    model.setUploadUrl(uploadDocModel.url);
                                }
                                isUploadingImage = false;
                                // The head now has a URL, so this call starts nothing; the next
                                // upload begins when the echo removes the head.
                                continueUploadQueue();
                            },
                            throwable -> {
                                // The failed placeholder stays at the head of the queue with
                                // status 1 and blocks later images until `reUploadImage` is
                                // called.
                                isUploadingImage = false;
                                if (isDestroy) return;
                                model.setStatus(1);
                                listener.notifyMessageDataSetChange();
                            }));
        }
    }

    boolean getForbidAllChatStatus() {
        return router.getLiveRoom().getChatVM().getForbidAllChatStatus();
    }

    void closeChatWindow() {
        router.getSubjectByKey(EventKey.DisplayChat).onNext(false);
    }

    private void trimMessagePool() {
        // At or below 500 entries nothing is removed.
        if (messageModelList.size() <= DEFAULT_MESSAGE_POOL_SIZE) {
            return;
        }
        // Runs size-500 times (503 entries give i = 3, 2, 1). Each pass removes the head entry
        // unless the entry at index i is a fake join/leave message, and removed images also leave
        // the image list.
        for (int i = messageModelList.size() - DEFAULT_MESSAGE_POOL_SIZE; i > 0; i--) {
            if ("fake_message_user_in".equals(messageModelList.get(i).getId()) ||
                    "fake_message_user_out".equals(messageModelList.get(i).getId())) {
                continue;
            }
            IMessageModel removedMsg = messageModelList.remove(0);
            if (removedMsg.getMessageType() == LPConstants.MessageType.Image) {
                imageMessageModelList.remove(removedMsg);
            }
        }
    }

    public void unSubscribe() {
        // Clearing the disposables ends every subscription, including an upload in flight, so the
        // flag is reset here or later uploads would never start.
        compositeDisposable.clear();
        isUploadingImage = false;
        isDestroy = true;
    }

    @Override
    public void destroy() {
        // The router and view references are nulled after unsubscribing, so no callback still
        // running can reach them through the cleared subscriptions.
        unSubscribe();
        listener = null;
        router = null;
        if (imageMessageUploadingQueue != null)
            imageMessageUploadingQueue.clear();
        imageMessageUploadingQueue = null;
        messageModelList.clear();
        imageMessageModelList.clear();
        mOnChatFilterListener = null;
    }

    void setOnChatFilterListener(OnChatFilterListener listener) {
        mOnChatFilterListener = listener;
    }

    List<String> getChatImageUrls() {
        List<String> imageList = new ArrayList<>();
        for (IMessageModel messageModel : imageMessageModelList) {
            imageList.add(messageModel.getUrl());
        }
        return imageList;
    }

    int getIndexOfChatImage(String url) {
        // When no image matches, the loop ends at the image count, one past the last valid index.
        int index = 0;
        for (IMessageModel messageModel : imageMessageModelList) {
            if (url.equals(messageModel.getUrl())) {
                break;
            }
            index++;
        }
        return index;
    }

    @Override
    public Map<String, String> getExpressions() {
        return expressions;
    }

    @Override
    public int getRecallStatus(IMessageModel message) {
        // Returns 1 when the message is the current user's own (compared by user number), 2 when
        // the current user is a teacher or assistant, and 0 otherwise.
        if (router.getLiveRoom().getCurrentUser().getNumber().equals(message.getFrom().getNumber())) {
            return 1;
        }
        if (router.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Assistant ||
                router.getLiveRoom().getCurrentUser().getType() == LPConstants.LPUserType.Teacher) {
            return 2;
        }
        return 0;
    }

    @Override
    public void reportMessage(List<String> reportReason, IMessageModel messageModel) {
        // The outcome goes to the global reminder subjects as a localized success or failure text,
        // not to the chat view.
        compositeDisposable.add(router.getLiveRoom().getChatVM().reportMessage(reportReason, messageModel)
                .subscribe(aBoolean -> {
                    router.getSubjectByKey(EventKey.ReminderMessage).onNext(context.getString(R.string.bjy_base_submit_success));
                }, throwable -> {
                    router.getSubjectByKey(EventKey.ReminderErrorMessage).onNext(context.getString(R.string.bjy_base_submit_fail));
                }));
    }

    @Override
    public void getQuickReplyList() {
        compositeDisposable.add(router.getLiveRoom().getChatVM().getObservableOfChatQuickReplyList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Errors are swallowed, so the view only ever receives a successful list.
                    listener.notifyQuickReplyList(list);
                }, throwable -> {

                }));
    }

    @Override
    public void reCallMessage(IMessageModel message) {
        // Revocation is requested with the message id and the sender's user id. The list changes
        // only when the revoke event comes back through the stream handled in `subscribe`.
        router.getLiveRoom().getChatVM().requestMsgRevoke(message.getId(), message.getFrom().getUserId());
    }
}
