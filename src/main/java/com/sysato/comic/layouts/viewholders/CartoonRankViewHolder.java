/*
 * Holds the child views of one ranking list row and fills them from a
 * RankCartoonResult.RankCartoon. The constructor looks up each view once. bindData sets the cover
 * and texts and builds a short tag line. It then decides whether the corner label, the superscript
 * badge and the right-hand panel show. Last, it stores the cartoon as the item view's tag.
 */
package com.sysato.comic.layouts.viewholders;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ImageLoader;

import com.book.fiction.R;
import com.sysato.comic.models.rank.RankCartoonResult;
import com.sysato.comic.view.SimpleDraweeViewWithShadow;

public class CartoonRankViewHolder extends BaseViewHolder {

    private SimpleDraweeViewWithShadow cover;

    private TextView title;
    private TextView author;
    private TextView intro;
    private TextView number;
    private TextView type;

    private TextView tag;
    private ImageView typeBg;
    private ImageView typeIcon;

    private ImageView rankImage;   //right image
    private TextView rankText;   //right text

    public CartoonRankViewHolder(View view) {
        super(view);

        cover = (SimpleDraweeViewWithShadow) view.findViewById(R.id.cartoon_list_item_cover);
        title = (TextView) view.findViewById(R.id.cartoon_list_item_title);
        author = (TextView) view.findViewById(R.id.cartoon_list_item_author);
        intro = (TextView) view.findViewById(R.id.cartoon_list_item_intro);
        number = (TextView) view.findViewById(R.id.cartoon_list_item_number);
        type = (TextView) view.findViewById(R.id.cartoon_list_item_type);
        tag = (TextView) view.findViewById(R.id.cartoon_list_item_tag);
        typeBg = (ImageView) view.findViewById(R.id.cartoon_list_item_type_bg);
        typeIcon = (ImageView) view.findViewById(R.id.cartoon_list_item_type_icon);

        rankImage = (ImageView) view.findViewById(R.id.rank_image);
        rankText = (TextView) view.findViewById(R.id.rank_text);
    }

    /**
     * Holders are reused, so each branch sets visibility in both directions rather than relying on
     * the previous binding.
     */
    public void bindData(RankCartoonResult.RankCartoon cartoon) {
        cover.setImageURI(cartoon.imageUrl);
        title.setText(cartoon.title);
        author.setText(cartoon.subTitle);
        intro.setText(cartoon.description);
        number.setText(cartoon.showStr);

        // 处理tag
        StringBuilder tagText = new StringBuilder();
        // Keeps at most the first three slash-separated tags, joined by spaces; for example,
        // "a/b/c/d" becomes "a b c". Null or empty tags give an empty string.
        if(!TextUtils.isEmpty(cartoon.tags)) {
            String[] split = cartoon.tags.split("/");
            for(int i = 0; i < Math.min(split.length, 3); i++) {
                if(i > 0) {
                    tagText.append(" ");
                }
                tagText.append(split[i]);
            }
        }
        type.setText(tagText.toString());

        ////--------------处理角标文字--------------------------////
        if (cartoon.subscript != null && !TextUtils.isEmpty(cartoon.subscript.words) && !TextUtils.isEmpty(cartoon.subscript.color)) {
            // The label shows only when the subscript has both words and a color.
            tag.setVisibility(View.VISIBLE);
            tag.setText(cartoon.subscript.words);
            try {
                // parseColor throws IllegalArgumentException for an unrecognised format, which
                // hides the label. The cast assumes the tag's background is a GradientDrawable.
                int color = Color.parseColor(cartoon.subscript.color);
                GradientDrawable gd = (GradientDrawable) tag.getBackground();
                gd.setColor(color);
            }catch (IllegalArgumentException e) {
                tag.setVisibility(View.GONE);
            }
        } else {
            tag.setVisibility(View.GONE);
        }
        ////--------------加载横角标--------------------------////
        if(TextUtils.isEmpty(cartoon.superscriptImage)) {
            // The badge background and icon are shown or hidden together.
            typeBg.setVisibility(View.GONE);
            typeIcon.setVisibility(View.GONE);
        } else {
            typeBg.setVisibility(View.VISIBLE);
            typeIcon.setVisibility(View.VISIBLE);
            ImageLoader.display(cartoon.superscriptImage, typeIcon, 0);
        }

        ////--------------加载右边面板的图片或者文字--------------------------////
        if(cartoon.itemRightShow == null) {
            // INVISIBLE keeps the panel's space reserved in the row, unlike GONE.
            rankImage.setVisibility(View.INVISIBLE);
            rankText.setVisibility(View.INVISIBLE);
        } else if("image".equals(cartoon.itemRightShow.type)) {
            rankImage.setVisibility(View.VISIBLE);
            rankText.setVisibility(View.INVISIBLE);
            ImageLoader.display(cartoon.itemRightShow.imageUrl, rankImage, 0);
        } else {
            // Any type other than "image", null included, shows the text instead.
            rankImage.setVisibility(View.INVISIBLE);
            rankText.setVisibility(View.VISIBLE);
            rankText.setText(cartoon.itemRightShow.text);
        }

        itemView.setTag(cartoon);
    }

}
