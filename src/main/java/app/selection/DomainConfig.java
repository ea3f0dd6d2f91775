package app.selection;

import android.content.Context;
import android.text.TextUtils;

import app.config.KankanUrls;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;
import com.bravovio.util.PrefsUtil;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.HttpResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DomainConfig {
    private static final String DEFAULT_DOMAIN = "comic-host.example";

    private static final String[] configUrls = {"https://config.comic-host.example/api.domain.conf",
            "https://203.0.113.1/api.domain.conf",
            "https://203.0.113.2/api.domain.conf"
    };

    private static String domain = DEFAULT_DOMAIN;

    private static boolean isValidDomain(String str) {
        boolean isMatchLevel2 = false;
        boolean isMatchLevel3 = false;
        String level2Pattern = "^[a-zA-Z0-9-_]+\\.[a-zA-Z0-9-_]+$";
        Pattern p1 = Pattern.compile(level2Pattern);
        Matcher matchLevel2 = p1.matcher(str);
        isMatchLevel2 = matchLevel2.matches();
        if (!isMatchLevel2) {
            String level3Pattern = "^[a-zA-Z0-9-_]+\\.[a-zA-Z0-9-_]+.[a-zA-Z0-9-_]+$";
            Pattern p2 = Pattern.compile(level3Pattern);
            Matcher matchLevel3 = p2.matcher(str);
            isMatchLevel3 = matchLevel3.matches();
        }
        return isMatchLevel2 || isMatchLevel3;
    }

    public static void loadDomain() {
        String saved = PrefsUtil.getString("manga_domain", null);
        if (!TextUtils.isEmpty(saved)) {
            domain = saved;
        }
        applyDomain();
    }

    private static void applyDomain() {
        KankanUrls.setDomain(domain);
    }

    public static void fetchDomainAsync(Context context) {
        DomainFetchTask domainFetchTask = new DomainFetchTask(context);
        TaskRunner.execute("other", domainFetchTask);
    }

    private static class DomainFetchTask extends BackgroundTask {
        public DomainFetchTask(Context context){
            super(context);
        }

        @Override
        protected void doInBackground() {
            for (String url : configUrls) {
                HttpRequest request = new HttpRequest(url);
                final HttpResponse response = HttpConnectUtils.connect(request);
                if (response != null && response.isSuccess() && !TextUtils.isEmpty(response.body)) { // stop at the first successful response
                    if (isValidDomain(response.body) && !response.body.equals(domain)) { // only accept a well-formed domain that differs from the current one
                        domain = response.body;
                        PrefsUtil.putString("manga_domain", domain);
                        applyDomain();
                    }
                    break;
                }
            }
        }
    }
}
