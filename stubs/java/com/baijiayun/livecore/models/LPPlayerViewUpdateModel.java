// Stand-in for the SDK's LPPlayerViewUpdateModel: where video windows sit on the blackboard.
package com.baijiayun.livecore.models;

import com.baijiayun.livebase.context.LPConstants;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class LPPlayerViewUpdateModel {
    public LPConstants.LPPlayerAction action;
    public String id;
    public String mediaId;
    public Set<PlayerPosition> all;

    public LPPlayerViewUpdateModel() {
    }

    /** A copy with its own set of (copied) positions. */
    public static LPPlayerViewUpdateModel copy(LPPlayerViewUpdateModel model) {
        LPPlayerViewUpdateModel copy = new LPPlayerViewUpdateModel();
        copy.action = model.action;
        copy.id = model.id;
        copy.mediaId = model.mediaId;
        if (model.all != null) {
            copy.all = new HashSet<>();
            for (PlayerPosition p : model.all) {
                copy.all.add(p.copy());
            }
        }
        return copy;
    }

    /** One window's place as fractions of the blackboard; a window (id) is in a set once. */
    public static class PlayerPosition {
        public String id;
        public String mediaId;
        public String x;
        public String y;
        public String width;
        public String height;
        public int full;
        public int max;

        public PlayerPosition() {
        }

        PlayerPosition copy() {
            PlayerPosition p = new PlayerPosition();
            p.id = id;
            p.mediaId = mediaId;
            p.x = x;
            p.y = y;
            p.width = width;
            p.height = height;
            p.full = full;
            p.max = max;
            return p;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PlayerPosition && Objects.equals(id, ((PlayerPosition) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }
    }
}
