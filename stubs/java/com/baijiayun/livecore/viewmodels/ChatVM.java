// Stand-in for the SDK's ChatVM: the room's chat (messages, bans, revokes), relayed by the LocalRoom.
package com.baijiayun.livecore.viewmodels;

import android.graphics.BitmapFactory;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.models.LPExpressionModel;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livebase.models.imodels.IUserModel;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.models.ForbidChatModel;
import com.baijiayun.livecore.models.ForbidListModel;
import com.baijiayun.livecore.models.LPForbidUserModel;
import com.baijiayun.livecore.models.LPMessageModel;
import com.baijiayun.livecore.models.LPMessageRevoke;
import com.baijiayun.livecore.models.LPMessageTranslateModel;
import com.baijiayun.livecore.models.LPRoomForbidChatResult;
import com.baijiayun.livecore.models.LPUploadDocModel;
import com.baijiayun.livecore.models.imodels.IMessageModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class ChatVM {
    /** A picture message's content: [img:url] (LPChatMessageParser). */
    private static final Pattern IMAGE = Pattern.compile("^\\[img:(.+)]$");
    private final LiveRoom liveRoom;
    private final PublishSubject<IMessageModel> receiveMessage = PublishSubject.create();
    private final PublishSubject<List<IMessageModel>> notifyDataChange = PublishSubject.create();
    private final PublishSubject<LPMessageTranslateModel> translate = PublishSubject.create();
    private final PublishSubject<LPMessageRevoke> revoke = PublishSubject.create();
    private final PublishSubject<LPRoomForbidChatResult> forbidAll = PublishSubject.create();
    private final PublishSubject<ForbidChatModel> forbidChat = PublishSubject.create();
    private final PublishSubject<ForbidListModel> forbidList = PublishSubject.create();
    private int seq;

    public ChatVM(LiveRoom liveRoom) {
        this.liveRoom = liveRoom;
    }

    private LocalRoom room() {
        return liveRoom.getLocalRoom();
    }

    public Observable<IMessageModel> getObservableOfReceiveMessage() { return receiveMessage; }

    /** A new subscriber first gets the room's history. */
    public Observable<List<IMessageModel>> getObservableOfNotifyDataChange() {
        return Observable.fromCallable(() -> (List<IMessageModel>) new ArrayList<>(room().messages)).concatWith(notifyDataChange);
    }

    public Observable<LPMessageTranslateModel> getObservableOfReceiveTranslateMessage() { return translate; }
    public Observable<LPMessageRevoke> getObservableOfMsgRevoke() { return revoke; }
    public Observable<LPRoomForbidChatResult> getObservableOfForbidAllChatStatus() { return forbidAll; }
    public Observable<ForbidChatModel> getObservableOfForbidChat() { return forbidChat; }
    public Observable<ForbidListModel> getObservableOfForbidList() { return forbidList; }
    public boolean getForbidAllChatStatus() { return room().forbidAllChat; }
    public List<LPExpressionModel> getExpressions() { return liveRoom.getExpressions(); }

    public Observable<List<String>> getObservableOfChatQuickReplyList() {
        return Observable.just(new ArrayList<>(room().quickReplies));
    }

    /** "Uploads" a local picture: it is served from where it lies. */
    public Observable<LPUploadDocModel> getObservableOfUploadImage(String localPath) {
        return Observable.fromCallable(() -> {
            File file = new File(localPath);
            if (!file.isFile()) throw new IllegalArgumentException("no such image: " + localPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, options);
            LPUploadDocModel model = new LPUploadDocModel();
            model.url = file.toURI().toString();
            model.width = options.outWidth;
            model.height = options.outHeight;
            return model;
        });
    }

    public Observable<Boolean> reportMessage(List<String> reasons, IMessageModel message) {
        return Observable.just(message != null && reasons != null && !reasons.isEmpty());
    }

    private boolean forbidden() {
        IUserModel me = liveRoom.getCurrentUser();
        if (me.getType() == LPConstants.LPUserType.Teacher || me.getType() == LPConstants.LPUserType.Assistant) return false;
        Long until = room().forbidden.get(me.getUserId());
        return room().forbidAllChat || (until != null && until > System.currentTimeMillis());
    }

    private void send(LPConstants.MessageType type, String content, String url, IUserModel to) {
        if (content == null || forbidden()) return;
        LPMessageModel message = new LPMessageModel();
        message.id = room().roomId + "_" + liveRoom.getCurrentUser().getUserId() + "_" + (++seq);
        message.from = liveRoom.getCurrentUser();
        message.newTime = new Date();
        message.content = content;
        message.url = url;
        message.type = type;
        if (to == null) room().messages.add(message);
        for (LiveRoom m : room().members) {
            if (to == null || m == liveRoom || m.getCurrentUser().getUserId().equals(to.getUserId())) {
                m.getChatVM().receiveMessage.onNext(message);
            }
        }
    }

    public void sendMessage(String text) {
        send(LPConstants.MessageType.Text, text, null, null);
    }

    public void sendEmojiMessage(String emoji) {
        send(LPConstants.MessageType.Emoji, emoji, null, null);
    }

    /** to == null sends to everyone. */
    public void sendImageMessageToUser(IUserModel to, String imageContent, int width, int height) {
        Matcher matcher = IMAGE.matcher(imageContent == null ? "" : imageContent);
        send(LPConstants.MessageType.Image, imageContent, matcher.find() ? matcher.group(1) : imageContent, to);
    }

    /** There is no translation service (a plain stand-in): a request answers with the message's own text; empty text fails. */
    public void sendTranslateMessage(String text, String messageId, String classId, String userId, String fromLang, String toLang) {
        LPMessageTranslateModel model = new LPMessageTranslateModel();
        model.messageId = messageId;
        model.content = text;
        boolean ok = text != null && !text.isEmpty();
        model.code = ok ? 0 : 1;
        model.result = ok ? text : "";
        translate.onNext(model);
    }

    public void requestMsgRevoke(String messageId, String fromUserId) {
        Iterator<IMessageModel> it = room().messages.iterator();
        while (it.hasNext()) {
            if (it.next().getId().equals(messageId)) it.remove();
        }
        LPMessageRevoke model = new LPMessageRevoke();
        model.messageId = messageId;
        for (LiveRoom m : room().members) m.getChatVM().revoke.onNext(model);
    }

    public void requestForbidAllChat(boolean forbid) {
        room().forbidAllChat = forbid;
        for (LiveRoom m : room().members) m.getChatVM().forbidAll.onNext(new LPRoomForbidChatResult(forbid));
    }

    /** seconds <= 0 lifts the ban. */
    public void forbidChat(IUserModel user, long seconds) {
        if (user == null) return;
        if (seconds > 0) room().forbidden.put(user.getUserId(), System.currentTimeMillis() + seconds * 1000);
        else room().forbidden.remove(user.getUserId());
        LPUserModel target = room().user(user.getUserId());
        if (target != null) target.isForbidChat = seconds > 0;
        for (LiveRoom m : room().members) m.getChatVM().forbidChat.onNext(new ForbidChatModel(user, Math.max(seconds, 0)));
    }

    public void requestForbidList() {
        ForbidListModel model = new ForbidListModel();
        model.userList = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : room().forbidden.entrySet()) {
            if (e.getValue() > now) model.userList.add(new LPForbidUserModel(e.getKey(), (e.getValue() - now + 999) / 1000));
        }
        forbidList.onNext(model);
    }
}
