/*
 * Binds one home row: an endlessly looping ViewPager2 of posters with a page indicator, plus a
 * resume-reading shortcut. setPosters hands the posters to HomePosterPagerAdapter, places the
 * pager far from item zero and starts a self-rescheduling auto-scroll. A user drag pauses the
 * auto-scroll, and attaching or detaching the row restarts or cancels it. On each page change the
 * holder looks up the adapter's palette color for the selected poster and, if one is known, posts
 * a shared ShortcutTarget on the default EventBus. bindShortCut shows or hides the shortcut
 * according to the static ComicApps.needRefresh flag, which its close button sets.
 */
package com.sysato.comic.apps.fragments.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.book.fiction.R;
import com.sysato.comic.apps.ComicApps;
import com.sysato.comic.apps.ComicBaseActivity;
import com.sysato.comic.apps.shortcut.ShortcutTarget;
import com.sysato.comic.audio.log.ComicLog;
import com.sysato.comic.layouts.HomeShortCutView;
import com.sysato.comic.logics.EventSender;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.HomePosterListResult;
import com.rd.PageIndicatorView;

import com.drakeet.multitype.ItemViewBinder;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.annotations.NotNull;

public class HomePosterListsBinder
        extends ItemViewBinder<HomePosterBundle, HomePosterListsBinder.PosterViewHolder>
        implements LifecycleObserver {

    private static final String logTag = ComicLog.tagFor(HomePosterListsBinder.class);
    /**
     * Copied into every ShortcutTarget this binder posts.
     */
    private int typeId;
    /**
     * One instance is reused and mutated for every post from any holder of this binder, so
     * subscribers receive the same object each time.
     */
    private ShortcutTarget shortcutTarget = new ShortcutTarget();

    class PosterViewHolder extends RecyclerView.ViewHolder {
        private ViewPager2 viewPager;
        private HomeShortCutView shortCutView;
        private PageIndicatorView indicator;

        private HomePosterPagerAdapter adapter;

        /**
         * Milliseconds between automatic page advances.
         */
        private int autoScrollDelay = 3000;

        public PosterViewHolder(@NonNull View itemView) {
            super(itemView);
            viewPager = itemView.findViewById(R.id.view_pager2);
            shortCutView = itemView.findViewById(R.id.home_short_cut_view);
            indicator = itemView.findViewById(R.id.page_indicator);

            adapter = new HomePosterPagerAdapter();
            viewPager.setAdapter(adapter);

            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                // Remembers a drag so auto-scroll is restarted once, on the first non-dragging
                // state after the drag (settling or idle); later states then see a non-dragging
                // value and do nothing.
                private int lastScrollState = -1;

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        lastScrollState = state;
                        stopAutoScroll();
                    } else {
                        if (lastScrollState == ViewPager2.SCROLL_STATE_DRAGGING) {
                            startAutoScroll();
                            lastScrollState = state;
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    HashMap<Integer, Integer> colorMap = adapter.getPaletteMap();

                    int positionIndex = adapter.toPosterIndex(position);

                    // A color exists only after the adapter's bitmap subscriber for this poster
                    // has succeeded; until then, or after a failed load, no event is posted for
                    // the page.
                    if (colorMap.keySet().contains(positionIndex)) {
                        int color = colorMap.get(positionIndex);

                        shortcutTarget.typeId = typeId;
                        // The event's position field is filled with the poster's color value.
                        shortcutTarget.position = color;

                        EventBus.getDefault().post(shortcutTarget);
                    }

                    indicator.setSelection(adapter.toPosterIndex(position));
                }
            });
        }

        /**
         * Advances one page with the default smooth scroll and reschedules itself, so pages change
         * every autoScrollDelay ms until stopAutoScroll removes the pending run.
         */
        private Runnable autoScrollTask = new Runnable() {
            @Override
            public void run() {
                int next = viewPager.getCurrentItem() + 1;
                viewPager.setCurrentItem(next);
                startAutoScroll();
            }
        };

        private void startAutoScroll() {
            if (viewPager.getAdapter() == null) {
                return;
            }

            // Removing any queued run first keeps at most one task pending; without it, repeated
            // starts would stack and advance several pages per interval.
            stopAutoScroll();
            itemView.postDelayed(autoScrollTask, autoScrollDelay);
        }

        private void stopAutoScroll() {
            if (autoScrollTask != null) {
                itemView.removeCallbacks(autoScrollTask);
            }
        }

        public void setPosters(List<HomePosterListResult.HomePosterListData> posters) {
            // Expects a non-null, non-empty list, because its size is the divisor of the modulo in
            // the adapter's toPosterIndex.
            indicator.setCount(posters.size());

            adapter.setPosters(posters);
            adapter.notifyDataSetChanged();

            // The first bind starts deep inside the endless range so the user can also swipe
            // backwards: with 5 posters the pager opens at item 5000, which maps to poster 0.
            if (viewPager.getCurrentItem() == 0) {
                viewPager.setCurrentItem(posters.size() * 1000);
            } else {
                // On rebind the pager jumps without animation to the nearest lower multiple of the
                // new size, which is always poster 0. For example, item 5003 with 5 posters gives
                // 5003 - 3 = 5000. With 4 posters, 5003 % 4 = 3 also gives 5000, and 5000 % 4 = 0.
                int zeroItem = viewPager.getCurrentItem() - (viewPager.getCurrentItem() % posters.size());
                ComicLog.logSilent(logTag, "setHomePosterLists: getCurrentItem = " + viewPager.getCurrentItem()
                        + " | zeroItem  = " + zeroItem);
                viewPager.setCurrentItem(zeroItem, false);
            }

            // Runs after every data change; startAutoScroll cancels the previous pending task
            // first.
            startAutoScroll();
        }

        public void bindShortCut(ComicDetailResult.ComicDetail detail) {
            if (detail == null) {
                return;
            }
            // The flag is static, so once the close button sets it, every later bind in the app
            // hides the shortcut.
            if (!ComicApps.needRefresh) {
                shortCutView.setVisibility(View.VISIBLE);
                shortCutView.setHistory(itemView.getContext().getString(R.string.short_cut_history_text, detail.title, detail.lastNaturalEpisode));


                // The detail is stored in the tag and the click handler reads it back from the
                // view, so a click uses whichever detail was bound last.
                shortCutView.contentView.setTag(detail);
                shortCutView.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComicDetailResult.ComicDetail detail = (ComicDetailResult.ComicDetail) v.getTag();
                        // Audio books open at the last natural episode, all others at the last
                        // episode.
                        int episode = PrefsHelper.isAudioBook(detail) ? detail.lastNaturalEpisode : detail.lastEpisode;
                        if (itemView.getContext() instanceof ComicBaseActivity) {
                            String linkUrl = ((ComicBaseActivity) itemView.getContext()).buildUrlByType(
                                    detail.comicId, detail.type, episode, true);
                            ((ComicBaseActivity) itemView.getContext()).handleUrl(linkUrl);
                        }
                        // Sent on every click, whether or not the context could open the link.
                        EventSender.sendEvent13(itemView.getContext(), -2);
                    }
                });

                shortCutView.closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ComicApps.needRefresh = true;
                        shortCutView.setVisibility(View.GONE);
                    }
                });
                shortCutView.setSelected(true);
            } else {
                shortCutView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PosterViewHolder holder, @NonNull HomePosterBundle lists) {
        holder.setPosters(lists.posters);
        holder.bindShortCut(lists.detail);
    }

    @Override
    public void onBindViewHolder(@NotNull PosterViewHolder holder, HomePosterBundle homePosterLists, @NotNull List<?> payloads) {
        // if payloads is empty, use non payload version instead this.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, homePosterLists, payloads);
        } else {
            // A payload bind refreshes only the shortcut, leaving the pager position, indicator
            // and auto-scroll untouched.
            holder.bindShortCut(homePosterLists.detail);
        }
    }

    @Override
    @NonNull
    public PosterViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // attachToRoot is false so that RecyclerView adds the view itself.
        View view = inflater.inflate(R.layout.fragment_home_post_lists, parent, false);
        return new PosterViewHolder(view);
    }

    /**
     * Restarts the auto-scroll that onViewDetachedFromWindow() cancels, so a detached holder has no pending advance.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull PosterViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ComicLog.logSilent(logTag, "onViewAttachedToWindow: typeId = "+typeId);
        holder.startAutoScroll();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull PosterViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        ComicLog.logSilent(logTag, "onViewDetachedFromWindow: typeId = "+typeId );
        holder.stopAutoScroll();
    }
}
