/*
 * Supplies a menu action view made of an icon with a count badge, sized to a square of the default
 * action bar height. The icon resource and click listener are stored first and applied only when
 * onCreateActionView builds the view. The badge text view exists only after that call, so
 * setBadgeCount needs it to have run first.
 */
package com.sysato.comic.layouts.person;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ActionProvider;

import com.book.fiction.R;

public class BadgeView extends ActionProvider {
	private int iconResource;
	private View.OnClickListener clickListener;
	private ImageView icon;
	private TextView badgeText;

	public BadgeView(Context context) {
		super(context);
	}

	@Override
	public View onCreateActionView() {
		// Width and height both use the action bar height, so the view is square.
		int size =  getContext().getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size,size);
		View view = LayoutInflater.from(getContext()).inflate(com.book.fiction.R.layout.badge_action_view, null, false);
		view.setLayoutParams(layoutParams);
		icon = (ImageView) view.findViewById(com.book.fiction.R.id.icon_view);
		badgeText = (TextView) view.findViewById(com.book.fiction.R.id.tv_badge);
		// Applies whatever icon and listener were set before this call; setting them later does
		// not change an already created view.
		icon.setImageResource(iconResource);
		view.setOnClickListener(clickListener);
		return view;
	}

	/**
	 * Zero or negative counts hide the badge with GONE; for example 3 shows "3" and 0 hides it.
	 */
	public void setBadgeCount(int count){
		if(count > 0){
			badgeText.setVisibility(View.VISIBLE);
			badgeText.setText(String.valueOf(count));
		}else {
			badgeText.setVisibility(View.GONE);
		}
	}

	public void setIconResource(int iconResource) {
		this.iconResource = iconResource;
	}

	public void setOnClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
