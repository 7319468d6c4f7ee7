// Stand-in for the SDK's LPBlackboardInfoModel: one blackboard image of a study report.
package com.baijiayun.livecore.models.studyreport;

public class LPBlackboardInfoModel {
    public String url;
}
