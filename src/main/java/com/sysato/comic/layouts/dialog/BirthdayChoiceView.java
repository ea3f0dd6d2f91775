/*
 * Shows a date picker with three wheels for year, month and day under a title, with cancel and
 * confirm buttons at the bottom right. The year wheel lists the current year and the 99 years
 * before it, newest first. The month wheel lists 1 to 12. Once bindListeners has run, the day
 * wheel is rebuilt from Calendar when the month changes, or when the year changes while February
 * is selected. The padding and minimum button width read in initListeners feed the first
 * onMeasure, which works out every child rectangle once; onLayout then applies those cached
 * rectangles. getChoiceResult reads the three shared lists at the wheels' current positions.
 */
package com.sysato.comic.layouts.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.view.wheelview.adapter.ArrayWheelAdapter;
import com.sysato.comic.view.wheelview.widget.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BirthdayChoiceView extends BaseLayout {
    private ImageView backgroundView;
    private TextView titleView;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private TextView sureView;
    private TextView cancelView;

    /**
     * These lists are the same instances handed to the wheels, so indexing one by its wheel's
     * current position gives that wheel's visible value; the build methods clear and refill them
     * rather than replace them.
     */
    private List<String> years;
    private List<String> months;
    private List<String> days;

    private int wheelWidth;
    private int wheelHeight;
    private int sureWidth;
    private int sureHeight;
    private int cancelWidth;
    private int cancelHeight;
    private int titleWidth;
    private int titleHeight;
    private int contentWidth;
    private int contentHeight;
    private int dialogPadding;
    private int minButtonWidth;
    /**
     * Filled once in onMeasure and reused by onLayout on every later pass.
     */
    private Rect backgroundRect;
    private Rect yearRect;
    private Rect monthRect;
    private Rect dayRect;
    private Rect sureRect;
    private Rect cancelRect;
    private Rect titleRect;

    /**
     * Month is 1-based here and is shifted to Calendar's 0-based field. The day is pinned to 1,
     * which is valid in every month, before the month length is read; for example, (2024, 2) sets
     * 2024-02-01 and returns 29.
     */
    private int daysInMonth(int year, int month){
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Clamps a position into the current day list, so a position left over from a longer month
     * lands on the new last day.
     */
    private void setDaySelection(int day) {
        if (day < 0) {
            dayWheel.setSelection(0);
        } else if(day >= days.size()){
            dayWheel.setSelection(days.size() - 1);
        } else {
            dayWheel.setSelection(day);
        }
    }

    /**
     * Keeps the selected day across the rebuild. With day 31 (position 30) selected and April
     * chosen, the list shrinks to 30 entries and setDaySelection moves the selection to position
     * 29, which is day 30.
     */
    private void updateDays(int year, int month) {
        int lastDay = dayWheel.getCurrentPosition();
        dayWheel.resetWheelData(buildDays(year, month));
        setDaySelection(lastDay);
    }

    // build the days of per month.
    private List<String> buildDays(int year, int month) {
        // Fills the list with "1" up to the month's length, without zero padding, so
        // getChoiceResult yields values such as "2024-2-9".
        if (days == null) {
            days = new ArrayList<>();
        } else {
            days.clear();
        }
        int daysInMonth = daysInMonth(year, month);
        for(int i = 1; i <= daysInMonth; i++){
            days.add(String.valueOf(i));
        }
        return days;
    }

    // build the months
    private List<String> buildMonths() {
        if (months == null) {
            months = new ArrayList<>();
        } else {
            months.clear();
        }
        for (int i = 1; i <= 12; i++) {
            months.add(String.valueOf(i));
        }
        return months;
    }
    //Build the years
    private List<String> buildYears() {
        // Years run downwards from the current year, so index 0 is this year and index 99 is 99
        // years ago.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        if (years == null) {
            years = new ArrayList<>();
        } else {
            years.clear();
        }
        for(int i = 0; i < 100; i++){
            years.add(String.valueOf(currentYear - i));
        }
        return years;
    }
    /**
     * An argument of zero or less selects the first entry of its wheel. A positive year becomes an
     * index by counting back from years.get(0): with 2024 at the top, 1990 becomes index 34, and
     * an index past 99 falls to the oldest year. The month is clamped to 1..12 and shifted to
     * 0-based; the day is only raised to at least 1 before being shifted.
     */
    private void setSelectedDate(int y, int m, int d){
         if(y > 0){
             y = Integer.parseInt(years.get(0)) - y;
         }
        if (y >= 100) {
             y = 99;
        } else if (y < 0) {
            y = 0;
        }
        yearWheel.setSelectionDelayed(y);

        if(m > 12){
            m = 12;
        } else if (m < 1){
            m = 1;
        }
        monthWheel.setSelectionDelayed(m - 1);


        if(d < 1){
            d = 1;
        }
        dayWheel.setSelectionDelayed(d - 1);
    }
    public BirthdayChoiceView(Context context) {
        this(context, null);
    }

    public BirthdayChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initAttributes(Context ctx) {

    }

    /**
     * Reads the dialog padding and the minimum button width that onMeasure uses for spacing and
     * button sizes; no listener is attached here.
     */
    @Override
    public void initListeners(Context context) {
        Resources res = context.getResources();
        dialogPadding = (int) res.getDimension(R.dimen.dialog_padding);
        minButtonWidth = (int) res.getDimension(R.dimen.dialog_btn_min_width);
    }

    @Override
    public void initRects(Context context) {
        yearRect = new Rect();
        monthRect = new Rect();
        dayRect = new Rect();
        sureRect = new Rect();
        cancelRect = new Rect();
        backgroundRect = new Rect();
        titleRect = new Rect();
    }

    /**
     * Each wheel gets its own style object, and the selected row's text is drawn 1.4 times larger.
     */
    private WheelView.WheelStyle getWheelViewStyle(){
        WheelView.WheelStyle wheelViewStyle = new WheelView.WheelStyle();
        wheelViewStyle.selectedTextZoom = 1.4f;
        wheelViewStyle.backgroundColor = android.R.color.transparent;
        return wheelViewStyle;
    }
    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_person_birthday_choice, this);
        backgroundView = findViewById(R.id.bg_view);
        titleView = findViewById(R.id.title_view);

        yearWheel = findViewById(R.id.year_modify_view);
        monthWheel = findViewById(R.id.month_modify_view);
        dayWheel = findViewById(R.id.day_modify_view);

        sureView = findViewById(R.id.sure_view);
        cancelView = findViewById(R.id.cancel_view);

        // Five rows are visible per wheel, which is why onMeasure multiplies one measured row
        // height by 5.
        yearWheel.setWheelSize(5);
        yearWheel.setUnitLabel(getResources().getString(R.string.year), getResources().getColor(R.color.text_light_gray_color),
                (int)getResources().getDimension(R.dimen.text_extra_small_size),(int)getResources().getDimension(R.dimen.wheel_year_margin_left));
        yearWheel.setSkin(WheelView.WheelSkin.None);
        yearWheel.setStyle(getWheelViewStyle());
        yearWheel.setWheelAdapter(new ArrayWheelAdapter<>(context)); // 文本数据源
        yearWheel.setWheelData(buildYears());

        monthWheel.setWheelSize(5);
        monthWheel.setUnitLabel(getResources().getString(R.string.month), getResources().getColor(R.color.text_light_gray_color),
                (int)getResources().getDimension(R.dimen.text_extra_small_size),(int)getResources().getDimension(R.dimen.wheel_month_margin_left));
        // Month and day wheels are set to loop, so scrolling past 12 comes back to 1.
        monthWheel.setLoop(true);
        monthWheel.setSkin(WheelView.WheelSkin.None);
        monthWheel.setStyle(getWheelViewStyle());
        monthWheel.setWheelAdapter(new ArrayWheelAdapter<>(context)); // 文本数据源
        monthWheel.setWheelData(buildMonths()); // 数据集合


        dayWheel.setWheelSize(5);
        dayWheel.setLoop(true);
        dayWheel.setUnitLabel(getResources().getString(R.string.day), getResources().getColor(R.color.text_light_gray_color),
                (int)getResources().getDimension(R.dimen.text_extra_small_size),(int)getResources().getDimension(R.dimen.wheel_day_margin_left));
        dayWheel.setSkin(WheelView.WheelSkin.None);
        dayWheel.setStyle(getWheelViewStyle());
        dayWheel.setWheelAdapter(new ArrayWheelAdapter<>(context)); // 文本数据源

        // The first day list is built for the top year and for January, matching the selection
        // made on the next line.
        dayWheel.setWheelData(buildDays(Integer.parseInt(years.get(0)), Integer.parseInt(months.get(0)))); // 数据集合
        // Passing -1 for all three selects the current year, January and day 1.
        setSelectedDate(-1,-1, -1);
    }

    /**
     * Joins the visible values as year-month-day with no zero padding, for example "1990-7-4".
     */
    public String getChoiceResult() {
        return years.get(yearWheel.getCurrentPosition()) + "-"+ months.get(monthWheel.getCurrentPosition()) + "-"+days.get(dayWheel.getCurrentPosition());
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutView(titleView, titleRect);
        layoutView(yearWheel, yearRect);
        layoutView(monthWheel, monthRect);
        layoutView(dayWheel, dayRect);

        layoutView(backgroundView, backgroundRect);
        layoutView(sureView, sureRect);
        layoutView(cancelView, cancelRect);
    }

    /**
     * Sizes and rectangles are computed only while screenWidth or viewHeight is still zero. Later
     * passes reuse the cached values and only re-measure each child to them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (screenWidth == 0 || viewHeight == 0) {
            screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            measureUnspecified(titleView);//标题
            titleWidth = titleView.getMeasuredWidth();
            titleHeight = titleView.getMeasuredHeight();
            measureUnspecified(yearWheel);//控件

            // The three wheels split the width inside the side padding equally: a 1080-wide screen
            // with padding 48 gives (1080 - 96) / 3 = 328 each.
            wheelWidth = (screenWidth - dialogPadding*2)/3;
            wheelHeight = yearWheel.getMeasuredHeight() * 5;
            measureUnspecified(sureView);//确定
            // Buttons are never narrower than the minimum button width.
            sureWidth = Math.max(sureView.getMeasuredWidth(), minButtonWidth);
            sureHeight = sureView.getMeasuredHeight();
            measureUnspecified(cancelView);//取消
            cancelWidth = Math.max(cancelView.getMeasuredWidth(), minButtonWidth);
            cancelHeight = cancelView.getMeasuredHeight();

            contentWidth = screenWidth;
            // Five paddings are counted. One sits above the title, one between the title and the
            // wheels, and one under the buttons, which leaves two between the wheels and the
            // buttons. With padding 48, title 60, wheels 400 and buttons 100, the height is 240 +
            // 60 + 400 + 48 + 100 = 848.
            contentHeight = dialogPadding * 4
                    + titleHeight + wheelHeight + dialogPadding
                    + Math.max(sureHeight, cancelHeight);

            viewHeight = contentHeight;
            backgroundRect.left = 0;
            backgroundRect.right = backgroundRect.left + contentWidth;
            backgroundRect.top = 0;
            backgroundRect.bottom = backgroundRect.top + contentHeight;

            titleRect.left = backgroundRect.left + dialogPadding;
            titleRect.right = titleRect.left + titleWidth;
            titleRect.top = dialogPadding;
            titleRect.bottom = titleRect.top + titleHeight;

            yearRect.left = backgroundRect.left + dialogPadding;
            yearRect.right = yearRect.left + wheelWidth;
            yearRect.top = titleRect.bottom + dialogPadding;
            yearRect.bottom = yearRect.top + wheelHeight;

            monthRect.left = yearRect.right;
            monthRect.right = monthRect.left + wheelWidth;
            monthRect.top = yearRect.top;
            monthRect.bottom = yearRect.bottom;

            dayRect.left = monthRect.right;
            dayRect.right = dayRect.left + wheelWidth;
            dayRect.top = yearRect.top;
            dayRect.bottom = yearRect.bottom;

            // Buttons are anchored to the bottom-right corner. Confirm sits against the right
            // padding and cancel sits one padding to its left; both share the bottom edge.
            sureRect.right = backgroundRect.right - dialogPadding;
            sureRect.left = sureRect.right - sureWidth;
            sureRect.bottom = backgroundRect.bottom - dialogPadding;
            sureRect.top = sureRect.bottom - sureHeight;

            cancelRect.right = sureRect.left - dialogPadding;
            cancelRect.left = cancelRect.right - cancelWidth;
            cancelRect.bottom = sureRect.bottom;
            cancelRect.top = cancelRect.bottom - cancelHeight;

        }
        measureView(titleView, titleWidth, titleHeight);
        measureView(yearWheel, wheelWidth, wheelHeight);
        measureView(monthWheel, wheelWidth, wheelHeight);
        measureView(dayWheel, wheelWidth, wheelHeight);
        measureView(sureView, sureWidth, sureHeight);
        measureView(cancelView, cancelWidth, cancelHeight);
        measureView(backgroundView, contentWidth, contentHeight);
        // The view takes the full width it was offered and the computed content height.
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void setCancelClickListener(android.view.View.OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }

    public void setSureClickListener(android.view.View.OnClickListener listener){
        sureView.setOnClickListener(listener);
    }

    /**
     * Must be called for the day list to follow later year and month changes; the day wheel itself
     * gets no listener.
     */
    public void bindListeners(){
        yearWheel.setOnWheelItemSelectedListener(yearListener);
        monthWheel.setOnWheelItemSelectedListener(monthListener);
    }

    /* 滑动选中的监听 */
    WheelView.OnWheelItemSelectedListener yearListener = new YearSelectListener();
    WheelView.OnWheelItemSelectedListener monthListener = new MonthSelectListener();
    private class YearSelectListener implements WheelView.OnWheelItemSelectedListener {

        @Override
        public void onItemSelected(int position, Object o) {
            // Only February's length depends on the year, so a year change rebuilds the days only
            // when month position 1 ("2") is selected. For example, switching from 2024 to 2023
            // shrinks the list from 29 entries to 28.
            if(monthWheel.getCurrentPosition() >= 0 && monthWheel.getCurrentPosition() == 1){
                updateDays(Integer.parseInt(years.get(position)), Integer.parseInt(months.get(monthWheel.getCurrentPosition())));
            }
        }
    }

    private class MonthSelectListener implements WheelView.OnWheelItemSelectedListener {

        @Override
        public void onItemSelected(int position, Object o) {
            // Rebuilds the days for the newly chosen month, using the year wheel's current year.
            updateDays( Integer.parseInt(years.get(yearWheel.getCurrentPosition())), Integer.parseInt(months.get(position)));
        }
    }


}
