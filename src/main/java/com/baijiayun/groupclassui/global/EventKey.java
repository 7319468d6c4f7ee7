/*
 * Names every event or stored value that UI modules exchange through the router. A constant is
 * used as a key for a BehaviorSubject, a PublishSubject or a stored object. The payload type of a
 * key is fixed only by agreement between its senders and receivers. For example, HideVideoMenu
 * listeners filter with ofType(IUserModel.class), so any other payload sent on that key is
 * silently ignored.
 */
package com.baijiayun.groupclassui.global;

/**
 * The router's maps hold one subject and one stored value per constant. The same key can be used
 * both ways without the two interfering.
 */
public enum EventKey {
    //打开帮助窗口
    HelpWindow,
    //打开设置
    SettingWindow,
    //关闭对话框
    CloseDialog,

    //重新进入教室dialog
    ReEnterDialog,

    //是否显示聊天界面
    DisplayChat,

    DisplayFloatChat,

    //是否显示护眼模式
    DisplayEyeCare,

    //打开在线成员列表窗口
    DisplayUserList,

    //全体禁止/全体解禁 是否禁止
    ForbidHandsUp,

    //显示小组管理窗口
    DisplayWindowGroupManage,

    //一键解散全部按钮 是否允许
    DisplayWindowAllDissolve,

    //解散组弹框 已选中的列表
    UngroupSelectedList,

    //加入组弹框 正在进行加入小组的前/后 队列
    JoiningGroupList,

    //小组管理弹框 一键解散所有组 是否允许
    GroupDissolveAllEnable,

    BgSingleTapConfirmed,

    SelectModeEnable,

    DrawLineModeEnable,

    //显示图形笔工具
    GraphMenuEnable,
    //显示图形绘制界面
    GraphDrawEnable,

    //显示激光笔
    LaserDrawEnable,

    //打开bitmapShape
    GraphBitmapEnable,
    //选中bitmapShape
    BitmapShapeSelected,
    //记录打开bitmapShape的层
    BitmapShapeLayerSwitch,
    //记录bitmapShape的缩放比例
    BitmapShapeScale,
    DrawTextEnable,

    BitmapShapeErase,

    BitmapShapeList,

    //显示课件选择窗口
    CoursewareManageEnable,

    ToolBox,

    OpenBrowserWindow,
    CloseBrowserWindow,

    CloseBrowserDialog,

    //开启抽选功能
    OpenRandomSelectWindow,

    //网络差提示 dialog
    NetworkTipsDialog,

    //分组讨论画中画窗口
    GroupManageLayout,

    //单个课件文档删除确认窗口
    CoursewareH5DocumentDeleteConfirm,

    UploadPPTPath,

    //发送的文本
    DrawTextSend,
    ClearEditText,

    //获取当前绘制宽度
    DrawWidthChange,
    //自定义绘制图形宽度
    CustomGraphWidthChange,

    //图形选中与擦除
    GraphSelectEraseMode,
    //图形擦除按钮
    GraphEraseMode,
    //一键擦除按钮
    GraphEraseAll,

    //获取绘制颜色
    DrawColorChange,
    //获取设置绘制颜色
    DrawColorAllChange,
    //更新自定义画笔颜色数组
    CachePaintColorMap,
    //是否改变过画笔颜色
    IsChangedPaintColor,

    //文本尺寸选择
    DrawTextSizeChange,

    //设置最大化窗口单页模式
    SetMaximumWindowOn,
    //设置最大化窗口多页模式
    SetMaximumWindowOff,

//  ****************************************
    //关闭图形窗口事件
    ClosePPTWindow,
    //重新摆放
    RepositionPPTWindow,
    RepositionWebpage,
    //web窗口添加
    AddWebpage,
    //图形窗口提升至最上层
    PPTWindowBringToFront,
    PPTWindowBringToFrontLocal,
    //检测同步预览文档
    CheckSyncPreviewDoc,
//  ****************************************

    //关闭视频窗口事件
    CloseVideoWindow,
    ResetToolbarStatus,

    //移动视频窗口事件
    MoveVideoWindow,
    StickVideoWindow,

    //同步PlayerView
    SyncPlayerView,

    //通知增加和移除PlayerView
    PlayerViewAdd,
    PlayerViewRemove,

    //全屏窗口缩放
    SetFullScreenWindowOn,
    SetFullScreenWindowOff,
    //设置全屏窗口为空
    RemoveFullScreenWindow,

    MinimizeWindowOn,
    MinimizeWindowOff,
    MinimizeWindows,

    ReEnterRoomSuccess,

    //聊天消息到来
    ChatMessageReceived,
    //显示视频ActionSheet
    ShowVideoMenu,
    //隐藏视频ActionSheet
    HideVideoMenu,
    //重新摆放视频ActionSheet
    RepositionVideoMenu,

    AllDocViewList,
    AllPlayerViewList,
    AllSnippetViewList,

    LaserLayerFullScreen,

    //显示收到奖励的toast
    ShowAward,
    ShowAwardTransfer,

    /**
     * The subjects for this key, ReminderMessage, ReminderErrorMessage and GraphDrawEnable survive
     * RouterImpl.clear(), so their subscribers stay connected across that reset.
     */
    ReminderBlackboardPage,
    /**
     * Kept by RouterImpl.clear(), like ReminderBlackboardPage.
     */
    ReminderMessage,
    /**
     * Kept by RouterImpl.clear(), like ReminderBlackboardPage.
     */
    ReminderErrorMessage,

    //清理开启的toolbar的window
    ClearToolbarWindow,

    KickOutConfirm,

    SbbOpenWindow,
    SbbCloseAllLocalWindow,
    SbbShowToolBarWindow,
    SbbWindowCount,
    SbbAddWindow,
    SbbCloseWindow,
    SbbRepositionWindow,
    SbbBringToFront,
    SbbShowName,
    //丢包率
    NetWorkLossRateNotify,
    Responder,
    ResponderRecord,
    TeacherTimerWindow,
    TeacherAnswererWindow,
    StudentAnswererWindow,

    LaserShowState,

    OpenExpressionReportActivity,
    CloseExpressionReportActivity,

    //关闭测验框
    CloseQuizDialog,

    EditTextShape,
    GroupAward,

    Action2ShapeSelected,

    ToolbarItemSelected,
    UpdatePPTView,

    ResumeButton,

    RemoveAllBlackboardVideoWindow,
    VideoWindowToBlackboard,
    VideoWindowToBlackboardAndMax,

    ShowQrCode,

    NoteSelfActive,

    //教室切换事件
    StudyRoomSwitch,

    //是否展示排行榜
    StudyRankList,

    //挂机状态
    StudyStatusHangUp,
    //重新进入教室
    StudyReEnterRoom,

    //点名
    RollCallWindow,
    ShowRollCallDot,

    StudyStatusForHelping,
    StudyStatusTutor,

    //显示问题列表
    DisplayStudyQuestion,

    //显示图片预览
    DisplayImgPreview,

    PPTWindows,

    FullScreenWidth,


    // 最大化PPT窗口
    MaxScreenPPTWindow,
    // 全屏PPT窗口
    FullScreenPPTWindow,

    PPTTabLayer,

    DisPlayBleDialog,
    ZXYBSoftKey,

    NewMsgCount,

    //加分UI显示
    ShowBonusPointWindow,

    openMediaPlayerWindow,
    closeMediaPlayerWindow,

    // 是否隐藏其他学生的视频
    HideOtherStudentVideo,

    //白板重绘
    BdsRepaint,

    //收到新消息显示消息列表
    ShowMessageSendFragment,

    //屏幕分享状态
    ScreenShare,
    //关闭学生报告页面
    DismissStudyReportDialog,

    //点名计时
    RollCallCountDown,
    //学生显示点名按钮
    OpenStudentRollCallWindow,

    OpenAdminRollCallWindow,
    //关闭点名界面
    CloseRollCallWindow,

    //音乐模式是否开启
    MusicMode,

    // 当前 doc 预览的位置相关信息
    DocPreview,
    //点名，抽奖展示转盘
    Turntable,

    PlayerViewHide,

    /**
     * This is the last constant and has no trailing comma, so adding one after it needs a comma
     * here.
     */
    CloseDuplicateStream

}
