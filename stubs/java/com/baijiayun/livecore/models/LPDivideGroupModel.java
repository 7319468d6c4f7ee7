// Stand-in for the SDK's LPDivideGroupModel: a request to split the class into groups.
package com.baijiayun.livecore.models;

import java.util.List;
import java.util.Map;

public class LPDivideGroupModel {
    /** Group id (as a string) to the group. */
    public Map<String, GroupInfo> groups;

    public LPDivideGroupModel() {
    }

    public static class GroupInfo {
        public String color;
        public String name;
        /** userIds. */
        public List<String> members;

        public GroupInfo() {
        }
    }
}
