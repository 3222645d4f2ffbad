/*
 * Callbacks for ad events: close-button tap, web-link click and ad end.
 */
package com.melvarex.fcad;

public interface FCAdViewListener {
	public void onFCAdClosed();
	public void onFCAdClick(String webLink);
	public void onFCAdEnd();
}
