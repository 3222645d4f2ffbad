/*
 * Plain holder for one parsed campaign, filled field by field by FCAdData and read by the
 * fragment, the ad object and the download task.
 */
package com.melvarex.fcad;

import java.util.HashMap;
import java.util.Map;

public class FCAdEntry {
	public String campaignType;
	public String campaignName;
	public String deliverContentStartDate;
	public String deliverContentEndDate;
	public boolean deliverContentDuringAdActivationPeriod;
	/**
	 * Stays false unless media "enable" is "1", and while false no image is downloaded.
	 */
	public boolean enabled;
	public String orientation;
	public String modificationDate;
	public String fileURL_Portrait;
	public String fileURL_Landscape;
	public String fileURL_banner;
	public String webLink;
	/**
	 * Seconds; 0 when absent.
	 */
	public int duration;
	
	/**
	 * Copies only campaignName, and only when it is non-null, so an unnamed entry yields an empty
	 * map.
	 */
	public Map<String, String> convertToMap() {
		
		Map<String, String> map = new HashMap<String, String>();
		
		
		if(campaignName != null)
			map.put("campaignName", this.campaignName);
		
		return map;
	}
	

};
