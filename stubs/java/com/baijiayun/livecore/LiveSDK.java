// Stand-in for the SDK's LiveSDK: enters rooms held in this process (rooms.txt is the join-code table) and plays the server's class start/end.
package com.baijiayun.livecore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livebase.context.LPError;
import com.baijiayun.livebase.models.LPUserModel;
import com.baijiayun.livecore.context.LiveRoom;
import com.baijiayun.livecore.context.LocalRoom;
import com.baijiayun.livecore.listener.LPLaunchListener;
import com.baijiayun.livecore.models.LPDeployType;
import com.baijiayun.livecore.models.LPJoinCodeEnterRoomModel;
import com.baijiayun.livecore.models.LPSignEnterRoomModel;
import com.baijiayun.livecore.models.LPStudyRoomNote;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LiveSDK {
    /** Error code of an unknown join code. */
    public static final int ERROR_CODE_JOIN_CODE = 1;
    private static final LPDeployType deployType = LPDeployType.Product;

    public static LPDeployType getDeployType() {
        return deployType;
    }

    /** Looks the join code up in rooms.txt; an unknown code is refused through onLaunchError and gives null. */
    public static LiveRoom enterRoom(Context context, LPJoinCodeEnterRoomModel model, LPLaunchListener listener) {
        String[] row = findCode(model.joinCode);
        if (row == null) {
            LPError error = new LPError(ERROR_CODE_JOIN_CODE, "unknown join code: " + model.joinCode);
            post(() -> listener.onLaunchError(error));
            return null;
        }
        LPUserModel user = new LPUserModel();
        user.number = row[3];
        // Numeric like the server's ids (the small blackboard's lists parse them), yet never equal to the number.
        user.userId = "1" + row[3];
        user.name = model.userName == null || model.userName.isEmpty() ? row[3] : model.userName;
        user.type = "teacher".equals(row[4]) ? LPConstants.LPUserType.Teacher
                : "assistant".equals(row[4]) ? LPConstants.LPUserType.Assistant : LPConstants.LPUserType.Student;
        LocalRoom room = LocalRoom.of(Long.parseLong(row[1]), row[2], LPConstants.SmallClassTemplateType.valueOf(row[5]));
        room.studyRoom = row.length > 6 && "study".equals(row[6]);
        if (room.studyRoom && room.studyMode == LPConstants.StudyRoomMode.None) room.studyMode = LPConstants.StudyRoomMode.SelfStudy;
        for (String[] noted : rows()) {
            // Any line of the room may carry its notice.
            if (noted[1].equals(row[1]) && noted.length > 8) {
                room.studyRoomNote = new LPStudyRoomNote();
                room.studyRoomNote.title = noted[7];
                room.studyRoomNote.content = noted[8];
            }
        }
        return launch(room, user, listener);
    }

    /** The signed model carries room and user itself (the user's type gives the role). */
    public static LiveRoom enterRoom(Context context, LPSignEnterRoomModel model, LPLaunchListener listener) {
        LocalRoom room = LocalRoom.find(model.roomId);
        if (room == null) {
            String title = "Room " + model.roomId;
            LPConstants.SmallClassTemplateType template = LPConstants.SmallClassTemplateType.DEFAULT;
            for (String[] row : rows()) {
                if (Long.parseLong(row[1]) == model.roomId) {
                    title = row[2];
                    template = LPConstants.SmallClassTemplateType.valueOf(row[5]);
                    break;
                }
            }
            room = LocalRoom.of(model.roomId, title, template);
        }
        LPUserModel user = model.user;
        if (user.userId == null || user.userId.isEmpty()) user.userId = "u" + user.number;
        return launch(room, user, listener);
    }

    private static LiveRoom launch(LocalRoom room, LPUserModel user, LPLaunchListener listener) {
        LiveRoom liveRoom = new LiveRoom(room, user);
        post(() -> {
            listener.onLaunchSteps(1, 2);
            liveRoom.join();
            listener.onLaunchSteps(2, 2);
            listener.onLaunchSuccess(liveRoom);
        });
        return liveRoom;
    }

    /** The server starts the class: every member gets class start (0) and the real start time. */
    public static void startClass(long roomId) {
        LocalRoom room = LocalRoom.find(roomId);
        if (room != null) room.startClass();
    }

    public static void endClass(long roomId) {
        LocalRoom room = LocalRoom.find(roomId);
        if (room != null) room.endClass();
    }

    /** The server relays a tutor's answer to a student's question (enterCode set: the tutor calls them into that room instead). */
    public static void answerStudyQuestion(long roomId, String userNumber, String tutorName, String content, String enterCode) {
        LocalRoom room = LocalRoom.find(roomId);
        if (room == null) return;
        for (LiveRoom m : room.members) {
            if (m.getCurrentUser().getNumber().equals(userNumber)) m.getStudyRoomVM().answerQuestion(tutorName, content, enterCode);
        }
    }

    /** Forgets every room (for tests, between tests). LiveRooms still held are left without a room. */
    public static void resetRooms() {
        LocalRoom.resetAll();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The server's join code of a user in a room (what a re-entering member is handed), or null. */
    public static String joinCodeOf(long roomId, String userNumber) {
        for (String[] row : rows()) {
            if (Long.parseLong(row[1]) == roomId && row[3].equals(userNumber)) return row[0];
        }
        return null;
    }

    private static String[] findCode(String code) {
        if (code == null) return null;
        for (String[] row : rows()) {
            if (row[0].equals(code.trim())) return row;
        }
        return null;
    }

    private static java.util.List<String[]> rows() {
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        try (InputStream in = LiveSDK.class.getResourceAsStream("/com/baijiayun/livecore/rooms.txt")) {
            if (in == null) return rows;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] row = line.split("\\|");
                if (row.length >= 6) rows.add(row);
            }
        } catch (java.io.IOException ignored) {
        }
        return rows;
    }
}
