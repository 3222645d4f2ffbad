/*
 * Shows the signed-in account panel: a 110dp colored band with an icon, a connected label, the
 * account name and a logout button stacked at its lower edge, then a title with a separator line,
 * a description and a list of subscription item rows. Callers fill it with fillViewWithData and
 * register a listener with setEditorSubscriptionLogoutViewCallback, which only lasts if called
 * after inflation because onFinishInflate resets the listener reference. onMeasure sizes each
 * child by hand, and onLayout places them from those sizes. The height is at least the view's
 * minimum height, which a parent can raise.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditorSubscriptionLogoutView extends ViewGroup {
	/**
	 * Receives logout taps; the view holds it only weakly, so the caller must keep its own strong
	 * reference or taps are dropped.
	 */
	public interface EditorSubscriptionLogoutViewCallback {
		void onLogoutButtonClicked();
	}

	public EditorSubscriptionLogoutView(Context context) {
		super(context);
	}

	public EditorSubscriptionLogoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditorSubscriptionLogoutView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private View coloredBackgroundView;
	private View blackAlphaBackgroundView;
	private ImageView iconImageView;
	private TextView connectedTextView;
	private TextView accountNameTextView;
	private TextView logoutTextView;
	private TextView titleTextView;
	private View separatorView;
	private TextView descriptionTextView;
	private LinearLayoutCompat cardViewsLinearLayout;
	/**
	 * Set to an empty reference in onFinishInflate, so the click listener can call get() directly;
	 * get() returns null until a callback is set or after it is collected.
	 */
	private WeakReference<EditorSubscriptionLogoutViewCallback> editorSubscriptionLogoutViewCallbackWeakReference;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		coloredBackgroundView = findViewById(R.id.colored_view);
		blackAlphaBackgroundView = findViewById(R.id.black_alpha_view);
		iconImageView = (ImageView) findViewById(R.id.icon_image_view);
		connectedTextView = (TextView) findViewById(R.id.connected_text_view);
		accountNameTextView = (TextView) findViewById(R.id.account_name_text_view);
		logoutTextView = (TextView) findViewById(R.id.logout_button);
		logoutTextView.setOnClickListener(onClickListener);
		titleTextView = (TextView) findViewById(R.id.title_text_view);
		separatorView = findViewById(R.id.separator_line_view);
		descriptionTextView = (TextView) findViewById(R.id.description_text_view);
		cardViewsLinearLayout = (LinearLayoutCompat) findViewById(R.id.linear_layout);
		// Overwrites any callback set earlier, so a callback only takes effect when set after
		// inflation.
		editorSubscriptionLogoutViewCallbackWeakReference = new WeakReference<>(null);
	}

	public void fillViewWithData(EditorSubscriptionLogoutViewAdapter adapter) {
		accountNameTextView.setText(adapter.accountName);
		titleTextView.setText(adapter.title);
		descriptionTextView.setText(adapter.description);
		// Clears the old rows so repeated calls replace the list; an empty adapter list leaves the
		// container empty.
		cardViewsLinearLayout.removeAllViews();
		for(EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter : adapter.editorSubscriptionItemViewAdapterList) {
			EditorSubscriptionItemView editorSubscriptionItemView = new EditorSubscriptionItemView(getContext());
			editorSubscriptionItemView.fillViewWithData(editorSubscriptionItemViewAdapter);
			// Each row gets a 55dp minimum height and is followed by a 10dp full-width Space, so N
			// items add 2N children, with a gap after the last row too.
			editorSubscriptionItemView.setMinimumHeight(Utils.convertDpToPx(getContext(), 55));
			cardViewsLinearLayout.addView(editorSubscriptionItemView);

			Space space = new Space(getContext());
			space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(getContext(), 10)));
			cardViewsLinearLayout.addView(space);
		}
	}

	public void setEditorSubscriptionLogoutViewCallback(EditorSubscriptionLogoutViewCallback editorSubscriptionLogoutViewCallback) {
		this.editorSubscriptionLogoutViewCallbackWeakReference = new WeakReference<>(editorSubscriptionLogoutViewCallback);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Nothing happens when no callback was set or it has been collected.
			if (editorSubscriptionLogoutViewCallbackWeakReference.get() != null) {
				editorSubscriptionLogoutViewCallbackWeakReference.get().onLogoutButtonClicked();
			}
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int viewMinimumHeight = getMinimumHeight();
		// Running content height: the band, connected label, title, description and card list plus
		// a 50dp allowance. The icon, account name and logout button are not added, since onLayout
		// stacks them at the band's lower edge.
		int itemMinimumHeight = 0;

		coloredBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 110), MeasureSpec.EXACTLY));
		itemMinimumHeight += coloredBackgroundView.getMeasuredHeight();
		blackAlphaBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(blackAlphaBackgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		// UNSPECIFIED lets these children take their natural size; onLayout centers them using
		// those widths.
		iconImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		connectedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemMinimumHeight += connectedTextView.getMeasuredHeight();
		accountNameTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		logoutTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Leaves room for a 10dp left inset, the title, a 10dp gap and a 10dp right margin,
		// matching onLayout. Example: width 1080px, title 300px and 30dp = 90px give a 690px line.
		int separatorWidth = width - titleTextView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30);
		separatorView.measure(MeasureSpec.makeMeasureSpec(separatorWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
		itemMinimumHeight += titleTextView.getMeasuredHeight();
		// The description may wrap but is at most the width minus 20dp, mirroring its 10dp left
		// inset.
		descriptionTextView.measure(MeasureSpec.makeMeasureSpec(width - Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemMinimumHeight += descriptionTextView.getMeasuredHeight();
		cardViewsLinearLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		itemMinimumHeight += cardViewsLinearLayout.getMeasuredHeight();
		itemMinimumHeight += Utils.convertDpToPx(getContext(), 50);

		// The larger of content and minimum height wins: 1800px of content with a 2000px minimum
		// measures 2000px.
		int finalHeight = itemMinimumHeight;
		if (itemMinimumHeight <= viewMinimumHeight) {
			finalHeight = viewMinimumHeight;
		}

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;

		int coloredViewLeft = 0;
		int coloredViewRight = coloredViewLeft + coloredBackgroundView.getMeasuredWidth();
		int coloredViewTop = 0;
		int coloredViewBottom = coloredViewTop + coloredBackgroundView.getMeasuredHeight();
		coloredBackgroundView.layout(coloredViewLeft, coloredViewTop, coloredViewRight, coloredViewBottom);

		// the black alpha overlay covers exactly the colored background
		int blackAlphaViewLeft = 0;
		int blackAlphaViewRight = coloredViewLeft + coloredBackgroundView.getMeasuredWidth();
		int blackAlphaViewTop = 0;
		int blackAlphaViewBottom = coloredViewTop + coloredBackgroundView.getMeasuredHeight();
		blackAlphaBackgroundView.layout(blackAlphaViewLeft, blackAlphaViewTop, blackAlphaViewRight, blackAlphaViewBottom);

		// Centered horizontally: width 1080px and a 300px button give left 390px.
		int logoutTextViewLeft = (width - logoutTextView.getMeasuredWidth()) / 2;
		int logoutTextViewRight = logoutTextViewLeft + logoutTextView.getMeasuredWidth();
		// The button's top sits half its height above the band's bottom, so it straddles that
		// edge: a 120px button over a band ending at 330px spans 270 to 390px.
		int logoutTextViewBottom = coloredBackgroundView.getBottom() + - logoutTextView.getMeasuredHeight() / 2;
		int logoutTextViewTop = logoutTextViewBottom + logoutTextView.getMeasuredHeight();
		logoutTextView.layout(logoutTextViewLeft, logoutTextViewBottom, logoutTextViewRight, logoutTextViewTop);

		int accountNameTextViewLeft = (width - accountNameTextView.getMeasuredWidth()) / 2;
		int accountNameTextViewRight = accountNameTextViewLeft + accountNameTextView.getMeasuredWidth();
		// Account name, connected label and icon stack upward with 8dp gaps, each from the top of
		// the view placed just before it, so this order must stay.
		int accountNameTextViewBottom = logoutTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
		int accountNameTextViewTop = accountNameTextViewBottom - accountNameTextView.getMeasuredHeight();
		accountNameTextView.layout(accountNameTextViewLeft, accountNameTextViewTop, accountNameTextViewRight, accountNameTextViewBottom);

		int connectedTextViewLeft = (width - connectedTextView.getMeasuredWidth()) / 2;
		int connectedTextViewRight = connectedTextViewLeft + connectedTextView.getMeasuredWidth();
		int connectedTextViewBottom = accountNameTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
		int connectedTextViewTop = connectedTextViewBottom - connectedTextView.getMeasuredHeight();
		connectedTextView.layout(connectedTextViewLeft, connectedTextViewTop, connectedTextViewRight, connectedTextViewBottom);

		int iconImageViewLeft = (width - iconImageView.getMeasuredWidth()) / 2;
		int iconImageViewRight = iconImageViewLeft + iconImageView.getMeasuredWidth();
		int iconImageViewBottom = connectedTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
		int iconImageViewTop = iconImageViewBottom - iconImageView.getMeasuredHeight();
		iconImageView.layout(iconImageViewLeft, iconImageViewTop, iconImageViewRight, iconImageViewBottom);

		int titleTextViewLeft = Utils.convertDpToPx(getContext(), 10);
		int titleTextViewRight = titleTextViewLeft + titleTextView.getMeasuredWidth();
		// The title starts one button height below the button's bottom, at a 10dp left inset.
		int titleTextViewTop = logoutTextView.getBottom() + logoutTextView.getMeasuredHeight();
		int titleTextViewBottom = titleTextViewTop + titleTextView.getMeasuredHeight();
		titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

		int separatorViewLeft = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
		int separatorViewRight = separatorViewLeft + separatorView.getMeasuredWidth();
		// The 1dp line sits at the title's vertical midpoint, starting 10dp after its right edge.
		int separatorViewTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
		int separatorViewBottom = separatorViewTop + separatorView.getMeasuredHeight();
		separatorView.layout(separatorViewLeft, separatorViewTop, separatorViewRight, separatorViewBottom);

		int descriptionTextViewLeft = titleTextView.getLeft();
		int descriptionTextViewRight = descriptionTextViewLeft + descriptionTextView.getMeasuredWidth();
		int descriptionTextViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
		int descriptionTextViewBottom = descriptionTextViewTop + descriptionTextView.getMeasuredHeight();
		descriptionTextView.layout(descriptionTextViewLeft, descriptionTextViewTop, descriptionTextViewRight, descriptionTextViewBottom);

		// The list was measured at full width, so this centering yields a left edge of 0.
		int cardViewsLinearLayoutLeft = (width - cardViewsLinearLayout.getMeasuredWidth()) / 2;
		int cardViewsLinearLayoutRight = cardViewsLinearLayoutLeft + cardViewsLinearLayout.getMeasuredWidth();
		int cardViewsLinearLayoutTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
		int cardViewsLinearLayoutBottom = cardViewsLinearLayoutTop + cardViewsLinearLayout.getMeasuredHeight();
		cardViewsLinearLayout.layout(cardViewsLinearLayoutLeft, cardViewsLinearLayoutTop, cardViewsLinearLayoutRight, cardViewsLinearLayoutBottom);
	}


	public static class EditorSubscriptionLogoutViewAdapter {
		public String accountName;
		public String title;
		public Spannable description;
		/**
		 * Starts empty so a new adapter renders no rows instead of failing in the fill loop.
		 */
		public List<EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter> editorSubscriptionItemViewAdapterList = new ArrayList<>();
	}
}
