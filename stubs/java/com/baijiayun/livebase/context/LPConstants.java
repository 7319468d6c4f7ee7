// Stand-in for the SDK's LPConstants: the enums and constants the room's models carry.
package com.baijiayun.livebase.context;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class LPConstants {

    /** Web hosts of the test, beta and product deployments (indexed by the deploy type). */
    /** The web pages' host (quiz page...) is this machine, or the one the setting "lp.web.host" names. */
    private static final String WEB_HOST = System.getProperty("lp.web.host", "http://localhost:8080/");
    public static final String[] HOSTS_WEB = {WEB_HOST, WEB_HOST, WEB_HOST};

    private static final int[] AWARD_COLORS = {
            Color.rgb(0xF5, 0x5B, 0x4B), Color.rgb(0xFF, 0xB3, 0x00), Color.rgb(0x3C, 0xB5, 0x71),
            Color.rgb(0x1E, 0x88, 0xE5), Color.rgb(0x8E, 0x5C, 0xD9)};

    /** A round badge whose colour stands for the award key (no award art in this build). */
    public static Drawable getAwardTypeDrawable(String awardKey, AwardTypeDrawable kind) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        int index = awardKey == null ? 0 : Math.abs(awardKey.hashCode() % AWARD_COLORS.length);
        drawable.setColor(AWARD_COLORS[index]);
        drawable.setSize(48, 48);
        return drawable;
    }

    public enum AwardTypeDrawable {
        Logo
    }

    public enum LPUserType {
        Student, Teacher, Assistant, Visitor
    }

    public enum LPEndType {
        PC_Client, PC_H5, iOS, Android, PC_HTML, PC_MAC_Client, Unknown
    }

    public enum LPUserState {
        Online, Invisible
    }

    public enum SmallClassTemplateType {
        DEFAULT, ONEONONE
    }

    public enum StudyRoomMode {
        None, SelfStudy, Discuss, Tutor;

        /** Self-study and discussion show everyone's video as a gallery; the others use the board. */
        public boolean isGalleryLayout() {
            return this == SelfStudy || this == Discuss;
        }
    }

    public enum RoomLayoutMode {
        BOARD, GALLERY
    }

    public enum MediaSourceType {
        MainCamera(0), MainScreenShare(1), ExtCamera(2), ExtScreenShare(3), Media(4);

        private final int value;

        MediaSourceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum MediaState {
        Normal, Unavailable, Backstage
    }

    /** Quality of a media link; a larger getQuality() is worse. */
    public enum MediaNetworkQuality {
        EXCELLENT(0), GOOD(1), BAD(2), TERRIBLE(3);

        private final int quality;

        MediaNetworkQuality(int quality) {
            this.quality = quality;
        }

        public int getQuality() {
            return quality;
        }
    }

    public enum VolumeLevel {
        NONE, LOW, MIDDLE, HIGH
    }

    public enum MessageType {
        Text, Emoji, EmojiWithName, Image
    }

    public enum ShapeType {
        Doodle, Point, Line, Arrow, DoubleArrow, Rect, Oval, Triangle, Text, Laser, MarkerDoodle, Image
    }

    public enum PPTEditMode {
        Normal, ShapeMode, PPTTouchMode, SelectMode, EraserMode
    }

    public enum LPPlayerAction {
        ADD, REMOVE
    }

    public enum LPAspectRatio {
        Fit, Fill
    }

    public enum LPResolutionType {
        LOW, HIGH
    }

    public enum LPCloudVideoStatus {
        NOT_PLAY, PAUSE, PLAYING
    }

    public enum H5PlayMode {
        Teach, Practice
    }

    public enum ComponentType {
        Timer
    }

    public enum ZXYBConnectType {
        TYPE_BLE, TYPE_USB
    }

    public enum ZXYBConnectStatus {
        CONNECT_STATUS_CONNECTING, CONNECT_STATUS_SUCCESS, CONNECT_STATUS_FAIL, CONNECT_STATUS_DISCONNECT
    }
}
