/*
 * Holds one file entry from the camera card's listing, with its fields kept as the text strings
 * the listing gives. isSel records whether the row is ticked in the file screen's selection mode.
 */
package com.pelvevio.xiamen.dvr.dao;

/**
 * A file on the Amba camera's card, as its listing gives it, and whether it is selected.
 */
public class AmbaMediaInfoBean {

    private String filename;
    private String starttime;
    /**
     * Size text of the row; AmbaScreensTest expects it to end with "Downloaded" once a local copy
     * exists and to lose that word when the copy is deleted.
     */
    private String filesize;
    private String length;
    private String width;
    private String height;
    private String HDR;
    /**
     * Ticked in multi-select mode, for example by the select-all button before a batch delete.
     */
    private boolean isSel;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getHDR() {
        return HDR;
    }

    public void setHDR(String HDR) {
        this.HDR = HDR;
    }

    public boolean getIsSel() {
        return isSel;
    }

    public void setIsSel(boolean isSel) {
        this.isSel = isSel;
    }
}
