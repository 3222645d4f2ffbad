package com.melvarex.fcad;

import java.util.Date;

/**
 * Callback from FCAdObject when an interstitial campaign delivers content during its period.
 */
public interface FCDeliverContentListener {
	public void onFCADisDeliveringContentOnPeriod(Date startDate, Date endDate);
}
