/*
 * Declares the callback a push-message layout calls when a message is clicked.
 */
package com.sysato.comic.logics.push;

import com.sysato.comic.models.pushmessage.PushMessagesDataResult.PushMessageItem;

public interface PushClickListener {
    public void onClick(PushMessageItem item);
}
