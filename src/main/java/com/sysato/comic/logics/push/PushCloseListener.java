/*
 * Declares the callback a push-message layout calls when a message is closed.
 */
package com.sysato.comic.logics.push;

import com.sysato.comic.models.pushmessage.PushMessagesDataResult.PushMessageItem;

public interface PushCloseListener {
    public void onClose(PushMessageItem item);
}
