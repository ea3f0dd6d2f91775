/*
 * Builds the absolute endpoint URLs for the app's HTTP APIs, with the endpoints grouped by feature
 * into nested static classes. Each method formats the shared domain field into a fixed host and
 * path template. A change to that field therefore moves every endpoint except the room lookup,
 * which has its own fixed host. There is no other state, so the methods can be called in any
 * order.
 */
package app.api;

import java.util.Locale;

public class ApiUrls {
	/**
	 * Read on every call rather than cached, so each URL reflects the field's current value.
	 */
	private static String domain = "video-site.example";

	public static final class ForumApi {
		public static String forumChannelsUrl() {
			return String.format("https://jp.forum.%s/api/forum/getchannels", domain);
		}

		public static String forumVideosUrl() {
			return String.format("https://jp.forum.%s/api/forum/ForumVideos", domain);
		}

		public static String specialPostsUrl() {
			return String.format("https://jp.forum.%s/api/forum/SpecialPosts", domain);
		}
	}

	public static final class ForumPostApi {
		public static String forumTagsUrl() {
			return String.format("https://jp.forum.%s/api/forum/tags", domain);
		}

		public static String sendPostUrl() {
			return String.format("https://jp.forum.%s/api/forum/sendPost", domain);
		}

		public static String uploadImageUrl() {
			return String.format("https://jp.forum.%s/api/forum/uploadImg", domain);
		}
	}

	public static final class KoreaApi {
		public static String koreaVideosUrl() {
			return String.format("https://jp.forum.%s/api/koreaVideos", domain);
		}

		public static String koreaVideoListUrl() {
			return String.format("https://jp.forum.%s/api/koreaVideos/list", domain);
		}
	}

	public static final class StationApi {
		public static String roomListUrl() {
			return String.format("https://jp.forum.%s/api/station/roomsList", domain);
		}

		public static String channelListUrl() {
			return String.format("https://jp.forum.%s/api/station/channelsList", domain);
		}

		public static String uploadVideosUrl() {
			// Uses the "station." subdomain, unlike the other methods, which use "jp.forum.".
			return String.format("https://station.%s/api/track/uploadZhanqiVideos", domain);
		}

		public static String zhanqiRoomUrl(int roomId) {
			// Locale.US keeps %d as plain ASCII digits whatever the device locale is; roomId 42
			// gives ".../live.roomid/42.json".
			return String.format(Locale.US, "https://www.zhanqi.example/api/static/live.roomid/%d.json", roomId);
		}
	}

}
