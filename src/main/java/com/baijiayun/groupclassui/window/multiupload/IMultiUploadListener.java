/*
 * Contract a host uses to drive an upload view: its text, its locally picked and remote image
 * paths, an uploaded mode and a cap on image count.
 */
package com.baijiayun.groupclassui.window.multiupload;

import android.view.View;

import java.util.List;

public interface IMultiUploadListener {
    View getView();

    String getContent();

    void setContent(String content);

    List<String> getLocalImgPaths();

    List<String> getRemoteImgPaths();

    void setRemoteImgPaths(List<String> imgPaths);

    void refresh();

    void setUploaded(boolean uploaded);

    void setUploaded(boolean uploaded, boolean fillParent);

    void setImgCountLimit(int imgCountLimit);
}
