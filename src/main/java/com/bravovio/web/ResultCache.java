package com.bravovio.web;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.fastxml.annotations.XMLType;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.annotations.ExtraData;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.LocalCache;
import com.bravovio.web.annotations.MaxId;
import com.bravovio.web.annotations.MemoryCache;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;
import com.bravovio.web.annotations.PageTotalCount;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import app.context.xml.XmlParser;

/**
 * The caches behind WebLoader, driven by the annotations of the result type.
 *
 * <p>Memory: a type with MemoryCache keeps its last result per request key for invalid_time
 * seconds. A paged type (PageCache or ExtraPageCache) keeps the items of all pages loaded so far
 * for the key: a load with no entry starts the list, a later load for the key (a next-page load)
 * appends its items. Pages count from 1; the next page is asked for with the page_param query
 * (PAGING) or with the max_id_param query set to the MaxId field of the last item (MAX_ID).
 * hasMore is: fewer items than the PageTotalCount field, else a full page when page_item_num is
 * set, else a non-empty page. The extra of a paged key is its ExtraData field, or for
 * ExtraPageCache with no such field the whole first result.
 *
 * <p>Local: a type with LocalCache has its last body kept in the preferences, parsed again by
 * getStored, and counted as expired invalid_time seconds after it was saved.
 */
public class ResultCache {

    private static final String STORE_PREFIX = "web_cache_";
    private static final String STORE_TIME_PREFIX = "web_cache_time_";

    private static class Entry {
        Object value;
        ArrayList<Object> items;
        long expiresAt;
        boolean hasMore;
        int count;
        Object extra;
        int pages;
        int maxId = -1;
    }

    private static final HashMap<String, Entry> entries = new HashMap<String, Entry>();

    private static String entryKey(Class dataClass, String key) {
        return dataClass.getName() + "|" + key;
    }

    /**
     * The entry for the key, or null; an expired entry is dropped.
     */
    private static Entry entry(Class dataClass, String key) {
        if (dataClass == null || key == null) {
            return null;
        }
        String k = entryKey(dataClass, key);
        Entry e = entries.get(k);
        if (e != null && System.currentTimeMillis() > e.expiresAt) {
            entries.remove(k);
            return null;
        }
        return e;
    }

    private static boolean isPaged(Class dataClass) {
        return dataClass != null && (dataClass.isAnnotationPresent(PageCache.class)
                || dataClass.isAnnotationPresent(ExtraPageCache.class));
    }

    private static int invalidTime(Class dataClass) {
        PageCache page = (PageCache) dataClass.getAnnotation(PageCache.class);
        if (page != null) {
            return page.invalid_time();
        }
        ExtraPageCache extraPage = (ExtraPageCache) dataClass.getAnnotation(ExtraPageCache.class);
        if (extraPage != null) {
            return extraPage.invalid_time();
        }
        MemoryCache memory = (MemoryCache) dataClass.getAnnotation(MemoryCache.class);
        return memory != null ? memory.invalid_time() : 0;
    }

    /**
     * The cached result: the model, or a copy of the item list of a paged type; null when none.
     */
    public static synchronized Object getCache(Class dataClass, String key) {
        Entry e = entry(dataClass, key);
        if (e == null) {
            return null;
        }
        return e.items != null ? new ArrayList<Object>(e.items) : e.value;
    }

    /**
     * Caches a parsed result and returns what the caller is to deliver: for a paged type a copy
     * of the items of all pages so far (with pageOnly, of this page alone), else the result itself.
     */
    public static synchronized Object putCache(Class dataClass, String key, Object result, boolean pageOnly) {
        if (dataClass == null || key == null || result == null) {
            return result;
        }
        boolean paged = isPaged(dataClass);
        if (!paged && !dataClass.isAnnotationPresent(MemoryCache.class)) {
            return result;
        }
        long expiresAt = System.currentTimeMillis() + invalidTime(dataClass) * 1000L;
        if (!paged) {
            Entry e = new Entry();
            e.value = result;
            e.expiresAt = expiresAt;
            entries.put(entryKey(dataClass, key), e);
            return result;
        }

        Entry e = entry(dataClass, key);
        if (e == null) {
            e = new Entry();
            e.items = new ArrayList<Object>();
            Object extra = findAnnotated(result, ExtraData.class, 0);
            if (extra == null && dataClass.isAnnotationPresent(ExtraPageCache.class)) {
                extra = result;
            }
            e.extra = extra;
            entries.put(entryKey(dataClass, key), e);
        }
        e.expiresAt = expiresAt;
        ArrayList<Object> page = toList(findAnnotated(result, PageData.class, 0));
        e.items.addAll(page);
        e.pages++;
        if (!page.isEmpty()) {
            Object last = page.get(page.size() - 1);
            Object maxId = last != null ? findAnnotated(last, MaxId.class, 0) : null;
            if (maxId instanceof Number) {
                e.maxId = ((Number) maxId).intValue();
            }
        }
        Object total = findAnnotated(result, PageTotalCount.class, 0);
        int pageItemNum = pageItemNum(dataClass);
        if (total instanceof Number) {
            e.count = ((Number) total).intValue();
            e.hasMore = e.items.size() < e.count;
        } else {
            e.count = e.items.size();
            e.hasMore = pageItemNum > 0 ? page.size() >= pageItemNum : !page.isEmpty();
        }
        return pageOnly ? page : new ArrayList<Object>(e.items);
    }

    public static synchronized void clearCache(Class dataClass, String key) {
        if (dataClass == null || key == null) {
            return;
        }
        entries.remove(entryKey(dataClass, key));
    }

    public static synchronized boolean hasMore(Class dataClass, String key) {
        Entry e = entry(dataClass, key);
        return e != null && e.hasMore;
    }

    public static synchronized int getCount(Class dataClass, String key) {
        Entry e = entry(dataClass, key);
        return e != null ? e.count : 0;
    }

    public static synchronized Object getExtra(Class dataClass, String key) {
        Entry e = entry(dataClass, key);
        return e != null ? e.extra : null;
    }

    /**
     * PAGING for any type that is not paged by max id.
     */
    public static PagingMode getPagingType(Class dataClass) {
        if (dataClass != null) {
            PageCache page = (PageCache) dataClass.getAnnotation(PageCache.class);
            if (page != null) {
                return page.paging_mode();
            }
            ExtraPageCache extraPage = (ExtraPageCache) dataClass.getAnnotation(ExtraPageCache.class);
            if (extraPage != null) {
                return extraPage.paging_mode();
            }
        }
        return PagingMode.PAGING;
    }

    /**
     * Null for a type that is not paged.
     */
    public static String getPageParamName(Class dataClass) {
        if (dataClass == null) {
            return null;
        }
        PageCache page = (PageCache) dataClass.getAnnotation(PageCache.class);
        if (page != null) {
            return page.page_param();
        }
        ExtraPageCache extraPage = (ExtraPageCache) dataClass.getAnnotation(ExtraPageCache.class);
        return extraPage != null ? extraPage.page_param() : null;
    }

    public static String getMaxIdParamName(Class dataClass) {
        if (dataClass == null) {
            return null;
        }
        PageCache page = (PageCache) dataClass.getAnnotation(PageCache.class);
        if (page != null) {
            return page.max_id_param();
        }
        ExtraPageCache extraPage = (ExtraPageCache) dataClass.getAnnotation(ExtraPageCache.class);
        return extraPage != null ? extraPage.max_id_param() : null;
    }

    private static int pageItemNum(Class dataClass) {
        PageCache page = (PageCache) dataClass.getAnnotation(PageCache.class);
        if (page != null) {
            return page.page_item_num();
        }
        ExtraPageCache extraPage = (ExtraPageCache) dataClass.getAnnotation(ExtraPageCache.class);
        return extraPage != null ? extraPage.page_item_num() : -1;
    }

    /**
     * The number of the page a next-page load asks for: 1 when nothing is cached for the key.
     */
    public static synchronized int getPageIndex(Class dataClass, String key) {
        Entry e = entry(dataClass, key);
        return e != null ? e.pages + 1 : 1;
    }

    /**
     * The MaxId of the last item loaded for the key, or -1.
     */
    public static synchronized int getMaxId(Class dataClass, String key) {
        Entry e = entry(dataClass, key);
        return e != null ? e.maxId : -1;
    }

    /**
     * Stores the body of a LocalCache type; other types are not stored.
     */
    public static void saveRaw(Class dataClass, String body) {
        if (dataClass == null || body == null || !dataClass.isAnnotationPresent(LocalCache.class)) {
            return;
        }
        try {
            PrefsUtil.putString(STORE_PREFIX + dataClass.getName(), body);
            PrefsUtil.putLong(STORE_TIME_PREFIX + dataClass.getName(), System.currentTimeMillis());
        } catch (IllegalStateException notInitialized) {
            // PrefsUtil has no context yet: nothing is stored.
        }
    }

    /**
     * The stored body of a LocalCache type parsed again, whatever its age; null when none.
     */
    public static Object getStored(Class dataClass) {
        if (dataClass == null || !dataClass.isAnnotationPresent(LocalCache.class)) {
            return null;
        }
        try {
            String body = PrefsUtil.getString(STORE_PREFIX + dataClass.getName(), null);
            if (TextUtils.isEmpty(body)) {
                return null;
            }
            if (dataClass.isAnnotationPresent(JSONType.class)) {
                return JSON.parseObject(body, dataClass);
            } else if (dataClass.isAnnotationPresent(XMLType.class)) {
                return XmlParser.fromXml(body, dataClass);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * True when nothing is stored for the type, or it was stored more than invalid_time seconds
     * ago.
     */
    public static boolean isStoredExpired(Class dataClass) {
        if (dataClass == null) {
            return true;
        }
        LocalCache local = (LocalCache) dataClass.getAnnotation(LocalCache.class);
        if (local == null) {
            return true;
        }
        long savedAt;
        try {
            savedAt = PrefsUtil.getLong(STORE_TIME_PREFIX + dataClass.getName(), 0L);
        } catch (IllegalStateException notInitialized) {
            return true;
        }
        return System.currentTimeMillis() - savedAt > local.invalid_time() * 1000L;
    }

    /**
     * The value of the first public field carrying the annotation, looked for in the object and,
     * failing that, in its fields whose type is itself paged (as RoomsList.Data is).
     */
    private static Object findAnnotated(Object object, Class<? extends java.lang.annotation.Annotation> annotation, int depth) {
        if (object == null || depth > 3) {
            return null;
        }
        Field[] fields = object.getClass().getFields();
        try {
            for (Field field : fields) {
                if (field.isAnnotationPresent(annotation)) {
                    return field.get(object);
                }
            }
            for (Field field : fields) {
                if (isPaged(field.getType())) {
                    Object found = findAnnotated(field.get(object), annotation, depth + 1);
                    if (found != null) {
                        return found;
                    }
                }
            }
        } catch (IllegalAccessException ignored) {
        }
        return null;
    }

    private static ArrayList<Object> toList(Object items) {
        ArrayList<Object> list = new ArrayList<Object>();
        if (items instanceof Collection) {
            list.addAll((Collection) items);
        } else if (items != null && items.getClass().isArray()) {
            int length = Array.getLength(items);
            for (int i = 0; i < length; i++) {
                list.add(Array.get(items, i));
            }
        }
        return list;
    }
}
