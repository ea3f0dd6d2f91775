/*
 * Holds the reader's font size and color theme as indices into fixed parallel tables and stores
 * each change through PrefsHelper. loadSettings reads the saved indices and passes them through
 * the setters, which write them back. Getters map the current index to a size number, a dimension
 * resource, a theme name or a text or background color resource. Indices are not range-checked, so
 * a value outside 0 to 6 for size or 0 to 4 for theme makes the matching getters throw
 * ArrayIndexOutOfBoundsException.
 */
package com.sysato.comic.logics.book;

import com.book.fiction.R;
import com.sysato.comic.logics.PrefsHelper;

import app.context.SdkApplication;

public class ReaderThemeConfig {
	private static volatile ReaderThemeConfig sInstance;
	/**
	 * Parallel to fontSizes: one index selects both.
	 */
	private static final int[] fontSizeResIds = new int[]{ R.dimen.text_13_size, R.dimen.text_15_size, R.dimen.text_16_size, R.dimen.text_19_size, R.dimen.text_22_size, R.dimen.text_25_size, R.dimen.text_28_size };
	private static final int[] fontSizes = new int[]{ 13, 15, 16, 19, 22, 25, 28 };
	private static final String[] themeNames = new String[]{ "black_white", "black_brown", "black_blue", "black_green", "white_grey" };
	/**
	 * Each pair is {text color resource, background color resource}, indexed like themeNames.
	 */
	private static final int[][] colorPairs = new int[][]{ new int[]{ R.color.black_text_color, R.color.white }, new int[]{ R.color.dark_brown_text_color, R.color.brown_bg_color }, new int[]{ R.color.dark_blue_text_color, R.color.cyan_blue_bg_color }, new int[]{ R.color.dark_green_text_color, R.color.green_bg_color }, new int[]{ R.color.dark_gray_text_color, R.color.grey_900_bg_color } };

	/**
	 * Both stay 0 until loadSettings or a setter runs.
	 */
	private int fontSizeIndex;
	private int themeIndex;

	private ReaderThemeConfig() {
		super();
	}

	public static ReaderThemeConfig getInstance() {
		if (sInstance == null) {
			synchronized (ReaderThemeConfig.class) {
				if (sInstance == null) {
					sInstance = new ReaderThemeConfig();
				}
			}
		}
		return sInstance;
	}

	private int readSavedThemeIndex() {
		return PrefsHelper.getBookReadColor(SdkApplication.getInstance());
	}

	private int readSavedFontSizeIndex() {
		return PrefsHelper.getBookReadTextSize(SdkApplication.getInstance());
	}

	public int getBackgroundColor() {
		return ReaderThemeConfig.colorPairs[this.themeIndex][1];
	}

	public int getThemeIndex() {
		return this.themeIndex;
	}

	public String getThemeName() {
		return ReaderThemeConfig.themeNames[this.themeIndex];
	}

	public int getFontSize() {
		return ReaderThemeConfig.fontSizes[this.fontSizeIndex];
	}

	public int getTextColor() {
		return ReaderThemeConfig.colorPairs[this.themeIndex][0];
	}

	public int getFontSizeRes() {
		return ReaderThemeConfig.fontSizeResIds[this.fontSizeIndex];
	}

	public int getFontSizeIndex() {
		return this.fontSizeIndex;
	}

	/**
	 * The font size loads first; each setter also persists the value it sets.
	 */
	public void loadSettings() {
		this.setFontSizeIndex(this.readSavedFontSizeIndex());
		this.setThemeIndex(this.readSavedThemeIndex());
	}

	/**
	 * Stores the index unchecked and persists it at once.
	 */
	public void setThemeIndex(int index) {
		this.themeIndex = index;
		PrefsHelper.setBookReadColor(SdkApplication.getInstance(), this.themeIndex);
	}

	public void setFontSizeIndex(int index) {
		this.fontSizeIndex = index;
		PrefsHelper.setBookReadTextSize(SdkApplication.getInstance(), this.fontSizeIndex);
	}
}
