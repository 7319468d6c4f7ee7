// Stand-in for the SDK's award notice (a like/award given to one user or the whole class).
package com.baijiayun.livecore.models;

import java.util.HashMap;
import java.util.List;

public class AwardModel {
    /** True when the room replays the recorded awards (no animation). */
    public boolean isFromCache;
    public AwardValue value = new AwardValue();

    public static class AwardValue {
        /** Receiver's user number, "-1" = everyone. */
        public String to;
        public List<String> toStudents;
        /** Award key. */
        public String awardType;
        /** User number to the user's award totals. */
        public HashMap<String, LPAwardUserInfo> recordAward = new HashMap<>();

        public HashMap<String, LPAwardUserInfo> getRecordAward() {
            return recordAward;
        }
    }
}
