package com.bravovio.ad;

/**
 * Vendor views report back here; ids are indexes into AdManager's vendor keys.
 */
public interface AdListener2 {
	public void onAdStateChanged(int state, boolean maybeUseless);

	public void onAdClosed(int id);
	public void onAdMessage(String message);
	public void onAdReceived(int id);
	public void onAdClicked(int id);
	public void onAdFailed(int id, int errCode);
}
