package com.vungle.warren;

/** Stand-in for the Vungle SDK's play callback (see Vungle). */
public interface PlayAdCallback {
    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);

    void onError(String placementId, Throwable throwable);
}
