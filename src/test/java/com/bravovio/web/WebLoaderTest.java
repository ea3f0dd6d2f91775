package com.bravovio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.fastxml.annotations.XMLField;
import com.bravovio.fastxml.annotations.XMLProperty;
import com.bravovio.fastxml.annotations.XMLType;
import com.bravovio.web.annotations.PageCache;
import com.bravovio.web.annotations.PageData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.image.DiskBitmapFetcher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * WebLoader against a local HTTP server, reached through HostTable's override from the
 * placeholder host api.example; and the image cache's length check of a partly downloaded image.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLoaderTest {

    @JSONType
    public static class Greeting extends RequestResult {
        @JSONField(name = "name")
        public String name;
    }

    @JSONType
    public static class Item {
        @JSONField(name = "id")
        public int id;
    }

    @JSONType
    @PageCache(page_item_num = 2)
    public static class ItemPage extends RequestResult {
        @PageData
        @JSONField(name = "data")
        public Item[] items;
    }

    @XMLType
    public static class Vast {
        @XMLProperty(name = "Ad#id")
        public String adId;

        @XMLField(name = "Ad#InLine#Creatives#Creative")
        public Creative[] creatives;

        @XMLType
        public static class Creative {
            @XMLProperty(name = "Linear#skipoffset")
            public String skipOffset;

            @XMLField(name = "Linear#MediaFiles#MediaFile")
            public String[] mediaFiles;
        }
    }

    /** Takes what WebLoader posts to the bus. */
    public static class Subscriber {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onList(ListResult result) {
            events.add(result);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onError(RequestError error) {
            events.add(error);
        }

        /** Takes the next event, running the main looper as the app's subscribers are run. */
        Object next() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            Object event = null;
            while (event == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                event = events.poll(20, TimeUnit.MILLISECONDS);
            }
            return event;
        }
    }

    private HttpServer server;
    private final List<String> seen = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/hello", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            reply(exchange, 200, "{\"status\":\"success\",\"name\":\"" + query.substring(query.indexOf("name=") + 5).split("&")[0] + "\"}");
        });
        server.createContext("/api/items", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            seen.add(query == null ? "" : query);
            boolean second = query != null && query.contains("page=2");
            reply(exchange, 200, second ? "{\"status\":\"success\",\"data\":[{\"id\":3}]}"
                    : "{\"status\":\"success\",\"data\":[{\"id\":1},{\"id\":2}]}");
        });
        server.createContext("/vast", exchange -> reply(exchange, 200, "<VAST><Ad id=\"a7\"><InLine><Creatives>"
                + "<Creative><Linear skipoffset=\"00:00:05\"><MediaFiles><MediaFile><![CDATA[ http://cdn.example/1.mp4 ]]></MediaFile>"
                + "<MediaFile>http://cdn.example/2.mp4</MediaFile></MediaFiles></Linear></Creative>"
                + "</Creatives></InLine></Ad></VAST>"));
        server.createContext("/api/broken", exchange -> reply(exchange, 500, "oops"));
        server.start();
        HostTable.setOverride("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        HostTable.setOverride(null);
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void loadParsesModelFromPlaceholderHost() throws Exception {
        final ResponseData[] answer = new ResponseData[1];
        WebLoader.loadWithFlags(HttpRequest.get("http://api.example/api/hello").addQuery("name", "web"),
                Greeting.class, response -> answer[0] = response, 5, null);
        long end = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(answer[0]);
        assertEquals(5, answer[0].code);
        Greeting greeting = (Greeting) answer[0].data;
        assertTrue(greeting.isSuccess());
        assertEquals("web", greeting.name);
    }

    @Test
    public void serialLoadFallsThroughAFailingLine() throws Exception {
        RuleManager.addRules(new String[]{"line-down", "line-up"},
                new String[][]{{"/api/hello", "/api/broken"}, {"/api/none", "/api/none"}});
        RuleManager.promote("line-down");
        final ResponseData[] answer = new ResponseData[1];
        WebLoader.loadWithFlags(HttpRequest.get("http://api.example/api/hello").addQuery("name", "second")
                        .setSerialProcess(true).setAutoSwitchLine(true),
                Greeting.class, response -> answer[0] = response, 0, null);
        long end = System.currentTimeMillis() + 10000;
        while (answer[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(answer[0]);
        assertEquals("second", ((Greeting) answer[0].data).name);
    }

    @Test
    public void postWithAnEmptyQueryValueIsSent() {
        server.createContext("/api/note", exchange -> reply(exchange, 200, "{\"status\":\"success\",\"name\":\"noted\"}"));
        Greeting greeting = (Greeting) WebLoader.fetchSync(
                HttpRequest.post("http://api.example/api/note").setBody("text=hi").addQuery("tag", ""), Greeting.class);
        assertNotNull(greeting);
        assertEquals("noted", greeting.name);
    }

    @Test
    public void fetchSyncReadsXmlModel() {
        Vast vast = (Vast) WebLoader.fetchSync(HttpRequest.get("http://ads.example/vast"), Vast.class);
        assertEquals("a7", vast.adId);
        assertEquals("00:00:05", vast.creatives[0].skipOffset);
        assertEquals(java.util.Arrays.asList("http://cdn.example/1.mp4", "http://cdn.example/2.mp4"),
                java.util.Arrays.asList(vast.creatives[0].mediaFiles));
    }

    @Test
    public void nextPageFollowsFirstAndErrorsReachTheBus() throws Exception {
        EventBus bus = new EventBus();
        Subscriber subscriber = new Subscriber();
        bus.register(subscriber);
        String url = "http://api.example/api/items";

        WebLoader.loadToEventBusWithFlags(HttpRequest.get(url).setRefresh(true), ItemPage.class, bus, 7, null);
        ListResult first = (ListResult) subscriber.next();
        assertEquals(7, first.code);
        assertEquals(2, first.items.size());
        assertTrue(first.success);

        WebLoader.loadToEventBus(HttpRequest.get(url).setGetMore(true), ItemPage.class, bus);
        ListResult second = (ListResult) subscriber.next();
        assertTrue(seen.get(1).startsWith("page=2"));
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (Object item : second.items) {
            ids.add(((Item) item).id);
        }
        assertEquals(java.util.Arrays.asList(1, 2, 3), ids);
        assertFalse(second.success);

        WebLoader.loadToEventBusWithFlags(HttpRequest.get("http://api.example/api/broken"), ItemPage.class, bus, 9, null);
        RequestError error = (RequestError) subscriber.next();
        assertEquals(9, error.code);
    }

    @Test
    public void aPartlyDownloadedImageCheckEndsItsConnection() throws Exception {
        // far more than the socket buffers hold: the server's write ends once the app reads or closes the body
        final CountDownLatch ended = new CountDownLatch(1);
        server.createContext("/img/cover.png", exchange -> {
            byte[] chunk = new byte[64 * 1024];
            exchange.sendResponseHeaders(200, chunk.length * 256L);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 256; i++) {
                    out.write(chunk);
                }
            } catch (IOException closedByTheApp) {
            }
            ended.countDown();
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/cover.png";
        // the part an interrupted download left at the base path (the complete file's name less "_F")
        String complete = DiskBitmapFetcher.getCompleteFilePath(url);
        File partial = new File(complete.substring(0, complete.length() - 2));
        partial.getParentFile().mkdirs();
        java.nio.file.Files.write(partial.toPath(), new byte[10]);

        assertNull(DiskBitmapFetcher.getInstance().fetch(url));
        assertTrue(ended.await(5, TimeUnit.SECONDS));
    }
}
