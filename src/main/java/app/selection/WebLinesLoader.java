/*
 * Loads named sets of web line rules and hands them to RuleManager. loadWebLines works offline: it
 * uses the copy kept by WebLoader and falls back to the bundled lines.conf asset. fetchWebLines
 * downloads the configuration and applies it when the response arrives. Both paths end in
 * applyWebLines, which turns each line's rule strings into a flat array of pairs keyed by the
 * line's name.
 */
package app.selection;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.sysato.comic.models.ApiWebLinesConf;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResponseData;
import com.bravovio.web.ResultListener;
import com.bravovio.web.RuleManager;
import com.bravovio.web.WebLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class WebLinesLoader {
    /**
     * Builds two parallel arrays with one slot per line, so keys[i] names filters[i]. A line whose
     * rules yield no pairs gets a null filter, and a null conf or null lines adds nothing.
     */
    private static void applyWebLines(ApiWebLinesConf conf) {
        if (conf != null && conf.lines != null) {
            final int count = conf.lines.length;
            String[] keys = new String[count];
            String[][] filters = new String[count][];

            for (int i = 0; i < count; ++i) {
                ApiWebLinesConf.WebLine line = conf.lines[i];
                keys[i] = line.name;
                filters[i] = parseLineEntries(line.rules);
            }
            RuleManager.addRules(keys, filters);
        }
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks and parses it as JSON. Any failure, such as
     * a missing asset or bad JSON, returns null.
     */
    private static ApiWebLinesConf loadLinesFromAssets(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("lines.conf");
            byte[] buf = new byte[1024 * 8];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            while (true) {
                len = inputStream.read(buf);
                if (len > 0) {
                    baos.write(buf, 0, len);
                }
                // A read of 0 bytes keeps the loop going; only -1 marks the end of the stream.
                if (len == -1) {
                    break;
                }
            }
            ApiWebLinesConf conf = JSON.parseObject(baos.toString(), ApiWebLinesConf.class);
            baos.close();
            inputStream.close();
            return conf;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A stored conf without lines counts as missing, so the caller falls back to the asset.
     */
    private static ApiWebLinesConf loadCachedConf() {
        ApiWebLinesConf conf = (ApiWebLinesConf) WebLoader.getStoredData(ApiWebLinesConf.class);
        if (conf != null && conf.lines != null) {
            return conf;
        }
        return null;
    }

    /**
     * Each rule string is split on single spaces and its first two tokens are kept, so "a b c"
     * adds a and b. Rules with fewer than two tokens are skipped. The pairs are flattened in
     * order, and null is returned when no rule yields a pair.
     */
    private static String[] parseLineEntries(String[] lines) {
        if (lines != null && lines.length > 0) {
            ArrayList<String> entries = new ArrayList<>();

            for (String line : lines) {
                String[] parts = line.split(" ");
                if (parts.length >= 2) {
                    entries.add(parts[0]);
                    entries.add(parts[1]);
                }
            }

            if (entries.isEmpty()) {
                return null;
            } else {
                String[] array = new String[entries.size()];
                entries.toArray(array);
                return array;
            }
        }
        return null;
    }

    /**
     * Runs asynchronously: the listener applies the result only when its payload is an
     * ApiWebLinesConf, and ignores a null or any other response.
     */
    public static void fetchWebLines() {
        HttpRequest request = HttpRequest.create("http://config.example" +
                "/api/configurations/" +
                "manga_web_lines_conf.json");
        request.setSupportHttps(true);
        WebLoader.load(request, ApiWebLinesConf.class, new ResultListener() {
            @Override
            public void onResult(ResponseData data) {
                if (data != null && data.data instanceof ApiWebLinesConf) {
                    applyWebLines((ApiWebLinesConf) data.data);
                }
            }
        });
    }

    /**
     * The stored copy takes priority over the asset. If both are missing, applyWebLines receives
     * null and adds no rules.
     */
    public static void loadWebLines(Context context) {
        ApiWebLinesConf conf = loadCachedConf();
        if (conf == null) {
            conf = loadLinesFromAssets(context);
        }
        applyWebLines(conf);
    }
}
