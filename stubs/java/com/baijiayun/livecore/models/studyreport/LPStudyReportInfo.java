// Stand-in for the SDK's LPStudyReportInfo: the blackboard images of one study report.
package com.baijiayun.livecore.models.studyreport;

import java.util.ArrayList;
import java.util.List;

public class LPStudyReportInfo {
    public List<LPBlackboardInfoModel> imgList = new ArrayList<>();
    public String whiteboardUrl;
}
