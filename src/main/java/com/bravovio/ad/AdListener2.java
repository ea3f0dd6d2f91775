package com.bravovio.ad;

/**
 * Vendor views report back here; ids are indexes into AdManager's vendor keys.
 */
public interface AdListener2 {
	public void onAdClosed(int id, boolean rewarded);

	public void onAdClicked(int id);
	public void onAdMessage(String message);
	public void onAdReceived(int id);
	public void onAdDisplayed(int id);
	public void onAdFailed(int id, int errCode);

	/**
	 * The ad is on screen. The ad views report a show through onAdDisplayed (BaseAdView also passes
	 * it on here); a listener that only cares about shows overrides this one.
	 */
	public default void onAdShown(int id) {
	}
}
