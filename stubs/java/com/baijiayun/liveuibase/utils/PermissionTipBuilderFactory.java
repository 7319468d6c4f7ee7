// Stand-in for the SDK's PermissionTipBuilderFactory: the note shown while a permission is asked for.
package com.baijiayun.liveuibase.utils;

import android.Manifest;
import android.content.Context;

import com.baijiahulian.common.permission.PermissionTipsView;
import com.baijiayun.liveuibase.R;

public class PermissionTipBuilderFactory {
    public static PermissionTipsView createPermissionTipsView(Context context, String permission) {
        int tip;
        if (Manifest.permission.CAMERA.equals(permission)) {
            tip = R.string.uibase_permission_tip_camera;
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            tip = R.string.uibase_permission_tip_audio;
        } else {
            tip = R.string.uibase_permission_tip_storage;
        }
        return new PermissionTipsView(context, context == null ? "" : context.getString(tip));
    }
}
