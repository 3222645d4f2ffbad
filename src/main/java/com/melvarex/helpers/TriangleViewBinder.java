package com.melvarex.helpers;

import android.content.ContextWrapper;

import com.melvarex.model.AppParameters;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.TriangleView;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

/**
 * The role of this class is to get all the necessary data to populate a {@link TriangleView.TriangleViewAdapter},
 * based on a {@link Issue} object.
 * <br><br>
 * The parameters of the data updates depend on the application's parameters:
 * shape and pivot of the {@link TriangleView.TriangleViewAdapter} depend on the static
 * variables in {@link AppParameters}.
 *
 * @see TriangleView
 * @see TriangleView.TriangleViewAdapter
 * @see AppParameters
 *
 */
public class TriangleViewBinder extends ContextWrapper {
	private Issue issue;

	public TriangleViewBinder() {
		super(GenericMagDataHolder.getSharedInstance());
	}


	/**
	 * Builds a cover band for the Issue passed as argument, according to {@link AppParameters#COVER_BAND_PLACEMENT_STRATEGY}
	 *
	 * @see CoverBandPlacement
	 * @param associatedIssue the Issue described by the created TriangleViewAdapter
	 * @return the TriangleViewAdapter for this Issue
	 */
	public TriangleView.TriangleViewAdapter getTriangleViewAdapterForIssue(Issue associatedIssue) {
		// Stored in a field because getRotatedText reads it. This makes the binder unsafe to share
		// between threads.
		issue = associatedIssue;

		//Image data creation
		TriangleView.TriangleViewAdapter adapter = new TriangleView.TriangleViewAdapter();

		adapter.triangleViewEnabled = !AppParameters.IS_APPLICATION_FREE && !(AppParameters.COVER_BAND_PLACEMENT_STRATEGY == CoverBandPlacement.NONE) && (issue.getSupplementsList().size() > 0 || !Utils.isEmptyString(getRotatedText()));

		if(adapter.triangleViewEnabled) {
			adapter.rotatedToLeft = AppParameters.COVER_BAND_PLACEMENT_STRATEGY == CoverBandPlacement.LEFT;

			adapter.rotatedText = getRotatedText();

			// Free or offered issues show their label instead of a supplement count, so the count
			// is forced to 0.
			if(issue.isFree || GenericMagDataHolder.getSharedInstance().isContentIdOffered(issue.contentId))
				adapter.supplementCount = 0;
			else
				adapter.supplementCount = issue.getSupplementsList().size();
		}

		return adapter;
	}

	/**
	 * Label precedence is free, then offered, then a pluralised supplements label. An empty string
	 * means no label.
	 */
	private String getRotatedText() {
		if (issue.isFree)
			return getString(R.string.free);
		else if(GenericMagDataHolder.getSharedInstance().isContentIdOffered(issue.contentId))
			return getString(R.string.offered);
		else if(issue.getSupplementsList().size() > 0)
			return getResources().getQuantityString(R.plurals.supplements_cap, issue.getSupplementsList().size());

		return "";
	}
}
