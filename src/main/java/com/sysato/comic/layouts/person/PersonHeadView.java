/*
 * Draws a profile header with its own measure and layout: onMeasure measures each child, fixes the
 * height at headWidth plus two default margins plus one, and calls layoutRects to fill a Rect per
 * child. onLayout then places each child in its Rect. The Rects come from initRects, and the
 * margins and sizes come from initListeners and initAttributes, so those must run before the first
 * measure. bindUser switches to the logged-in set of views and fills them from user data.
 * showLoggedOutViews switches back to the login prompt and default head.
 */
package com.sysato.comic.layouts.person;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.CircleTransform;
import app.image.ImageLoader;
import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class PersonHeadView extends BaseLayout {

	public ImageView bgImage;
	//初始头像
	public ImageView defaultHeadImage;
	//登录按钮
	public TextView loginText;
	//特权文案
	public TextView loginPrivilegeText;
	//登錄后头像
	public ImageView loginHeadImage;

	//等级
	public TextView levelText;

	//vip 标识
	public ImageView vipImage;

	//av vip 标识
	public ImageView avVipImage;

	public TextView numberText;

	//昵称
	public TextView loginNameText;

	//钱币
	public View riceView;


	/**
	 * Child frames in this view's own coordinates, written by layoutRects during onMeasure and
	 * read by onLayout.
	 */
	private Rect boundsRect;
	private Rect headRect;
	private Rect loginTextRect;
	private Rect privilegeTextRect;
	private Rect loginHeadRect;
	private Rect levelRect;
	private Rect vipRect;
	private Rect avVipRect;
	private Rect numberRect;
	private Rect nameRect;
	private Rect lineRect;
	private Rect riceRect;

	private ImageView loginLine;

	private ImageView riceImage;
	private TextView riceText;

	/**
	 * Margins and the head size are read from dimension resources in initListeners; the icon size
	 * is read in initAttributes.
	 */
	private int defaultMargin;

	private int loginMargin;
	private int paddingSmall;

	private int vipIconSize;

	/**
	 * Always equal to vipIconSize, so each VIP icon Rect is a square whose bottom is aligned with
	 * the level text.
	 */
	private int vipIconOffset;

	private int headWidth;
	/**
	 * Measured child sizes, refreshed on every onMeasure before layoutRects uses them.
	 */
	private int loginTextWidth;
	private int loginTextHeight;
	private int privilegeWidth;
	private int privilegeHeight;
	private int levelWidth;
	private int levelHeight;

	private int numberWidth;
	private int numberHeight;

	private int nameWidth;
	private int nameHeight;

	private int riceWidth;
	private int riceHeight;

	private int lineHeight;

	public PersonHeadView(Context context) {
		this(context, null);
	}

	public PersonHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void showLoggedInViews() {
		loginHeadImage.setVisibility(View.VISIBLE);
		loginNameText.setVisibility(View.VISIBLE);
		numberText.setVisibility(View.VISIBLE);
		riceView.setVisibility(View.VISIBLE);
		levelText.setVisibility(View.VISIBLE);
		defaultHeadImage.setVisibility(View.GONE);
		loginText.setVisibility(View.GONE);
		loginPrivilegeText.setVisibility(View.GONE);
		bgImage.setBackgroundResource(R.color.white);
	}

	private void layoutRects() {
		// Relies on onMeasure having set viewHeight just before this call.
		int bottom = this.viewHeight;
		boundsRect.top = 0;
		boundsRect.left = 0;
		boundsRect.right = screenWidth;
		boundsRect.bottom = viewHeight;

		headRect.top = defaultMargin;
		headRect.left = defaultMargin;
		headRect.right = headRect.left + headWidth;
		headRect.bottom = headRect.top + headWidth;

		// Centres the login text and privilege text as a pair; with bottom 161 and heights 40 and
		// 30, the login text starts at 45 and the privilege text at 85.
		int textTempTop = (bottom - loginTextHeight - privilegeHeight) / 2;
		loginTextRect.left = headRect.right +defaultMargin;
		loginTextRect.right = loginTextRect.left + loginTextWidth;
		loginTextRect.top = textTempTop;
		loginTextRect.bottom = loginTextRect.top + loginTextHeight;

		privilegeTextRect.left = headRect.right +defaultMargin;
		privilegeTextRect.right = privilegeTextRect.left + privilegeWidth;
		privilegeTextRect.top = loginTextRect.bottom;
		privilegeTextRect.bottom = privilegeTextRect.top + privilegeHeight;

		// The logged-in head uses loginMargin on the left but defaultMargin on top, so it can sit
		// at a different x than the default head.
		loginHeadRect.top = defaultMargin;
		loginHeadRect.left = loginMargin;
		loginHeadRect.right = loginHeadRect.left + headWidth;
		loginHeadRect.bottom = loginHeadRect.top + headWidth;

		// Centres name plus level against the head's height; with headWidth 120 and heights 40 and
		// 30 this gives 25, so the name top is 25 + defaultMargin.
		int nameTemptTop =(headWidth - (nameHeight + levelHeight))/2;

		nameRect.left = loginHeadRect.right + loginMargin;
		nameRect.right = nameRect.left + nameWidth;
		nameRect.top = nameTemptTop + defaultMargin;
		nameRect.bottom = nameRect.top + nameHeight;

		// The level follows the name after half a margin and shares its bottom edge.
		levelRect.left = nameRect.right + defaultMargin/2;
		levelRect.right = levelRect.left + levelWidth;
		levelRect.bottom = nameRect.bottom;
		levelRect.top = levelRect.bottom - levelHeight;

		if (vipImage.getVisibility() ==View.VISIBLE) {
			vipRect.left = levelRect.right + paddingSmall;
			vipRect.right = vipRect.left + vipIconSize;
			vipRect.bottom = levelRect.bottom;
			vipRect.top = vipRect.bottom - vipIconOffset;
		}else {
			vipRect.left = levelRect.right ;
			vipRect.right = vipRect.left;
			vipRect.bottom = levelRect.bottom;
			vipRect.top = vipRect.bottom - vipIconOffset;
		}

		if (avVipImage.getVisibility() ==View.VISIBLE) {
			avVipRect.left = vipRect.right + paddingSmall;
			avVipRect.right = avVipRect.left + vipIconSize;
			avVipRect.bottom = levelRect.bottom;
			avVipRect.top = avVipRect.bottom - vipIconOffset;
		}else {
			avVipRect.left = vipRect.right;
			avVipRect.right = vipRect.left;
			avVipRect.bottom = levelRect.bottom;
			avVipRect.top = vipRect.bottom - vipIconOffset;
		}
		numberRect.top = nameRect.bottom;
		numberRect.left = nameRect.left;
		numberRect.right = numberRect.left + numberWidth;
		numberRect.bottom = numberRect.top + numberHeight;

		// The coin block is centred vertically and right-aligned, one default margin in from the
		// screen width.
		int riceTempTop = (bottom - riceHeight)/2;

		riceRect.top = riceTempTop;
		riceRect.bottom = riceRect.top + riceHeight;
		riceRect.right = boundsRect.right- defaultMargin;
		riceRect.left = riceRect.right - riceWidth;

		// One-pixel strip along the bottom edge for loginLine, which initViews sets to GONE.
		lineRect.bottom = bottom;
		lineRect.left = 0;
		lineRect.right = boundsRect.right;
		lineRect.top = bottom - lineHeight;

	}

	/**
	 * Puts the level after three spaces and styles only that part; for name "Ann" and level "Lv.5"
	 * the text is "Ann   Lv.5" and the span covers 6 to 10, sized 13 dip.
	 */
	private SpannableString buildLevelText(String name, String level) {
		int start = name.length() + 3;
		int end = start + level.length();
		SpannableString s = new SpannableString(name + "   " + level);
		s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.person_lv_color)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		s.setSpan(new AbsoluteSizeSpan(13, true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return s;
	}

	@Override
	public void initListeners(Context context) {
		Resources res = context.getResources();
		defaultMargin = (int) res.getDimension(R.dimen.person_login_head_default_margin);
		loginMargin = (int)res.getDimension(R.dimen.person_login_head_login_margin);
		headWidth = (int) res.getDimension(R.dimen.person_head_image_width);
		paddingSmall = (int)res.getDimension(R.dimen.padding_8_size);
	}

	@Override
	public void initRects(Context context) {
		boundsRect = new Rect();
		headRect = new Rect();
		loginTextRect = new Rect();
		privilegeTextRect = new Rect();
		loginHeadRect = new Rect();
		levelRect = new Rect();
		vipRect = new Rect();
		avVipRect = new Rect();
		numberRect = new Rect();
		nameRect = new Rect();
		lineRect = new Rect();
		riceRect = new Rect();
	}

	@Override
	public void initAttributes(Context context) {
		// Reads the display width, which becomes the measured width in every onMeasure, whatever
		// the parent's spec.
		WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		windowmanager.getDefaultDisplay().getMetrics(displaymetrics);
		this.screenWidth = displaymetrics.widthPixels;
		vipIconSize = (int) context.getResources().getDimension(R.dimen.size_20);
		vipIconOffset = vipIconSize;


	}

	@Override
	public void initViews(Context context) {
		setBackgroundColor(Color.WHITE);
		// Inflates straight into this view, so the children found below are its direct layout
		// children.
		LayoutInflater.from(context).inflate(R.layout.activity_person_head_view, this);

		bgImage = (ImageView) findViewById(R.id.person_head_bg);

		defaultHeadImage = (ImageView) findViewById(R.id.person_default_head_image);

		loginText = (TextView) findViewById(R.id.person_login_text);

		loginPrivilegeText = (TextView) findViewById(R.id.person_login_privilege_text);

		loginHeadImage = (ImageView) findViewById(R.id.person_login_head_image);

		levelText = (TextView) findViewById(R.id.person_level);

		vipImage = (ImageView) findViewById(R.id.iv_vip);

		avVipImage = (ImageView) findViewById(R.id.iv_av_vip);

		numberText = (TextView) findViewById(R.id.person_sysato);

		loginNameText = (TextView) findViewById(R.id.person_login_name_text);

		riceView = findViewById(R.id.person_rice);

		riceImage = (ImageView) findViewById(R.id.person_rice_image);

		riceText = (TextView) findViewById(R.id.person_rice_text);

		loginLine = (ImageView) findViewById(R.id.person_login_line);

		loginLine.setVisibility(View.GONE);

		defaultHeadImage.setImageResource(R.drawable.person_login_default_head);
		loginHeadImage.setImageResource(R.drawable.person_login_default_head);
		bgImage.setBackgroundColor(Color.WHITE);
		// After lookup the head and coin images get new ids: runtime-generated above SDK 17, fixed
		// resource ids otherwise; findViewById with their layout ids no longer finds them.
		if (Build.VERSION.SDK_INT > 17) {
			defaultHeadImage.setId(android.view.View.generateViewId());
			loginHeadImage.setId(android.view.View.generateViewId());
			riceImage.setId(android.view.View.generateViewId());
		} else {
			defaultHeadImage.setId(R.id.person_login_index);
			loginHeadImage.setId(R.id.person_change_head_index);
			riceImage.setId(R.id.person_charge_index);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutView(bgImage, boundsRect);
		layoutView(defaultHeadImage, headRect);
		layoutView(loginText, loginTextRect);
		layoutView(loginPrivilegeText, privilegeTextRect);
		layoutView(loginHeadImage, loginHeadRect);
		layoutView(loginNameText, nameRect);
		layoutView(levelText, levelRect);
		layoutView(vipImage, vipRect);
		layoutView(avVipImage,avVipRect);
		layoutView(numberText, numberRect);
		layoutView(riceView, riceRect);
		layoutView(loginLine, lineRect);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Text children are measured unconstrained, so long text keeps its full width and is not
		// clipped to the screen here.
		measureUnspecified(loginText);
		loginTextWidth = loginText.getMeasuredWidth();
		loginTextHeight = loginText.getMeasuredHeight();

		measureUnspecified(loginPrivilegeText);
		privilegeWidth = loginPrivilegeText.getMeasuredWidth();
		privilegeHeight = loginPrivilegeText.getMeasuredHeight();

		measureUnspecified(levelText);
		levelWidth = levelText.getMeasuredWidth();
		levelHeight = levelText.getMeasuredHeight();

		measureView(vipImage,vipIconSize,viewHeight);
		measureView(avVipImage,vipIconSize,viewHeight);

		measureUnspecified(numberText);
		numberWidth = numberText.getMeasuredWidth();
		numberHeight = numberText.getMeasuredHeight();

		measureUnspecified(loginNameText);
		nameWidth = loginNameText.getMeasuredWidth();
		nameHeight = loginNameText.getMeasuredHeight();

		measureUnspecified(riceView);
		riceWidth = riceView.getMeasuredWidth();
		riceHeight = riceView.getMeasuredHeight();

		lineHeight =1;

		// The extra pixel fits the one-pixel bottom line under the head and its two margins;
		// headWidth 120 with margin 20 gives 161.
		viewHeight = headWidth + defaultMargin*2 +1;

		layoutRects();

		setMeasuredDimension(screenWidth, viewHeight);
	}

	public void bindUser(String nick_name, String headImageUrl,
			int rice, int mLevel,
						 int number,boolean vip,boolean isAVVip) {

		// vipImage and avVipImage are set later in this method, not here.
		showLoggedInViews();

		loginHeadImage.setImageResource(R.drawable.person_login_default_head);
		ImageLoader.displayWithProcessor(headImageUrl, CircleTransform.getInstance(context), loginHeadImage,
				R.drawable.person_head_image_none);
		// An empty nick name leaves the name text as it was; the level is embedded in the name
		// text rather than set on levelText.
		if (!TextUtils.isEmpty(nick_name)) {
			String s = getResources().getString(R.string.person_lv_text, mLevel);
			loginNameText.setText(buildLevelText(nick_name, s));
		}
		vipImage.setVisibility(vip ? VISIBLE :GONE);
		avVipImage.setVisibility(isAVVip ?VISIBLE : GONE);
		// A number of -1 keeps the existing number text.
		if (number != -1) {
			numberText.setText(getResources().getString(R.string.person_sysato_text, number));
		}
		riceText.setText(getResources().getString(R.string.person_rice, rice));
		// Picks the coin icon by amount: below 100, 100 to 999, or 1000 and up; for example 250
		// uses person_sum_less.
		if (rice < 100) {
			riceImage.setImageResource(R.drawable.person_sum_none);
		} else if (rice < 1000) {
			riceImage.setImageResource(R.drawable.person_sum_less);
		} else {
			riceImage.setImageResource(R.drawable.person_sum_more);
		}
	}

	/**
	 * Also hides both VIP icons, which showLoggedInViews leaves to bindUser.
	 */
	public void showLoggedOutViews() {
		loginHeadImage.setVisibility(View.GONE);
		loginNameText.setVisibility(View.GONE);
		numberText.setVisibility(View.GONE);
		riceView.setVisibility(View.GONE);
		levelText.setVisibility(View.GONE);
		vipImage.setVisibility(View.GONE);
		avVipImage.setVisibility(View.GONE);
		defaultHeadImage.setVisibility(View.VISIBLE);
		loginText.setVisibility(View.VISIBLE);
		loginPrivilegeText.setVisibility(View.VISIBLE);

		bgImage.setBackgroundResource(R.drawable.list_item_selector);
	}
}
