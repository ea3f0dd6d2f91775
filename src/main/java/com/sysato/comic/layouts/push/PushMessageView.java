/*
 * Builds one horizontal message row: single-line coloured text on the left and an optional arrow
 * or close icon on the right. Callers set the icon first, then pass text pieces to setContents,
 * which measures them against a width budget fixed at construction, cuts the first piece marked
 * for ellipsis when they overflow, and colours each piece from its own colour, a shared colour or
 * white. Taps on the row and on the close icon hand the PushMessageItem stored in the tapped
 * view's tag to the registered listeners.
 */
package com.sysato.comic.layouts.push;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.book.fiction.R;
import com.sysato.comic.logics.push.PushClickListener;
import com.sysato.comic.logics.push.PushCloseListener;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult.PushMessageItem;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult.PushMessageItemContent;

import java.util.ArrayList;

/**
 * 显示单条消息：
 * 消息内容 图标
 */
public class PushMessageView extends LinearLayout {
    private TextView messageView;
    private ImageView iconView;
    /**
     * Pixel width the text may use: screen width minus three paddings, then reduced by the icon's
     * width inside setContents.
     */
    private int availableWidth;
    private PushClickListener clickListener;
    private PushCloseListener closeListener;

    public PushMessageView(Context context) {
        this(context, null);
    }

    /**
     * 将服务器发送过来的颜色标识(#00AA00=#FF00AA00)，解析成Integer
     */
    public static int parseColor(String colorString) {
        // Without a leading '#' the result is white; with one, six hex digits get full alpha,
        // eight are used as given, and any other length throws.
        if (colorString.charAt(0) == '#') {
            // Use a long to avoid rollovers on #ffXXXXXX
            long color = Long.parseLong(colorString.substring(1), 16);
            if (colorString.length() == 7) {
                // Set the alpha value
                color |= 0x00000000ff000000;
            } else if (colorString.length() != 9) {
                throw new IllegalArgumentException("Unknown color");
            }
            return (int)color;
        }
        return Color.WHITE;
    }

    private int parseHexColor(String hexString) {
        int hexColor;
        // A '#' anywhere counts, so a string whose '#' is not first falls through parseColor to
        // white; a bare "00AA00" gets one prefixed.
        if(hexString.contains("#")) {
            hexColor = parseColor(hexString);
        } else {
            hexColor = parseColor("#" + hexString);
        }
        return hexColor;
    }

    public void setContents(PushMessageItemContent[] contents, String textColor) {
        Drawable iconDrawable = iconView.getDrawable();
        if (iconDrawable != null) {
            availableWidth = availableWidth - iconDrawable.getIntrinsicWidth();
        }
        ArrayList<PushMessageItemContent> contentList = new ArrayList<PushMessageItemContent>();
        // Works on copies so cutting text below never changes the caller's items.
        for(PushMessageItemContent content : contents) {
            PushMessageItemContent newContent = new PushMessageItemContent();
            newContent.text = content.text;
            newContent.color = content.color;
            newContent.ellipsis = content.ellipsis;
            contentList.add(newContent);
        }
        //判断是否需要截断文本
        int textWidth = 0;
        // Sum of the ink widths of all non-empty pieces, measured with the view's own paint and
        // text size.
        for(PushMessageItemContent content : contentList) {
            if (!TextUtils.isEmpty(content.text)) {
                Rect textBounds = new Rect();
                TextPaint paint = messageView.getPaint();
                paint.getTextBounds(content.text, 0, content.text.length(), textBounds);
                textWidth = textWidth + textBounds.width();
            }
        }
        if(textWidth > availableWidth) {
            //减去超出文本的可以省略的总宽度
            TextPaint paint = messageView.getPaint();
            String moreText = "...";
            Rect moreTextBounds = new Rect();
            paint .getTextBounds(moreText, 0, moreText.length(), moreTextBounds);
            // The budget for the first piece that may be cut is the free width minus "..." and
            // minus every other piece.
            int paintLength = availableWidth - moreTextBounds.width();
            String ellMoveString = null;
            int ellMoveWidth = 0;
            // Only the first non-empty piece marked ellipsis may be cut; every other piece,
            // including later ellipsis pieces, uses up budget.
            for(PushMessageItemContent content : contentList) {
                if (!TextUtils.isEmpty(content.text)) {
                    if (content.ellipsis && ellMoveString == null) {
                        Rect textBounds = new Rect();
                        paint.getTextBounds(content.text, 0, content.text.length(), textBounds);
                        ellMoveWidth = textBounds.width();
                        ellMoveString = content.text;
                    } else {
                        Rect textBounds = new Rect();
                        paint.getTextBounds(content.text, 0, content.text.length(), textBounds);
                        paintLength = paintLength - textBounds.width();
                    }
                }
            }
            if(ellMoveWidth > 0 && !TextUtils.isEmpty(ellMoveString)) {
                //计算可保留的字符数
                int ellCount = Math.max(0, paintLength * ellMoveString.length() / ellMoveWidth);
                //找到相关的文本进行截断
                for(PushMessageItemContent content : contentList) {
                    if (!TextUtils.isEmpty(content.text) && content.ellipsis) {
                        // Trailing spaces of the kept part are dropped before "..." is appended,
                        // and only the first ellipsis piece is changed.
                        content.text = content.text.substring(0, ellCount).trim();
                        content.text = content.text + "...";
                        break;
                    }
                }
            }
        }
        SpannableStringBuilder style=new SpannableStringBuilder();
        //设置文字颜色
        for(PushMessageItemContent content : contentList) {
            // Each piece gets its own span over just its characters: its own colour first, else
            // the row's textColor, else white.
            int start = style.length();
            style.append(content.text);
            int end = style.length();
            ForegroundColorSpan colorSpan;
            if(!TextUtils.isEmpty(content.color)) {
                int hexColor = parseHexColor(content.color);
                colorSpan = new ForegroundColorSpan(hexColor);
            } else if(!TextUtils.isEmpty(textColor)) {
                int hexColor = parseHexColor(textColor);
                colorSpan = new ForegroundColorSpan(hexColor);
            } else {
                colorSpan = new ForegroundColorSpan(Color.WHITE);
            }
            style.setSpan(colorSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        messageView.setText(style);
    }

    /**
     * Attached to the row itself, whose tag holds its PushMessageItem; a row without such a tag or
     * without a listener ignores the tap.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if(tag != null && tag instanceof PushMessageItem) {
                PushMessageItem item = (PushMessageItem)tag;
                if(clickListener != null) {
                    clickListener.onClick(item);
                }
            }
        }
    };

    /**
     * Reads the item from the icon's tag, which setIcon sets only for closeable items without a
     * click URL.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if(tag != null && tag instanceof PushMessageItem) {
                PushMessageItem item = (PushMessageItem)tag;
                if(closeListener != null) {
                    closeListener.onClose(item);
                }
            }
        }
    };

    public void setBgColor(String bgColorString) {
        // An empty or null colour leaves the current background.
        if (!TextUtils.isEmpty(bgColorString)) {
            int bgColor = parseHexColor(bgColorString);
            setBackgroundColor(bgColor);
        }
    }

    public void setClickListener(PushClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setCloseListener(PushCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setIcon(PushMessageItem item) {
        // A click URL takes priority over closeable: the arrow only hints at the row tap, so the
        // icon loses its tag and listener and is made non-clickable last, letting taps reach the
        // row. With neither set, the icon keeps no image.
        if(!TextUtils.isEmpty(item.clickUrl)) {
            iconView.setImageResource(R.drawable.icon_push_message_arrow);
            iconView.setTag(null);
            iconView.setOnClickListener(null);
            iconView.setClickable(false);
        } else if(item.closeable) {
            iconView.setImageResource(R.drawable.icon_push_message_close);
            iconView.setTag(item);
            iconView.setOnClickListener(closeClickListener);
        }
    }

    /**
     * Plain text, without colour spans or truncation.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public PushMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setOnClickListener(rowClickListener);
        // One padding value serves both children; the text gets it on all four sides, the icon on
        // all but the left.
        int padding = (int)(context.getResources().getDimension(R.dimen.padding_large));
        messageView = new TextView(context);
        messageView.setSingleLine();
        messageView.setPadding(padding, padding, padding, padding);
        // The dimension is already in pixels, hence COMPLEX_UNIT_PX.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_12_size));
        messageView.setTextColor(context.getResources().getColor(R.color.white_text_color));
        addView(messageView);
        LayoutParams textlayoutParams = (LayoutParams) messageView.getLayoutParams();
        // Weights 9 and 1 share out the row's spare width between text and icon.
        textlayoutParams.weight = 9;

        iconView = new ImageView(context);
        iconView.setPadding(0, padding, padding, padding);
        addView(iconView);
        LayoutParams layoutParams = (LayoutParams)iconView.getLayoutParams();
        layoutParams.weight = 1;

        // Three paddings are the text's left and right plus the icon's right; e.g. a 1080 px
        // screen with 30 px padding leaves 990 px.
        availableWidth = getResources().getDisplayMetrics().widthPixels - 3 * padding;
    }
}
