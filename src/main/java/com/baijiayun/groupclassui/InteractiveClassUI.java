/*
 * Starts the group-class screen by putting an enter-room model into an Intent for
 * GroupClassActivity and launching it from the given context. A process-wide default resolution
 * sits in a public static field that starts at LOW. The two enterRoom overloads differ only in the
 * Intent extra key they use.
 */
package com.baijiayun.groupclassui;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.baijiayun.groupclassui.global.GroupClassActivity;
import com.baijiayun.livebase.context.LPConstants;
import com.baijiayun.livecore.models.LPJoinCodeEnterRoomModel;
import com.baijiayun.livecore.models.LPSignEnterRoomModel;

public final class InteractiveClassUI {

    public static LPConstants.LPResolutionType defaultResolution = LPConstants.LPResolutionType.LOW;

    public static void enterRoom(@NonNull Context context, @NonNull LPJoinCodeEnterRoomModel model) {
        Intent intent = new Intent(context, GroupClassActivity.class);
        // The key "code" marks a join-code model and the sign overload uses "sign", so the
        // receiving screen can tell from the key which way the room was entered.
        intent.putExtra("code",model);
        context.startActivity(intent);
    }

    public static void enterRoom(@NonNull Context context, @NonNull LPSignEnterRoomModel model) {
        Intent intent = new Intent(context,GroupClassActivity.class);
        intent.putExtra("sign",model);
        context.startActivity(intent);
    }

    public static void setDefaultResolution(LPConstants.LPResolutionType defaultResolution) {
        InteractiveClassUI.defaultResolution = defaultResolution;
    }
}
