package com.baijiayun.groupclassui.global;

/**
 * Keys of the router's PublishSubjects: one-shot events that are not replayed to late subscribers.
 */
public enum EventCode {
    //打开/关闭本地麦克风 Boolean
    AttachAudio,
    //打开/关闭本地摄像头 Boolean
    AttachVideo,
    //台上已满 Boolean
    NotifyCurrentSeatFull,
    //发布默认流 Boolean
    PublishDefaultStream,
    //台上已满时上台 ReplaceUserWithStatus
    UserWhenFullActiveAdd
}
