// Stand-in for the SDK's partner (customer) configuration of a room; defaults make a plain room work.
package com.baijiayun.livecore.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PartnerConfig {
    /** Blackboard height in screens. */
    public int live1v1BlackboardPages = 1;
    public int liveBlackboardPages = 1;
    /** 1 = students' mics are on when class starts. */
    public int liveStudentDefaultAudioOn = 1;
    public int enableUseHomeWork;
    public boolean enableTipAssistantInOutRoom = true;
    public boolean enableFloatChatPanel;
    public boolean enableH5PPTPageDown;
    public boolean enableOperateAllMic = true;
    public boolean enableSwitchRoomLayout = true;
    public boolean enableForbidRaiseHand = true;
    public boolean enableStudentShowUserList = true;
    public boolean enableSwitchMirrorMode = true;
    public boolean enableEraseTeacherPaint;
    public boolean livePainterShowTraceBeforeDraw;
    public boolean enableChatTranslation;
    public boolean disableRecordStatus;
    public String defaultTranslateLanguage = "en";
    public String defaultTranslateLanguageStu = "en";
    /** Samples averaged for the network-quality tips. */
    public int packetLossDuration = 5;
    public PacketLossRate packetLossRate = new PacketLossRate();

    public boolean isEnableChatTranslation() {
        return enableChatTranslation;
    }

    public boolean disableRecordStatus() {
        return disableRecordStatus;
    }

    public static class PacketLossRate {
        /** Ascending loss-rate thresholds (percent) of the five network levels. */
        public List<Integer> packetLossRateLevel = new ArrayList<>(Arrays.asList(10, 20, 30, 40, 50));
    }
}
