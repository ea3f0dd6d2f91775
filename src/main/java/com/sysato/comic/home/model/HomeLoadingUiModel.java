package com.sysato.comic.home.model;

/**
 * Whether a load is running, as the filter dialog's progress observer reads it.
 */
public class HomeLoadingUiModel {
    private final boolean loading;

    public HomeLoadingUiModel(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }
}
