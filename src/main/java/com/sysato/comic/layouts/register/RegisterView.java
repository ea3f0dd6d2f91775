/*
 * Lays out a registration form by hand as one centred column: logo, email field, its error label,
 * password field, confirm field, password error label, register button, dividing line, hint, and
 * two third-party login buttons side by side. onMeasure gives every child a fixed size, sums a
 * total height and fills one Rect per child, each placed from the bottom of an earlier Rect, and
 * onLayout only applies them. It also recomputes everything when either error label's measured
 * size changes. As a result, error text set through the exposed getters reflows the rows below it.
 */
package com.sysato.comic.layouts.register;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;

public class RegisterView extends BaseLayout {

    /**
     * One Rect per child, in this view's coordinates, written in onMeasure and read in onLayout.
     */
    private Rect logoRect;
    private Rect nameEditRect;
    private Rect registerBtnRect;
    private Rect pwdEditRect;
    private Rect dividingLineRect;
    private Rect loginHintRect;
    private Rect facebookLoginRect;
    private Rect googleLoginRect;
    private Rect nameErrorRect;
    private Rect pwdErrorRect;
    private Rect pwdConfirmRect;

    private ImageView logoView;
    private EditText nameEditView;
    private TextView nameErrorView;
    private EditText pwdEditView;
    private ImageView dividingLineView;
    private TextView loginHintView;
    private TextView facebookLoginView;
    private TextView googleLoginView;
    private ImageView registerBtnView;
    private EditText pwdConfirmView;
    private TextView pwdErrorView;

    private int logoPaddingTop;
    private int editPaddingTop;
    private int btnPaddingTop;
    private int linePaddingTop;
    private int hintPaddingTop;
    private int thirdPaddingTop;
    private int errorPaddingLeft;
    /**
     * Minimum width for both login buttons, loaded from resources.
     */
    private int signInBtnWidth;

    private int logoWidth;
    private int logoHeight;
    private int editWidth;
    private int editHeight;
    private int nameErrorWidth;
    private int nameErrorHeight;
    private int pwdErrorWidth;
    private int pwdErrorHeight;
    private int dividingLineWidth;
    private int dividingLineHeight;
    private int hintWidth;
    private int hintHeight;
    private int loginBtnWidth;
    private int loginBtnHeight;
    private int registerBtnWidth;
    private int registerBtnHeight;
    /**
     * Horizontal gap between the two login buttons, which straddle the centre line.
     */
    private int thirdPadding;

    public RegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the container itself take focus, in touch mode as well.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void layoutPwdErrorRect() {
        // The password error shares the name error's left inset and starts directly at the confirm
        // field's bottom, with no gap.
        pwdErrorRect.left = nameErrorRect.left;
        pwdErrorRect.right = pwdErrorRect.left + pwdErrorWidth;
        pwdErrorRect.top = pwdConfirmRect.bottom;
        pwdErrorRect.bottom = pwdErrorRect.top + pwdErrorHeight;
    }

    /**
     * This has a side effect: it re-measures both error labels and stores their new sizes, then
     * returns true when any width or height differs. Because || short-circuits, onMeasure calls it
     * only once screenWidth and viewHeight are both set.
     */
    private boolean errorSizeChanged() {
        int oldNameWidth = nameErrorWidth;
        int oldNameHeight = nameErrorHeight;
        int oldPwdWidth = pwdErrorWidth;
        int oldPwdHeight = pwdErrorHeight;
        measureNameError();
        measurePwdError();
        return oldNameWidth != nameErrorWidth || oldNameHeight != nameErrorHeight
                || oldPwdWidth != pwdErrorWidth || oldPwdHeight != pwdErrorHeight;
    }

    private void measurePwdError() {
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        pwdErrorView.measure(widthSpec, heightSpec);
        pwdErrorWidth = pwdErrorView.getMeasuredWidth();
        pwdErrorHeight = pwdErrorView.getMeasuredHeight();
    }

    private void layoutPwdEditRect() {
        pwdEditRect.left = nameEditRect.left;
        pwdEditRect.right = nameEditRect.right;
        // There is no padding here: the password field starts at the bottom of the name error row,
        // so that row's height serves as the gap.
        pwdEditRect.top = nameErrorRect.bottom;
        pwdEditRect.bottom = pwdEditRect.top + editHeight;
    }

    private void layoutRegisterBtnRect() {
        registerBtnRect.left = (screenWidth - registerBtnWidth) >> 1;
        registerBtnRect.right = registerBtnRect.left + registerBtnWidth;
        // The gap is counted from the password error label, so a taller error text pushes the
        // button and everything below it down.
        registerBtnRect.top = pwdErrorRect.bottom + btnPaddingTop;
        registerBtnRect.bottom = registerBtnRect.top + registerBtnHeight;
    }


    private void loadRegisterBtnSize() {
        // Uses the ImageView drawable's intrinsic size as the button size.
        Drawable logoDrawable = registerBtnView.getDrawable();
        registerBtnWidth = logoDrawable.getIntrinsicWidth();
        registerBtnHeight = logoDrawable.getIntrinsicHeight();
    }

    /**
     * Each child is first sized from a drawable, a share of the screen width or an unspecified
     * measure, then measured again with EXACTLY specs of that size, so measured sizes match the
     * Rects. computeEditSize must run before the three edit fields are measured.
     */
    private void measureAllViews() {
        loadLogoSize();
        logoView.measure(MeasureSpec.makeMeasureSpec(logoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(logoHeight, MeasureSpec.EXACTLY));
        computeEditSize();
        nameEditView.measure(MeasureSpec.makeMeasureSpec(editWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(editHeight, MeasureSpec.EXACTLY));
        pwdEditView.measure(MeasureSpec.makeMeasureSpec(editWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(editHeight, MeasureSpec.EXACTLY));
        pwdConfirmView.measure(MeasureSpec.makeMeasureSpec(editWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(editHeight, MeasureSpec.EXACTLY));
        measureNameError();
        nameErrorView.measure(
                MeasureSpec.makeMeasureSpec(nameErrorWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(nameErrorHeight, MeasureSpec.EXACTLY));
        measurePwdError();
        pwdErrorView.measure(
                MeasureSpec.makeMeasureSpec(pwdErrorWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(pwdErrorHeight, MeasureSpec.EXACTLY));
        loadRegisterBtnSize();
        registerBtnView.measure(MeasureSpec.makeMeasureSpec(registerBtnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(registerBtnHeight, MeasureSpec.EXACTLY));
        loadDividingLineSize();
        dividingLineView.measure(MeasureSpec.makeMeasureSpec(dividingLineWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dividingLineHeight, MeasureSpec.EXACTLY));
        measureLoginHint();
        loginHintView.measure(MeasureSpec.makeMeasureSpec(hintWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(hintHeight, MeasureSpec.EXACTLY));
        measureLoginButtons();
        facebookLoginView.measure(MeasureSpec.makeMeasureSpec(loginBtnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(loginBtnHeight, MeasureSpec.EXACTLY));
        googleLoginView.measure(MeasureSpec.makeMeasureSpec(loginBtnWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(loginBtnHeight, MeasureSpec.EXACTLY));
    }

    private void measureLoginButtons() {
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        facebookLoginView.measure(widthSpec, heightSpec);
        googleLoginView.measure(widthSpec, heightSpec);
        // Example: a sign-in width of 280 with Facebook at 250 and Google at 310 gives a shared
        // width of 310.
        int fbWidth = facebookLoginView.getMeasuredWidth();
        int googleWidth = googleLoginView.getMeasuredWidth();
        // Both buttons share the same width, at least the sign-in button width
        loginBtnWidth = Math.max(signInBtnWidth, Math.max(fbWidth, googleWidth));

        int fbHeight = facebookLoginView.getMeasuredHeight();
        int googleHeight = googleLoginView.getMeasuredHeight();
        // Taking the taller height as well gives both buttons the same size.
        loginBtnHeight = Math.max(fbHeight, googleHeight);
    }

    private void computeEditSize() {
        // Example: a 1080 px screen gives 756 px; the cast drops any fraction.
        editWidth = (int) (screenWidth * 0.7f);
        // The height is the intrinsic height of the name field's background, and all three edit
        // fields use it.
        editHeight = nameEditView.getBackground().getIntrinsicHeight();
    }

    private void layoutNameErrorRect() {
        // Inset from the field's left edge by errorPaddingLeft; the label sits directly under the
        // field with no gap.
        nameErrorRect.left = nameEditRect.left + errorPaddingLeft;
        nameErrorRect.right = nameErrorRect.left + nameErrorWidth;
        nameErrorRect.top = nameEditRect.bottom;
        nameErrorRect.bottom = nameErrorRect.top + nameErrorHeight;
    }

    private void measureNameError() {
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        nameErrorView.measure(widthSpec, heightSpec);
        nameErrorWidth = nameErrorView.getMeasuredWidth();
        nameErrorHeight = nameErrorView.getMeasuredHeight();
    }

    private void layoutNameEditRect() {
        nameEditRect.left = (screenWidth - editWidth) >> 1;
        nameEditRect.right = nameEditRect.left + editWidth;
        nameEditRect.top = logoRect.bottom + editPaddingTop;
        nameEditRect.bottom = nameEditRect.top + editHeight;
    }

    private void layoutFacebookLoginRect() {
        // The two buttons straddle the centre with a gap of thirdPadding. Example: screenWidth
        // 1080, gap 40 and width 300 give a left edge of 1040 / 2 - 300 = 220 and a right edge of
        // 520, while the Google button starts at 1120 / 2 = 560.
        int left = (screenWidth - thirdPadding) / 2;
        facebookLoginRect.left = left - loginBtnWidth;
        facebookLoginRect.right = facebookLoginRect.left + loginBtnWidth;
        facebookLoginRect.top = loginHintRect.bottom + thirdPaddingTop;
        facebookLoginRect.bottom = facebookLoginRect.top + loginBtnHeight;
    }

    private void layoutGoogleLoginRect() {
        // Mirrors the Facebook button, starting half the gap to the right of centre.
        googleLoginRect.left = (screenWidth + thirdPadding) / 2;
        googleLoginRect.right = googleLoginRect.left + loginBtnWidth;
        googleLoginRect.top = loginHintRect.bottom + thirdPaddingTop;
        googleLoginRect.bottom = googleLoginRect.top + loginBtnHeight;
    }

    private void layoutLoginHintRect() {
        loginHintRect.left = (screenWidth - hintWidth) >> 1;
        loginHintRect.right = loginHintRect.left + hintWidth;
        loginHintRect.top = dividingLineRect.bottom + hintPaddingTop;
        loginHintRect.bottom = loginHintRect.top + hintHeight;
    }

    private void measureLoginHint() {
        loginHintView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        hintWidth = loginHintView.getMeasuredWidth();
        hintHeight = loginHintView.getMeasuredHeight();
    }

    private void layoutDividingLineRect() {
        dividingLineRect.left = (screenWidth - dividingLineWidth) >> 1;
        dividingLineRect.right = dividingLineRect.left + dividingLineWidth;
        // The gap is counted from the register button's bottom, so this Rect must be laid out
        // after registerBtnRect.
        dividingLineRect.top = registerBtnRect.bottom + linePaddingTop;
        dividingLineRect.bottom = dividingLineRect.top + dividingLineHeight;
    }

    private void loadDividingLineSize() {
        Drawable logoDrawable = dividingLineView.getDrawable();
        dividingLineWidth = logoDrawable.getIntrinsicWidth();
        dividingLineHeight = logoDrawable.getIntrinsicHeight();
    }

    private void layoutLogoRect() {
        logoRect.left = (screenWidth - logoWidth) >> 1;
        logoRect.right = logoRect.left + logoWidth;
        logoRect.top = logoPaddingTop;
        logoRect.bottom = logoRect.top + logoHeight;
    }

    private void loadLogoSize() {
        Drawable logoDrawable = logoView.getDrawable();
        logoWidth = logoDrawable.getIntrinsicWidth();
        logoHeight = logoDrawable.getIntrinsicHeight();
    }

    private void layoutPwdConfirmRect() {
        pwdConfirmRect.left = nameEditRect.left;
        pwdConfirmRect.right = nameEditRect.right;
        // Leaves an empty band of nameErrorHeight between the password and confirm fields, the
        // same height as the error row under the name field.
        pwdConfirmRect.top = pwdEditRect.bottom + nameErrorHeight;
        pwdConfirmRect.bottom = pwdConfirmRect.top + editHeight;
    }

    @Override
    public void initListeners(Context context){
        Resources resources=context.getResources();
        logoPaddingTop = (int) resources.getDimension(R.dimen.register_logo_padding_top);
        editPaddingTop = (int) resources.getDimension(R.dimen.register_edit_padding_top);
        btnPaddingTop = (int) resources.getDimension(R.dimen.register_btn_padding_top);
        linePaddingTop = (int) resources.getDimension(R.dimen.register_line_padding_top);
        hintPaddingTop = (int) resources.getDimension(R.dimen.register_hint_padding_top);
        thirdPaddingTop = (int) resources.getDimension(R.dimen.register_third_padding_top);
        thirdPadding = (int) resources.getDimension(R.dimen.register_third_padding);
        errorPaddingLeft = (int) resources.getDimension(R.dimen.register_error_padding_left);
        signInBtnWidth = (int) resources.getDimension(R.dimen.sign_in_btn_width);
    }

    @Override
    public void initRects(Context context){
        logoRect = new Rect();
        registerBtnRect = new Rect();
        dividingLineRect = new Rect();
        facebookLoginRect = new Rect();
        googleLoginRect = new Rect();
        nameEditRect = new Rect();
        pwdEditRect = new Rect();
        pwdConfirmRect = new Rect();
        loginHintRect = new Rect();
        nameErrorRect = new Rect();
        pwdErrorRect = new Rect();
    }

    @Override
    public void initAttributes(Context context){
        // screenWidth comes from the display width, not from the measure spec. Since this makes it
        // non-zero, the onMeasure guard depends on viewHeight and the error label sizes.
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        window.getDefaultDisplay().getMetrics(dm);
        int vRealWidth = dm.widthPixels;
        screenWidth = vRealWidth;
    }

    @Override
    public void initViews(Context context){
        LayoutInflater.from(context).inflate(R.layout.activity_register_content_view, this);
        logoView = (ImageView) findViewById(R.id.logo_view);
        loadImageBitmap(R.drawable.account_logo, logoView);
        registerBtnView = (ImageView) findViewById(R.id.register_btn_view);
        dividingLineView = (ImageView) findViewById(R.id.dividing_line_view);
        loadImageBitmap(R.drawable.login_dividing_line, dividingLineView);
        facebookLoginView = (TextView) findViewById(R.id.facebook_login_view);
        googleLoginView = (TextView) findViewById(R.id.google_login_view);
        // The medium typeface is applied to the two login buttons only when create returns a
        // non-null typeface.
        Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        if (medium != null) {
            facebookLoginView.setTypeface(medium);
            googleLoginView.setTypeface(medium);
        }
        nameEditView = (EditText) findViewById(R.id.regist_email_view);
        pwdEditView = (EditText) findViewById(R.id.register_password_view);
        pwdConfirmView = (EditText) findViewById(R.id.register_confirm_password_view);
        nameErrorView = (TextView) findViewById(R.id.email_error_hint_view);
        pwdErrorView = (TextView) findViewById(R.id.password_error_hint_view);
        loginHintView = (TextView) findViewById(R.id.login_hint_view);
    }

    /**
     * The getters let the owner read input and set error text; error text that changes a label's
     * measured size makes the next onMeasure rebuild every Rect.
     */
    public final EditText getNameEditView() {
        return nameEditView;
    }

    public final TextView getNameErrorView() {
        return nameErrorView;
    }

    public final EditText getPwdConfirmView() {
        return pwdConfirmView;
    }

    public final EditText getPwdEditView() {
        return pwdEditView;
    }

    public final TextView getPwdErrorView() {
        return pwdErrorView;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        logoView.layout(logoRect.left, logoRect.top, logoRect.right, logoRect.bottom);
        nameEditView.layout(nameEditRect.left, nameEditRect.top, nameEditRect.right, nameEditRect.bottom);
        pwdEditView.layout(pwdEditRect.left, pwdEditRect.top, pwdEditRect.right, pwdEditRect.bottom);
        pwdConfirmView.layout(pwdConfirmRect.left, pwdConfirmRect.top, pwdConfirmRect.right, pwdConfirmRect.bottom);
        registerBtnView.layout(registerBtnRect.left, registerBtnRect.top, registerBtnRect.right, registerBtnRect.bottom);
        dividingLineView.layout(dividingLineRect.left, dividingLineRect.top, dividingLineRect.right, dividingLineRect.bottom);
        loginHintView.layout(loginHintRect.left, loginHintRect.top, loginHintRect.right, loginHintRect.bottom);
        facebookLoginView.layout(facebookLoginRect.left, facebookLoginRect.top, facebookLoginRect.right, facebookLoginRect.bottom);
        googleLoginView.layout(googleLoginRect.left, googleLoginRect.top, googleLoginRect.right, googleLoginRect.bottom);
        nameErrorView.layout(nameErrorRect.left, nameErrorRect.top, nameErrorRect.right, nameErrorRect.bottom);
        pwdErrorView.layout(pwdErrorRect.left, pwdErrorRect.top, pwdErrorRect.right, pwdErrorRect.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes and positions are computed once, and again when an error label changes size
        if (screenWidth == 0 || viewHeight == 0 || errorSizeChanged()) {
            measureAllViews();
            // Reserves three edit rows and three rows of nameErrorHeight: one under the name
            // field, one before the confirm field and one for the password error. The paddings and
            // the remaining children are added on top.
            viewHeight = logoPaddingTop + logoHeight + editPaddingTop + editHeight * 3 + nameErrorHeight * 3 + btnPaddingTop
            + registerBtnHeight + linePaddingTop + dividingLineHeight + hintPaddingTop + hintHeight + thirdPaddingTop
            + loginBtnHeight;
            // The order is required: each step reads the bottom of a Rect set by an earlier step,
            // so moving a call would place a child from stale coordinates.
            layoutLogoRect();
            layoutNameEditRect();
            layoutNameErrorRect();
            layoutPwdEditRect();
            layoutPwdConfirmRect();
            layoutPwdErrorRect();
            layoutRegisterBtnRect();
            layoutDividingLineRect();
            layoutLoginHintRect();
            layoutFacebookLoginRect();
            layoutGoogleLoginRect();
        }

        // The width is always the display width from initAttributes, whatever the parent's spec
        // offers.
        setMeasuredDimension(screenWidth, viewHeight);
    }

    /**
     * These listeners go straight to the child views, so any of them can be set once initViews has
     * run.
     */
    public final void setLoginFbClickListener(View.OnClickListener listener) {
        facebookLoginView.setOnClickListener(listener);
    }

    public final void setLoginGoogleClickListener(View.OnClickListener listener) {
        googleLoginView.setOnClickListener(listener);
    }

    public final void setRegisterClickListener(View.OnClickListener listener) {
        registerBtnView.setOnClickListener(listener);
    }

}
