/*
 * Wraps a LoadingImageView as the whole row and keeps it typed, so no lookup or cast is needed.
 */
package com.sysato.comic.layouts.viewholders;

import com.sysato.comic.layouts.LoadingImageView;

public class ContainerViewHolder extends BaseViewHolder {

    public LoadingImageView container;

    public ContainerViewHolder(LoadingImageView container) {
        super(container);
        this.container = container;
    }
}
