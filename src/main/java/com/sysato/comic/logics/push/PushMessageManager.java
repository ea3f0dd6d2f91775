/*
 * Keeps push (top-bar) messages in static memory lists, mirrors them into PrefsHelper storage, and
 * shows them in a PushMessageFrameLayout. refreshPushMessages first shows the cached messages that
 * match the page, then asks the server through HttpApi; the reply is merged by syncPushData and
 * the layout is redrawn and rescheduled the same way. A per-layout timer dismisses the first
 * visible message after its closeAfter seconds, then schedules the next one, so messages time out
 * one after another. listLock guards the message and id lists, and layoutLock guards changes to
 * the layout's children.
 */
package com.sysato.comic.logics.push;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.sysato.comic.layouts.push.PushMessageFrameLayout;
import com.sysato.comic.layouts.push.PushMessageView;
import com.sysato.comic.logics.PrefsHelper;
import com.sysato.comic.logics.api.HttpApi;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult.PushMessageData;
import com.sysato.comic.models.pushmessage.PushMessagesDataResult.PushMessageItem;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;

import app.config.ErrorCodes;
import app.context.SdkApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PushMessageManager {

    /**
     * Held as a write lock by every method here that changes pushMessages or pushMessageIds,
     * together with the matching PrefsHelper writes, so memory and storage change in one step.
     */
    private static final ReentrantReadWriteLock listLock = new ReentrantReadWriteLock();

    /**
     * Makes setItems and removeItemById exclusive with getLastClosableItem, which reads the
     * layout's children.
     */
    private static final ReentrantReadWriteLock layoutLock = new ReentrantReadWriteLock();

    /**
     * The dismiss timer armed on each layout. The timer holds its layout, so it is held weakly here;
     * the layout's queue keeps it alive while it is pending.
     */
    private static final WeakHashMap<PushMessageFrameLayout, WeakReference<Runnable>> pendingDismiss = new WeakHashMap<>();

    /**
     * Sorted with PushMessageItem as the comparator after each insert or merge; this is the list
     * that getPushMessagesForPage filters, not the stored copy.
     */
    public static ArrayList<PushMessageItem> pushMessages = new ArrayList<>();

    /**
     * 当前保存的定向消息数据id集合
     */
    public static ArrayList<Integer> pushMessageIds = new ArrayList<>();

    /**
     * Only rearms the dismiss timer for the page's first message; it neither changes the layout's
     * contents nor fetches. The timer calls back here after each dismissal, so if the head has
     * closeAfter 5, it goes after 5000 ms and the new head is then scheduled.
     */
    public static void showPushMessages(final Context context, final String pageTag, final PushMessageFrameLayout layout) {
        ArrayList<PushMessageItem> items = getPushMessagesForPage(pageTag);
        scheduleNextPush(context, pageTag, items, layout);
    }

    /**
     * 延时消失第一个消息
     *
     * @param items
     * @param layout
     */
    private static void scheduleNextPush(final Context context, final String pageTag, ArrayList<PushMessageItem> items, final PushMessageFrameLayout layout) {
        // Without a layout there is nothing to post the timer on.
        if (layout == null) {
            return;
        }

        // Cancels this layout's earlier timer first, so each layout has at most one pending
        // dismissal; otherwise repeated refreshes would stack timers and dismiss messages early.
        WeakReference<Runnable> pendingRef;
        synchronized (pendingDismiss) {
            pendingRef = pendingDismiss.remove(layout);
        }
        Runnable pending = pendingRef != null ? pendingRef.get() : null;
        if (pending != null) {
            layout.removeCallbacks(pending);
        }

        // Only the head of the list is timed; a head with closeAfter of zero or less yields null,
        // so nothing behind it is timed either.
        final PushMessageItem item = getFirstPushItem(items);
        if (item != null) {
            Runnable dismiss = new Runnable() {
                @Override
                public void run() {
                    // Dismisses, then re-queries the page so the message that is now first gets
                    // its own timer.
                    dismissPushMessage(context, layout, item.id);
                    showPushMessages(context, pageTag, layout);
                }
            };
            synchronized (pendingDismiss) {
                pendingDismiss.put(layout, new WeakReference<>(dismiss));
            }
            // closeAfter is in seconds; for example 3 becomes a 3000 ms delay.
            layout.postDelayed(dismiss, item.closeAfter * 1000);
        }
    }

    /**
     * 根据渲染页面获取有效的定向消息列表
     *
     * @param pageTag
     * @return
     */
    private static ArrayList<PushMessageItem> getPushMessagesForPage(String pageTag) {
        listLock.readLock().lock();

        ArrayList<PushMessageItem> items = new ArrayList<>();
        // shownCount holds the day-of-year on which a once-per-day message was last shown (set in
        // markMessageShown), so a match with today's day means it is skipped.
        int dayInYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        int count = pushMessages.size();
        for (int i = 0; i < count; ++i) {
            PushMessageItem item = pushMessages.get(i);
            if (item.isOncePerDay() && dayInYear == item.shownCount) {
                continue;
            }
            // A message matches on its exact page tag, on "all", or on "root" for any of the four
            // tags home, channel, forum and mycenter. For example, inPage ["root"] matches "forum"
            // but not "detail". The break keeps a message from being added twice.
            for (final String code : item.inPage) {
                if (pageTag.equals(code) || "all".equals(code) || ("root".equals(code) &&
                        (pageTag.equals("home") || pageTag.equals("channel") || pageTag.equals("forum") || pageTag.equals("mycenter")))) {
                    items.add(item);
                    break;
                }
            }
        }

        listLock.readLock().unlock();

        return items;
    }

    /**
     * 从定时队列中获取要显示的第一个item
     *
     * @param items
     * @return
     */
    private static PushMessageItem getFirstPushItem(ArrayList<PushMessageItem> items) {
        // Returns the first message only if it has a positive closeAfter; an empty or null list
        // gives null.
        PushMessageItem validItem = null;
        listLock.readLock().lock();

        if (items != null && !items.isEmpty()) {
            PushMessageItem item = items.get(0);
            if (item.closeAfter > 0) {
                validItem = item;
            }
        }

        listLock.readLock().unlock();
        return validItem;
    }

    /**
     * 刷新界面显示
     *
     * @param items
     * @param layout
     */
    private static void refreshLayout(ArrayList<PushMessageItem> items, PushMessageFrameLayout layout) {
        // The write lock keeps getLastClosableItem from reading the children while setItems
        // replaces them.
        layoutLock.writeLock().lock();
        if (layout != null) {
            layout.setItems(items);
        }
        layoutLock.writeLock().unlock();
    }

    /**
     * Draws cached messages at once, then fetches; the server reply repeats the filter, redraw and
     * schedule steps in fetchPushMessages.
     */
    public static void refreshPushMessages(final Context context, final String pageTag, final PushMessageFrameLayout layout) {
        ArrayList<PushMessageItem> items = getPushMessagesForPage(pageTag);
        refreshLayout(items, layout);
        scheduleNextPush(context, pageTag, items, layout);
        // Sends the stored highest id and the stored id string with the request.
        fetchPushMessages(context, pageTag, PrefsHelper.getPushMessageMaxId(context), PrefsHelper.getPushMessageAllIds(context), layout);
    }

    /**
     * 插入或替换消息，并同步到本地记录
     *
     * @param context
     * @param items
     */
    private static void insertPushMessage(Context context, PushMessageItem items, boolean saveLatest) {

        // Upserts one message by id into four places: the memory list, the stored list, the memory
        // ids and the stored ids. Each place drops the first entry with that id and appends the
        // new one, so with ids [3,7], inserting a new 7 replaces the old 7 and the list is sorted
        // again.
        listLock.writeLock().lock();

        Iterator<PushMessageItem> iterator;
        PushMessageItem item;

        iterator = pushMessages.iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            if (items.id == item.id) {
                iterator.remove();
                break;
            }
        }
        pushMessages.add(items);

        // A new PushMessageItem instance is used as the Comparator.
        Collections.sort(pushMessages, new PushMessageItem());

        ArrayList<PushMessageItem> messages = PrefsHelper.getServePushMessages(context);
        iterator = messages.iterator();

        while (iterator.hasNext()) {
            item = iterator.next();
            if (items.id == item.id) {
                iterator.remove();
                break;
            }
        }
        messages.add(items);

        Collections.sort(messages, new PushMessageItem());

        PrefsHelper.saveServePushMessages(context, messages);

        //保存当前消息列表
        Iterator<Integer> idsIterator = pushMessageIds.iterator();
        while (idsIterator.hasNext()) {
            if (idsIterator.next() == items.id) {
                idsIterator.remove();
                break;
            }
        }
        pushMessageIds.add(items.id);

        //重新更新保存到记录中
        ArrayList<Integer> idList = PrefsHelper.getPushMessageIdList(context);
        idsIterator = idList.iterator();
        while (idsIterator.hasNext()) {
            if (idsIterator.next() == items.id) {
                idsIterator.remove();
                break;
            }
        }
        idList.add(items.id);
        PrefsHelper.setPushMessageAllIdsList(context, idList);

        // addPushMessage passes false, so adding a message locally does not raise the stored max
        // id.
        if (saveLatest) {
            saveLatestMessageId(context);
        }

        listLock.writeLock().unlock();
    }

    public static void addPushMessage(Context context, PushMessageItem items) {
        insertPushMessage(context, items, false);
    }

    /**
     * Applies a server reply under the write lock. It first deletes closed ids from all four
     * stores, removing every match rather than only the first. It then merges the new messages:
     * duplicates within the batch are dropped, old entries with the same ids are replaced, the ids
     * are moved to the end, and storage is rewritten.
     */
    private static void syncPushData(Context context, PushMessageData pushData) {
        listLock.writeLock().lock();
        /**
         * 删除本地已经关闭的消息
         */
        if (null != pushData.closedMessageIds && pushData.closedMessageIds.length > 0) {

            //处理内存中消息
            for (String closeId : pushData.closedMessageIds) {
                if (!TextUtils.isEmpty(closeId)) {
                    // A non-numeric id throws NumberFormatException out of this method.
                    int id = Integer.parseInt(closeId);
                    Iterator<PushMessageItem> iterator = pushMessages.iterator();
                    while (iterator.hasNext()) {
                        if (id == iterator.next().id) {
                            iterator.remove();
                        }
                    }
                }
            }

            //处理本地记录中消息数据
            ArrayList<PushMessageItem> messages = PrefsHelper.getServePushMessages(context);
            // The stored list is rewritten only when it had entries to begin with.
            if (!messages.isEmpty()) {
                for (String closeId : pushData.closedMessageIds) {
                    if (!TextUtils.isEmpty(closeId)) {
                        int id = Integer.parseInt(closeId);
                        Iterator<PushMessageItem> itemIterator = messages.iterator();
                        while (itemIterator.hasNext()) {
                            if (id == itemIterator.next().id) {
                                itemIterator.remove();
                            }
                        }
                    }
                }
                PrefsHelper.saveServePushMessages(context, messages);
            }

            //处理内存中消息Id
            for (String closeId : pushData.closedMessageIds) {
                if (!TextUtils.isEmpty(closeId)) {
                    int id = Integer.parseInt(closeId);
                    Iterator<Integer> itemIterator = pushMessageIds.iterator();
                    while (itemIterator.hasNext()) {
                        if (id == itemIterator.next().intValue()) {
                            itemIterator.remove();
                        }
                    }
                }
            }

            //处理本地消息Id
            ArrayList<Integer> idList = PrefsHelper.getPushMessageIdList(context);
            if (!idList.isEmpty()) {
                for (String closeId : pushData.closedMessageIds) {
                    if (!TextUtils.isEmpty(closeId)) {
                        int id = Integer.parseInt(closeId);
                        Iterator<Integer> itemIterator = idList.iterator();
                        while (itemIterator.hasNext()) {
                            if (id == itemIterator.next().intValue()) {
                                itemIterator.remove();
                            }
                        }
                    }
                }
                PrefsHelper.setPushMessageAllIdsList(context, idList);
            }
        }

        /**
         * 保存最新消息数据
         */
        if (null != pushData.messages && pushData.messages.length > 0) {
            ArrayList<PushMessageItem> items = new ArrayList<>();
            Collections.addAll(items, pushData.messages);

            // Gathers every repeat of an id already seen in the batch and removes it, so each id
            // appears once; for example, [5, 9, 5] keeps one 5 and the 9.
            Set<Integer> idSet = new HashSet<>();
            ArrayList<PushMessageItem> removeItems = new ArrayList<>();

            for (PushMessageItem item : items) {
                if (idSet.contains(item.id)) {
                    removeItems.add(item);
                } else {
                    idSet.add(item.id);
                }
            }
            for (PushMessageItem duplicate : removeItems) {
                items.remove(duplicate);
            }

            Iterator<PushMessageItem> iterator;
            PushMessageItem item;

            // Drops the first memory entry with each incoming id so that addAll below does not
            // leave two copies.
            if (!pushMessages.isEmpty()) {
                for (PushMessageItem newItem : items) {
                    iterator = pushMessages.iterator();
                    while (iterator.hasNext()) {
                        item = iterator.next();
                        if (null != item) {
                            if (item.id == newItem.id) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
            }

            for (PushMessageItem newItem : items) {
                // removeAll with a singleton deletes every copy of the id before it is appended,
                // so each id is listed once, at the end.
                pushMessageIds.removeAll(Collections.singleton(newItem.id));
                pushMessageIds.add(newItem.id);
            }

            pushMessages.addAll(items);
            Collections.sort(pushMessages, new PushMessageItem());

            ArrayList<PushMessageItem> messages = PrefsHelper.getServePushMessages(context);

            for (PushMessageItem newMessage : items) {
                Iterator<PushMessageItem> it = messages.iterator();
                while (it.hasNext()) {
                    item = it.next();
                    if (newMessage.id == item.id) {
                        it.remove();
                        break;
                    }
                }
            }

            // Only messages with a positive id are stored, while the memory list took the whole
            // batch.
            for (PushMessageItem newMessage : items) {
                if (newMessage.id > 0) {
                    messages.add(newMessage);
                }
            }

            Collections.sort(messages, new PushMessageItem());

            PrefsHelper.saveServePushMessages(context, messages);
            // Must come after the ids are updated above, because saveLatestMessageId reads
            // pushMessageIds.
            saveLatestMessageId(context);
            //清除之前所有消息Id；并且重新记录当前所有消息Id
            PrefsHelper.clearPushMessageAllIds(context);
            PrefsHelper.setPushMessageAllIdsList(context, pushMessageIds);
        }
        listLock.writeLock().unlock();
    }

    /**
     * Copies and sorts the ids ascending and takes the last one as the largest, then raises the
     * stored max only if that is higher. With ids [4,12,9] and a stored 10, 12 is saved; with a
     * stored 15, nothing changes. The write goes through the SdkApplication instance, not the
     * context passed in.
     */
    private static void saveLatestMessageId(Context context) {
        int maxId = PrefsHelper.getPushMessageMaxId(context);
        ArrayList<Integer> ids = new ArrayList<>();
        for (Integer id : pushMessageIds) {
            ids.add(id);
        }
        if (ids.size() > 0) {
            Collections.sort(ids);
            int latestId = ids.get(ids.size() - 1);
            if (latestId > maxId) {
                PrefsHelper.setPushMessageMaxId(SdkApplication.getInstance(), latestId);
            }
        }
    }

    /**
     * Looks only at the topmost (last) child. It returns that child's message when closeWhenSwitch
     * is set, and null otherwise. The layout must not be null.
     */
    public static PushMessageItem getLastClosableItem(PushMessageFrameLayout layout) {
        PushMessageItem item = null;

        layoutLock.readLock().lock();

        int count = layout.getChildCount();
        if (count >= 1) {
            View child = layout.getChildAt(count - 1);
            if (child instanceof PushMessageView) {
                Object tag = child.getTag();
                if (null != tag) {
                    // Assumes a PushMessageView's tag is a PushMessageItem; any other tag throws
                    // ClassCastException.
                    PushMessageItem it = (PushMessageItem) tag;
                    if (it.closeWhenSwitch) {
                        item = it;
                    }
                }
            }
        }

        layoutLock.readLock().unlock();

        return item;
    }

    /**
     * Deletes every entry with the item's id from all four stores. Unlike dismissPushMessage, it
     * leaves the layout and the server alone.
     */
    public static void removePushMessage(Context context, PushMessageItem item) {
        listLock.writeLock().lock();

        Iterator<PushMessageItem> iterator = pushMessages.iterator();
        while (iterator.hasNext()) {
            PushMessageItem it = iterator.next();
            if (item.id == it.id) {
                iterator.remove();
            }
        }

        ArrayList<PushMessageItem> messages = PrefsHelper.getServePushMessages(context);
        iterator = messages.iterator();
        while (iterator.hasNext()) {
            PushMessageItem it = iterator.next();
            if (item.id == it.id) {
                iterator.remove();
            }
        }
        PrefsHelper.saveServePushMessages(context, messages);

        //删除所有定向消息Ids
        Iterator<Integer> idsIterator = pushMessageIds.iterator();
        while (idsIterator.hasNext()) {
            if (item.id == idsIterator.next().intValue()) {
                idsIterator.remove();
            }
        }

        ArrayList<Integer> ids = PrefsHelper.getPushMessageIdList(context);
        idsIterator = ids.iterator();
        while (idsIterator.hasNext()) {
            if (item.id == idsIterator.next().intValue()) {
                idsIterator.remove();
            }
        }
        PrefsHelper.setPushMessageAllIdsList(context, ids);
        listLock.writeLock().unlock();
    }

    /**
     * Removes only the first match, and only from memory; the stored copy is kept so
     * markMessageShown can still update it.
     */
    public static void removeMessageById(int id) {
        listLock.writeLock().lock();

        if (!pushMessages.isEmpty()) {
            Iterator<PushMessageItem> iterator = pushMessages.iterator();
            while (iterator.hasNext()) {
                PushMessageItem it = iterator.next();
                if (id == it.id) {
                    iterator.remove();
                    break;
                }
            }
        }

        listLock.writeLock().unlock();
    }

    private static void removeFromLayout(PushMessageFrameLayout layout, int id) {
        layoutLock.writeLock().lock();

        if (layout != null) {
            layout.removeItemById(id);
        }

        layoutLock.writeLock().unlock();
    }

    /**
     * Wipes memory and storage, including the stored max id, so the next fetch starts again from
     * the reset value.
     */
    public static void clearPushMessages(Context context) {
        listLock.writeLock().lock();
        PrefsHelper.clearServePushMessages(context);
        PrefsHelper.clearPushMessageAllIds(context);
        pushMessages.clear();
        pushMessageIds.clear();
        PrefsHelper.clearPushMessageMaxId(context);
        listLock.writeLock().unlock();
    }

    private static void cancelNotification(int id) {
        // Passes a null listener, so the server's reply is not handled.
        HttpApi.closeTopBarMessage(id, null);
    }

    /**
     * Removes the message from memory, then from the view, then tells the server, and finally
     * stamps the stored copy as shown today.
     */
    public static void dismissPushMessage(Context context, PushMessageFrameLayout layout, int id) {
        removeMessageById(id);
        removeFromLayout(layout, id);
        cancelNotification(id);
        markMessageShown(id, context);
    }

    /**
     * For a once-per-day message, writes today's day-of-year into shownCount on the stored copy
     * and saves the list, so getPushMessagesForPage skips it for the rest of that day. A null or
     * empty stored list returns before anything is saved.
     */
    private static void markMessageShown(int id, Context context) {
        ArrayList<PushMessageItem> pushMessageItems = PrefsHelper.getServePushMessages(context);
        if (null == pushMessageItems || pushMessageItems.size() <= 0) {
            return;
        }

        Iterator<PushMessageItem> iterator = pushMessageItems.iterator();
        while (iterator.hasNext()) {
            PushMessageItem item = iterator.next();
            if (id == item.id) {
                if (item.isOncePerDay()) {
                    item.shownCount = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                }
                break;
            }
        }

        PrefsHelper.saveServePushMessages(context, pushMessageItems);
    }

    /**
     * The callback acts only when the code is SUCCESS, data is present, status is "success" and
     * the inner data is non-null; any other reply is ignored without notice.
     */
    private static void fetchPushMessages(final Context context, final String pageName, int maxId, String allIds, final PushMessageFrameLayout layout) {
        HttpApi.fetchTopBarMessages(maxId, allIds, new ResultListener() {

            @Override
            public void onResult(ResponseData resultData) {
                if (ErrorCodes.SUCCESS == resultData.code) {
                    if (null != resultData.data) {
                        PushMessagesDataResult response = (PushMessagesDataResult) resultData.data;
                        if ("success".equals(response.status)) {
                            PushMessageData pushData = response.data;
                            if (null != pushData) {
                                // Merges before re-filtering, so the redraw and the new timer see
                                // the server's additions and closures.
                                syncPushData(context, pushData);
                                ArrayList<PushMessageItem> items = getPushMessagesForPage(pageName);
                                refreshLayout(items, layout);
                                scheduleNextPush(context, pageName, items, layout);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Finds the layout by id and attaches both listeners. If no view is found it returns null;
     * refreshLayout and scheduleNextPush accept null, but getLastClosableItem does not.
     */
    public static PushMessageFrameLayout bindPushLayout(Activity activity, int layoutId, PushClickListener clickListener, PushCloseListener closeListener) {
        PushMessageFrameLayout layout = (PushMessageFrameLayout) activity.findViewById(layoutId);
        if (layout != null) {
            layout.setClickListener(clickListener);
            layout.setCloseListener(closeListener);
        }
        return layout;
    }
}
