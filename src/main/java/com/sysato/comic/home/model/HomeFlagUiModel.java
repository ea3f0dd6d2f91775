package com.sysato.comic.home.model;

/**
 * A yes/no flag for the UI, such as whether the last load failed.
 */
public class HomeFlagUiModel {
    private final boolean flag;

    public HomeFlagUiModel(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }
}
