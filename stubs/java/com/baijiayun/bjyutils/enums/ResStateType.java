// Stand-in for the SDK's ResStateType: the view state a colour or drawable is tied to.
package com.baijiayun.bjyutils.enums;

public enum ResStateType {
    selected(android.R.attr.state_selected),
    pressed(android.R.attr.state_pressed),
    checked(android.R.attr.state_checked),
    enabled(android.R.attr.state_enabled);

    private final int stateAttr;

    ResStateType(int stateAttr) {
        this.stateAttr = stateAttr;
    }

    public int getStateAttr() {
        return stateAttr;
    }
}
