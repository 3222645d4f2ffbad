/*
 * A WebView that plays a YouTube video by loading a small HTML page that embeds the player URL.
 * The constructor enables JavaScript, turns off zoom and scrollbars, and resolves the video ID
 * from either a link or a bare ID. The page is built on the first onMeasure so the embed can use
 * the measured width and height, and m_bLoaded keeps later measures from reloading it.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.webkit.WebView;

public class FCVideoView extends WebView {
	private String m_sYouTubeID;
	
	private boolean m_bLoaded = false;
	
	public FCVideoView(Context CONTEXT, String VIDEO_ID) {
		super(CONTEXT);
		
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setBuiltInZoomControls(false);
		this.setInitialScale(100);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		
		// Only values containing "youtube" are parsed; otherwise the value is taken as the ID
		// itself.
		if(VIDEO_ID.contains("youtube"))
			getYouTubeTagFromLink(VIDEO_ID);
		else
			m_sYouTubeID = VIDEO_ID;
	}

	/**
	 * For http links, a "v=" parameter wins: "...watch?v=abc&t=5" yields "abc". Otherwise an embed
	 * link yields the text after its last slash. Any other input leaves m_sYouTubeID as it was.
	 */
	public void getYouTubeTagFromLink(String sLink) {
		if(sLink.startsWith("http") == true) {
			int nBeginIndex = sLink.indexOf("v=") + 2;
			// indexOf returns -1 when "v=" is absent, which becomes 1 after adding 2, hence the
			// check against 1.
			if(nBeginIndex > 1) {
				int nEndIndexUnwanted = sLink.indexOf("&", nBeginIndex);
				m_sYouTubeID = sLink.substring(nBeginIndex,
						nEndIndexUnwanted != -1 ? nEndIndexUnwanted : sLink.length());
			} else if(sLink.contains("embed") == true){
				nBeginIndex = sLink.lastIndexOf("/");
				
				if(nBeginIndex != -1)
					m_sYouTubeID = sLink.substring(nBeginIndex + 1);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measure runs first so getMeasuredWidth and getMeasuredHeight hold this
		// pass's values.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if(m_bLoaded == false) {
			String sYouTubeURL = "http://www.youtube.com/v/"; // base URL
			sYouTubeURL += m_sYouTubeID;	// add the video ID
			
			// add all the parameters
			sYouTubeURL += "?version=3&autoplay=1&showsearch=0&enablejsapi=1&controls=0&showinfo=0&rel=0";
			
			// embed the URL into some HTML code
			String sData = "<html><head><style>* {margin:0;padding:0;}</style></head><body><object width=\"" + getMeasuredWidth() + "\" height=\"" + getMeasuredHeight()
					+ "\"><embed src=\"" + sYouTubeURL
					+ "\" type=\"application/x-shockwave-flash\" width=\"" + getMeasuredWidth() + "\" height=\""
					+ getMeasuredHeight() + "\"/></body></html>";
	
			loadData(sData, "text/html", "utf-8");
			
			m_bLoaded = true;
		}
	}
	
	/**
	 * After destroy the WebView must not be used again.
	 */
	public void unload() {
		destroy();
		destroyDrawingCache();
	}
}
