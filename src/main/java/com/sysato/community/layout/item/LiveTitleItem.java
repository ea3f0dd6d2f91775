/*
 * Inflates a section header into a RelativeLayout and exposes its icon, title, "more", divider and
 * block views as public fields for callers to fill. Positioning is left to RelativeLayout and the
 * inflated XML, since no measure or layout methods are overridden.
 */
package com.sysato.community.layout.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.book.fiction.R;

public class LiveTitleItem extends RelativeLayout {
	public ImageView block;
	public ImageView icon;
	public TextView title;
	public TextView more;
	public ImageView divider;

	public LiveTitleItem(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.community_item_live_title, this);

		// Any of these fields is null if the inflated layout lacks that id, because findViewById
		// returns null when nothing matches.
		icon = (ImageView) findViewById(com.book.fiction.R.id.icon);
		title = (TextView) findViewById(com.book.fiction.R.id.title);
		more = (TextView) findViewById(R.id.more);
		divider = (ImageView) findViewById(R.id.divider);
		block = (ImageView) findViewById(R.id.block);
	}
}
