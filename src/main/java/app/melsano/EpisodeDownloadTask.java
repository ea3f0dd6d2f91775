package app.melsano;

import com.book.fiction.R;

/**
 * String resources of the app-link dialogs that AppLinkHandler shows: the launch and download
 * prompts take the app's name.
 */
final class EpisodeDownloadTask {
    static final int launchPrompt = R.string.app_link_launch_prompt;
    static final int downloadPrompt = R.string.app_link_download_prompt;
    static final int confirm = R.string.dialog_ok;
    static final int cancel = R.string.dialog_cancel;

    private EpisodeDownloadTask() {
    }
}
