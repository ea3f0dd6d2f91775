/*
 * Shows a reward ranking in which the top three givers get their own layouts and later givers get
 * numbered rows. It turns off the base class's state view types, so in state 0 getItemViewType
 * maps the first four positions to custom types and the rest to 0, and in any other state every
 * row takes the state value as its type. getContentCount pads short lists to four rows so that
 * position 3 can hold an empty placeholder. onCreateViewHolder and onBindViewHolder pair each
 * custom type with its layout and with the reward index it reads.
 */
package app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.book.fiction.R;
import com.sysato.comic.layouts.viewholders.ItemIconViewHolder;
import com.sysato.comic.layouts.viewholders.RewardRankViewHolder;
import com.sysato.comic.layouts.viewholders.RewardUserCountViewHolder;
import com.sysato.comic.layouts.viewholders.RewardUserSimpleViewHolder;
import com.sysato.comic.layouts.viewholders.RewardUserViewHolder;
import com.sysato.comic.layouts.viewholders.BaseViewHolder;
import com.sysato.comic.models.reward.RewardListResult;

import app.selection.AppUtils;

public class RewardListAdapter
  extends StateListAdapter
{
  /**
   * Ordered by rank, with index 0 drawn in the champion layout; it is read directly, so positions
   * and indices must line up as getItemViewType arranges them.
   */
  private RewardListResult.RewardListItem[] rewards;
  
  public RewardListAdapter(Context context)
  {
    super(context);
    // With this off, the base getItemViewType returns the state itself for every row, so state 5
    // creates the empty layout below with its icon shown.
    setUseStateViewType(false);
  }
  
  /**
   * Plain count text for the numbered rows from fourth place on, built from the
   * reward_count_normal string.
   */
  private String formatRewardCount(int count)
  {
    Resources resources = context.getResources();
    return resources.getString(R.string.reward_count_normal, new Object[] { AppUtils.formatPopularity(context, count)});
  }
  
  /**
   * Formats the count, inserts it into reward_count and colors only the count. The span start
   * assumes the count ends the string: a 2-character count in a 10-character text gives a span
   * from 8 to 10. 17 is SPAN_INCLUSIVE_EXCLUSIVE.
   */
  private SpannableString buildRewardCountText(int count)
  {
    String countText = AppUtils.formatPopularity(context, count);
    Resources resources = context.getResources();
    String text = resources.getString(R.string.reward_count, new Object[] { countText });
    int start = text.length() - countText.length();
    int end = text.length();
    SpannableString spannableString = new SpannableString(text);
    spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_black_color)), start, end, 17);
    return spannableString;
  }
  
  @Override
  protected int getContentCount()
  {
    if ((rewards != null) && (rewards.length != 0)) {
      // One to three rewards still give four rows, so position 3 can show the placeholder; 2
      // rewards give 4 rows and 6 rewards give 6.
      return rewards.length <= 3 ? 4 : rewards.length;
    }
    return 0;
  }
  
  @Override
  public void onBindViewHolder(@NonNull BaseViewHolder holder, int position)
  {
    int viewType = getItemViewType(position);
    // Type 5 (empty state) shows the icon and type 13 (placeholder) hides it; both use the same
    // layout.
    if (viewType != 0)
    {
      if (viewType != 5)
      {
        RewardListResult.RewardListItem reward;
        switch (viewType)
        {
        default: 
          super.onBindViewHolder(holder, position);
          break;
        case 13: 
          ((ItemIconViewHolder)holder).iconView.setVisibility(View.GONE);
          break;
        case 12: 
        {
          RewardListResult.RewardListItem[] rewardItems = rewards;
          // Short lists still get this row; with fewer than three rewards it is left unbound.
          if ((rewardItems != null) && (rewardItems.length >= 3))
          {
            reward = rewardItems[2];
            if (reward != null)
            {
              RewardUserSimpleViewHolder rewardUserSimpleViewHolder = (RewardUserSimpleViewHolder)holder;
              if (TextUtils.isEmpty(reward.avatar)) {
                rewardUserSimpleViewHolder.headImage.setImageResource(R.drawable.person_head_image_none);
              } else {
                rewardUserSimpleViewHolder.headImage.setImageURI(reward.avatar);
              }
              rewardUserSimpleViewHolder.userNameView.setText(reward.nickname);
              rewardUserSimpleViewHolder.miliCountView.setText(buildRewardCountText(reward.count));
            }
          }
          break;
        }
        // Position 0 holds type 11, so second place is drawn first.
        case 11: 
        {
          RewardListResult.RewardListItem[] rewardItems = rewards;
          if ((rewardItems != null) && (rewardItems.length >= 2))
          {
            reward = rewardItems[1];
            if (reward != null)
            {
              RewardUserCountViewHolder rewardUserCountViewHolder = (RewardUserCountViewHolder)holder;
              if (TextUtils.isEmpty(reward.avatar)) {
                rewardUserCountViewHolder.headImage.setImageResource(R.drawable.person_head_image_none);
              } else {
                rewardUserCountViewHolder.headImage.setImageURI(reward.avatar);
              }
              rewardUserCountViewHolder.userNameView.setText(reward.nickname);
              rewardUserCountViewHolder.miliCountView.setText(buildRewardCountText(reward.count));
            }
          }
          break;
        }
        // Position 1 holds type 10, which binds first place.
        case 10: 
        {
          RewardListResult.RewardListItem[] rewardItems = rewards;
          if ((rewardItems != null) && (rewardItems.length >= 1))
          {
            reward = rewardItems[0];
            if (reward != null)
            {
              RewardUserViewHolder rewardUserViewHolder = (RewardUserViewHolder)holder;
              if (TextUtils.isEmpty(reward.avatar)) {
                rewardUserViewHolder.headImage.setImageResource(R.drawable.person_head_image_none);
              } else {
                rewardUserViewHolder.headImage.setImageURI(reward.avatar);
              }
              rewardUserViewHolder.userNameView.setText(reward.nickname);
              rewardUserViewHolder.miliCountView.setText(buildRewardCountText(reward.count));
            }
          }
          break;
        }
        }
      }
      else
      {
        ((ItemIconViewHolder)holder).iconView.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      // In state 0, type 0 only appears from position 3 on when at least four rewards exist, so
      // position indexes rewards directly and the shown rank is position + 1; position 5 shows 6.
      RewardListResult.RewardListItem reward = rewards[position];
      if (reward != null)
      {
        RewardRankViewHolder rewardRankViewHolder = (RewardRankViewHolder)holder;
        if (TextUtils.isEmpty(reward.avatar)) {
          rewardRankViewHolder.headImage.setImageResource(R.drawable.person_head_image_none);
        } else {
          rewardRankViewHolder.headImage.setImageURI(reward.avatar);
        }
        rewardRankViewHolder.nameView.setText(reward.nickname);
        rewardRankViewHolder.miliView.setText(formatRewardCount(reward.count));
        rewardRankViewHolder.levelView.setText(context.getResources().getString(R.string.person_lv_text, new Object[] { Integer.valueOf(reward.level) }));
        rewardRankViewHolder.rankingView.setText(String.valueOf(position + 1));
        rewardRankViewHolder.vipIcon.setVisibility(reward.isVip() ? View.VISIBLE : View.GONE);
        rewardRankViewHolder.avVipIcon.setVisibility(reward.isAvVip() ? View.VISIBLE : View.GONE);
      }
    }
  }
  
  @NonNull
  @Override
  public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type)
  {
    switch (type)
    {
    default: 
      return super.onCreateViewHolder(parent, type);
    // Types 13 and 5 share one layout; onBindViewHolder only toggles its icon.
    case 13: 
    case 5: 
      View emptyView = LayoutInflater.from(context).inflate(R.layout.reward_item_empty_layout, parent, false);
      return new ItemIconViewHolder(emptyView);
    case 12: 
      View thirdView = LayoutInflater.from(context).inflate(R.layout.reward_item_third_layout, parent, false);
      return new RewardUserSimpleViewHolder(thirdView);
    case 11: 
      View secondView = LayoutInflater.from(context).inflate(R.layout.reward_item_second_layout, parent, false);
      return new RewardUserCountViewHolder(secondView);
    case 10: 
      View championView = LayoutInflater.from(context).inflate(R.layout.reward_item_champion_layout, parent, false);
      return new RewardUserViewHolder(championView);
    case 0: 
      View normalView = LayoutInflater.from(context).inflate(R.layout.reward_item_normal_layout, parent, false);
      return new RewardRankViewHolder(normalView);
    }
  }
  
  @Override
  public int getItemViewType(int position)
  {
    if (getState() == 0) {
      // 前三名按亚军、冠军、季军的顺序排列
      switch (position)
      {
      default: 
        return 0;
      case 3: 
        RewardListResult.RewardListItem[] rewardItems = rewards;
        if ((rewardItems != null) && (rewardItems.length >= 4)) {
          return 0;
        }
        // With three or fewer rewards, position 3 is the padding row added by getContentCount.
        return 13;
      case 2: 
        return 12;
      case 1: 
        return 10;
      case 0: 
        // With rewards A, B and C, the first three rows read B, A, C.
        return 11;
      }
    }
    return super.getItemViewType(position);
  }
  
  public void setRewards(RewardListResult.RewardListItem[] rewardItems)
  {
    rewards = rewardItems;
    // A null or empty array gives state 5: one empty row with its icon shown.
    if ((rewardItems != null) && (rewardItems.length != 0))
    {
      setState(0);
      return;
    }
    setState(5);
  }
}
