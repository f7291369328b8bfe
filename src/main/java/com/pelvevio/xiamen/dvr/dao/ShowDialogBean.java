package com.pelvevio.xiamen.dvr.dao;

/**
 * One entry of a choice dialog.
 */
public class ShowDialogBean {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
