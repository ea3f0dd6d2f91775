package com.sysato.community.widget;

import android.content.Context;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * 设置滚动持续时间
 */
public class ViewPagerScroller extends Scroller {
	private int duration = 1200;

	public ViewPagerScroller(Context context) {
		super(context);
	}

	/***
	 * 绑定到VP中 通过反射 进行修改
	 */
	public void attachToPager(ViewPager pager) {
		// 通过反射 修改 时间
		try {
			// Puts this scroller into the ViewPager's private field "mScroller". If that fails, the error
			// is only printed and the pager keeps its own scroller.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			field.set(pager, this);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();

		} catch (IllegalAccessException e) {
			e.printStackTrace();

		}

	}

	/**
	 * The requested duration is ignored; every scroll lasts 1200 ms.
	 */
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, duration);
	}
}
