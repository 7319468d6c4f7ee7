// Stand-in for the SDK's list of all documents of the room.
package com.baijiayun.livecore.models;

import java.util.ArrayList;
import java.util.List;

public class DocAllModel {
    public List<LPDocumentModel> docList = new ArrayList<>();
}
