package com.pelvevio.xiamen.dvr.dao;

/**
 * A video or photo on the phone: its name, path, size label and whether it is selected for deletion.
 */
public class VideoBean {

    private String displayName;
    private String path;
    private String size;
    private boolean isSelect;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }
}
