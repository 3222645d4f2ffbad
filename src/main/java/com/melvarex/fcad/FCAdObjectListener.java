package com.melvarex.fcad;

import java.util.Map;

/**
 * Callbacks from FCAdObject when the ad JSON arrives and when the ad is ready to display.
 */
public interface FCAdObjectListener {
	/**
	 * The parameters are null when the request failed or the JSON could not be parsed.
	 */
	public void onFCADJSONReceived(boolean success, Map<String, String> parameters);
	public void onFCAdReadyToDisplay();
}
