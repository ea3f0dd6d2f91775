/*
 * A one-span GridLayoutManager whose protected constructor passes no context.
 */
package com.sysato.comic.layouts.itemDecoration;

import androidx.recyclerview.widget.GridLayoutManager;

public class ItemGridLayoutManager extends GridLayoutManager {

    protected ItemGridLayoutManager() {
        super(null, 1);
    }
}
