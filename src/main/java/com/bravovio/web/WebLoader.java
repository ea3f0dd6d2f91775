/*
 * Fetches an HTTP request in the background, turns the body into the given class when that class
 * is annotated for fastjson or XMLType, and caches the result through ResultCache. Requests are
 * deduplicated by their URI key: a request for a key that is still in flight reuses the running
 * RequestTask and only swaps its receiver. A RequestTask first serves cached data, then launches
 * SourceTasks, one per candidate URL, or one that walks all of them, and the first successful
 * source delivers. Delivery falls back to stored data, then goes either straight to an EventBus or
 * through the main-thread Handler to a ResultListener, after which the task is released from the
 * shared map.
 */
package com.bravovio.web;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.fastxml.annotations.XMLType;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;
import app.context.xml.XmlParser;

public class WebLoader {

    /**
     * Flags 0 and null options mean the listener receives a ResponseData with code 0 and no
     * bundle.
     */
    public static void load( HttpRequest request,  Class dataClass, ResultListener listener) {
        dispatch(request, dataClass, listener, 0, null);
    }

    public static void loadWithFlags( HttpRequest request,  Class dataClass, ResultListener listener, int requestFlags,  Bundle options) {
        dispatch(request, dataClass, listener, requestFlags, options);
    }

    /**
     * Sends the request and hands what comes back to the listener, like loadWithFlags; callers
     * use it where they do not look at the answer.
     */
    public static void postQuietly( HttpRequest request,  Class dataClass, ResultListener listener, int requestFlags,  Bundle options) {
        dispatch(request, dataClass, listener, requestFlags, options);
    }

    /**
     * Posts the outcome to the bus from the background thread instead of calling a listener on the
     * main thread.
     */
    public static void loadToEventBus( HttpRequest request,  Class dataClass,  org.greenrobot.eventbus.EventBus bus) {
        dispatchToEventBus(request, dataClass, bus, 0, null);
    }

    public static void loadToEventBusWithFlags( HttpRequest request,  Class dataClass,  org.greenrobot.eventbus.EventBus bus, int requestFlags,  Bundle options) {
        dispatchToEventBus(request, dataClass, bus, requestFlags, options);
    }

    public static void loadToEventBusWithBundle( HttpRequest request,  Class dataClass,  org.greenrobot.eventbus.EventBus bus, Bundle options) {
        dispatchToEventBus(request, dataClass, bus, 0, options);
    }

    /**
     * A list hit is wrapped in a ResponseData with code -1 and no bundle, while any other hit is
     * returned as it is. A miss, or a null request, falls back to stored data, which is null when
     * it has expired.
     */
    public static Object getCached( HttpRequest request,  Class dataClass) {
        if (request !=null) {
             String uri = request.getUriKey();
            Object result = ResultCache.getCache(dataClass, uri);
            if (result instanceof ArrayList) {
                boolean hasMore = ResultCache.hasMore(dataClass, uri);
                int count = ResultCache.getCount(dataClass, uri);
                Object extra = ResultCache.getExtra(dataClass, uri);
                return new ResponseData(-1, null, hasMore, count, extra, result);
            } else if (result != null) {
                return result;
            }
        }
        return readStored(dataClass, true);
    }

    /**
     * Runs on the caller's thread and bypasses the in-flight task map, so it never joins or
     * replaces a queued load for the same key.
     */
    public static Object fetchSync( HttpRequest request,  Class dataClass) {
         String uri = request.getUriKey();

        try {
             // This call rewrites request.url, so afterwards the request holds the last URL that
             // was tried.
             HttpResponse response = connectAny(request);
             // The body is taken whether or not the response succeeded, so the plain-string branch
             // can return the body of a failed response.
             String body = response != null ? response.body : null;
            // Raw requests return response.data, but only on success.
            if (request.isRawData()) {
                if (response != null && response.isSuccess()) {
                    return response.data;
                }
            } else if (dataClass != null) {
                if (body != null) {
                    // The raw body is saved before parsing. A class with neither annotation leaves
                    // parsed null, and the method then returns null.
                    ResultCache.saveRaw(dataClass, body);
                    Object parsed = null;
                    if (dataClass.isAnnotationPresent(JSONType.class)) {
                        parsed = JSON.parseObject(body, dataClass);
                    } else if (dataClass.isAnnotationPresent(XMLType.class)) {
                        parsed = XmlParser.fromXml(body, dataClass);
                    }
                    if (parsed != null) {
                        // The caller gets whatever putCache returns, which is not necessarily the
                        // freshly parsed object.
                        return ResultCache.putCache(dataClass, uri, parsed, request.pageOnly);
                    }
                }
            } else {
                // With no data class, the body is returned as a String, or null when there is no
                // response.
                return body;
            }
        } catch ( Exception ignored) {
        }
        // Reached on failure, on an unparsable or unannotated result, or on any exception, all of
        // which are swallowed.
        return null;
    }

    public static Object getStoredData( Class dataClass) {
        return readStored(dataClass, true);
    }

    /**
     * With checkExpiry false, expired stored data is still returned. Any exception from the store
     * is turned into null.
     */
    public static Object readStored( Class dataClass, boolean checkExpiry) {
        if (checkExpiry && ResultCache.isStoredExpired(dataClass)) {
            return null;
        }
        try {
            return ResultCache.getStored(dataClass);
        } catch ( Exception ignored) {
            return null;
        }
    }

    /**
     * If a task for the same URI key is running and not yet finished, only its listener is
     * replaced, so the earlier listener is never called. Otherwise a new task is created,
     * registered under the key, replacing any finished entry, and queued.
     */
    private static void dispatch( HttpRequest request,  Class dataClass, ResultListener listener, int requestFlags,  Bundle options) {
         ConcurrentHashMap<String, RequestTask> taskMap = tasks;
         String uri = request != null ? request.getUriKey() : null;
        RequestTask task = uri != null ? taskMap.get(uri) : null;
        // trySetListener fails once the task has delivered, so a late caller gets a new task
        // instead of a result it would never receive.
        if (task == null || !task.trySetListener(listener)) {
             RequestTask newTask = new RequestTask(request, dataClass, listener, requestFlags, options);
            if (uri!=null) {
                // Requests without a key are not registered, so they can never be joined.
                taskMap.put(uri, newTask);
            }
            TaskRunner.execute(getQueueName(request), newTask);
        }
    }

    private static void dispatchToEventBus( HttpRequest request,  Class dataClass,  org.greenrobot.eventbus.EventBus bus, int requestFlags,  Bundle options) {
         ConcurrentHashMap<String, RequestTask> taskMap = tasks;
         String uri = request != null ? request.getUriKey() : null;
        RequestTask task = uri != null ? taskMap.get(uri) : null;
        if (task == null || !task.trySetEventBusListener(bus)) {
             RequestTask newTask = new RequestTask(request, dataClass, bus, requestFlags, options);
            if (uri!=null){
                taskMap.put(uri, newTask);
            }
            TaskRunner.execute(getQueueName(request), newTask);
        }
    }

    /**
     * Requests marked singleTask go to the queue created with 1; all others go to the queue
     * created with -1.
     */
    private static String getQueueName( HttpRequest request) {
        return (request != null && request.singleTask) ? QUEUE_SINGLE : QUEUE_DEFAULT;
    }

     /**
      * remove(key, task) only drops the entry while it still maps to this task, so a newer task
      * registered under the same key stays in place.
      */
     private static void releaseTask( RequestTask task) {
        if (task == null) {
            return;
        }
        if (task.key != null) {
            tasks.remove(task.key, task);
        }
        // Clears the task's fields once its result has been handed out.
        task.reset();
    }

    /**
     * Tries each candidate in order and returns the first success, after promoting the source that
     * produced it. It returns null when every candidate fails.
     */
    private static HttpResponse connectAny( HttpRequest request) {
        if (request == null) {
            return null;
        }
        final String[][] sourcesList = resolveUrls(request, true);
        int max = Math.min(sourcesList[0].length, sourcesList[1].length);
        for (int i = 0; i < max; i++) {
            String source = sourcesList[0][i];
            String url = sourcesList[1][i];
            // The shared request object is mutated here, not a copy.
            request.url = url;
            HttpResponse response = HttpConnectUtils.connect(request);
            if (response != null && response.isSuccess()) {
                if (source != null) {
                    RuleManager.promote(source);
                }
                return response;
            }
            if (request.url.startsWith("https")){
                Log.e("qx_log", "https support issue on: " + request.url);
            }
        }
        return null;
    }

    // Returns {sources, urls}: the candidate URLs and the source each one was built from.
    private static String[][] resolveUrls( HttpRequest request, boolean allowHttpsFallback) {
         // The two lists are kept index-aligned, so sourceList.get(i) is the source used to build
         // urlList.get(i).
         ArrayList<String> sourceList = new ArrayList<String>();
         ArrayList<String> urlList = new ArrayList<String>();
         String baseUrl = request.url;
        // Each priority source rewrites the base URL through RuleManager. With a null priority
        // list, the single null entry in noSources is used.
        if (request.usePriority) {
            String[] sources = RuleManager.getPriorityList();
            if (sources == null) {
                sources = noSources;
            }
            int len = sources.length;
            for (int i = 0; i < len; i++) {
                String source = sources[i];
                String url = RuleManager.applyReplaceRules(source, baseUrl);
                if (urlList.contains(url)) {
                    continue;
                }
                if (allowHttpsFallback && url.startsWith("http:") && request.httpsFallback) {
                    sourceList.add(source);
                    urlList.add("https" + url.substring(4));
                }
                sourceList.add(source);
                urlList.add(url);
            }
        } else {
            if (allowHttpsFallback && baseUrl.startsWith("http:") && request.httpsFallback) {
                sourceList.add(null);
                urlList.add("https" + baseUrl.substring(4));
            }
            sourceList.add(null);
            urlList.add(baseUrl);
        }
        // An empty priority array leaves no candidates. The result then falls back to the base URL
        // with no source, so callers always get at least one entry.
        if (urlList.isEmpty()) {
            return new String[][]{ {null},  {request.url}};
        }
        String[] outUrls = new String[urlList.size()];
        urlList.toArray(outUrls);
        String[] outSources = new String[sourceList.size()];
        sourceList.toArray(outSources);
        return new String[][]{outSources, outUrls};
    }

     /**
      * Stands in for the priority list when none is returned, giving one pass with a null source.
      */
     private static final String[] noSources = new String[] {null};
     /**
      * In-flight tasks keyed by URI key, shared by dispatch, dispatchToEventBus and releaseTask
      * across threads.
      */
     private static final ConcurrentHashMap<String, RequestTask> tasks = new ConcurrentHashMap<String, RequestTask>();
     private static final String QUEUE_DEFAULT = "web_task";
     private static final String QUEUE_SINGLE = "single_web_task";

    static {
        // Both queues are created during class initialisation, before any dispatch can use them.
        TaskRunner.createQueue(QUEUE_DEFAULT, -1);
        TaskRunner.createQueue(QUEUE_SINGLE, 1);
    }

    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * delivers.
     */
    private static Handler mainHandler = new MainThreadHandler();

    /**
     * One load for one request. All outcomes, from cache, network, cancellation or total failure,
     * end in deliver, which runs at most once because it is guarded by finished.
     */
    private static     class RequestTask extends BackgroundTask {
        /**
         * Number of launched SourceTasks that have not yet reported success or failure. It is
         * changed only under this task's lock.
         */
        private int pending;
        /**
         * Set by the first deliver. After that, trySet*Listener refuses to swap receivers and
         * later responses are ignored.
         */
        private boolean finished;
        /**
         * True once no more SourceTasks will be started, which allows the last failing source to
         * deliver the failure.
         */
        private boolean scheduled;

        public  HttpRequest request;
        public  String key;
        public     Class dataClass;
        public ResultListener listener;
        public org.greenrobot.eventbus.EventBus eventBusListener;
        public int requestFlags;
        public  Bundle bundle;
        public Object result;
        public boolean hasMore;
        public int count;
        public Object extra;

        public RequestTask( HttpRequest request,  Class dataClass, ResultListener listener, int requestFlags,  Bundle bundle) {
            init(request, dataClass, listener, requestFlags, bundle);
        }

        public RequestTask( HttpRequest request,  Class dataClass,  org.greenrobot.eventbus.EventBus eventBusListener, int requestFlags,  Bundle bundle) {
            initWithEventBus(request, dataClass, eventBusListener, requestFlags, bundle);
        }

        @Override
        protected void doInBackground() {
            finished = false;
            if (request == null) {
                deliver();
                return;
            }

            // Refresh drops the cached entry and always goes to the network. Paging adds the next
            // page index or max id from the cache as a query, skipping it when the name is null or
            // the value is negative.
            if (request.refresh) {
                ResultCache.clearCache(dataClass, key);
            } else if (request.paging) {
                switch (ResultCache.getPagingType(dataClass)) {
                    case PAGING: {
                         String paramName = ResultCache.getPageParamName(dataClass);
                        int pageIndex = ResultCache.getPageIndex(dataClass, this.key);
                        if (paramName != null && pageIndex >= 0) {
                            request.addQuery(paramName, pageIndex);
                        }
                        break;
                    }
                    case MAX_ID: {
                         String paramName = ResultCache.getMaxIdParamName(dataClass);
                        int maxId = ResultCache.getMaxId(dataClass, this.key);
                        if (paramName != null && maxId >= 0) {
                            request.addQuery(paramName, maxId);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // A plain request with a cached value delivers that value at once with its cached
                // paging state and makes no network call.
                result = ResultCache.getCache(dataClass, key);
                if (result != null) {
                    hasMore = ResultCache.hasMore(dataClass, key);
                    count = ResultCache.getCount(dataClass, key);
                    extra = ResultCache.getExtra(dataClass, key);
                    deliver();
                    return;
                }
            }

            // https variants are not expanded here because SourceTask.connectUrl tries https
            // itself before each http URL.
            String[][] sourcesList = WebLoader.resolveUrls(request, false);
            // Single-task mode runs one SourceTask that walks every URL in turn.
            if (request.singleTask) {
                pending = 1;
                SourceTask sourceTask = new SourceTask(this, sourcesList[0], sourcesList[1]);
                TaskRunner.execute(getQueueName(request), sourceTask);
            } else {
                // Start one task per source, one second apart, until one of them delivers.
                pending = 0;
                // Sources are staggered by one second. A fast source delivers and stops further
                // launches, while slow ones still race.
                scheduled = false;
                int max = Math.min(sourcesList[0].length, sourcesList[1].length);
                for (int i = 0; i < max; i++) {
                    String source = sourcesList[0][i];
                    String url = sourcesList[1][i];
                    // pending is raised before the SourceTask is queued, so a quick failure cannot
                    // drive it below the real count.
                    synchronized (this) {
                        pending++;
                    }
                    SourceTask sourceTask = new SourceTask(this, source, url);
                    TaskRunner.execute(getQueueName(request), sourceTask);
                    try {
                        Thread.sleep(1000);
                    } catch ( InterruptedException ignored) {
                    }
                    // Once a source has delivered, no further sources are launched. The flag is
                    // read here without the lock.
                    if (finished) {
                        return;
                    }
                }
            }
            // If every launched source already failed before scheduled became true, none of them
            // delivered, so the failure is delivered here.
            synchronized (this) {
                scheduled = true;
                if (pending == 0 && !finished) {
                    deliver();
                }
            }
        }

        /**
         * A cancelled load still delivers, falling back to stored data or an error.
         */
        @Override
        protected void onCancelled() {
            deliver();
        }

        /**
         * Called for a source that ended without a usable response. Only the last one, after
         * scheduling is done, triggers the failure delivery.
         */
        private synchronized void onSourceDone() {
            pending--;
            if (scheduled && pending == 0) {
                deliver();
            }
        }

        /**
         * Called from a SourceTask with a successful response. It returns true only when this
         * response became the result, which lets the caller promote its source.
         */
        private synchronized boolean handleResponse(HttpResponse response) {
            pending--;
            // Another source already delivered, so this response is dropped and its source is not
            // promoted.
            if (finished) {
                return false;
            }
             String body = (response != null && response.isSuccess()) ? response.body : null;
            boolean success = true;
            // Raw requests keep response.data, and requests without a class keep the body string.
            // Otherwise the body is parsed according to the class annotation.
            if (request.isRawData()) {
                result = (response != null && response.isSuccess()) ? response.data : null;
            } else if (dataClass == null) {
                result = body;
            } else if (body != null) {
                    try {
                        if (dataClass.isAnnotationPresent(JSONType.class)) {
                            result = JSON.parseObject(body, dataClass);
                        } else if (dataClass.isAnnotationPresent(XMLType.class)) {
                            result = XmlParser.fromXml(body, dataClass);
                        }
                    } catch ( Exception e) {
                        // A parse failure does not end the load, because other sources may still
                        // succeed. It delivers only if this was the last outstanding source.
                        if (scheduled && pending == 0) {
                            deliver();
                        }
                        return false;
                    }
                    // Runs only after parsing succeeded. A class with neither annotation leaves
                    // result null, and the deliver below then falls back to stored data.
                    ResultCache.saveRaw(dataClass, body);
                    if (result != null) {
                        // The cached form replaces the parsed object, and the paging state is read
                        // back from the cache for the listener.
                        result = ResultCache.putCache(dataClass, key, result, request.pageOnly);
                        hasMore = ResultCache.hasMore(dataClass, key);
                        count = ResultCache.getCount(dataClass, key);
                        extra = ResultCache.getExtra(dataClass, key);
                    }

            }

            // Any successful response finishes the load, even when it produced no result.
            deliver();
            return success;
        }

        /**
         * Synchronized and guarded by finished, so concurrent sources, cancellation and the
         * scheduling step together deliver exactly once.
         */
        private synchronized void deliver() {
            if (finished) {
                return;
            }
            finished = true;
            // On failure or empty results, previously stored data for the class is used.
            if (result == null) {
                result = ResultCache.getStored(dataClass);
            }
            if (eventBusListener != null) {
                if (result == null) {
                    // A failed EventBus load posts a RequestError carrying the flags and bundle,
                    // so subscribers still hear about it.
                    result = new RequestError(requestFlags, bundle);
                } else {
                    if (result instanceof RequestResult) {
                        ((RequestResult) result).extras = bundle;
                        ((RequestResult) result).code = requestFlags;
                    } else if (result instanceof ArrayList) {
                        // A list is wrapped so the subscriber also gets the flags, the bundle,
                        // hasMore as success and the cached extra as payload.
                        ListResult listResult = new ListResult<Object>((ArrayList) result);
                        listResult.extras = bundle;
                        listResult.code = requestFlags;
                        listResult.success = hasMore;
                        listResult.payload = extra;
                        result = listResult;
                    }
                }
                // The post happens on the delivering background thread, and the task is released
                // right away.
                eventBusListener.post(result);
                WebLoader.releaseTask(this);
            } else {
                // The listener path releases the task later, on the main thread, after the
                // callback runs.
                final Message msg = mainHandler.obtainMessage();
                msg.obj = this;
                mainHandler.sendMessage(msg);
            }
        }

        /**
         * Sets exactly one receiver: the listener, with the EventBus cleared.
         */
        public void init( HttpRequest request,  Class dataClass, ResultListener listener, int requestFlags,  Bundle bundle) {
            this.request = request;
            this.key = request != null ? request.getUriKey() : null;
            this.dataClass = dataClass;
            this.listener = listener;
            this.eventBusListener = null;
            this.requestFlags = requestFlags;
            this.bundle = bundle;
        }

        public void initWithEventBus( HttpRequest request,  Class dataClass,  org.greenrobot.eventbus.EventBus eventBusListener, int requestFlags,  Bundle bundle) {
            this.request = request;
            this.key = request != null ? request.getUriKey() : null;
            this.dataClass = dataClass;
            this.listener = null;
            this.eventBusListener = eventBusListener;
            this.requestFlags = requestFlags;
            this.bundle = bundle;
        }

        public void setListener(ResultListener listener) {
            this.listener = listener;
            this.eventBusListener = null;
        }

        public void setEventBusListener( org.greenrobot.eventbus.EventBus eventBusListener) {
            this.listener = null;
            this.eventBusListener = eventBusListener;
        }

        /**
         * Shares the lock with deliver, so a swap either happens before delivery and the new
         * listener is called, or it fails and the caller starts a new task.
         */
        private synchronized boolean trySetListener(ResultListener listener) {
            if (finished) {
                return false;
            }
            setListener(listener);
            return true;
        }

        private synchronized boolean trySetEventBusListener( org.greenrobot.eventbus.EventBus eventBusListener) {
            if (finished) {
                return false;
            }
            setEventBusListener(eventBusListener);
            return true;
        }

        /**
         * Drops the request, listener and result references after delivery.
         */
        public void reset(){
            request = null;
            key = null;
            dataClass = null;
            listener = null;
            requestFlags = -1;
            bundle = null;

            result = null;
            hasMore = false;
            count = 0;
        }

    }

    /**
     * Tries its URLs in order and stops at the first success. Only the failure of its last URL is
     * reported with onSourceDone.
     */
    private static    class SourceTask extends BackgroundTask {
        private  RequestTask task;
        private  String[] sources;
        private  String[] urls;

        /**
         * Staggered mode gives each SourceTask a single source and URL pair.
         */
        private SourceTask( RequestTask task,  String source,  String url) {
            this.task = task;
            this.sources = new String[]{source};
            this.urls = new String[]{url};
        }

        private SourceTask( RequestTask task,  String[] sources,  String[] urls) {
            this.task = task;
            this.sources = sources;
            this.urls = urls;
        }

        /**
         * Works on a new HttpRequest built from the task's request and sets url on that, not on
         * task.request. An http URL with httpsFallback is first tried as https, and a failure
         * there is logged before the plain URL is tried.
         */
        private HttpResponse connectUrl(String url) {
             HttpRequest request = new HttpRequest(task.request);
            if (url.startsWith("http:") && request.httpsFallback) {
                request.url = "https" + url.substring(4);
                HttpResponse response = HttpConnectUtils.connect(request);
                if (response != null && response.isSuccess()) {
                    return response;
                }
                Log.e("qx_log", "https support issue on: " + request.url);
            }

            request.url = url;
            return HttpConnectUtils.connect(request);
        }

        @Override
        protected void doInBackground() {
             int max = Math.min(sources.length, urls.length);
            for (int i = 0; i < max; i++) {
                 String url = urls[i];
                HttpResponse response = connectUrl(url);
                if (response == null || !response.isSuccess()) {
                    if (i == max - 1) {
                        task.onSourceDone();
                    }
                } else {
                    // The source is promoted only when this response won the race and the source
                    // is not null.
                    if (task.handleResponse(response) && sources[i] != null) {
                        RuleManager.promote(sources[i]);
                    }
                    return;
                }
            }
        }

        /**
         * A cancelled source counts as finished, so the owning task can still deliver once all
         * sources are done.
         */
        @Override
        protected void onCancelled() {
            task.onSourceDone();
        }
    }

    /**
     * Runs listener callbacks for RequestTasks on the main looper.
     */
    private static final     class MainThreadHandler extends Handler {
        private MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
             RequestTask task = (RequestTask) msg.obj;
            if (task != null) {
                // A task without a listener is still released, so its key entry does not linger.
                if (task.listener != null) {
                    task.listener.onResult(new ResponseData(task.requestFlags, task.bundle, task.hasMore, task.count, task.extra, task.result));
                }
                WebLoader.releaseTask(task);
            }
        }
    }
}
