/*
 * Data shape of a shared key-value entry. Its value holds a lesson title, a QR code string and a
 * map from string keys to arrays of report items. Each item records the user, room and task, a
 * URL, a status and a rectangle given by left, top, right and bottom.
 */
package com.baijiayun.groupclassui.model;

import java.util.concurrent.ConcurrentHashMap;

public class ShareExpReportListModel {

    public String key;
    public ExpReportListValue value;

    public static class ExpReportListValue {
        public String lessonTitle;
        public String lessonExpQrcode;
        /**
         * ConcurrentHashMap rejects null keys and values.
         */
        public ConcurrentHashMap<String, ExpReportListItem[]> list;
    }

    public static class ExpReportListItem {
        public String id;
        public String partnerId;
        public String roomId;
        public String userNumber;
        public String userRole;
        public String userName;
        public String expType;
        public String taskId;
        public String expUrl;
        public String createTime;
        public String status;
        public ExpReportItemLocation location;
        public String expDesc;
        public String size;
        public String confidence;
    }

    public static class ExpReportItemLocation {
        public int left;
        public int top;
        public int right;
        public int bottom;
    }
}
