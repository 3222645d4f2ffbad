/*
 * Turns user gestures on a page's enrichment views into actions: full-screen activities,
 * activating or toggling other enrichments on the same page, page navigation, or opening a link or
 * an email chooser. Each listener receives only an enrichment id. It looks up the model in the
 * page's enrichment list and, when a live view is needed, finds the child of the enrichment layout
 * whose tag string equals that id. Local resource paths are built by prefixing enrichmentPath, and
 * activities are started through the layout's context, which this class wraps.
 */
package com.melvarex.viewer.controller;

import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.viewer.core.R;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenWebMediaActivity;

import java.util.ArrayList;
import java.util.Locale;

public class EnrichmentBehaviourHandler extends ContextWrapper {

	private DocumentPage documentPage;
	private EnrichmentLayout enrichmentLayout;
	/**
	 * Joined to relative resource names by plain concatenation, so it must end with its own
	 * separator.
	 */
	private String enrichmentPath;

	/**
	 * Opens the tapped embedded web source full screen; the enrichment must exist and carry
	 * WebProperties, or the cast throws.
	 */
	protected WebMediaView.OnWebMediaViewEventListener onWebMediaViewEventListener = new WebMediaView.OnWebMediaViewEventListener() {
		@Override
		public void onDoubleTapOccurred(String enrichmentId) {
			Enrichment enrichment = getEnrichmentPropertiesFromId(enrichmentId);
			WebProperties webProperties = (WebProperties) enrichment.specificProperties;
			launchFullscreenWebMedia(webProperties);
		}
	};

	protected ButtonView.OnButtonViewEventListener onButtonViewEventListener = new ButtonView.OnButtonViewEventListener() {
		@Override
		public void onButtonClicked(String enrichmentId) {
			Enrichment enrichment = getEnrichmentPropertiesFromId(enrichmentId);
			ButtonProperties buttonProperties = (ButtonProperties) enrichment.specificProperties;
			// Actions run in list order, so one click can activate several slaves, change the page
			// and open a URL.
			for (ButtonProperties.ButtonAction action : buttonProperties.buttonActionsList) {
				switch (action.buttonAction) {
					case ACTIVATION:
						// An unknown slave id is skipped, and the remaining actions still run.
						Enrichment slaveEnrichment = getEnrichmentPropertiesFromId(action.slaveId);
						if (slaveEnrichment == null) continue;
						// Full-screen-only slaves are opened in their full-screen activity instead
						// of being activated in the page; slideshows start at index 1 and videos
						// at position 0.
						if (slaveEnrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
							if (slaveEnrichment.specificProperties instanceof SlideshowProperties) {
								launchFullscreenSlideshow(1, slaveEnrichment);
							}
							if (slaveEnrichment.specificProperties instanceof VideoProperties) {
								VideoProperties videoProperties = (VideoProperties) slaveEnrichment.specificProperties;
								launchFullscreenVideoFile(0, videoProperties);
							}
							if (slaveEnrichment.specificProperties instanceof WebProperties) {
								WebProperties webProperties = (WebProperties) slaveEnrichment.specificProperties;
								// EMBED sources go to the web media activity; any other source
								// type goes to the HTML activity, which builds the URL itself.
								if (webProperties.sourceType == WebProperties.SourceType.EMBED) {
									launchFullscreenWebMedia(webProperties);
								} else {
									launchFullscreenHTML(webProperties);
								}
							}
						} else {
							// Button slaves use activateAsSlave instead of activate; the view is
							// found by tag and cast, so it must be present in the layout.
							if (slaveEnrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
								ButtonView buttonView = (ButtonView) getBaseEnrichmentViewById(action.slaveId);
								buttonView.activateAsSlave();
							} else {
								BaseEnrichmentView baseEnrichmentView = getBaseEnrichmentViewById(action.slaveId);
								baseEnrichmentView.activate();
							}
						}
						break;
					case GO_TO_PAGE:
						// Navigation goes through the reader controller singleton, which
						// interprets the page number.
						ReaderViewController.getReaderViewControllerInstance().goToPage(action.destinationPageNumber);
						break;
					case OPEN_URL:
						ReaderUtils.openWebPageInBrowser(getBaseContext(), action.destinationURL);
						break;
					case OPEN_EMAIL:
						// ACTION_SEND with the message/rfc822 type targets email apps;
						// destinationURL holds the recipient address here, and the chooser is
						// always shown.
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("message/rfc822");
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{action.destinationURL});
						startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
						break;
				}
			}
		}

		@Override
		public void onButtonChecked(String enrichmentId, boolean isChecked) {
			// Unlike a click, this treats every action as a link to a slave, whatever its
			// buttonAction, and the slave follows the switch state.
			Enrichment enrichment = getEnrichmentPropertiesFromId(enrichmentId);
			ButtonProperties buttonProperties = (ButtonProperties) enrichment.specificProperties;
			for (ButtonProperties.ButtonAction action : buttonProperties.buttonActionsList) {
				Enrichment slaveEnrichment = getEnrichmentPropertiesFromId(action.slaveId);
				if (slaveEnrichment == null) continue;
				if (slaveEnrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
					if (slaveEnrichment.specificProperties instanceof SlideshowProperties) {
						launchFullscreenSlideshow(1, slaveEnrichment);
					}
					if (slaveEnrichment.specificProperties instanceof VideoProperties) {
						VideoProperties videoProperties = (VideoProperties) slaveEnrichment.specificProperties;
						launchFullscreenVideoFile(0, videoProperties);
					}
					if (slaveEnrichment.specificProperties instanceof WebProperties) {
						WebProperties webProperties = (WebProperties) slaveEnrichment.specificProperties;
						if (webProperties.sourceType == WebProperties.SourceType.EMBED) {
							launchFullscreenWebMedia(webProperties);
						} else {
							launchFullscreenHTML(webProperties);
						}
					}
				} else {
					// The view is looked up before branching on type; the full-screen branch above
					// does not use it.
					BaseEnrichmentView baseEnrichmentView = getBaseEnrichmentViewById(action.slaveId);
					if (slaveEnrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
						ButtonProperties slaveButtonProperties = (ButtonProperties) slaveEnrichment.specificProperties;
						// A push slave fires on every change, checked or unchecked, while a switch
						// slave copies the checked state; other button types are left alone.
						if (slaveButtonProperties.buttonType == ButtonProperties.ButtonType.PUSH) {
							ButtonView buttonView = (ButtonView) baseEnrichmentView;
							buttonView.activateAsSlave();
						} else if (slaveButtonProperties.buttonType == ButtonProperties.ButtonType.SWITCH) {
							ButtonView buttonView = (ButtonView) baseEnrichmentView;
							buttonView.setChecked(isChecked);
						}
					} else {
						// Only a real state change is applied; for example, checking a switch
						// whose slave is already active does nothing.
						if (baseEnrichmentView.isViewActivated() && !isChecked) {
							baseEnrichmentView.deactivate();
						} else if (!baseEnrichmentView.isViewActivated() && isChecked) {
							baseEnrichmentView.activate();
						}
					}
				}
			}
		}
	};

	protected HTMLView.OnHTMLViewEventListener onHTMLViewEventListener = new HTMLView.OnHTMLViewEventListener() {
		@Override
		public void onDoubleTapOccurred(String enrichmentId) {
			// Local and web sources alike go through launchFullscreenHTML, which decides the URL
			// form.
			Enrichment enrichment = getEnrichmentPropertiesFromId(enrichmentId);
			WebProperties webProperties = (WebProperties) enrichment.specificProperties;
			launchFullscreenHTML(webProperties);
		}
	};

	protected SlideshowView.OnSlideshowViewEventListener onDiapoViewEventListener = new SlideshowView.OnSlideshowViewEventListener() {
		@Override
		public void onDoubleTapOccurredAtIndex(String enrichmentId, int position) {
			// The tapped slide index is passed on, so the full-screen slideshow opens at the same
			// slide.
			Enrichment enrichment = getEnrichmentPropertiesFromId(enrichmentId);
			launchFullscreenSlideshow(position, enrichment);
		}
	};

	protected FileVideoView.OnFileVideoViewEventListener onFileVideoViewEventListener = new FileVideoView.OnFileVideoViewEventListener() {
		@Override
		public void onDoubleTapOccurredAtTime(String enrichmentId, int playbackPosition) {
			// The current playback position is passed on, so full-screen playback resumes at the
			// same point.
			Enrichment enrichment = getEnrichmentPropertiesFromId(enrichmentId);
			VideoProperties videoProperties = (VideoProperties) enrichment.specificProperties;
			launchFullscreenVideoFile(playbackPosition, videoProperties);
		}
	};

	public EnrichmentBehaviourHandler(DocumentPage documentPage, EnrichmentLayout enrichmentLayout, String enrichmentPath) {
		// The layout's context is wrapped so that startActivity and getString work from this
		// handler.
		super(enrichmentLayout.getContext());
		this.documentPage = documentPage;
		this.enrichmentLayout = enrichmentLayout;
		this.enrichmentPath = enrichmentPath;
	}

	/**
	 * Linear scan by id that returns the first match, or null when none matches.
	 */
	private Enrichment getEnrichmentPropertiesFromId(String enrichmentId) {
		for (Enrichment enrichment : documentPage.getEnrichmentList()) {
			if (TextUtils.equals(enrichment.id, enrichmentId)) {
				return enrichment;
			}
		}
		return null;
	}

	/**
	 * Each child must carry a non-null tag, since toString is called on it before the comparison;
	 * returns null when no tag matches.
	 */
	private BaseEnrichmentView getBaseEnrichmentViewById(String enrichmentId) {
		int viewCount = enrichmentLayout.getChildCount();
		for (int i = 0; i < viewCount; i++) {
			String tag = enrichmentLayout.getChildAt(i).getTag().toString();
			if (TextUtils.equals(tag, enrichmentId)) {
				return (BaseEnrichmentView) enrichmentLayout.getChildAt(i);
			}
		}
		return null;
	}

	private void launchFullscreenSlideshow(int currentPosition, Enrichment enrichment) {
		SlideshowProperties slideshowProperties = (SlideshowProperties) enrichment.specificProperties;
		ArrayList<String> slidesDataList = new ArrayList<>();
		for (SlideshowProperties.SlideshowChild slideshowChild : slideshowProperties.slideshowChildrenList) {
			// Each slide is packed as resource#scaleType#legend; for example, enrichmentPath
			// media/ with resource a.jpg and no legend gives media/a.jpg#<scaleType>#.
			slidesDataList.add(String.format(Locale.getDefault(), "%s#%s#%s", enrichmentPath + slideshowChild.resource, slideshowChild.scaleType, ReaderUtils.isEmptyString(slideshowChild.legend) ? "" : slideshowChild.legend));
		}

		Intent intent = new Intent(getBaseContext(), FullScreenDiapoActivity.class);
		intent.putStringArrayListExtra("diapo_slide_list_key", slidesDataList);
		intent.putExtra("diapo_is_repeated_key", slideshowProperties.loop);
		intent.putExtra("diapo_position_key", currentPosition);
		intent.putExtra("diapo_show_marks_key", slideshowProperties.slideMarksShown);
		intent.putExtra("diapo_auto_slide_key", slideshowProperties.durationBeforeAutomaticSlide);
		// The zone's color becomes the full-screen background.
		intent.putExtra("background_color_key", enrichment.placementZone.color);
		startActivity(intent);
	}

	private void launchFullscreenWebMedia(WebProperties webProperties) {
		Intent intent = new Intent(getBaseContext(), FullScreenWebMediaActivity.class);
		intent.putExtra("web_media_link_key", webProperties.source);
		startActivity(intent);
	}

	private void launchFullscreenHTML(WebProperties webProperties) {
		Intent intent = new Intent(getBaseContext(), FullScreenHTMLActivity.class);
		if (webProperties.sourceType == WebProperties.SourceType.WEB) {
			intent.putExtra("url_link_key", webProperties.source);
		} else {
			intent.putExtra("url_link_key", "file:///" + enrichmentPath + webProperties.source);
		}
		startActivity(intent);
	}

	private void launchFullscreenVideoFile(int playbackPosition, VideoProperties videoProperties) {
		Intent intent = new Intent(getBaseContext(), FullScreenFileVideoActivity.class);

		// A source that URLUtil accepts as a URL goes under the URL key; anything else is taken as
		// relative to enrichmentPath and goes under the file path key, so the activity receives
		// exactly one of the two.
		if (URLUtil.isValidUrl(videoProperties.source)) {
			intent.putExtra("video_url_path_key", videoProperties.source);
		} else {
			intent.putExtra("file_video_path_key", enrichmentPath + videoProperties.source);
		}

		intent.putExtra("playback_position_key", playbackPosition);
		intent.putExtra("video_is_repeated_key", videoProperties.loop);

		startActivity(intent);
	}
}
