/*
 * Builds a login screen by inflating a content layout into this container and positioning every
 * child by hand. The four init overrides read dimension resources, display metrics, child views
 * and bounds rectangles. All four must have run before the first measure pass, because onMeasure
 * reads their results without null checks. The first measure pass sizes each child, sums the
 * vertical stack into the view height and fills one Rect per child. Later passes reuse those
 * cached values, and onLayout places each child at its stored Rect.
 */
package com.sysato.comic.layouts.login;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

/**
 * 登录界面
 */
public class LoginView extends BaseLayout {

    /**
     * Pixel sizes and gaps, either read from dimension resources, measured from children or
     * derived from the screen width; each stays zero until initListeners and the first measure
     * pass fill it.
     */
    private int viewPaddingLeft;
    private int viewPaddingTop;
    private int viewPaddingRight;
    private int nameViewPaddingTop;
    private int nameViewWidth;
    private int nameViewHeight;
    private int pwdViewPaddingTop;
    private int pwdViewWidth;
    private int pwdViewHeight;
    private int loginBtnWidth;
    private int loginBtnHeight;
    private int createWidth;
    private int createHeight;
    private int btnPaddingLeft;
    private int dividingWidth;
    private int dividingHeight;
    private int bgHeight;
    private int bgWidth;

    private int createPaddingTop;
    private int dividingPaddingTop;
    private int thirdPaddingTop;
    private int thirdPadding;
    private int fbGoogleHeight;
    private int fbGoogleWidth;
    private int hintPaddingTop;
    private int hintWidth;
    private int hintHeight;

    private int logoWidth;
    private int logoHeight;

    /**
     * One rectangle per child in this view's own coordinates; allocated in initRects, filled by
     * the layoutXxxBounds helpers during the first measure and read by onLayout.
     */
    private Rect logoBounds;
    private Rect nameBounds;
    private Rect pwdBounds;
    private Rect bgBounds;
    private Rect loginBtnBounds;
    private Rect createBounds;
    private Rect dividingBounds;
    private Rect hintBounds;
    private Rect fbBounds;
    private Rect googleBounds;

    private ImageView bgView;
    private ImageView logoView, loginBtnView;
    private EditText nameView, pwdView;
    private TextView createAccountView, fbView, googleView, hintView;
    private ImageView dividingView;

    private int signInBtnWidth;

    /**
     * Filled in initAttributes; onMeasure uses its heightPixels as the minimum view height.
     */
    private DisplayMetrics displayMetrics;

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Being focusable in touch mode lets the container itself hold focus.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.BLACK);
    }

    @Override
    public void initListeners(Context context) {
        // Reads the gaps, side padding and sign-in width used by the measure and layout helpers;
        // getDimension returns pixels for the current density, and the casts drop any fraction.
        Resources res = context.getResources();
        nameViewPaddingTop = (int) res.getDimension(R.dimen.login_edit_name_padding_top);
        pwdViewPaddingTop = (int) res.getDimension(R.dimen.login_edit_pwd_padding_top);
        createPaddingTop = (int) res.getDimension(R.dimen.login_create_padding_top);
        dividingPaddingTop = (int) res.getDimension(R.dimen.login_dividing_padding_top);

        viewPaddingLeft = (int) res.getDimension(R.dimen.login_view_padding_left);
        btnPaddingLeft = (int) res.getDimension(R.dimen.login_btn_padding_left);
        // The right padding mirrors the left, so the fields and the divider are inset equally on
        // both sides.
        viewPaddingRight = viewPaddingLeft;
        viewPaddingTop = (int) res.getDimension(R.dimen.login_view_padding_top);

        thirdPaddingTop = (int) res.getDimension(R.dimen.login_third_padding_top);
        thirdPadding = (int) res.getDimension(R.dimen.login_third_padding);

        hintPaddingTop = (int) res.getDimension(R.dimen.login_hint_padding_top);
        signInBtnWidth = (int) res.getDimension(R.dimen.sign_in_btn_width);
    }

    @Override
    public void initRects(Context context) {
        logoBounds = new Rect();
        nameBounds = new Rect();
        pwdBounds = new Rect();
        loginBtnBounds = new Rect();
        createBounds = new Rect();
        hintBounds = new Rect();
        dividingBounds = new Rect();
        fbBounds = new Rect();
        googleBounds = new Rect();
        bgBounds = new Rect();
    }

    @Override
    public void initAttributes(Context context) {
        // Takes the default display's size in pixels; screenWidth becomes this view's measured
        // width whatever width spec the parent passes.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
    }

    @Override
    public void initViews(Context context) {
        // Inflating with this view as root adds the layout's children directly to it, so the
        // lookups below find them as direct children.
        LayoutInflater.from(context).inflate(R.layout.activity_login_content_view, this);

        logoView = (ImageView) findViewById(R.id.login_logo_view);
        loadImageBitmap(R.drawable.account_logo, logoView);

        nameView = (EditText) findViewById(R.id.login_name_edit_view);
        pwdView = (EditText) findViewById(R.id.login_pwd_edit_view);
        loginBtnView = (ImageView) findViewById(R.id.login_btn_view);

        createAccountView = (TextView) findViewById(R.id.login_create_account_view);

        dividingView = (ImageView) findViewById(R.id.login_dividing_view);
        loadImageBitmap(R.drawable.login_dividing_line, dividingView);

        fbView = (TextView) findViewById(R.id.login_fb_view);
        googleView = (TextView) findViewById(R.id.login_google_view);
        // Both sign-in buttons share the medium sans-serif face when one is returned.
        Typeface font = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        if (font != null) {
            fbView.setTypeface(font);
            googleView.setTypeface(font);
        }

        hintView = (TextView) findViewById(R.id.login_hint_view);
        bgView = (ImageView) findViewById(R.id.login_bg_view);
        loadImageBitmap(R.drawable.login_bg, bgView);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children go to the rectangles computed while measuring; the l, t, r and b arguments are
        // not used, so positions are relative to this view's top-left corner.
        logoView.layout(logoBounds.left, logoBounds.top, logoBounds.right, logoBounds.bottom);
        nameView.layout(nameBounds.left, nameBounds.top, nameBounds.right, nameBounds.bottom);
        pwdView.layout(pwdBounds.left, pwdBounds.top, pwdBounds.right, pwdBounds.bottom);
        loginBtnView.layout(loginBtnBounds.left, loginBtnBounds.top, loginBtnBounds.right, loginBtnBounds.bottom);
        createAccountView.layout(createBounds.left, createBounds.top, createBounds.right, createBounds.bottom);
        dividingView.layout(dividingBounds.left, dividingBounds.top, dividingBounds.right, dividingBounds.bottom);
        hintView.layout(hintBounds.left, hintBounds.top, hintBounds.right, hintBounds.bottom);
        fbView.layout(fbBounds.left, fbBounds.top, fbBounds.right, fbBounds.bottom);
        googleView.layout(googleBounds.left, googleBounds.top, googleBounds.right, googleBounds.bottom);
        bgView.layout(bgBounds.left, bgBounds.top, bgBounds.right, bgBounds.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measuring and bounds work runs only while either cached size is zero; once
        // viewHeight is set, later passes go straight to setMeasuredDimension and ignore the
        // parent's specs, so children keep their first sizes even if their text or images change.
        if (screenWidth == 0 || viewHeight == 0) {
            measureAllViews();

            // Height of the vertical stack from the top padding down to the sign-in buttons;
            // paddings totalling 600 plus child heights totalling 900 give 1500.
            viewHeight = viewPaddingTop + logoHeight + nameViewPaddingTop +
                    nameViewHeight + pwdViewPaddingTop + pwdViewHeight +
                    createPaddingTop + createHeight +
                    dividingPaddingTop + dividingHeight +
                    hintPaddingTop + hintHeight + fbGoogleHeight + thirdPaddingTop;

            // Clamps to the screen height, so on a 1920-pixel-tall display a sum of 1500 becomes
            // 1920.
            if (viewHeight < displayMetrics.heightPixels) {
                viewHeight = displayMetrics.heightPixels;
            }

            // Order matters: name reads logoBounds.bottom, password, login button and
            // create-account read the rows above them, the divider reads bgBounds.bottom, the hint
            // reads the divider, and both sign-in buttons read the hint.
            layoutLogoBounds();
            layoutBgBounds();
            layoutNameBounds();
            layoutPwdBounds();
            layoutLoginBtnBounds();
            layoutCreateBounds();
            layoutDividingBounds();
            layoutHintBounds();
            layoutFbBounds();
            layoutGoogleBounds();
        }
        setMeasuredDimension(screenWidth, viewHeight);
    }

    /**
     * The background covers the full width from the top-left corner, with the height set by
     * computeBgSize.
     */
    private void layoutBgBounds() {
        bgBounds.left = 0;
        bgBounds.right = bgBounds.left + bgWidth;
        bgBounds.top = 0;
        bgBounds.bottom = bgBounds.top + bgHeight;
    }

    private void layoutLogoBounds() {
        // Centres the logo horizontally: a 1080 screen and a 300-wide logo give left 390 and right
        // 690.
        logoBounds.left = (screenWidth - logoWidth) >> 1;
        logoBounds.right = logoBounds.left + logoWidth;
        logoBounds.top = viewPaddingTop;
        logoBounds.bottom = logoBounds.top + logoHeight;
    }

    private void layoutNameBounds() {
        nameBounds.left = viewPaddingLeft;
        nameBounds.right = nameBounds.left + nameViewWidth;
        // The name field starts below the logo at the left padding; its width leaves room for the
        // login button on its right.
        nameBounds.top = logoBounds.bottom + nameViewPaddingTop;
        nameBounds.bottom = nameBounds.top + nameViewHeight;
    }

    private void layoutPwdBounds() {
        pwdBounds.left = nameBounds.left;
        pwdBounds.right = nameBounds.right;
        pwdBounds.top = nameBounds.bottom + pwdViewPaddingTop;
        pwdBounds.bottom = pwdBounds.top + pwdViewHeight;
    }

    private void layoutLoginBtnBounds() {
        // The top sits half the button height above the middle of the name/password gap. A name
        // bottom of 500, gap of 40 and height of 120 give a top of 460.
        loginBtnBounds.top = nameBounds.bottom + (pwdViewPaddingTop >> 1) - (loginBtnHeight >> 1);
        loginBtnBounds.bottom = loginBtnBounds.top + loginBtnHeight;
        // The right edge sits at the right padding. Because measureNameView took loginBtnWidth
        // plus btnPaddingLeft out of the field width, the gap between field and button equals
        // btnPaddingLeft: a field ending at 880 and a 120-wide button ending at 1020 leave a gap
        // of 20.
        loginBtnBounds.right = screenWidth - viewPaddingRight;
        loginBtnBounds.left = loginBtnBounds.right - loginBtnWidth;
    }

    private void layoutCreateBounds() {
        createBounds.left = nameBounds.left;
        createBounds.right = createBounds.left + createWidth;
        // Left-aligned with the fields, just below the password field.
        createBounds.top = pwdBounds.bottom + createPaddingTop;
        createBounds.bottom = createBounds.top + createHeight;
    }

    private void layoutDividingBounds() {
        dividingBounds.left = (screenWidth - dividingWidth) >> 1;
        dividingBounds.right = dividingBounds.left + dividingWidth;
        // Placed relative to the background's bottom edge rather than to the create-account link,
        // so it moves with the background height.
        dividingBounds.top = bgBounds.bottom + dividingPaddingTop;
        dividingBounds.bottom = dividingBounds.top + dividingHeight;
    }

    private void layoutHintBounds() {
        // The hint is centred horizontally below the divider.
        hintBounds.left = (screenWidth - hintWidth) >> 1;
        hintBounds.right = hintBounds.left + hintWidth;
        hintBounds.top = dividingBounds.bottom + hintPaddingTop;
        hintBounds.bottom = hintBounds.top + hintHeight;
    }

    private void layoutFbBounds() {
        // The two buttons sit on either side of a centred gap of thirdPadding: with a 1080 screen,
        // a gap of 40 and a width of 400, fbView spans 120 to 520 and googleView spans 560 to 960.
        fbBounds.left = (screenWidth - thirdPadding) / 2 - fbGoogleWidth;
        fbBounds.right = fbBounds.left + fbGoogleWidth;
        fbBounds.top =hintBounds.bottom + thirdPaddingTop;
        fbBounds.bottom = fbBounds.top + fbGoogleHeight;
    }

    private void layoutGoogleBounds() {
        googleBounds.left = (screenWidth + thirdPadding) / 2;
        googleBounds.right = googleBounds.left + fbGoogleWidth;
        googleBounds.top = hintBounds.bottom + thirdPaddingTop;
        googleBounds.bottom = googleBounds.top + fbGoogleHeight;
    }

    private void measureAllViews() {
        // Each child is first measured unconstrained to find its natural size, then measured again
        // with EXACTLY specs so its measured size matches the rectangle it gets in onLayout.
        measureLogo();
        logoView.measure(MeasureSpec.makeMeasureSpec(logoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(logoHeight, MeasureSpec.EXACTLY));

        // The login button must be measured before measureNameView, which subtracts loginBtnWidth
        // from the field width.
        measureLoginBtn();
        loginBtnView.measure(MeasureSpec.makeMeasureSpec(loginBtnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(loginBtnHeight, MeasureSpec.EXACTLY));

        measureNameView();
        nameView.measure(MeasureSpec.makeMeasureSpec(nameViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(nameViewHeight, MeasureSpec.EXACTLY));
        pwdView.measure(MeasureSpec.makeMeasureSpec(pwdViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pwdViewHeight, MeasureSpec.EXACTLY));

        measureCreateAccount();
        createAccountView.measure(MeasureSpec.makeMeasureSpec(createWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(createHeight, MeasureSpec.EXACTLY));

        // The divider and background sizes come from the screen width, not from the children's
        // content.
        computeDividingSize();
        dividingView.measure(MeasureSpec.makeMeasureSpec(dividingWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dividingHeight, MeasureSpec.EXACTLY));

        measureFbAndGoogle();
        fbView.measure(MeasureSpec.makeMeasureSpec(fbGoogleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fbGoogleHeight, MeasureSpec.EXACTLY));
        googleView.measure(MeasureSpec.makeMeasureSpec(fbGoogleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fbGoogleHeight, MeasureSpec.EXACTLY));

        measureHint();
        hintView.measure(MeasureSpec.makeMeasureSpec(hintWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(hintHeight, MeasureSpec.EXACTLY));

        computeBgSize();
        bgView.measure(MeasureSpec.makeMeasureSpec(bgWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bgHeight, MeasureSpec.EXACTLY));
    }

    private void computeBgSize() {
        bgWidth = screenWidth;
        // Integer arithmetic keeps a 640:736 width-to-height ratio and truncates: a 1080-wide
        // screen gives 1242.
        bgHeight = bgWidth * 736 / 640;
    }

    private void computeDividingSize() {
        dividingWidth = screenWidth - viewPaddingLeft - viewPaddingRight;
        // The width spans the space between the side paddings, and the height keeps a 564:16
        // ratio, truncated: 1080 minus 60 and 60 gives 960 wide and 27 high.
        dividingHeight = dividingWidth * 16 / 564;
    }

    private void measureLogo() {
        logoView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        logoWidth = logoView.getMeasuredWidth();
        logoHeight = logoView.getMeasuredHeight();
    }

    private void measureNameView() {
        // For example, 1080 minus 60 and 60 of padding, a 120 button and a 20 gap gives 820; only
        // the height comes from measuring the field, and the password field copies both values.
        nameViewWidth = screenWidth - viewPaddingLeft - viewPaddingRight
                - loginBtnWidth - btnPaddingLeft;
        nameView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        nameViewHeight = nameView.getMeasuredHeight();
        pwdViewWidth = nameViewWidth;
        pwdViewHeight = nameViewHeight;
    }

    private void measureLoginBtn() {
        loginBtnView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        loginBtnWidth = loginBtnView.getMeasuredWidth();
        loginBtnHeight = loginBtnView.getMeasuredHeight();
    }

    private void measureCreateAccount() {
        createAccountView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        createWidth = createAccountView.getMeasuredWidth();
        createHeight = createAccountView.getMeasuredHeight();
    }

    private void measureHint() {
        hintView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        hintWidth = hintView.getMeasuredWidth();
        hintHeight = hintView.getMeasuredHeight();
    }

    private void measureFbAndGoogle() {
        fbView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        googleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Both buttons get one shared size: the widest of the two natural widths and the sign-in
        // width resource, with the taller natural height. Natural widths of 350 and 380 with a
        // resource of 400 give 400.
        fbGoogleWidth = Math.max(signInBtnWidth, Math.max(fbView.getMeasuredWidth(), googleView.getMeasuredWidth()));
        fbGoogleHeight = Math.max(fbView.getMeasuredHeight(), googleView.getMeasuredHeight());
    }

    /**
     * These getters return the children found in initViews and are null before it runs.
     */
    public final TextView getFbView() {
        return fbView;
    }

    public final TextView getGoogleView() {
        return googleView;
    }

    public final ImageView getLoginBtnView() {
        return loginBtnView;
    }

    public final EditText getNameView() {
        return nameView;
    }

    public final EditText getPwdView() {
        return pwdView;
    }
}
