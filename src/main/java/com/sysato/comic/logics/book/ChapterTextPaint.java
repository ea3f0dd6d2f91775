/*
 * Measures and wraps reader text as a singleton Paint that holds page geometry, spacing and the
 * paragraph indent. breakLine starts from Paint.breakText and then pulls the break back to keep
 * ASCII words whole and to carry a character along with punctuation that would start the next
 * line; justifyLine spreads leftover width across character gaps. Spacing and padding are read
 * from resources at construction, page size only in setViewport, and line height and indent width
 * only in setTextSize, so both calls must run before layout gives nonzero measures.
 */
package com.sysato.comic.logics.book;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.book.fiction.R;

public class ChapterTextPaint extends Paint {
	private static volatile ChapterTextPaint sInstance;

	public int paragraphSpacing;
	public int paddingLeft;
	/**
	 * Zero until setViewport runs.
	 */
	public int pageHeight;
	public String indentString;
	public int lineSpacing;
	public int pageWidth;
	public int paddingTop;
	/**
	 * Zero until setTextSize runs.
	 */
	public int lineHeight;
	/**
	 * trimWhitespace compares against these same two characters as literals; loadDimens builds the
	 * indent from the second.
	 */
	private static final char[] whitespaceChars = new char[]{ 32, 12288 };

	/**
	 * Width of indentString at the current text size, refreshed in setTextSize.
	 */
	private float indentWidth;
	public int paddingBottom;

	private ChapterTextPaint(Context context) {
		// Flag 1 is Paint.ANTI_ALIAS_FLAG.
		super(1);
		this.indentString = "";
		this.loadDimens(context);
	}

	/**
	 * Returns null when no instance exists yet and context is null.
	 */
	public static ChapterTextPaint getInstance(Context context) {
		if (sInstance == null) {
			synchronized(ChapterTextPaint.class) {
				if (sInstance == null && context != null) {
					sInstance = new ChapterTextPaint(context);
				}
			}
		}

		return sInstance;
	}

	private void loadDimens(Context context) {
		Resources resources = context.getResources();
		paragraphSpacing = resources.getDimensionPixelSize(R.dimen.reading_board_paragraph_spacing);
		lineSpacing = resources.getDimensionPixelSize(R.dimen.reading_board_line_spacing);
		paddingLeft = resources.getDimensionPixelSize(R.dimen.reading_board_padding_left);
		paddingTop = resources.getDimensionPixelSize(R.dimen.reading_board_padding_top);
		paddingBottom = resources.getDimensionPixelSize(R.dimen.reading_board_padding_bottom);
		// The indent is one copy of whitespaceChars[1].
		appendIndent(1, 1);
	}

	/**
	 * Line height is the bounds height of one full-width glyph at the current text size.
	 */
	private void measureLineHeight() {
		Rect bounds = new Rect();
		getTextBounds("中", 0, 1, bounds);
		bounds.width();
		lineHeight = bounds.height();
	}

	private void appendIndent(int count, int charIndex) {
		int i = 0;
		while (i < count) {
			this.indentString += whitespaceChars[charIndex];
			++i;
		}
	}

	static void trimWhitespace(StringBuilder sb) {
		if (sb.length() == 0) {
			return;
		}

		int start = -1;
		char ch;
		do {
			++start;
			if (start >= sb.length()) {
				break;
			}
			ch = sb.charAt(start);
		} while (ch == ' ' || ch == '　');

		if (start > 0) {
			sb.delete(0, start);
		}

		int end = sb.length();
		do {
			if (--end >= 0 && ((sb.charAt(end) == ' ' || (sb.charAt(end) == '　')))) {
				continue;
			}
			break;
		} while(true);

		// After the loop end is the last kept index, so the increment makes it the cut point.
		if (++end < sb.length()) {
			sb.delete(end, sb.length());
		}
	}

	/**
	 * Writes an x,y pair per character into outXYPairs, which needs 2 * line.length() slots. A gap
	 * counts before every character except the first when it or its predecessor is an ASCII space
	 * or a non-ASCII character other than the full-width space. Each gap adds extra = (pageWidth -
	 * textWidth) / gaps, e.g. (300 - 280) / 4 = 5 px; with zero gaps extra is never added.
	 */
	public void justifyLine(CharSequence line, float startX, float baselineY, float[] outXYPairs) {
		int idx = line.length();
		float textWidth = this.measureText(line, 0, line.length());
		int gaps = 0;
		boolean prevSeparable = true;

		int i = 0;
		while (i < idx) {
			char ch = line.charAt(i);
			boolean separable = ch != '　' && (ch > 127 || ch == ' ');
			if (i > 0 && (separable || prevSeparable)) {
				gaps++;
			}
			i++;
			prevSeparable = separable;
		}

		float extra = ((float)this.pageWidth - textWidth) / ((float)gaps);
		idx = 0;
		prevSeparable = true;
		i = 0;
		while (i < line.length()) {
			char ch = line.charAt(i);
			boolean separable = ch != '　' && (ch > 127 || ch == ' ');
			if (i > 0 && (separable || prevSeparable)) {
				startX += extra;
			}
			outXYPairs[idx] = startX;
			outXYPairs[idx + 1] = baselineY;
			startX += this.measureText(line, i, i + 1);
			idx += 2;
			i++;
			prevSeparable = separable;
		}
	}

	/**
	 * Returns how many characters from startIndex fit on one line; when skipIndent is true the
	 * indent width is reserved first.
	 */
	int breakLine(CharSequence text, int startIndex, int endIndex, int pageX, boolean skipIndent) {
		float widthLimit = (float) pageX;
		if (skipIndent) {
			widthLimit -= this.indentWidth;
		}
		int bytesBrokenByAndroid = this.breakText(text, startIndex, endIndex, true, widthLimit, null);
		int fixIndex = startIndex + bytesBrokenByAndroid;
		// Checks the character that would begin the next line, if any remains.
		if (fixIndex < text.length()) {
			char c = text.charAt(fixIndex);
			if (!isPunctuation(c)) {
				// Example: "hello world" broken after "hello wo" (8) sees 'r', walks back to the
				// space at 5 and returns 6. A line that is one whole word reaches startIndex and
				// keeps the breakText count.
				if (isAsciiAlnum(c)) {
					// keep a word together on the next line
					int j = fixIndex - 1;
					while (j > startIndex) {
						c = text.charAt(j);
						if (!isAsciiAlnum(c)) {
							return j + 1 - startIndex;
						}
						--j;
					}
				}
			} else {
				// move the character before a punctuation mark to the next line
				int offset = fixIndex - 1;
				// The walk skips full-width punctuation and non-space ASCII; the first other
				// character is cut off with everything after it, and reaching startIndex keeps the
				// breakText count.
				while (offset > startIndex) {
					c = text.charAt(offset);
					if (isFullWidthPunct(c) || isHalfWidthNonSpace(c)) {
						--offset;
					} else {
						return offset - startIndex;
					}
				}
			}
		}
		return bytesBrokenByAndroid;
	}

	/**
	 * Padding top counts twice plus padding bottom, e.g. 1920 - 2*40 - 30 = 1810; padding left
	 * counts for both sides of the width.
	 */
	public void setViewport(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.pageHeight = dm.heightPixels - (this.paddingTop<<1) - this.paddingBottom;
		this.pageWidth = dm.widthPixels - (this.paddingLeft<<1);
	}

	/**
	 * A size change also refreshes lineHeight and indentWidth, so previously computed page breaks
	 * no longer match.
	 */
	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
		this.measureLineHeight();
		this.indentWidth = this.measureText(this.indentString);
	}

	private static boolean isHalfWidthNonSpace(char c) {
		return c <= 127 && c != ' ';
	}

	private static boolean isAsciiAlnum(char c) {
		return (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') ? false : true;
	}

	private static boolean isFullWidthPunct(char c) {
		switch(((int) c)) {
			case 12289:
			case 12290:
			case 65292:
			case 65281:
			case 65311:
			case 65307:
			case 65306:
			case 8216:
			case 8217:
			case 8220:
			case 8221:
			case 8230: {
				return true;
			}
		}

		return false;
	}

	private static boolean isPunctuation(char c) {
		switch(((int) c)) {
			case 65306:
			case 65311:
			case 12290:
			case 33:
			case 65307:
			case 44:
			case 65281:
			case 46:
			case 12289:
			case 39:
			case 63:
			case 34:
			case 65292:
			case 59:
			case 8220:
			case 58:
			case 8221:
			case 8216:
			case 8230:
			case 8217: {
				return true;
			}
		}

		return false;
	}
}
