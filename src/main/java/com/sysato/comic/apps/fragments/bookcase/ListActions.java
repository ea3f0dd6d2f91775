/*
 * Actions a host can invoke on a list: reload it, open its manager.
 */
package com.sysato.comic.apps.fragments.bookcase;

public interface ListActions {
	void refreshData();
	void openManager();
}
