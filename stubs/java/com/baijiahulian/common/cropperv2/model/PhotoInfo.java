// Stand-in for the SDK's PhotoInfo: one picked picture.
package com.baijiahulian.common.cropperv2.model;

public class PhotoInfo {
    private final String photoPath;

    public PhotoInfo(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoPath() {
        return photoPath;
    }
}
