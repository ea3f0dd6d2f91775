/*
 * Starts the community screens from any Context, packing each screen's arguments into Intent
 * extras under fixed string keys. Some methods build the Intent themselves, while openGameLive and
 * the game-room openers go through the two generic helpers at the bottom, one copying a whole
 * Bundle and one wrapping a single Parcelable.
 */
package d.g.b.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.sysato.community.activity.ForumPostsActivity;
import com.sysato.community.activity.ForumVideosActivity;
import com.sysato.community.activity.GameLiveActivity;
import com.sysato.community.activity.GameLiveRoomsActivity;
import com.sysato.community.activity.LiveKoreaActivity;
import com.sysato.community.activity.SendPostsActivity;

public class ActivityNavigator
{
    public static void openForumPosts(Context context, int channelId)
    {
        // Negative channel ids are dropped silently, so no screen opens and the caller gets no
        // signal; 0 still opens.
        if (channelId < 0)
        {
            return;
        }

        Intent intent = new Intent(context, ForumPostsActivity.class);
        Bundle args = new Bundle();
        args.putInt("forum_posts_activity_id_key", channelId);
        intent.putExtras(args);

        context.startActivity(intent);
    }

    /**
     * The type is stored in the caller-supplied bundle, which is modified in place, or in a new
     * one when the link came without extras.
     */
    public static void openForumVideos(Context context, int type, Bundle args)
    {
        Intent intent = new Intent(context, ForumVideosActivity.class);

        if(args == null)
        {
            args = new Bundle();
        }
        args.putInt("forum_videos_activity_type_key", type);
        intent.putExtras(args);
        context.startActivity(intent);
    }

    public static void openGameLive(Context context, Bundle args)
    {
        startActivityWithExtras(context, GameLiveActivity.class, args);
    }

    public static void openGameLiveRooms(Context context, String title, int gameId)
    {
        // Same guard as openForumPosts: a negative gameId returns without starting anything.
        if (gameId < 0)
        {
            return;
        }
        Bundle args = new Bundle();
        args.putString("game_live_rooms_activity_game_title_key", title);
        args.putInt("game_live_rooms_activity_game_id_key", gameId);
        startActivityWithExtras(context, GameLiveRoomsActivity.class, args);
    }
    public static void openGameLiveRoomsParcel(Context context, String key, Parcelable value){
        // Passes the Parcelable under the caller's key rather than the title and id keys used by
        // openGameLiveRooms, so the activity receives different extras depending on which opener
        // was used.
        startActivityWithParcelable(context, GameLiveRoomsActivity.class, key, value);
    }

    public static void openLiveKorea(Context context){
        Intent intent = new Intent(context, LiveKoreaActivity.class);
        context.startActivity(intent);
    }

    public static void openSendPosts(Context context, String userId)
    {
        Intent intent = new Intent(context, SendPostsActivity.class);
        // The user id is put straight on the Intent rather than in a Bundle.
        intent.putExtra("user_id", userId);
        context.startActivity(intent);
    }

    public static void startActivityWithExtras(Context context,
                                                Class<?> activityClass, Bundle args)
    {
        Intent intent = new Intent(context, activityClass);
        // A null Bundle starts the activity with no extras instead of failing.
        if (args != null)
        {
            intent.putExtras(args);
        }

        context.startActivity(intent);
    }

    public static void startActivityWithParcelable(Context context,
                                                   Class<?> activityClass, String key, Parcelable parcelable)
    {
        Intent intent = new Intent(context, activityClass);

        // A fresh Bundle is made on each call, so only this one key and value reach the activity.
        Bundle extras = new Bundle();
        extras.putParcelable(key, parcelable);

        intent.putExtras(extras);

        context.startActivity(intent);
    }
}
