/*
 * Plain holder pairing an image id with a title. Both fields start unset, as 0 and null.
 */
package com.pelvevio.xiamen.dvr.dao;

public class MainInfoBean {

    private int imageId;
    private String titleName;

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }
}
