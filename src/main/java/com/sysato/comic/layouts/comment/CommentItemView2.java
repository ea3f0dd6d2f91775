/*
 * Stacks a comment item above a full-width reply bar, and every setter except setReplyLandLordText
 * forwards to the inner CommentItemView, so callers can treat this view as one comment row. The
 * reply bar shows a reply-count text on a gray background when setReplyLandLordText gets a
 * positive count, and is blank and white otherwise. onMeasure works out the child sizes and their
 * rects only while screenWidth or viewHeight is still zero. onLayout then places each child in the
 * rect stored there, and later measure passes reuse those cached sizes.
 */
package com.sysato.comic.layouts.comment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.book.fiction.R;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.models.comment.ApiCommentDetail;

public class CommentItemView2  extends BaseLayout{
    private CommentItemView commentItem;
    private TextView replyTextView;
    /**
     * Bounds are filled in onMeasure and applied in onLayout: itemRect holds the comment, and
     * replyRect holds the bar directly below it.
     */
    private Rect itemRect;
    private Rect replyRect;
    private int itemWidth;
    private int itemHeight;
    /**
     * Height of the reply bar, picked in onMeasure by whether the bar has text at that moment.
     */
    private int replyHeight;
    private int totalWidth;

    public CommentItemView2(Context context) {
        this(context, null);
    }

    public CommentItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void initAttributes(Context context) {

    }

    @Override
    public void initListeners(Context context) {

    }

    @Override
    public void initRects(Context context){
        // onMeasure writes into these rects without null checks, so they must exist before the
        // first measure pass.
        itemRect = new Rect();
        replyRect = new Rect();
    }

    @Override
    public void initViews(Context context) {
        commentItem = new CommentItemView(context);
        addView(commentItem);

        replyTextView = new TextView(context);
        replyTextView.setGravity(Gravity.CENTER);
        replyTextView.setBackgroundColor(context.getResources().getColor(R.color.white));
        replyTextView.setTextColor(context.getResources().getColor(R.color.gray_text_color));
        replyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.detail_comment_interval_text_size));
        addView(replyTextView);
    }

    public View getOptionView() {
        return commentItem.getOptionView();
    }

    public void setAvatar(String avatarPath){
        commentItem.setAvatar(avatarPath);
    }
    /**
     * Passes the data and list position on as the inner item's reply tag and sets nothing else.
     */
    public void setItemData(Object data, int position) {
        commentItem.setReplyTag(data,position);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutView(commentItem,itemRect);
        layoutView(replyTextView,replyRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes are computed only while either cached size is zero, which is the first pass.
        // Afterwards the stored values are reused, so the bar height stays whatever the bar's text
        // called for at that time.
        if (screenWidth == 0 || viewHeight == 0) {
            screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            measureUnspecified(replyTextView);
            totalWidth = screenWidth;
            // the reply bar is taller when it shows the reply count text
            if(!TextUtils.isEmpty(replyTextView.getText().toString())){
                replyHeight = (int) context.getResources().getDimension(R.dimen.comment_reply_interval_height);
            }else{
                replyHeight = (int) context.getResources().getDimension(R.dimen.comment_reply_interval_min_height);
            }
            // The comment gets the exact available width and an unspecified height, so its
            // measured height follows its content.
            commentItem.measure(MeasureSpec.makeMeasureSpec(screenWidth,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
            itemWidth = commentItem.getMeasuredWidth();
            itemHeight = commentItem.getMeasuredHeight();

            itemRect.left = 0;
            itemRect.right = itemRect.left+itemWidth;
            itemRect.top = 0;
            itemRect.bottom = itemRect.top + itemHeight;

            replyRect.left = 0;
            replyRect.right = totalWidth;
            // The reply bar starts where the comment ends and spans the full width, even if the
            // comment measured narrower.
            replyRect.top = itemRect.bottom;
            replyRect.bottom = replyRect.top + replyHeight;
            // The total height adds 2 px to the two children; for example, a 300 px item and a 20
            // px bar give 322.
            viewHeight = itemHeight+replyHeight+1+1;
        }
        // This runs on every pass, so both children are measured again at the cached exact sizes.
        measureView(replyTextView,totalWidth,replyHeight);
        measureView(commentItem,itemWidth,itemHeight);
        setMeasuredDimension(screenWidth, viewHeight);
    }

    public void setVipVisible(boolean isVip,boolean isAVVip){
        commentItem.setVipVisible(isVip,isAVVip);
    }
    public void setReplyItems(ApiCommentDetail.ReplyItem[] replyItems,int position) {
        commentItem.setReplyItems(replyItems,position);
    }

    public void setCommentItemReplyClickListener(OnClickListener listener){
        commentItem.setCommentItemReplyClickListener(listener);
    }
    public void setCommentReplyStretch(boolean s){
        commentItem.setReplyStretch(s);
    }

    public void setContent(String s) {
       commentItem.setContent(s);
    }

    public void setIsAuthor(boolean isAuthor) {
       commentItem.setIsAuthor(isAuthor);
    }

    public void setIsLike(int isLike) {
        commentItem.setIsLike(isLike);
    }

    public void setLandLord(boolean b) {
        commentItem.setLandLord(b);
    }

    public void setLevel(int level) {
        commentItem.setLevel(level);
    }

    public void setLikeClickListener(OnClickListener listener){
        commentItem.setLikeListener(listener);
    }

    public void setLikeCount(int num) {
        commentItem.setLikeCount(num);
    }

    public void setLikeTag(int position) {
        commentItem.setLikeTag(position);
    }

    public void setMoreClickListener(OnClickListener listener) {
        commentItem.setMoreClickListener(listener);
    }

    public void setMorePosition(int position) {
        commentItem.setMorePosition(position);
    }

    public void setNickName(String s) {
        commentItem.setNickName(s);
    }

    public void setOptionClickListener(OnClickListener listener) {
        commentItem.setOptionClickListener(listener);
    }

    public void setOptionItem(ApiCommentDetail.CommentItem item) {
        commentItem.setOptionItem(item);
    }

    public void setOptionItemPosition(int position){
        commentItem.setOptionItemPosition(position);
    }

    public void setOptionItemUserId(int userId) {
        commentItem.setOptionItemUserId(userId);
    }

    public void setOptionVisibility(boolean b) {
        commentItem.setOptionVisibility(b);
    }

    public void setReplyItemClickListener(OnClickListener listener) {
        commentItem.setReplyItemListener(listener);
    }

    /**
     * A positive count shows the formatted total on the gray gap background. Zero or a negative
     * count clears the text and resets the bar to white. The bar's height is picked from this text
     * only in the first measure pass.
     */
    public void setReplyLandLordText(int count) {
        if(count>0){
            replyTextView.setText(commentItem.getResources().getString(R.string.comment_reply_total_text,count));
            replyTextView.setBackgroundColor(getContext().getResources().getColor(R.color.gap_bg_color));
        }else{
            replyTextView.setText(null);
            replyTextView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        }
    }

    public void setUpdateTime(long createTime) {
        commentItem.setUpdateTime(createTime);
    }
}
