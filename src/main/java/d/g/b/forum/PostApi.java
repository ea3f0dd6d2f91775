/*
 * Wraps the posting flow: loading the tag list, submitting a post and uploading an image. Tags and
 * post results are posted to the EventBus with their own flag codes, 1002 and 1001, while the
 * image upload reports through a ResultListener instead.
 */
package d.g.b.forum;

import com.sysato.community.models.LoadImageResult;
import com.sysato.community.models.SendPostResult;
import com.sysato.community.models.Tags;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.ResultListener;
import com.bravovio.web.WebLoader;

import app.api.ApiUrls;
import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class PostApi {
    public static void loadTags(EventBus eventBus) {
        String url = ApiUrls.ForumPostApi.forumTagsUrl();
        HttpRequest httpRequest = HttpRequest.get(url);
        WebLoader.loadToEventBusWithFlags(httpRequest, Tags.class, eventBus, 1002, null);
    }

    public static void sendPost(EventBus eventBus, String title, String content, String imageUrl, String tagId, String token) {
        String url = ApiUrls.ForumPostApi.sendPostUrl();
        // All fields, including the access token, go as query parameters on the POST rather than
        // in a body, and the _channel value is fixed for every post.
        HttpRequest httpRequest = HttpRequest.post(url)
                .addQuery("title", title)
                .addQuery("content", content)
                .addQuery("imageUrl", imageUrl)
                .addQuery("tag_id", tagId)
                .addQuery("_channel", "kankan")
                .addQuery("access_token", token);
        WebLoader.loadToEventBusWithFlags(httpRequest, SendPostResult.class, eventBus, 1001, null);
    }

    public static void uploadImage(File image, ResultListener callback) {
        String url = ApiUrls.ForumPostApi.uploadImageUrl();
        HttpRequest httpRequest = HttpRequest.post(url)
                .addMultiPart("image", image);
        WebLoader.load(httpRequest, LoadImageResult.class, callback);
    }

}
