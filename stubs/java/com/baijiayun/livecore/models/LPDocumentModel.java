// Stand-in for the SDK's LPDocumentModel: a document of the room.
package com.baijiayun.livecore.models;

public class LPDocumentModel {
    public String id;
    public String ext;
    public String name;
    /** Pages of the document (>= 1). */
    public int pageCount = 1;
}
