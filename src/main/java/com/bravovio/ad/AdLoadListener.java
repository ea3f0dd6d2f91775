/*
 * Callback for an ad load: success, or failure with a reason.
 */
package com.bravovio.ad;

public interface AdLoadListener {
    void onLoaded();

    void onFailed(String reason);
}
