/*
 * Lays out one comment row by hand: an avatar with an author badge, the nickname, a level label,
 * two VIP icons, the time, an option button, the body text, like and reply labels, and a nested
 * block of replies. onMeasure works out each child's size and its Rect, and onLayout then places
 * every child into its stored Rect. That computation runs only while screenWidth or viewHeight is
 * still zero. After that, the cached geometry is reused. The setters bind text, tags and listeners
 * onto the children. VIP visibility and landLord are read inside the size computation, so they
 * have to be set before it runs.
 */
package com.sysato.comic.layouts.comment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.book.fiction.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sysato.comic.layouts.BaseLayout;
import com.sysato.comic.models.comment.ApiCommentDetail;

import app.selection.AppUtils;
import app.selection.ImageHierarchyHelper;

public class CommentItemView extends BaseLayout {

    private CommentReplyItemView replyItemView;

    private SimpleDraweeView avatarView;

    private TextView nameView, levelView, updateView, contentView, likeView, replyView;

    private ImageView propertyView, optionView;

    // VIP标志
    private ImageView vipView;

    private ImageView avVipView;

    /**
     * One Rect per child. Each is filled in onMeasure and read by onLayout. replyItemRect is
     * zeroed for landLord rows.
     */
    private Rect headRect, propertyRect, optionRect, nameRect, levelRect, updateRect, contentRect, likeRect, replyRect, replyItemRect, vipRect, avVipRect;

    private int headWidth, headHeight, nameWidth, nameHeight, levelWidth, levelHeight, updateWidth, updateHeight;

    private int propertyWidth, propertyHeight, optionWidth, optionHeight, contentWidth, contentHeight;

    private int likeWidth, likeHeight, replyWidth, replyHeight, replyItemWidth, replyItemHeight;

    // VIP 宽度
    private int vipWidth;

    // VIP 高度
    private int vipHeight;

    private int horizontalPadding, headRightPadding, verticalPadding, smallPadding, edgePadding, contentSpacing, middlePadding;

    // VIP图标的间距
    private int vipSpacing;

    /**
     * When true, the nested reply block is not measured and takes no space: its size and its Rect
     * are both zero.
     */
    private boolean landLord;

    /**
     * Code-only constructor. It delegates with null attributes.
     */
    public CommentItemView(Context context) {
        this(context, null);
    }

    public CommentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.white);
    }

    @Override
    public void initListeners(Context context) {
        // Despite the method name, only pixel dimensions are loaded here. onMeasure reads every
        // one of them, so they must be set before the first measure pass.
        Resources res = context.getResources();
        horizontalPadding = (int) res.getDimension(R.dimen.reward_landscape_padding);
        headRightPadding = (int) res.getDimension(R.dimen.reward_head_right_padding_landscape);
        verticalPadding = (int) res.getDimension(R.dimen.padding_large);
        smallPadding = (int) res.getDimension(R.dimen.padding_little_small);
        edgePadding = (int) res.getDimension(R.dimen.padding_xx_large);
        contentSpacing = (int) res.getDimension(R.dimen.padding_large);
        middlePadding = (int) res.getDimension(R.dimen.padding_middle);
        vipSpacing = (int) res.getDimension(R.dimen.padding_large);
    }

    @Override
    public void initRects(Context context) {
        headRect = new Rect();
        propertyRect = new Rect();
        optionRect = new Rect();
        nameRect = new Rect();
        levelRect = new Rect();
        updateRect = new Rect();
        contentRect = new Rect();
        likeRect = new Rect();
        replyRect = new Rect();
        replyItemRect = new Rect();
        vipRect = new Rect();
        avVipRect = new Rect();
    }

    @Override
    public void initAttributes(Context context) {
        // Both VIP icons share this square size.
        vipWidth = (int) getResources().getDimension(R.dimen.size_20);
        vipHeight = (int) getResources().getDimension(R.dimen.size_20);
    }

    @Override
    public void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.comment_content_detail_item, this);

        avatarView = (SimpleDraweeView) findViewById(R.id.reply_head_view);
        propertyView = (ImageView) findViewById(R.id.reply_property_view);
        optionView = (ImageView) findViewById(R.id.reply_action_option_view);
        vipView = (ImageView) findViewById(R.id.iv_vip);
        avVipView = (ImageView) findViewById(R.id.iv_av_vip);
        nameView = (TextView) findViewById(R.id.reply_name_view);
        levelView = (TextView) findViewById(R.id.reply_level_view);
        updateView = (TextView) findViewById(R.id.reply_update_view);
        contentView = (TextView) findViewById(R.id.reply_content_view);
        likeView = (TextView) findViewById(R.id.reply_like_view);
        replyView = (TextView) findViewById(R.id.reply_view);
        replyItemView = (CommentReplyItemView) findViewById(R.id.comment_reply_content_item);

        ImageHierarchyHelper.applyImageStyle(avatarView);
    }

    public View getOptionView() {
        return optionView;
    }

    /**
     * A null or empty path falls back to the bundled placeholder head image. Otherwise the avatar
     * loads the path as a URI.
     */
    public void setAvatar(String avatarPath) {
        if (TextUtils.isEmpty(avatarPath)) {
            avatarView.setImageResource(R.drawable.person_head_image_none);
        } else {
            avatarView.setImageURI(avatarPath);
        }
    }

    /**
     * Two tag keys on the reply label carry the caller's object and the list position, so one
     * shared click listener can tell which comment was tapped.
     */
    public void setReplyTag(Object tag, int position) {
        replyView.setTag(R.id.comment_reply_first_tag_index, tag);
        replyView.setTag(R.id.comment_reply_second_tag_index, position);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed only from the Rects computed in onMeasure. The l/t/r/b arguments are
        // not used.
        layoutView(avatarView, headRect);
        layoutView(propertyView, propertyRect);
        layoutView(nameView, nameRect);
        layoutView(levelView, levelRect);
        layoutView(updateView, updateRect);
        layoutView(optionView, optionRect);
        layoutView(contentView, contentRect);
        layoutView(likeView, likeRect);
        layoutView(replyView, replyRect);
        layoutView(replyItemView, replyItemRect);

        layoutView(vipView, vipRect);
        layoutView(avVipView, avVipRect);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Geometry is computed on the first pass, or whenever viewHeight is zero. Otherwise the
        // cached sizes and Rects are reused, so later changes to text, VIP visibility or landLord
        // move nothing until these fields are zero again.
        if (screenWidth == 0 || viewHeight == 0) {
            screenWidth = MeasureSpec.getSize(widthMeasureSpec);
            // The avatar is square, sized from one dimension.
            headWidth = headHeight = (int) getResources().getDimension(R.dimen.reward_item_head_size);

            measureUnspecified(nameView);
            nameWidth = nameView.getMeasuredWidth();
            nameHeight = nameView.getMeasuredHeight();

            measureUnspecified(propertyView);
            propertyWidth = propertyView.getMeasuredWidth();
            propertyHeight = propertyView.getMeasuredHeight();

            measureUnspecified(levelView);
            levelWidth = levelView.getMeasuredWidth();
            levelHeight = levelView.getMeasuredHeight();

            measureUnspecified(updateView);
            updateWidth = updateView.getMeasuredWidth();
            updateHeight = updateView.getMeasuredHeight();

            measureUnspecified(optionView);
            optionWidth = optionView.getMeasuredWidth();
            optionHeight = optionView.getMeasuredHeight();

            measureUnspecified(contentView);

            int oneLineWidth = contentView.getMeasuredWidth();
            // The body width is what remains to the right of the avatar: screen width minus the
            // left padding, the avatar, the gap after it and the right edge padding.
            contentWidth = screenWidth - horizontalPadding - headWidth - headRightPadding - edgePadding;
            // The height is estimated, not measured with wrapping. The single-line width is
            // divided by the column width and rounded up to a line count, then multiplied by the
            // single-line height. Example: a 900 px line in a 400 px column gives ceil(2.25) = 3
            // lines, so a 40 px line height yields 120 px. Empty content measures 0 wide and gets
            // height 0.
            contentHeight = (int) (contentView.getMeasuredHeight() * Math.ceil(oneLineWidth * 1.0 / contentWidth));

            measureUnspecified(likeView);
            likeWidth = likeView.getMeasuredWidth();
            likeHeight = likeView.getMeasuredHeight();

            measureUnspecified(replyView);
            replyWidth = replyView.getMeasuredWidth();
            replyHeight = replyView.getMeasuredHeight();

            if (!landLord) {
                // The reply block is measured at exactly the body width with unbounded height, so
                // its height follows how many reply lines it shows.
                replyItemView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                replyItemWidth = replyItemView.getMeasuredWidth();
                replyItemHeight = replyItemView.getMeasuredHeight();
            } else {
                replyItemWidth = replyItemHeight = 0;
            }

            // The total stacks the top and bottom vertical padding, name, time, the gap before the
            // body, the body, twice the middle padding, the like row and the reply block. The << 1
            // shifts double a value.
            viewHeight = (verticalPadding << 1) + nameHeight + updateHeight + contentSpacing + contentHeight + (middlePadding << 1) + likeHeight + replyItemHeight;

            headRect.left = horizontalPadding;
            headRect.right = headRect.left + headWidth;
            headRect.top = verticalPadding;
            headRect.bottom = headRect.top + headHeight;

            // The author badge straddles the avatar's bottom edge, half above and half below, and
            // is centered on the avatar horizontally. With a 100 px avatar and a 30 px badge, its
            // left edge sits 35 px right of the avatar's left.
            propertyRect.top = headRect.bottom - (propertyHeight >> 1);
            propertyRect.bottom = propertyRect.top + propertyHeight;
            propertyRect.left = horizontalPadding + (headWidth >> 1) - (propertyWidth >> 1);
            propertyRect.right = propertyRect.left + propertyWidth;

            nameRect.left = headRect.right + headRightPadding;
            nameRect.right = nameRect.left + nameWidth;
            nameRect.top = headRect.top;
            nameRect.bottom = nameRect.top + nameHeight;

            levelRect.left = nameRect.right + smallPadding;
            levelRect.right = levelRect.left + levelWidth;
            // Centers the level label vertically on the name. With a 40 px name and a 30 px level,
            // the level's bottom sits 5 px above the name's bottom.
            levelRect.bottom = nameRect.bottom - (nameHeight - levelHeight) / 2;
            levelRect.top = levelRect.bottom - levelHeight;

            // The first VIP icon is bottom-aligned with the name.
            vipRect.bottom = nameRect.bottom;
            vipRect.top = vipRect.bottom - vipHeight;
            // Visibility is read here, so setVipVisible must run before this computation. A hidden
            // icon gets a zero-width Rect at the level's right edge, so the next icon lines up
            // with no extra gap.
            if (vipView.getVisibility() == View.VISIBLE) {
                vipRect.left = levelRect.right + vipSpacing;
                vipRect.right = vipRect.left + vipWidth;
            } else {
                vipRect.left = levelRect.right;
                vipRect.right = vipRect.left;
            }

            avVipRect.top = vipRect.top;
            avVipRect.bottom = avVipRect.top + vipHeight;
            // The same rule applies to the second VIP icon, chained off the first icon's right
            // edge.
            if (avVipView.getVisibility() == View.VISIBLE) {
                avVipRect.left = vipRect.right + vipSpacing;
                avVipRect.right = avVipRect.left + vipWidth;
            } else {
                avVipRect.left = vipRect.right;
                avVipRect.right = avVipRect.left;
            }

            updateRect.left = nameRect.left;
            updateRect.right = updateRect.left + updateWidth;
            updateRect.top = nameRect.bottom;
            updateRect.bottom = updateRect.top + updateHeight;

            // The option button is pinned edgePadding from the right edge and top-aligned with the
            // avatar.
            optionRect.right = screenWidth - edgePadding;
            optionRect.left = optionRect.right - optionWidth;
            optionRect.top = verticalPadding;
            optionRect.bottom = optionRect.top + optionHeight;

            contentRect.left = nameRect.left;
            contentRect.right = contentRect.left + contentWidth;
            contentRect.top = updateRect.bottom + contentSpacing;
            contentRect.bottom = contentRect.top + contentHeight;

            if (!landLord) {
                replyItemRect.left = nameRect.left;
                replyItemRect.right = replyItemRect.left + replyItemWidth;
                // The reply block sits verticalPadding below the body, aligned with the name's
                // left edge.
                replyItemRect.top = contentRect.bottom + verticalPadding;
                replyItemRect.bottom = replyItemRect.top + replyItemHeight;
            } else {
                // A zero Rect keeps the reply block from taking any space on landLord rows.
                replyItemRect.left = replyItemRect.right = replyItemRect.top = replyItemRect.bottom = 0;
            }

            // 回复
            replyRect.right = contentRect.right - edgePadding;
            // The reply label is right-aligned edgePadding inside the body's right edge. Its
            // bottom sits middlePadding above the row's bottom.
            replyRect.left = replyRect.right - replyWidth;
            replyRect.bottom = viewHeight - middlePadding;
            replyRect.top = replyRect.bottom - replyHeight;

            // 点赞
            likeRect.right = replyRect.left - (edgePadding << 1);
            // The like label ends twice edgePadding to the left of the reply label and shares its
            // bottom line.
            likeRect.left = likeRect.right - likeWidth;
            likeRect.bottom = viewHeight - middlePadding;
            likeRect.top = likeRect.bottom - likeHeight;
        }

        // These calls run on every pass, cached or not, so each child is measured to its stored
        // size. setMeasuredDimension then reports the full screen width and the computed height.
        measureView(avatarView, headWidth, headHeight);
        measureView(nameView, nameWidth, nameHeight);
        measureView(propertyView, propertyWidth, propertyHeight);
        measureView(levelView, levelWidth, levelHeight);
        measureView(updateView, updateWidth, updateHeight);
        measureView(optionView, optionWidth, optionHeight);
        measureView(contentView, contentWidth, contentHeight);
        measureView(likeView, likeWidth, likeHeight);
        measureView(replyView, replyWidth, replyHeight);
        measureView(replyItemView, replyItemWidth, replyItemHeight);
        measureView(vipView, vipWidth, vipHeight);
        measureView(avVipView, vipWidth, vipHeight);
        setMeasuredDimension(screenWidth, viewHeight);
    }

    /**
     * False hides an icon with GONE. Positions only follow these flags if they are set before the
     * geometry is computed.
     */
    public void setVipVisible(boolean isVip, boolean isAVVip) {
        vipView.setVisibility(isVip ? VISIBLE : GONE);
        avVipView.setVisibility(isAVVip ? VISIBLE : GONE);
    }

    /**
     * Hands the replies and the comment's list position to the nested block, which tags each reply
     * view with them.
     */
    public void setReplyItems(ApiCommentDetail.ReplyItem[] replyItems, int position) {
        replyItemView.bindReplyItems(replyItems, position);
    }

    public void setCommentItemReplyClickListener(OnClickListener clickListener) {
        replyView.setOnClickListener(clickListener);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * Authors get the badge and the primary-color name. Everyone else has the badge hidden and a
     * cyan name.
     */
    public void setIsAuthor(boolean isAuthor) {
        if (isAuthor) {
            propertyView.setVisibility(VISIBLE);
            nameView.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            propertyView.setVisibility(GONE);
            nameView.setTextColor(getResources().getColor(R.color.text_cyan_color));
        }
    }

    /**
     * Any nonzero value counts as liked. 0 selects the unliked icon and gray text.
     */
    public void setIsLike(int isLike) {
        if (isLike == 0) {
            likeView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.comment_reply_unlaud), null, null, null);
            likeView.setTextColor(getResources().getColor(R.color.gray_text_color));
        } else {
            likeView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.comment_reply_lauded), null, null, null);
            likeView.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Read only when onMeasure computes the geometry, so set it before the row is first measured.
     */
    public void setLandLord(boolean landLord) {
        this.landLord = landLord;
    }

    public void setLevel(int level) {
        levelView.setText(context.getResources().getString(R.string.person_lv_text, level));
    }

    /**
     * A count of zero or below shows an empty label. Positive counts are formatted by
     * AppUtils.formatPopularity.
     */
    public void setLikeCount(int count) {
        if (count > 0) {
            likeView.setText(AppUtils.formatPopularity(context, count));
        } else {
            likeView.setText("");
        }
    }

    public void setLikeListener(OnClickListener clickListener) {
        likeView.setOnClickListener(clickListener);
    }

    /**
     * The position goes into the untyped tag, separate from the keyed tags used elsewhere.
     */
    public void setLikeTag(int position) {
        likeView.setTag(position);
    }

    public void setMoreClickListener(OnClickListener clickListener) {
        replyItemView.setMoreClickListener(clickListener);
    }

    public void setMorePosition(int position) {
        replyItemView.setMorePosition(position);
    }

    public void setNickName(String nickname) {
        nameView.setText(nickname);
    }

    public void setOptionClickListener(OnClickListener clickListener) {
        optionView.setOnClickListener(clickListener);
    }

    /**
     * The option button carries the comment item and its position under two tag keys, so one
     * listener can serve every row.
     */
    public void setOptionItem(ApiCommentDetail.CommentItem commentItem) {
        optionView.setTag(R.id.comment_option_first_tag_index, commentItem);
    }

    public void setOptionItemPosition(int position) {
        optionView.setTag(R.id.comment_option_second_tag_index, position);
    }

    /**
     * Stores the user id as the option view's own view id, so a click listener can read it back
     * with getId().
     */
    public void setOptionItemUserId(int userId) {
        optionView.setId(userId);
    }

    /**
     * INVISIBLE rather than GONE, so the button keeps its measured space and its cached Rect still
     * applies.
     */
    public void setOptionVisibility(boolean visibility) {
        optionView.setVisibility(visibility ? VISIBLE : INVISIBLE);
    }

    public void setReplyItemListener(OnClickListener clickListener) {
        replyItemView.setReplyItemClickListener(clickListener);
    }

    /**
     * The nested block reads this flag only when it recomputes its geometry.
     */
    public void setReplyStretch(boolean stretch) {
        replyItemView.setStretch(stretch);
    }

    /**
     * The timestamp is shown as relative text by AppUtils.formatTimeAgo.
     */
    public void setUpdateTime(long timestamp) {
        updateView.setText(AppUtils.formatTimeAgo(context, timestamp));
    }

}
