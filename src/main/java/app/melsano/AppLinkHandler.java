/*
 * Routes app URIs by scheme and host and acts on each, turning to dialogs when a URI asks for an
 * app. handle() checks the out- and run- scheme prefixes first, then the hosts webview, install
 * and app, and otherwise passes the URI to any app that can view it. Dialogs run on the main
 * thread, reached through the shared main Handler. Redirect lookups run on a background task and
 * cache the Location they find in a map shared by every task. AppInfo carries the parsed JSON to
 * the dialog helpers.
 */
package app.melsano;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.context.ClientInfo;
import app.context.task.BackgroundTask;
import app.context.task.TaskRunner;

import com.bravovio.util.ApkDownloader;
import com.bravovio.util.BodyEncoder;
import com.bravovio.util.ParamsBuilder;
import com.bravovio.web.HttpConnectUtils;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.HttpResponse;
import com.bravovio.web.WebLoader;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AppLinkHandler implements UrlHandler{
	/**
	 * Maps a request URL to the Location header it redirected to; concurrent because background
	 * tasks read and write it, and entries are never removed in the shown code.
	 */
	private static ConcurrentHashMap<String, String> redirectCache = new ConcurrentHashMap<String, String>(); 
    private static Handler mainHandler;
    /**
     * Schemes that the fallback branch of handle() refuses; the other branches do not check this
     * list.
     */
    private static List<String> excludedSchemes = new ArrayList<String>();

    private static Handler getMainHandler() {
        if (mainHandler != null) return mainHandler;

        return mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The query parameter is decoded once more here before JSON parsing; with an empty package
     * name isPackageInstalled answers true, so a link is opened only when a named package is
     * missing.
     */
    private static void handleAppLink(Context context, String encodedJson) {
        String decodedJson = Uri.decode(encodedJson);
        final AppInfo appInfo = new AppInfo(decodedJson);

        if (!TextUtils.isEmpty(appInfo.link)  // if a link is given
                && !isPackageInstalled(context, appInfo.packageName)  // and the package is not installed,
                ) { // then open the link.
            MelsaNo.openString(context, appInfo.link);
            return;
        }

        // With an empty package name this branch is also taken, so the launch dialog shows.
        if (isPackageInstalled(context, appInfo.packageName)) {  // if the package is installed,
            showLaunchDialog(context, appInfo);  // offer to launch it.
        } else  if (appInfo.showMarket) {  // else, if the market is wanted, offer the play store.
			showMarketDialog(context, appInfo);
		} else if (!TextUtils.isEmpty(appInfo.downloadUrl)  // else, if a download url is given
                && isUpgradeNeeded(context, appInfo.packageName, appInfo.versionCode)) {  // and an update is needed.
            showDownloadDialog(context, appInfo);
        }
    }

    /**
     * An empty or missing package name counts as installed, which sends handleAppLink to the
     * launch dialog.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) return true;

        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Needed when nothing is named, the package is absent, or the installed code is lower:
     * installed 5 and requested 7 gives true; a JSON without version_code yields 0, which never
     * exceeds an installed code.
     */
    private static boolean isUpgradeNeeded(Context context, String packageName, int versionCode) {
        if (TextUtils.isEmpty(packageName)) return true;

    	try {
			return versionCode > context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

    	return true;
    }

	private static void showLaunchDialog(Context context, final AppInfo appInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(EpisodeDownloadTask.launchPrompt, appInfo.name));
        builder.setPositiveButton(EpisodeDownloadTask.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
				// Without an intent URI the package's own launcher activity is started; all start
				// failures are swallowed so the dialog just closes.
				if (TextUtils.isEmpty(appInfo.intentUrl)) {
					Intent intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.packageName);

					if (intent != null) {

						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {}

					}
				} else {
					Intent intent;
					try {
						intent = Intent.parseUri(appInfo.intentUrl, 0);
						// The intent comes from link data, so it is narrowed before starting.
						restrictToBrowsable(intent);

						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {

						}
					} catch (URISyntaxException e) {}
				}
				
            }
        });

        builder.setNegativeButton(EpisodeDownloadTask.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
	}

    /**
     * Drops any explicit component but keeps its package as the target, clears the selector, adds
     * the BROWSABLE category so only activities accepting browsable intents match, and strips URI
     * read and write grant flags.
     */
    private static void restrictToBrowsable(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            if (intent.getPackage() == null) {
                intent.setPackage(component.getPackageName());
            }
            intent.setComponent(null);
        }
        // setSelector exists only from API 15, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(intent.getFlags()
                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    private static void showDownloadDialog(Context context, final AppInfo appInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(EpisodeDownloadTask.downloadPrompt, appInfo.name));
        builder.setPositiveButton(EpisodeDownloadTask.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Rechecked at click time, since the app may have been installed or updated while
                // the dialog was open.
                if (!TextUtils.isEmpty(appInfo.downloadUrl)
                        && isUpgradeNeeded(context, appInfo.packageName, appInfo.versionCode)) {

					// Without a checksum the URL is handed to whatever app views it, in a new
					// task; with one, ApkDownloader fetches it along with the md5 and name.
					if (TextUtils.isEmpty(appInfo.md5)) {
						try {
							Uri downloadUri = Uri.parse(appInfo.downloadUrl);
							Intent intent = new Intent(Intent.ACTION_VIEW, downloadUri);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {}
					} else {
						ApkDownloader.download(context, appInfo.downloadUrl, appInfo.md5, appInfo.name);
					}
                }
            }
        });

        builder.setNegativeButton(EpisodeDownloadTask.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }
    
    private static void showMarketDialog(Context context, final AppInfo appInfo) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	// A non-empty title from the JSON replaces the formatted download prompt.
    	builder.setTitle( TextUtils.isEmpty(appInfo.title) ? context.getString(EpisodeDownloadTask.downloadPrompt, appInfo.name) : appInfo.title );

    	builder.setPositiveButton(EpisodeDownloadTask.confirm, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();

    			openInMarket(context, appInfo.packageName);
    			// The click is reported after the store is opened, whether or not the store
    			// started.
    			trackClick(context, appInfo.packageName);
    		}
    	});

    	builder.setNegativeButton(EpisodeDownloadTask.cancel, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});

    	builder.show();
    }

    private static void openInMarket(final Context context, final String packageName) {
		if (TextUtils.isEmpty(packageName)) return;

		try {
			// The store's launch intent keeps its existing flags; its component is then replaced
			// by the store's URL handler activity.
			Intent marketIntent = context.getPackageManager().getLaunchIntentForPackage("com.android.vending");
			// For example, with no store app installed, the explicit component below cannot
			// resolve, startActivity throws, and the catch opens the web listing instead.
			if (marketIntent == null) {
				// no store app: starting the explicit component fails and falls back to the web page
				marketIntent = new Intent(Intent.ACTION_VIEW);
			}
			marketIntent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
			marketIntent.setData(Uri.parse("market://details?id=" + packageName));
			context.startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			// This fallback start is not guarded, so a device with no browser throws from here.
			context.startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

    /**
     * Posts the device info JSON, a Unix time in seconds cast to int, and the package name as an
     * encoded body; null is passed for both of WebLoader's trailing arguments.
     */
    private static void trackClick(Context context, String packageName) {
        ParamsBuilder builder = ParamsBuilder.create();
        builder.putJson("devices_info", ClientInfo.getJson(context));
        builder.putInt("timestamp", (int)(System.currentTimeMillis() / 1000));
        builder.putString("package_name", packageName);
        String body = builder.build();
        WebLoader.load(HttpRequest.post("http://tracking.example/api/track/submit_click").setBody(BodyEncoder.encode(body))
                , null, null);
    }

    private static class AppInfo {
        public String name;
        public String packageName;
        public int versionCode;
        public String downloadUrl;
        public String link;
        public String md5;
        public String intentUrl;
        public String title;
        public boolean showMarket;

        public AppInfo(String jsonString) {
            JSONObject json;
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                return;
            }

            name = json.optString("name");
            packageName = json.optString("package_name");
            versionCode = json.optInt("version_code");
            downloadUrl = json.optString("download_url");
            md5 = json.optString("md5");
            intentUrl = json.optString("intent_url");
            link = json.optString("link");
            title = json.optString("title");
            showMarket = json.optBoolean("show_market");
        }

        @Override
		public String toString() {
			return "AppInfo{" +
					"name='" + name + '\'' +
					", package_name='" + packageName + '\'' +
					", version_code=" + versionCode +
					", download_url='" + downloadUrl + '\'' +
					", md5='" + md5 + '\'' +
					", intent_url='" + intentUrl + '\'' +
					", link_url='" + link + '\'' +
					", title='" + title + '\'' +
					", show_market=" + showMarket +
					'}';
		}
	}
    
    /**
     * Resolves one redirect hop off the main thread, then reopens the found URL through the router
     * on the main thread.
     */
    private static class ResolveRedirectTask extends BackgroundTask {
    	private Context context;
    	private RouteCallback callback;
    	private String url;
    	
		public ResolveRedirectTask(Context context, String url, RouteCallback callback) {
			this.context = context;
			this.url = url;
			this.callback = callback;
		}

		@Override
		protected void doInBackground() {
			String location = redirectCache.get(url);
			String responseLocation = null;
			
			if (location == null) {
				// Redirects are not followed, so the first response's Location header is read
				// directly.
				HttpResponse res = HttpConnectUtils.connect(HttpRequest.get(url).setRedirect(false));
				if (res != null) {
					String[] headers = res.getHeaders();

					if (headers != null) {
						// the entry after "Location" is its value
						boolean valueNext = false;
						// Only the first exact, case-sensitive "Location" name counts; if none is
						// found, resolved stays null, and openWithCallbackString then opens
						// nothing.
						for (String item : headers) {
							if (valueNext) {
								redirectCache.put(url, item);
								responseLocation = item;
								break;
							}

							if ("Location".equals(item)) valueNext = true;
						}
					}
				}

			} else {
				responseLocation = location;
			}

            if (callback != null) {
                final String resolved = responseLocation;

                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // onStart is called before the resolved URL is dispatched; handle() has
                        // already posted onFinish before this task started.
                        callback.onStart(context, null);
                        MelsaNo.openWithCallbackString(context, callback, resolved, null);
                    }
                });

            }
		}
    }
    
    @Override
    public boolean handle(final Context context, Uri url, RouteCallback callback, Bundle params) {
    	// Returning false lets the caller treat the URI as unhandled.
    	if (url == null) return false;
    	
        String urlString = url.toString();
        String scheme = url.getScheme();
        
        final String data;

        if ("outhttp".equals(scheme) || "outhttps".equals(scheme)) {
        	Uri webUri = Uri.parse(urlString.substring(3 /*去掉out*/));
        	Intent intent = new Intent(Intent.ACTION_VIEW, webUri);
        	context.startActivity(intent);
        	return true;
        } else
		if ("runhttp".equals(scheme) || "runhttps".equals(scheme)) {
			if (callback != null) {
				getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						callback.onFinish(context, null);
					}
				});
			}

			String realUrl = urlString.substring(3 /*去掉run*/);
			TaskRunner.execute(new ResolveRedirectTask(context, realUrl, callback));
    		return true;

        } else {
        	String host = url.getHost();
        	String path = url.getPath();

            if ("webview".equals(host)) {
                if (TextUtils.isEmpty(path)) return false;
                // The leading slash is removed from the path and the rest is parsed as a URI, so a
                // path of /foo opens foo.
                Uri webViewUri = Uri.parse(path.substring(1));
                Intent intent = new Intent(Intent.ACTION_VIEW, webViewUri);
                context.startActivity(intent);

                return true;
            } else if ("install".equals(host) || "app".equals(host)) {
                data = url.getQueryParameter("data");

                // Posted to the main thread because handleAppLink may show dialogs, and this call
                // may come from ResolveRedirectTask's background work.
                getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        AppLinkHandler.handleAppLink(context, data);
                    }
                });

                return true;
            } else {
            	// Any URI not matched above goes to any app that can view it, unless its scheme
            	// was blocked; a failed start falls through to false.
            	if (excludedSchemes.contains(scheme)) return false;
            	try {
            		Intent intent = new Intent(Intent.ACTION_VIEW, url);
            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		context.startActivity(intent);
            		return true;
                } catch (Exception e) {}
        	}
        }

        return false;
    }
    
    /**
     * Appends to a plain list; duplicates are kept and nothing removes entries.
     */
    public static void addBlockedScheme(String scheme) {
    	excludedSchemes.add(scheme);
    }

}
