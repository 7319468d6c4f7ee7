// Stand-in for the SDK's RouterListener: the host (usually the activity) that owns the live room.
package com.baijiayun.liveuibase.base;

import com.baijiayun.livecore.context.LiveRoom;

public interface RouterListener {
    LiveRoom getLiveRoom();
}
