/*
 * Pairs the home banner poster list with an optional comic detail that drives the resume shortcut.
 */
package com.sysato.comic.apps.fragments.home;

import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.HomePosterListResult;

import java.util.List;

public class HomePosterBundle {
    List<HomePosterListResult.HomePosterListData> posters;

    ComicDetailResult.ComicDetail detail ;
}
