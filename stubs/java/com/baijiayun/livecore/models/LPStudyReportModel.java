// Stand-in for the SDK's LPStudyReportModel: one study report.
package com.baijiayun.livecore.models;

public class LPStudyReportModel {
    public String userName;
    public String userNumber;
    public String reportUrl;
    public String reportNo;
}
