/*
 * Lets the user pick episodes of one comic, book or audio book and queue them for download, taking
 * a purchase step first when the selection needs one. The comic detail comes from the launching
 * intent; episodes are shown in tabs of up to 100, either ascending or descending, and each tab's
 * range is loaded through EpisodeCache, which calls back onEpisodesLoaded or onLoadFailed.
 * Selection changes coming from DownloadSelectAdapter refresh the select-all button, the
 * download-all button, the storage text and the selected-size text. Download requests check the
 * purchase state and either start a background download, open a pay sheet driven by pay info
 * arriving on the event bus, or show a dialog. Broadcasts for this comic update per-episode
 * download states while the screen is open.
 */
package com.sysato.comic.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.book.fiction.R;
import com.sysato.comic.layouts.LoadingImageView;
import com.sysato.comic.layouts.LoadingView;
import com.sysato.comic.layouts.dialog.BottomDialogFragment;
import com.sysato.comic.layouts.dialog.ConfirmMessageView;
import com.sysato.comic.layouts.dialog.DownloadBuyDialogView;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.ComicDetailEpisodesResult;
import com.sysato.comic.models.ComicDetailResult;
import com.sysato.comic.models.UserProfileResult;
import com.sysato.comic.models.UserSession;
import com.sysato.comic.models.buy.DownloadEpisodePayInfoResult;
import com.sysato.comic.page.lifecycle.PageObserver;
import com.bravovio.web.RequestError;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.adapter.DownloadSelectAdapter;
import app.buy.event.BuyEpisodeFailed;
import app.buy.event.BuyEpisodeSuccess;
import app.buy.ui.PayClickEvent;
import app.cache.EpisodeCache;
import app.config.ErrorCodes;
import app.download.DownloadHelper;
import app.download.StorageInfo;
import app.player.callback.EpisodeListListener;
import app.selection.ReceiverUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadSelectActivity extends EpisodeBuyActivity implements EpisodeListListener {

   /**
    * Item decoration that spaces the cells of a grid evenly; with includeEdge the outer edges get
    * the full spacing as well, otherwise only the gaps between cells do.
    */
   public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
      private boolean includeEdge;
      private int spacing;
      private int gridSpan;

      /**
       * gridSpan must match the span count of the grid's layout manager, or the column computed
       * from the adapter position will not line up with the real column.
       */
      public GridSpacingItemDecoration(int gridSpan, int spacing, boolean includeEdge) {
         this.gridSpan = gridSpan;
         this.spacing = spacing;
         this.includeEdge = includeEdge;
      }

      @Override 
      public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
         int position = recyclerView.getChildAdapterPosition(view); 
         // Column of the cell within its row, derived only from the adapter position, which
         // assumes every item spans one column.
         int column = position % gridSpan; 

         if (includeEdge) {
            // Each column's left and right insets always add up to spacing, and neighbours share
            // the gap. With span 4 and spacing 16 the (left, right) pairs are (16,4), (12,8),
            // (8,12), (4,16), so every inner gap is 4+12 = 16 and both outer edges are 16.
            rect.left = spacing - column * spacing / gridSpan;
            rect.right = (column + 1) * spacing / gridSpan; 

            // Only the first row gets a top inset; later rows get their top space from the bottom
            // inset of the row above.
            if (position < gridSpan) 
               rect.top = spacing;

            rect.bottom = spacing; 
         } else {
            // Without edges the outer columns get 0 on their outer side. For span 4 and spacing 16
            // the pairs are (0,12), (4,8), (8,4), (12,0), still 16 between neighbours.
            rect.left = column * spacing / gridSpan;
            rect.right = spacing - (column + 1) * spacing / gridSpan;
            if (position >= gridSpan) 
               rect.top = spacing; 
         }
      }
   }

   /**
    * Sort direction of the tabs and of the cells inside a tab; it decides both startEpisodeNumber
    * and where fillEpisodeSlots puts each episode.
    */
   private boolean ascendingOrder = true;

   /**
    * Select-all and cancel-all share one button. Its current text tells which action to take, so
    * the text and the icon must always be switched together.
    */
   private View.OnClickListener allSelectClickListener = new View.OnClickListener() {
      @Override 
      public void onClick(View view) {
         String text = ((TextView) view).getText().toString();
         if (text.equals(DownloadSelectActivity.this.getResources().getString(R.string.all_select))) {
            DownloadSelectActivity.this.episodeAdapter.selectAll(true);
            DownloadSelectActivity.this.allSelectButton.setText(R.string.cancel_all_select);
            DownloadSelectActivity.this.allSelectButton
                    .setCompoundDrawablesWithIntrinsicBounds(cancelAllSelectIcon, null, null, null);
         } else {
            DownloadSelectActivity.this.episodeAdapter.selectAll(false);
            DownloadSelectActivity.this.allSelectButton.setText(R.string.all_select);
            DownloadSelectActivity.this.allSelectButton
                    .setCompoundDrawablesWithIntrinsicBounds(allSelectIcon, null, null, null);
         }
      }
   };

   /**
    * Called by the adapter after any change of selection. It refreshes every piece of UI that
    * depends on the selected set.
    */
   private DownloadSelectAdapter.SelectionListener selectionListener =
           new DownloadSelectAdapter.SelectionListener() {
              @Override 
              public void onSelectionChanged(boolean allSelected, int selectedCount) {
                 DownloadSelectActivity.this.updateAllSelectButton(allSelected, selectedCount);
                 DownloadSelectActivity.this.updateDownloadAllButton();
                 DownloadSelectActivity.this.updateStorageInfo();
                 DownloadSelectActivity.this.updateSelectedInfo();
              }
           };

   /**
    * Handles the reply to refreshUserProfile and clears the in-flight flag first, so a failed
    * reply still allows a new request.
    */
   private ResultListener userProfileCallback = new ResultListener() {
      @Override 
      public void onResult(ResponseData response) {
         DownloadSelectActivity.this.userProfileLoading = false;
         if ((response == null) || (response.data == null)) {
            DownloadSelectActivity.this.showToast(
                    DownloadSelectActivity.this, R.string.update_user_profile_failed);
            return;
         }

         UserProfileResult profileResult = (UserProfileResult) response.data;
         if (profileResult.isSuccess()) {
            UserProfileResult.UserProfileData profileData = profileResult.data;
            // The result code decides the follow-up: 1 reloads every episode through
            // loadAllEpisodes, 2 only pushes the new balance into an open pay sheet, and any other
            // value does nothing.
            int result = PrefsHelper.updateUserProfileDetectChange(DownloadSelectActivity.this, profileData);
            switch (result) {
            case 1:
               DownloadSelectActivity.this.loadAllEpisodes();
               break;
            case 2:
               if (DownloadSelectActivity.this.payView != null) {
                  DownloadSelectActivity.this.payView.setMiliBalance(profileData.balance);
               }
               break;
            }
         }
      }
   };

   /**
    * Switches to the tapped tab. Tabs are built by refreshEpisodeTabs with their index as the view
    * id, so the id maps straight to selectedTabIndex.
    */
   private View.OnClickListener tabClickListener = new View.OnClickListener() {
      @Override public void onClick(View view) {
         // each tab's view id is its index in the tab layout
         int tab = view.getId();
         if (tab != DownloadSelectActivity.this.selectedTabIndex) {
            View prevTab = DownloadSelectActivity.this.episodeTabLayout.getChildAt(
                    DownloadSelectActivity.this.selectedTabIndex);
            if (prevTab != null) {
               prevTab.setSelected(false);
            }
            DownloadSelectActivity.this.selectedTabIndex = tab;
            // In ascending order tab n starts at 1 + n*100. For example, tab 2 starts at episode
            // 201.
            DownloadSelectActivity.this.startEpisodeNumber =
                    1 + DownloadSelectActivity.this.selectedTabIndex * 100;
            if (!DownloadSelectActivity.this.ascendingOrder) {
               // In descending order tab n covers the block counted down from the newest episode.
               // With 250 episodes, tab 1 gives 250 - 100 - 100 + 1 = 51, so its range is 51 to
               // 150. The last tab, 2, gives 250 - 200 - 50 + 1 = 1, so its range is 1 to 50.
               DownloadSelectActivity.this.startEpisodeNumber =
                       (DownloadSelectActivity.this.comicDetail.episodesCount
                               - DownloadSelectActivity.this.selectedTabIndex * 100
                               - DownloadSelectActivity.this.getEpisodeCountForTab(
                               DownloadSelectActivity.this.selectedTabIndex) + 1);
            }
            view.setSelected(true);
         }
         // The page is reloaded even when the tab that is already selected is tapped again.
         DownloadSelectActivity.this.loadEpisodePage(tab);
      }
   };

   /**
    * View references and icons are set in initViews and the init methods; the listeners above
    * assume those ran before any click can reach them.
    */
   private Drawable downloadIcon;
   private TextView downloadStateText;
   private Drawable allSelectIcon;
   private Drawable cancelAllSelectIcon;
   private TextView downloadAllButton;
   private TextView downloadButton;
   private TextView usedStorageText;
   private TextView availableStorageText;
   private Drawable invertedOrderIcon;
   private Drawable correctOrderIcon;
   private LinearLayout episodesStateContainer;
   private LoadingImageView loadingOverlay;
   private LinearLayout episodeTabLayout;
   /**
    * Lowest episode index in the selected tab. It is kept in step with selectedTabIndex and
    * ascendingOrder by the tab click handler and by refreshEpisodeTabs.
    */
   private int startEpisodeNumber = 1;
   private DownloadSelectAdapter episodeAdapter;
   /**
    * Index of the selected tab, which is also the tab view's id. It must stay below pageCount,
    * since refreshEpisodeTabs calls getChildAt with it.
    */
   private int selectedTabIndex;
   /**
    * True while a page request is in flight. The load callbacks only apply a page result while it
    * is set.
    */
   private boolean episodesLoading;
   private RecyclerView episodeGrid;
   /**
    * One slot per position in the selected tab, in display order. Slots with no loaded episode
    * stay null, and the whole array stays null until a page has loaded, which updateLoadingState
    * shows as the error view.
    */
   private ComicDetailEpisodesResult.ComicEpisode[] selectedEpisodeSlots;
   /**
    * True while loadAllEpisodes is fetching every episode. It blocks a second full load, and while
    * it is set the pay flow does not open or refresh the pay sheet.
    */
   private boolean episodesRetrying;
   private boolean userProfileLoading;
   private TextView episodesCountText;
   /**
    * Number of 100-episode tabs, set once in loadComicDetailFromIntent.
    */
   private int pageCount;
   /**
    * Selected episodes that still need paying for, built by downloadSelected for the pay sheet.
    * The price, content text and episode ids are all read from this list, and it is cleared when
    * the sheet closes or a purchase succeeds.
    */
   private ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodeList;
   /**
    * Last successful pay-info reply from the event bus. While it is null, the pay flow asks for it
    * instead of showing the sheet.
    */
   private DownloadEpisodePayInfoResult payInfo;
   /**
    * Pay sheet view, created in createDialogFragmentByTag and set to null when the sheet is backed
    * out of or a purchase succeeds.
    */
   private DownloadBuyDialogView payView;
   private TextView episodesOrderText;
   private TextView allSelectButton;
   private View.OnClickListener retryClickListener = new View.OnClickListener() {
      @Override 
      public void onClick(View view) {
         DownloadSelectActivity.this.loadEpisodePage(DownloadSelectActivity.this.selectedTabIndex);
      }
   };
   /**
    * Flipping the order rebuilds the tabs before loading, because refreshEpisodeTabs recomputes
    * startEpisodeNumber for the same tab index. Tab 0 covers 1 to 100 in ascending order but 151
    * to 250 in descending order for a 250-episode comic.
    */
   private View.OnClickListener orderClickListener = new View.OnClickListener() {

      @Override 
      public void onClick(View view) {
         DownloadSelectActivity.this.ascendingOrder =
                 !DownloadSelectActivity.this.ascendingOrder;
         DownloadSelectActivity.this.refreshEpisodeTabs();
         DownloadSelectActivity.this.updateOrderButton();
         DownloadSelectActivity.this
                 .loadEpisodePage(DownloadSelectActivity.this.selectedTabIndex);
      }
   };

   private View.OnClickListener downloadClickListener = new View.OnClickListener() {

      @Override 
      public void onClick(View view) {
         DownloadSelectActivity.this.downloadSelected();
      }
   };

   /**
    * Only the three download update actions for this comic are handled. Any other action or comic
    * id is ignored.
    */
   private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean isComicUpdate = "download_update_comic_broadcast".equals(action);
         boolean isBookUpdate = "download_update_book_broadcast".equals(action);
         boolean isAudioBookUpdate = "download_update_audio_book_broadcast".equals(action);
         if (!isComicUpdate && !isBookUpdate) {
            if (!isAudioBookUpdate) {
               return;
            }
         }
         int comicId = intent.getIntExtra("download_detail_info", -1);
         if (comicId != DownloadSelectActivity.this.comicDetail.comicId) {
            return;
         }
         int episodeId = intent.getIntExtra("download_episode_id", -1);
         // With an episode id the broadcast carries one episode's new state, which is passed
         // straight to the adapter.
         if (episodeId != -1) {
            int downloadState = intent.getIntExtra("download_episode_status", -1);
            if (DownloadSelectActivity.this.episodeAdapter != null) {
               DownloadSelectActivity.this.episodeAdapter.updateStatesById(episodeId, downloadState);
            }
            return;
         }
         // Without an episode id the broadcast marks the end of a batch, so the download states
         // are re-merged into the cached episode list and the grid is rebuilt before the progress
         // dialog closes.
         ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes = DownloadSelectActivity.this.getEpisodeList();
         DownloadSelectActivity.this.applyPurchaseStatus(episodes);
         DownloadSelectActivity.this.fillEpisodeSlots(episodes);
         DownloadSelectActivity.this.episodeAdapter.setEpisodes(DownloadSelectActivity.this.selectedEpisodeSlots);
         DownloadSelectActivity.this.dismissProgressDialog();
         DownloadSelectActivity.this.showToast(R.string.download_task_add_finish);
      }
   };
   /**
    * Download-all mode is not stored in a field; it is read back from the download-all button
    * text, so anything that changes that text also changes this mode.
    */
   private boolean isDownloadingAll() {
      return downloadAllButton.getText().toString().equals(getResources().getString(R.string.all_download_cancel_btn_text));
   }
   private void loadComicDetailFromIntent() {
      Serializable comicDetailData;
      Intent episodeIntent = getIntent();
      // The detail is read from the same extra key that the broadcasts use for the comic id.
      if (episodeIntent != null
              && (comicDetailData = episodeIntent.getSerializableExtra("download_detail_info")) != null) {
         comicDetail = (ComicDetailResult.ComicDetail) comicDetailData;
      }
      // Nothing can be listed without a detail or with zero episodes, so the screen finishes
      // before any view is set up; onCreate checks isFinishing right after this.
      if(comicDetail == null || comicDetail.episodesCount == 0){
         finish();
         return;
      }
      // Ceiling division by 100: 250 episodes give 2 + 1 = 3 tabs, and 200 give 2 + 0 = 2.
      pageCount = comicDetail.episodesCount / 100 + (comicDetail.episodesCount % 100 == 0?0:1);
      initViews();
   }
   private void initDownloadButton() {
      downloadButton.setText(R.string.download_btn_text);
      downloadIcon = getResources().getDrawable(R.drawable.download_normal);
      int phoneDownloadIconSpace =
              (int) getResources().getDimension(R.dimen.padding_little_small);
      downloadButton.setCompoundDrawablePadding(phoneDownloadIconSpace);
      downloadButton
              .setCompoundDrawablesWithIntrinsicBounds(downloadIcon, null, null, null);

      downloadButton.setOnClickListener(this.downloadClickListener);
   }
   /**
    * Sums the size field of every non-null selected episode and shows it with the selected count.
    * Before the adapter exists both are 0.
    */
   private void updateSelectedInfo() {
      long episodesByteCount;
      episodesByteCount = 0L;
      if (episodeAdapter != null) {
         List<ComicDetailEpisodesResult.ComicEpisode> episodeList =
                 episodeAdapter.getSelectedEpisodes();
         for (int index = 0; index < episodeList.size(); index++) {
            if (episodeList.get(index) != null) {
               episodesByteCount += episodeList.get(index).size;
            }
         }
      }

      // The second argument to StorageInfo.formatSize is passed as 2.
      String episodesSizeText = StorageInfo.formatSize(episodesByteCount, 2);
      Resources resources = getResources();
      downloadStateText.setText(resources.getString(R.string.selected_comic_episodes,
              episodeAdapter != null ? episodeAdapter.getSelectedEpisodes().size() : 0,
              episodesSizeText));
   }
   private void initDownloadAllButton() {
      downloadAllButton.setText(getResources().getString(R.string.all_download_btn_text));

      // The first tap selects everything and switches the text to the cancel label, which turns on
      // download-all mode. A second tap clears the selection, restores the label and drops any
      // full load still pending, so its results are no longer used for the pay flow.
      downloadAllButton.setOnClickListener(new View.OnClickListener() {
         @Override 
         public void onClick(View view) {
            if (!DownloadSelectActivity.this.isDownloadingAll()) {
               DownloadSelectActivity.this.startDownloadAll();
               DownloadSelectActivity.this.downloadAllButton
                       .setText(DownloadSelectActivity.this.getResources().getString(
                               R.string.all_download_cancel_btn_text));
            } else {
               if (DownloadSelectActivity.this.episodeAdapter != null) {
                  DownloadSelectActivity.this.episodeAdapter.clearSelection();
               }
               DownloadSelectActivity.this.downloadAllButton.setText(getResources().getString(
                       R.string.all_download_btn_text));
               DownloadSelectActivity.this.episodesRetrying = false;
            }
         }
      });
   }

   /**
    * Rebuilds the download-all button from the adapter's state: disabled when every cell is
    * disabled, otherwise its label follows whether the selection is complete, which also sets
    * isDownloadingAll.
    */
   private void updateDownloadAllButton() {
      if (episodeAdapter.isAllDisabled()) {
         downloadAllButton.setText(
                 getResources().getString(R.string.all_download_btn_text));
         downloadAllButton.setEnabled(false);
      } else if (!episodeAdapter.isSelectionComplete()) {
         downloadAllButton.setEnabled(true);
         downloadAllButton.setText(
                 getResources().getString(R.string.all_download_btn_text));
      } else {
         downloadAllButton.setEnabled(true);
         downloadAllButton.setText(getResources().getString(
                 R.string.all_download_cancel_btn_text));
      }
   }

   private void updateEpisodesCountText() {
      // Status 0 picks the finished-series wording and any other status picks the still-updating
      // wording; both include the episode count.
      if (comicDetail.status == 0) {
         episodesCountText.setText(
                 getString(R.string.total_count_complete, comicDetail.episodesCount));
      } else {
         episodesCountText.setText(
                 getString(R.string.total_count_update, comicDetail.episodesCount));
      }
   }

   private void updateOrderButton() {
      if (ascendingOrder) {
         episodesOrderText.setText(getResources().getString(R.string.correct_order));
         episodesOrderText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                 correctOrderIcon, null);
      } else {
         episodesOrderText.setText(getResources().getString(R.string.inverted_order));
         episodesOrderText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                 invertedOrderIcon, null);
      }
   }
   private void loadOrderIcons() {
      invertedOrderIcon = getResources().getDrawable(R.drawable.inverted_order);
      correctOrderIcon = getResources().getDrawable(R.drawable.correct_order);
   }
   /**
    * Chooses one of three displays: a loading view while a page loads, the error view with a retry
    * button when no slots have loaded, otherwise the grid.
    */
   private void updateLoadingState() {
      if (episodesLoading) {
         LoadingView loadingView = new LoadingView(this);
         episodesStateContainer.removeAllViews();
         // The loading view is sized to the full screen width in pixels.
         episodesStateContainer.addView(loadingView, new ViewGroup.LayoutParams(
                 getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));
         episodesStateContainer.setVisibility(View.VISIBLE);
         episodeGrid.setVisibility(View.GONE);
      } else if (selectedEpisodeSlots == null) {
         View errorView = LayoutInflater.from(this)
                 .inflate(R.layout.list_error_layout, episodesStateContainer, false);
         episodesStateContainer.removeAllViews();
         episodesStateContainer.addView(errorView, new ViewGroup.LayoutParams(
                 ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
         // Retry reloads the tab that is currently selected.
         errorView.findViewById(R.id.list_error_btn).setOnClickListener(retryClickListener);
         episodesStateContainer.setVisibility(View.VISIBLE);
         episodeGrid.setVisibility(View.GONE);
      } else {
         episodesStateContainer.setVisibility(View.GONE);
         episodeGrid.setVisibility(View.VISIBLE);
      }
   }
   private void initAllSelectButton() {
      allSelectButton.setText(R.string.all_select);
      allSelectIcon = getResources().getDrawable(R.drawable.all_select);
      cancelAllSelectIcon = getResources().getDrawable(R.drawable.all_select_cancel);
      int phoneAllSelectIconSpace =
              (int) getResources().getDimension(R.dimen.padding_little_small);
      allSelectButton.setCompoundDrawablePadding(phoneAllSelectIconSpace);
      allSelectButton
              .setCompoundDrawablesWithIntrinsicBounds(allSelectIcon, null, null, null);
      allSelectButton.setOnClickListener(allSelectClickListener);
   }
   /**
    * A report of all selected with a count of 0 disables the button and resets it to the
    * select-all label.
    */
   private void updateAllSelectButton(boolean allSelected, int selectedCount) {
      String allSelectString = allSelectButton.getText().toString();
      if (allSelected && selectedCount == 0) {
         allSelectButton
                 .setCompoundDrawablesWithIntrinsicBounds(allSelectIcon, null, null, null);
         allSelectButton.setEnabled(false);
         allSelectButton.setText(R.string.all_select);
      } else {
         allSelectButton.setEnabled(true);
         // The label and icon are only changed when they don't already match, comparing against
         // the current text read before any change.
         if (allSelected && !isSelectTextEqual(allSelectString,R.string.cancel_all_select)) {
            allSelectButton.setText(R.string.cancel_all_select);
            allSelectButton.setCompoundDrawablesWithIntrinsicBounds(cancelAllSelectIcon, null,
                    null, null);
         }

         if (!allSelected && !isSelectTextEqual(allSelectString,R.string.all_select)) {
            allSelectButton.setText(R.string.all_select);
            allSelectButton
                    .setCompoundDrawablesWithIntrinsicBounds(allSelectIcon, null, null, null);
         }
      }
   }
   /**
    * Uses StorageInfo when it reports a non-zero total; otherwise the figures come from StatFs on
    * the data directory.
    */
   private void updateStorageInfo() {
      if (StorageInfo.getTotalBytes() != 0L) {
         usedStorageText.setText(getResources().getString(R.string.has_used_storage,
                 StorageInfo.getUsedText()));
         availableStorageText.setText(getResources().getString(R.string.avail_storage,
                 StorageInfo.getAvailableText()));
      } else {
         usedStorageText.setText(getResources().getString(R.string.has_used_storage,
                 getUsedStorageSize()));
         availableStorageText.setText(getResources().getString(R.string.avail_storage,
                 getAvailableStorageSize()));
      }
   }
   /**
    * Free space is block size times available blocks, both as long, so large volumes don't
    * overflow int.
    */
   private String getAvailableStorageSize() {
      File path = Environment.getDataDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long availableBlocks = stat.getAvailableBlocks();
      return Formatter.formatFileSize(this, blockSize * availableBlocks);
   }

   /**
    * Used space is (total blocks - available blocks) * block size.
    */
   private String getUsedStorageSize() {
      File path = Environment.getDataDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long totalBlocks = stat.getBlockCount();
      long availableBlocks = stat.getAvailableBlocks();
      return Formatter.formatFileSize(this, (totalBlocks - availableBlocks) * blockSize);
   }

   /**
    * True only when every episode is in the list from getEpisodeList and the number of priced,
    * unpaid episodes equals the size of the pending pay list. If the full list is incomplete it
    * returns false, so the whole-series price cannot apply.
    */
   private boolean isAllPaidEpisodesSelected() {
      ArrayList<ComicDetailEpisodesResult.ComicEpisode> allEpisodes = getEpisodeList();
      if (allEpisodes == null || allEpisodes.size() != comicDetail.episodesCount) {
         return false;
      }
      int unpaid = 0;
      for (ComicDetailEpisodesResult.ComicEpisode episode : allEpisodes) {
         // An episode counts as unpaid when it has fee info, a fee above 0, and status false.
         if (episode.feeInfo != null && episode.feeInfo.fee > 0 && !episode.feeInfo.status) {
            unpaid += 1;
         }
      }
      return episodeList != null && episodeList.size() == unpaid;
   }

   /**
    * Adds up the fee of every pending episode whose status is false. It returns 0 when there is no
    * pending list.
    */
   private int calcUnpaidPrice() {
      if (episodeList != null) {
         int unpaid = 0;
         for (int i = 0; i < episodeList.size(); i++) {
            ComicDetailEpisodesResult.ComicEpisode.FeeInformation feeInfo = episodeList.get(i).feeInfo;
            if (feeInfo != null && !feeInfo.status) {
               unpaid += feeInfo.fee;
            }
         }
         return unpaid;
      }
      return 0;
   }
   private boolean isSelectTextEqual(String SelectText, int resId){
      if(SelectText.equals(getString(resId))){
         return true;
      }
      return false;
   }
   /**
    * Returns the largest pack discount among packs whose minimum episode count the pending list
    * reaches. With totalFee 1000, a 10-episode pack at rate 0.1 and a 50-episode pack at rate 0.2,
    * 60 pending episodes give max(100, 200) = 200, and 5 pending episodes give 0.
    */
   private int calcPackPrice(int totalFee, DownloadEpisodePayInfoResult.PackBuyItem[] packBuyItems) {
      int packPrice = 0;
      if (packBuyItems != null && episodeList != null) {
         for (DownloadEpisodePayInfoResult.PackBuyItem packBuyItem : packBuyItems) {
            if (episodeList.size() >= packBuyItem.episodesCount) {
               // The product is truncated to int, so fractions of the smallest price unit are
               // dropped.
               int price = (int) (packBuyItem.getDiscountRate() * totalFee);
               if (price > packPrice) {
                  packPrice = price;
               }
            }
         }
      }
      return packPrice;
   }
   /**
    * Moves an open pay sheet into state 2, the same state used for pay-info and request failures.
    */
   private void setPayViewErrorState() {
      if (payView != null && payView.isShown()) {
         payView.setState(2);
      }
   }
   /**
    * Copies the saved download state of each episode into the given list and disables the matching
    * cells in the adapter. The saved detail is rebuilt by the DownloadHelper method that matches
    * the content kind.
    */
   private void applyPurchaseStatus(ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
      if (episodes == null || episodes.isEmpty()) {
         return;
      }
      ComicDetailResult.ComicDetail downloadedComicDetail = null;
      if (PrefsHelper.isComic(comicDetail)) {
         ComicDetailResult downloadedComic = DownloadHelper.buildComicDetail(comicDetail.comicId);
         if (downloadedComic != null && downloadedComic.detail != null && downloadedComic.detail.episodes != null) {
            downloadedComicDetail = downloadedComic.detail;
         }
      } else if (PrefsHelper.isBook(comicDetail)) {
         ComicDetailResult downloadedComic = DownloadHelper.buildBookComicDetail(comicDetail.comicId);
         if (downloadedComic != null && downloadedComic.detail != null && downloadedComic.detail.episodes != null) {
            downloadedComicDetail = downloadedComic.detail;
         }
      } else if (PrefsHelper.isAudioBook(comicDetail)) {
         ComicDetailResult downloadedComic = DownloadHelper.buildAudioComicDetail(comicDetail.comicId);
         if (downloadedComic != null && downloadedComic.detail != null && downloadedComic.detail.episodes != null) {
            downloadedComicDetail = downloadedComic.detail;
         }
      }
      if (downloadedComicDetail == null || downloadedComicDetail.episodes.length == 0) {
         return;
      }
      // Cells are indexed from 0 and episodes from 1, hence the minus one.
      for (ComicDetailEpisodesResult.ComicEpisode episode : downloadedComicDetail.episodes) {
         if (episode.downloadState != -1) {
            episodeAdapter.markAsDisabled(episode.episodeIndex - 1);
         }
      }
      // both lists are ordered by index; walk them together and copy the download states over
      int i = 0;
      int k = 0;
      // A merge over two lists, both ascending by index, that advances the side with the smaller
      // index. Saved [3, 5] against loaded [3, 4, 5] gives: 3 matches and copies its state; 4
      // against 5 sets 4 to -1 and moves on to the next loaded episode; 5 matches and copies its
      // state.
      while (i < downloadedComicDetail.episodes.length && k < episodes.size()) {
         if (downloadedComicDetail.episodes[i].index < episodes.get(k).index) {
            episodes.get(k).downloadState = -1;
            i++;
         } else if (downloadedComicDetail.episodes[i].index > episodes.get(k).index) {
            episodes.get(k).downloadState = -1;
            k++;
         } else {
            // A matched saved episode in state -1 becomes state 5 before its state is copied, and
            // the saved array keeps that change when it is cached below.
            if (downloadedComicDetail.episodes[i].downloadState == -1) {
               downloadedComicDetail.episodes[i].downloadState = 5;
            }
            episodes.get(k).downloadState = downloadedComicDetail.episodes[i].downloadState;
            i++;
            k++;
         }
      }
      // Loaded episodes past the end of the saved list get -1.
      for (; k < episodes.size(); k++) {
         episodes.get(k).downloadState = -1;
      }
      EpisodeCache.cacheEpisodes(comicDetail.comicId, downloadedComicDetail.episodes);
   }
   /**
    * Keeps only the episodes that EpisodeCache.isReadable rejects, in their original order.
    */
   private ArrayList<ComicDetailEpisodesResult.ComicEpisode> filterNotDownloaded(ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
      ArrayList<ComicDetailEpisodesResult.ComicEpisode> filtered = new ArrayList<>();
      for (ComicDetailEpisodesResult.ComicEpisode episode : episodes) {
         if (!EpisodeCache.isReadable(episode)) {
            filtered.add(episode);
         }
      }
      return filtered;
   }

   /**
    * Rebuilds one tab per block of 100 episodes for the current order and sets startEpisodeNumber
    * for the selected tab as it goes.
    */
   private void refreshEpisodeTabs() {
      if (episodeTabLayout == null) {
         return;
      }
      episodeTabLayout.removeAllViews();
      if (comicDetail == null) {
         return;
      }
      int remaining = comicDetail.episodesCount;
      if (remaining <= 0) {
         return;
      }
      LayoutInflater inflater = LayoutInflater.from(this);
      if (!ascendingOrder) {
         int index = 0;
         while (remaining > 0) {
            TextView tab = (TextView) inflater.inflate(R.layout.activity_detail_episode_item_tab_view,
                    episodeTabLayout, false);
            tab.setOnClickListener(tabClickListener);
            int end = remaining;
            // In descending order each tab runs from its end down 99 places, clamped at 1. With
            // 250 episodes the tabs are 250-151, 150-51 and 50-1; a one-episode tab shows a single
            // number.
            int start = end - 99;
            if(start <= 0){
               start = 1;
            }
            if (end != start) {
               tab.setText(getString(R.string.detail_episode_tab_text, end, start));
            } else {
               tab.setText(String.valueOf(end));
            }
            if (index == selectedTabIndex) {
               startEpisodeNumber = start;
            }
            // May go to zero or below, which ends the loop after the final tab.
            remaining = end - 100;
            tab.setId(index);
            episodeTabLayout.addView(tab);
            index += 1;
         }
      } else {
         int index = 0;
         int offset = 0;
         while (offset < remaining) {
            TextView tab = (TextView) inflater.inflate(R.layout.activity_detail_episode_item_tab_view,
                    episodeTabLayout, false);
            tab.setOnClickListener(tabClickListener);
            // In ascending order the tab's end is clamped to the episode count, so 250 episodes
            // give 1-100, 101-200 and 201-250.
            int end = offset + 100;
            int start = offset + 1;
            if (start != (end >= remaining ? remaining : end)) {
               tab.setText(getString(R.string.detail_episode_tab_text, start,
                       end >= remaining ? remaining : end));
            } else {
               tab.setText(String.valueOf(start));
            }
            if (index == selectedTabIndex) {
               startEpisodeNumber = start;
            }
            tab.setId(index);
            episodeTabLayout.addView(tab);
            offset += 100;
            index += 1;
         }
      }

      // Assumes selectedTabIndex is within the tab count just built.
      episodeTabLayout.getChildAt(selectedTabIndex).setSelected(true);
   }

   /**
    * Whole-series pay sheet: the price is onlyForFullPrice, the balance check is against that
    * price, and paying sends event type 6 with no episode id list.
    */
   private void bindMiliPayView(final DownloadEpisodePayInfoResult.PayInfo payInfo, final ComicDetailEpisodesResult.ComicEpisode episode) {
      payView.setPayContent("\u300a" + comicDetail.title + "\u300b " + getString(R.string.all_chapter));
      payView.setFinalPrice(payInfo.onlyForFullPrice);
      payView.setMiliBalance(UserSession.getInstance().balance);
      // The balance is enough when it is at least the price.
      payView.setMiliEnough(UserSession.getInstance().balance < payInfo.onlyForFullPrice ? false : true);
      payView.setBuyMiliClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            DownloadSelectActivity.this.showWalletDialog(DownloadSelectActivity.this, 0, "source_download_select_mili");
         }
      });
      payView.setPayBtnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            PayClickEvent event = new PayClickEvent();
            event.type = 6;
            DownloadSelectActivity.this.buyWithReward(episode.id, event);
         }
      });
   }

   /**
    * Builds the priced sheet. The VIP discount is taken first, then the pack discount on what
    * remains, and the whole-series price replaces both when it is cheaper and every unpaid episode
    * is selected. Example: original 1000 and VIP rate 0.2 give 200 off, so 800; a 0.1 pack then
    * takes 80, giving 720. With fullPrice 500 and all unpaid episodes selected, the final price
    * becomes 500 and the pack row shows 500 off.
    */
   private void bindMiliOrVipPayView(DownloadEpisodePayInfoResult.PayInfo payInfo, final ComicDetailEpisodesResult.ComicEpisode episode, boolean isAllPaidEpisodes) {
      int finalPrice;
      int originalPrice = calcUnpaidPrice();
      int vipDiscount = -1;
      boolean packFullPay = false;
      int packDiscount = -1;
      if (payInfo != null) {
         int price = 0;
         // feeVipType 1 takes the VIP discount when UserSession.isVip is true; any other type
         // takes it when UserSession.isAvVip is true. Users who fail the check get no VIP
         // discount.
         if (episode.feeInfo.feeVipType == 1) {
            if (UserSession.isVip()) {
               price = (int) (originalPrice * payInfo.getVipDiscountRate());
            }
         } else if (UserSession.isAvVip()) {
            price = (int) (originalPrice * payInfo.getVipDiscountRate());
         }
         int vipPrice = originalPrice - price;
         int packPrice = calcPackPrice(vipPrice, payInfo.batchResults);
         finalPrice = vipPrice - packPrice;
         if (payInfo.fullPrice > 0 && finalPrice > payInfo.fullPrice && isAllPaidEpisodes) {
            packFullPay = true;
         }
         // When the whole-series price applies, vipDiscount stays -1 and the batch row carries the
         // full saving.
         if (packFullPay) {
            packDiscount = originalPrice - payInfo.fullPrice;
            finalPrice = payInfo.fullPrice;
         } else {
            packDiscount = packPrice;
            vipDiscount = price;
         }
      } else {
         finalPrice = originalPrice;
      }
      payView.setPayContent("\u300a" + comicDetail.title + "\u300b " + getString(R.string.total_chapter, episodeList.size()));
      payView.setFinalPrice(finalPrice);
      payView.updateVipRow(vipDiscount, episode.feeInfo.feeVipType);
      payView.setOriginalPrice(originalPrice);
      payView.updateBatchRow(packFullPay, packDiscount);
      payView.setMiliBalance(UserSession.getInstance().balance);
      payView.setMiliEnough(UserSession.getInstance().balance < finalPrice ? false : true);
      payView.setBuyMiliClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            DownloadSelectActivity.this.showWalletDialog(DownloadSelectActivity.this, 0, "source_download_select_mili");
         }
      });
      payView.setBuyVipClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            DownloadSelectActivity.this.dismissDialog("download_buy_tag");
            int vipType = 2;
            if (episode.feeInfo.feeVipType == 1) {
               vipType = 1;
            } else {
               vipType = 2;
            }
            DownloadSelectActivity.this.showWalletDialog(DownloadSelectActivity.this, vipType, "source_download_select_vip");
         }
      });
      // The pay button's Boolean tag chooses the request: true sends type 6 with no ids, false
      // sends type 5 with the ids of the pending episodes. A button with no tag does nothing.
      payView.setPayBtnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
               boolean buyBatch = ((Boolean) tag).booleanValue();
               PayClickEvent event = new PayClickEvent();
               if (buyBatch) {
                  event.type = 6;
               } else {
                  event.type = 5;
                  event.secondArg = DownloadSelectActivity.this.getEpisodeIds();
               }
               DownloadSelectActivity.this.buyWithReward(episode.id, event);
            }
         }
      });
   }

   /**
    * Sheet with no price: the pay button only opens the wallet dialog for VIP type 1 when
    * feeVipType is 1, and type 2 for any other value.
    */
   private void bindVipExclusiveView(final ComicDetailEpisodesResult.ComicEpisode episode) {
      payView.setPayContent("\u300a" + comicDetail.title + "\u300b " + getString(R.string.total_chapter, episodeList.size()));
      payView.setVipExclusive(episode.feeInfo.feeVipType);
      payView.setFinalString(R.string.buy_vip_exclusive_hint);
      if (episode.feeInfo.feeVipType == 1) {
         payView.setPayBtnText(R.string.buy_vip_read);
      } else {
         payView.setPayBtnText(R.string.buy_vip_video);
      }
      payView.setPayBtnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            DownloadSelectActivity.this.dismissDialog("download_buy_tag");
            int vipType = 2;
            if (episode.feeInfo.feeVipType == 1) {
               vipType = 1;
            } else {
               vipType = 2;
            }
            DownloadSelectActivity.this.showWalletDialog(DownloadSelectActivity.this, vipType, "source_download_pay_btn_buy_vip");
         }
      });
   }

   /**
    * Builds the same button setup as bindVipExclusiveView, but marks the sheet through
    * setVipFirst.
    */
   private void bindVipFirstView(final ComicDetailEpisodesResult.ComicEpisode episode) {
      payView.setPayContent("\u300a" + comicDetail.title + "\u300b " + getString(R.string.total_chapter, episodeList.size()));
      payView.setVipFirst(episode.feeInfo.feeVipType);
      payView.setFinalString(R.string.buy_vip_exclusive_hint);
      if (episode.feeInfo.feeVipType == 1) {
         payView.setPayBtnText(R.string.buy_vip_read);
      } else {
         payView.setPayBtnText(R.string.buy_vip_video);
      }
      payView.setPayBtnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            DownloadSelectActivity.this.dismissDialog("download_buy_tag");
            int vipType = 2;
            if (episode.feeInfo.feeVipType == 1) {
               vipType = 1;
            } else {
               vipType = 2;
            }
            DownloadSelectActivity.this.showWalletDialog(DownloadSelectActivity.this, vipType, "source_download_pay_btn_buy_vip");
         }
      });
   }

   /**
    * Same pricing as bindMiliOrVipPayView without the VIP step: the pack discount applies to the
    * original price, and the whole-series price replaces it when cheaper and every unpaid episode
    * is selected. An extra button leads to the VIP wallet dialog.
    */
   private void bindVipFreeView(DownloadEpisodePayInfoResult.PayInfo payInfo, final ComicDetailEpisodesResult.ComicEpisode episode, boolean isAllPaidEpisodes) {
      int finalPrice;
      int originalPrice = calcUnpaidPrice();
      boolean packFullPay = false;
      int packDiscount = -1;
      if (payInfo != null) {
         int packPrice = calcPackPrice(originalPrice, payInfo.batchResults);
         finalPrice = originalPrice - packPrice;
         if (payInfo.fullPrice > 0 && finalPrice > payInfo.fullPrice && isAllPaidEpisodes) {
            packFullPay = true;
         }
         if (packFullPay) {
            packDiscount = originalPrice - payInfo.fullPrice;
            finalPrice = payInfo.fullPrice;
         } else {
            packDiscount = packPrice;
         }
      } else {
         finalPrice = originalPrice;
      }
      payView.setPayContent("\u300a" + comicDetail.title + "\u300b " + getString(R.string.total_chapter, episodeList.size()));
      payView.setFinalPrice(finalPrice);
      payView.setVipFree(episode.feeInfo.feeVipType);
      payView.setOriginalPrice(originalPrice);
      payView.updateBatchRow(packFullPay, packDiscount);
      payView.setMiliBalance(UserSession.getInstance().balance);
      payView.setMiliEnough(UserSession.getInstance().balance < finalPrice ? false : true);
      payView.setBuyMiliClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            DownloadSelectActivity.this.showWalletDialog(DownloadSelectActivity.this, 0, "source_download_select_mili");
         }
      });
      payView.setVipFreeClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            DownloadSelectActivity.this.dismissDialog("download_buy_tag");
            int vipType = 2;
            if (episode.feeInfo.feeVipType == 1) {
               vipType = 1;
            } else {
               vipType = 2;
            }
            DownloadSelectActivity.this.showWalletDialog(DownloadSelectActivity.this, vipType, "source_download_select_vip");
         }
      });
      payView.setPayBtnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
               boolean buyBatch = ((Boolean) tag).booleanValue();
               PayClickEvent event = new PayClickEvent();
               if (buyBatch) {
                  event.type = 6;
               } else {
                  event.type = 5;
                  event.secondArg = DownloadSelectActivity.this.getEpisodeIds();
               }
               DownloadSelectActivity.this.buyWithReward(episode.id, event);
            }
         }
      });
   }

   /**
    * The first pending episode decides the sheet layout for the whole selection.
    */
   private void showPayView(DownloadEpisodePayInfoResult.PayInfo payInfo) {
      ComicDetailEpisodesResult.ComicEpisode episode = episodeList.get(0);
      boolean isAllPaidEpisodes = isAllPaidEpisodesSelected();
      // Fee type 4 can only be bought as the whole series; a partial selection shows the
      // must-buy-all dialog instead.
      if (episode.feeInfo.feeType == 4 && !isAllPaidEpisodes) {
         showDialog("must_buy_all_episode_dialog");
         return;
      }
      // The sheet is opened only if it is not already showing, so a new pay-info reply re-fills
      // the open sheet in place.
      if (payView == null || !payView.isShown()) {
         showDialog("download_buy_tag");
      }
      // Fee types not listed leave the sheet contents as they are and only set its state.
      switch (episode.feeInfo.feeType) {
         case 1:
         case 2:
            bindMiliOrVipPayView(payInfo, episode, isAllPaidEpisodes);
            break;
         case 3:
            bindVipExclusiveView(episode);
            break;
         case 4:
            bindMiliPayView(payInfo, episode);
            break;
         case 5:
            bindVipFirstView(episode);
            break;
         case 7:
            bindVipFreeView(payInfo, episode, isAllPaidEpisodes);
            break;
      }
      payView.setState(1);
   }

   /**
    * Like loadEpisodePage, but it goes through EpisodeCache.fetchEpisodeRange. It is used after a
    * purchase to reload the current tab.
    */
   private void loadDownloadPage(int page) {
      episodesLoading = true;
      EpisodeCache.fetchEpisodeRange(comicDetail.comicId, comicDetail.episodesCount, startEpisodeNumber, getEpisodeCountForTab(page), this);
      updateLoadingState();
   }
   @Override
   protected void onEpisodeError(BuyEpisodeFailed msg) {
      super.onEpisodeError(msg);
   }
   /**
    * After a purchase the pay state is dropped and the tab reloaded so paid states show. The
    * profile is refreshed for the new balance, and the selected episodes are queued for download.
    */
   @Override
   protected void onBuyDataLoaded(BuyEpisodeSuccess msg) {
      super.onBuyDataLoaded(msg);
      payView = null;
      episodeList = null;
      dismissDialog("download_buy_tag");
      loadDownloadPage(selectedTabIndex);
      showToast(this, R.string.updateing_user_profile);
      refreshUserProfile();
      downloadAllEpisodesInBackground();
   }
   /**
    * Event-bus subscriber, run on the main thread, for the reply to requestEpisodeList. A success
    * is stored and re-shown in an open sheet unless a full episode load is pending. A failure
    * moves an open sheet to its error state.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void getDownloadPayInfo(DownloadEpisodePayInfoResult payInfo) {
      if (payInfo.isSuccess() && payInfo.payInfo != null) {
         this.payInfo = payInfo;
         if (payView != null && payView.isShown() && !episodesRetrying) {
            showPayView(this.payInfo.payInfo);
         }
      } else if (payView != null && payView.isShown()) {
         payView.setState(2);
      }

   }
   /**
    * One callback serves two kinds of request: a single-tab page, and the full load started by
    * loadAllEpisodes. Both checks run, so one result can satisfy both.
    */
   @Override
   public void onEpisodesLoaded(int start, int count, ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
      // The page result is applied only while a page load is pending and the cache holds the
      // current tab's range, so a reply for a tab the user has left is ignored.
      if (episodesLoading && episodeAdapter != null && EpisodeCache.getEpisodeRange(comicDetail.comicId,
              comicDetail.episodesCount, startEpisodeNumber, getEpisodeCountForTab(selectedTabIndex)) != null) {
         ArrayList<ComicDetailEpisodesResult.ComicEpisode> sortedEpisodes = sortEpisodes(episodes);
         applyPurchaseStatus(sortedEpisodes);
         fillEpisodeSlots(episodes);
         episodesLoading = false;
         episodeAdapter.setEpisodes(selectedEpisodeSlots);
         // In download-all mode the newly loaded page is selected as a whole.
         if (isDownloadingAll()) {
            episodeAdapter.selectAll(true);
         }
         updateLoadingState();
      }
      // A request from 1 covering every episode is the full load; only it hides the loading
      // overlay.
      if (start == 1 && count == comicDetail.episodesCount) {
         loadingOverlay.setVisibility(View.GONE);
         if (episodesRetrying) {
            episodesRetrying = false;
            // A full load that came back short is treated as failed: the pay sheet shows its error
            // state and the download-all button is reset.
            if (episodes == null || episodes.size() != comicDetail.episodesCount) {
               setPayViewErrorState();
               initDownloadAllButton();
               Toast.makeText(this, getResources().getString(R.string.loading_episodes_fail),
                       Toast.LENGTH_SHORT).show();
               return;
            }
            ArrayList<ComicDetailEpisodesResult.ComicEpisode> sortedEpisodes = sortEpisodes(episodes);
            applyPurchaseStatus(sortedEpisodes);
            fillEpisodeSlots(episodes);
            episodeAdapter.setEpisodes(selectedEpisodeSlots);
            // With every episode loaded, the adapter's selection is rebuilt from the full list,
            // and if the pay sheet is still open the download is retried so the price covers the
            // whole selection.
            episodeAdapter.restoreSelection(episodes);
            if (payView != null && payView.isShown()) {
               downloadSelected();
            }
         }
      }
   }

   /**
    * Mirrors onEpisodesLoaded: a failed page empties the grid into the error view, and a failed
    * full load resets download-all and shows a toast.
    */
   @Override
   public void onLoadFailed(int start, int count) {
      if (episodesLoading && episodeAdapter != null && startEpisodeNumber == start && count == getEpisodeCountForTab(selectedTabIndex)) {
         episodesLoading = false;
         episodeAdapter.setEpisodes(null);
         updateLoadingState();
      }
      if (start == 1 && count == comicDetail.episodesCount) {
         loadingOverlay.setVisibility(View.GONE);
         if (episodesRetrying) {
            episodesRetrying = false;
            initDownloadAllButton();
            setPayViewErrorState();
            Toast.makeText(this, getResources().getString(R.string.loading_episodes_fail),
                    Toast.LENGTH_SHORT).show();
         }
      }
   }
   /**
    * Message 1000 is sent by the download threads once DownloadHelper.updateComicDownloads has
    * returned; it clears the selection on the main thread.
    */
   @Override
   protected void handleHandlerMessage(Message msg) {
      if (msg.what == 1000) {
         episodeAdapter.notifySelectionCleared();
      }
      super.handleHandlerMessage(msg);
   }
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The profile request starts before the intent is read, so it can run even if the screen
      // then finishes.
      super.onCreate(savedInstanceState);
      setTitleRes(R.string.download_select);
      setContentView(R.layout.activity_download_select_view);
      registerEventBus();
      refreshUserProfile();
      loadComicDetailFromIntent();
      // Without a detail to show the screen has finished, and nothing below has a comic to use.
      if (isFinishing()) {
         return;
      }
      refreshEpisodeTabs();
      ReceiverUtils.registerActions(this, downloadReceiver,
              "download_update_comic_broadcast",
              "download_update_book_broadcast",
              "download_update_audio_book_broadcast");
      requestEpisodeList();
      // Locks the comic's entries in EpisodeCache for the life of the screen; onDestroy unlocks
      // them.
      EpisodeCache.lockComic(comicDetail.comicId);
      getLifecycle().addObserver(new PageObserver(this, "19"));
   }
   /**
    * Binds views and builds the 4-column grid, then starts loading the selected tab. It depends on
    * comicDetail and pageCount set by loadComicDetailFromIntent.
    */
   public void initViews() {
      episodesCountText = findViewById(R.id.episodes_count);
      episodesOrderText = findViewById(R.id.episodes_order);
      this.episodesOrderText.setOnClickListener(this.orderClickListener);
      episodeTabLayout = (LinearLayout) findViewById(R.id.episode_list_tab_view);
      episodeGrid = (RecyclerView) findViewById(R.id.gv_download_select);
      episodesStateContainer = findViewById(R.id.episodes_list_state);

      allSelectButton = (TextView) findViewById(R.id.episodes_all_select_btn);
      downloadAllButton = (TextView) findViewById(R.id.episodes_download_all_btn);

      // The overlay is half the operate bar's height in both dimensions and is inserted right
      // after the download-all button in its row.
      int loadingImageHeight = (int) getResources().getDimension(R.dimen.downlaod_activity_operate_bar_height);
      loadingOverlay = new LoadingImageView(this, loadingImageHeight / 2, loadingImageHeight / 2);
      loadingOverlay.setVisibility(View.GONE);
      ((LinearLayout) downloadAllButton.getParent()).addView(loadingOverlay, 1, new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
      downloadButton = (TextView) findViewById(R.id.episodes_download_btn);
      downloadStateText = (TextView) findViewById(R.id.download_state);
      usedStorageText = (TextView) findViewById(R.id.storage_has_used_size);
      availableStorageText = (TextView) findViewById(R.id.storage_unused_size);

      loadOrderIcons();
      updateEpisodesCountText();
      updateOrderButton();
      initAllSelectButton();
      initDownloadAllButton();
      initDownloadButton();
      updateSelectedInfo();
      updateStorageInfo();
      // The adapter exists only from here on; earlier calls such as updateSelectedInfo handle it
      // being null.
      episodeAdapter = new DownloadSelectAdapter(this, comicDetail, selectionListener);
      GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
      episodeGrid.setLayoutManager(layoutManager);
      int dp16 = (int) getResources().getDimension(R.dimen.padding_x_large);
      // The span count here must equal the GridLayoutManager span of 4.
      episodeGrid.addItemDecoration(new GridSpacingItemDecoration(4, dp16, true));
      episodeGrid.setAdapter(episodeAdapter);
      loadEpisodePage(selectedTabIndex);
   }
   /**
    * Undoes onCreate's registrations. The unlock is skipped if the screen finished before a detail
    * was found.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      unregisterEventBus();
      ReceiverUtils.unregister(this, this.downloadReceiver);
      if (comicDetail != null) {
         EpisodeCache.unlockComic(comicDetail.comicId);
      }
   }
   @Override
   protected Fragment createDialogFragmentByTag(final String dialogTag) {
      // The pay sheet's view is made here and stored in payView, which is the only place it gets a
      // non-null value. showPayView relies on this after showDialog.
      if ("download_buy_tag".equals(dialogTag)) {
         payView = (DownloadBuyDialogView) createDialogViewByTag(dialogTag);
         BottomDialogFragment fragment = BottomDialogFragment.newInstance();
         fragment.setContentView(payView);
         return fragment;
      }
      return super.createDialogFragmentByTag(dialogTag);
   }
   /**
    * Every tab holds 100 episodes except the last, which holds the rest. With 250 episodes, tab 2
    * holds 250 - 200 = 50.
    */
   public int getEpisodeCountForTab(int tab) {
      return tab == pageCount - 1 ? comicDetail.episodesCount - tab * 100 : 100;
   }
   /**
    * Sorts a copy; the given list keeps its order, but both lists share the same episode objects.
    */
   private ArrayList<ComicDetailEpisodesResult.ComicEpisode> sortEpisodes(ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
      // a ComicEpisode instance doubles as the comparator
      ComicDetailEpisodesResult.ComicEpisode comparator = new ComicDetailEpisodesResult.ComicEpisode();
      ComicDetailEpisodesResult.ComicEpisode[] sorted = new ComicDetailEpisodesResult.ComicEpisode[episodes.size()];
      episodes.toArray(sorted);
      Arrays.sort(sorted, comparator);
      ArrayList<ComicDetailEpisodesResult.ComicEpisode> result = new ArrayList<>(sorted.length);

      for(int i = 0; i < sorted.length; ++i) {
         result.add(sorted[i]);
      }
      return result;
   }
   @Override
   public void exitWithTransition() {
      this.finishWithResult();
   }
   /**
    * Every exit sets result code 1014 with an empty intent.
    */
   private void finishWithResult() {
      Intent resultIntent = new Intent();
      this.setResult(1014, resultIntent);
      super.exitWithTransition();
   }

   /**
    * Puts each loaded episode that falls in the current tab's range into its slot. Position j =
    * index - startEpisodeNumber is used as is in ascending order and mirrored in descending order.
    * For a tab starting at 51 with 100 slots, episode 51 goes to slot 0 ascending and slot 99
    * descending. A null list keeps the previous slots.
    */
   private void fillEpisodeSlots(ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes) {
      if(episodes == null){
         return;
      }
      selectedEpisodeSlots = new ComicDetailEpisodesResult.ComicEpisode[getEpisodeCountForTab(selectedTabIndex)];
      for (int index = 0; index < episodes.size(); index++) {
         if (episodes.get(index).index >= startEpisodeNumber
                 && episodes.get(index).index
                 < startEpisodeNumber + getEpisodeCountForTab(selectedTabIndex)) {
            for (int j = 0; j < getEpisodeCountForTab(selectedTabIndex); j++) {
               if (episodes.get(index).index == (startEpisodeNumber + j)) {
                  selectedEpisodeSlots[((!ascendingOrder) ? (getEpisodeCountForTab(
                          selectedTabIndex) - j - 1) : j)] = episodes.get(index);
                  break;
               }
            }
         }
      }
   }
   /**
    * Skipped for signed-out users and while a request is already pending.
    */
   private void refreshUserProfile() {
      if (!UserSession.hasAccessToken() || userProfileLoading) {
         return;
      }
      userProfileLoading = true;
      HttpApi.fetchUserProfileAll(userProfileCallback);
   }
   /**
    * If the cache already holds every episode, the selection is rebuilt from that list at once.
    * Otherwise every cell is selected now and the full load finishes the work in onEpisodesLoaded.
    */
   private void startDownloadAll() {
      if (EpisodeCache.hasEnoughEpisodes(comicDetail.comicId, comicDetail.episodesCount)) {
         ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes = getEpisodeList();
         episodeAdapter.restoreSelection(episodes);
      } else {
         episodeAdapter.selectAll(true);
         loadAllEpisodes();
      }
   }

   /**
    * Loads one tab from startEpisodeNumber. The page argument only sets the count, so
    * startEpisodeNumber must already match that tab.
    */
   private void loadEpisodePage(int page) {
      episodesLoading = true;
      EpisodeCache.loadEpisodeRange(comicDetail.comicId, comicDetail.episodesCount,
              startEpisodeNumber, getEpisodeCountForTab(page), this);
      updateLoadingState();
   }
   private void downloadSelected() {
      // Copied because the background thread below keeps using the list after the adapter's
      // selection changes.
      final ArrayList<ComicDetailEpisodesResult.ComicEpisode> selectedEpisodes =
              new ArrayList<>(episodeAdapter.getSelectedEpisodes());
      if (selectedEpisodes.size() <= 0) {
         return;
      }

      // Purchase state 0 downloads at once, 1 goes through the pay flow, and 2 shows the
      // unsupported dialog; any other value does nothing.
      switch (DownloadHelper.getPurchaseState(this, selectedEpisodes)) {
         case 0:
            boolean canDown = DownloadHelper.canDownload(this);
            boolean shouldNotify = PrefsHelper.isDownloadNotify(this);
            // When DownloadHelper.canDownload is false nothing is queued; the notify dialog is
            // shown only if that preference is on.
            if (!canDown) {
               if (shouldNotify) {
                  showDialog("download_notify_mobile_dialog_tag");
               }
            } else {
               // The download work and the favorite check run off the main thread; message 1000
               // then clears the selection on the main thread.
               showDialogById(1000);
               new Thread(new Runnable() {

                  @Override public void run() {
                     DownloadHelper.updateComicDownloads(DownloadSelectActivity.this,
                             DownloadSelectActivity.this.comicDetail, selectedEpisodes);
                     DownloadSelectActivity.this.handler.sendEmptyMessage(1000);
                     if (!FavoriteManager.isFavorited(DownloadSelectActivity.this,
                             DownloadSelectActivity.this.comicDetail)) {
                        FavoriteManager.addFavorite(DownloadSelectActivity.this,
                                DownloadSelectActivity.this.comicDetail);
                     }
                  }
               }).start();
            }
            break;
         case 1: {
            if (!episodesRetrying) {
               // Only selected episodes that are not yet readable go to payment. The sheet opens
               // when pay info is already known; otherwise pay info is requested and
               // getDownloadPayInfo opens it.
               episodeList = filterNotDownloaded(selectedEpisodes);
               if (episodeList != null && episodeList.size() > 0) {
                  if (payInfo != null) {
                     showPayView(payInfo.payInfo);
                  } else {
                     requestEpisodeList();
                  }
               }
            }
            return;
         }
         case 2:
            showDialog("unsupported_dialog");
            break;
         default:
            break;
      }
   }
   /**
    * Same flow as the purchase-state-0 branch of downloadSelected, but the selection is read from
    * the adapter inside the thread.
    */
   private void downloadAllEpisodesInBackground() {
      boolean canDown = DownloadHelper.canDownload(this);
      boolean shouldNotify = PrefsHelper.isDownloadNotify(this);
      if (!canDown) {
         if (shouldNotify) {
            showDialog("download_notify_mobile_dialog_tag");
         }
      } else {
         showDialogById(1000);
         new Thread(new Runnable() {
            @Override public void run() {
               ArrayList<ComicDetailEpisodesResult.ComicEpisode> episodes = new ArrayList<>();
               episodes.addAll(episodeAdapter.getSelectedEpisodes());
               DownloadHelper.updateComicDownloads(DownloadSelectActivity.this, comicDetail,
                       episodes);
               handler.sendEmptyMessage(1000);
               if (!FavoriteManager.isFavorited(DownloadSelectActivity.this, comicDetail)) {
                  FavoriteManager.addFavorite(DownloadSelectActivity.this, comicDetail);
               }
            }
         }).start();
      }
   }

   /**
    * Requests every episode from 1 in one call. The flag blocks a second request while one is
    * pending and is cleared by either load callback.
    */
   private void loadAllEpisodes() {
      if (!episodesRetrying) {
         episodesRetrying = true;
         loadingOverlay.setVisibility(View.VISIBLE);
         downloadAllButton.setText(getResources().getString(R.string.in_loading));
         EpisodeCache.loadEpisodeRange(comicDetail.comicId, comicDetail.episodesCount, 1,
                 comicDetail.episodesCount, this);
         updateLoadingState();
      }
   }
   /**
    * Returns null when there is no pending list.
    */
   private int[] getEpisodeIds() {
      int[] episodeIds = null;
      if (episodeList != null) {
         episodeIds = new int[episodeList.size()];
         for (int i = 0; i < episodeIds.length; i++) {
            episodeIds[i] = episodeList.get(i).id;
         }
      }
      return episodeIds;
   }
   @Override
   protected View createDialogViewByTag(String tag) {
      // The retry shows dialog 1015 and runs downloadSelected again; cancel leaves the screen with
      // the usual result.
      if ("get_video_episode_error_dialog_tag".equals(tag)) {
         ConfirmMessageView confirmView = new ConfirmMessageView(this);
         confirmView.setMessage(R.string.loading_download_episodes_fail);
         confirmView.setConfirmText(R.string.try_again);
         confirmView.setConfirmClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
               DownloadSelectActivity.this.showDialogById(1015);
               DownloadSelectActivity.this.downloadSelected();
            }
         });
         confirmView.setCancelClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
               DownloadSelectActivity.this.dismissDialog("get_video_episode_error_dialog_tag");
               DownloadSelectActivity.this.finishWithResult();
            }
         });
         return confirmView;
      }
      if ("download_buy_tag".equals(tag)) {
         final DownloadBuyDialogView payDialog = new DownloadBuyDialogView(this);
         // Backing out drops the sheet and the pending list, so the next download starts the pay
         // flow again.
         payDialog.setPayBackClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               DownloadSelectActivity.this.payView = null;
               DownloadSelectActivity.this.episodeList = null;
               DownloadSelectActivity.this.dismissDialog("download_buy_tag");
            }
         });
         // The retry repeats whichever request the sheet depends on: a full episode load in
         // download-all mode, or a new pay-info request otherwise.
         payDialog.setErrorClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               payDialog.setState(0);
               if (DownloadSelectActivity.this.isDownloadingAll()){
                  DownloadSelectActivity.this.loadAllEpisodes();
               }else {
                  DownloadSelectActivity.this.requestEpisodeList();
               }
            }
         });
         payDialog.setState(0);
         return payDialog;
      }
      if ("must_buy_all_episode_dialog".equals(tag)) {
         ConfirmMessageView confirmDialog = new ConfirmMessageView(this);
         confirmDialog.setMessage(R.string.must_buy_all_episode_hint);
         confirmDialog.setConfirmText(R.string.buy_all_episode);
         confirmDialog.setConfirmClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               DownloadSelectActivity.this.dismissDialog("must_buy_all_episode_dialog");
               // Confirming switches to download-all, which selects every episode so the
               // whole-series purchase can go ahead.
               DownloadSelectActivity.this.startDownloadAll();
            }
         });
         confirmDialog.setCancelClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               DownloadSelectActivity.this.dismissDialog("must_buy_all_episode_dialog");
            }
         });
         return confirmDialog;
      }
      if ("unsupported_dialog".equals(tag)) {
         ConfirmMessageView confirmDialog = new ConfirmMessageView(this);
         confirmDialog.setMessage(R.string.app_unsupport_text);
         confirmDialog.setConfirmText(R.string.dialog_ok);
         confirmDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
               DownloadSelectActivity.this.dismissDialog("unsupported_dialog");
            }
         });
         confirmDialog.setCancelViewVisible(false);
         return confirmDialog;
      }

      return super.createDialogViewByTag(tag);
   }
   /**
    * Event-bus subscriber on the main thread. Only errors carrying ErrorCodes.requestErrorCode
    * change the UI, by putting an open pay sheet into its error state.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void requestError(RequestError msg) {
	  if(msg.code == ErrorCodes.requestErrorCode){
		  if (payView != null && payView.isShown()) {
		         payView.setState(2);
		  }
	  }
   }
   private void showToast(int resId) {
      Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
   }
   /**
    * Requests the comic's download pay info rather than episodes; the reply is posted on the event
    * bus and handled by getDownloadPayInfo.
    */
   private void requestEpisodeList() {
      HttpApi.fetchDownloadPayInfo(comicDetail.comicId, eventBus);
   }
}
