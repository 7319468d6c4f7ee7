// Stand-in for the SDK's PermissionTipsView: the note that says why a permission is asked for.
package com.baijiahulian.common.permission;

import android.content.Context;

public class PermissionTipsView {
    private final CharSequence message;

    public PermissionTipsView(Context context, CharSequence message) {
        this.message = message;
    }

    public CharSequence getMessage() {
        return message;
    }
}
