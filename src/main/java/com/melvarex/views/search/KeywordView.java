/*
 * Draws one keyword chip: the keyword text on a background shape, followed by a small cancel icon.
 * It inflates its own child views in every constructor, so it can be created in code, and it
 * stores the keyword as its view tag. Tapping the cancel icon reports that tag through a weakly
 * held KeywordViewCallback; the chip does not remove itself. Size and positions are fixed in dp
 * and computed in onMeasure and onLayout.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class KeywordView extends ViewGroup {

	public interface KeywordViewCallback {
		void onCancelButtonClicked(String tag);
	}

	private TextView keywordTextView;
	private ImageView cancelImageView;
	private View backgroundView;

	/**
	 * Empty until setKeywordViewCallback is called, so a tap before then does nothing.
	 */
	private WeakReference<KeywordViewCallback> keywordViewCallbackWeakReference;

	public KeywordView(Context context) {
		super(context);
		initView();
	}

	public KeywordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public KeywordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.keyword_layout, this, true);

		backgroundView = findViewById(R.id.background_view);
		keywordTextView = findViewById(R.id.keyword_text_view);
		cancelImageView = findViewById(R.id.cancel_image_view);
		cancelImageView.setOnClickListener(onClickListener);

		keywordViewCallbackWeakReference = new WeakReference<>(null);
	}

	public void setKeyword(String keyword) {
		keywordTextView.setText(keyword);
		// The tag is the keyword the cancel click reports, and the key
		// ContentSearchView.removeKeyword uses to find this chip. The cancel click needs it to be
		// set first.
		setTag(keyword);
	}

	public void setKeywordViewCallback(KeywordViewCallback keywordViewCallback) {
		this.keywordViewCallbackWeakReference = new WeakReference<>(keywordViewCallback);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// The text takes its natural width on one line; the chip grows to fit it and ignores the
		// parent's width.
		keywordTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		int sizeCancelImageView = Utils.convertDpToPx(getContext(), 20);
		cancelImageView.measure(MeasureSpec.makeMeasureSpec(sizeCancelImageView, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizeCancelImageView, MeasureSpec.EXACTLY));

		// Text width plus the 20 dp icon plus 20 dp of padding: 10 dp before the text, 5 dp
		// between text and icon, and 5 dp after the icon. At density 1, 100 px of text gives a 140
		// px background.
		int measuredWidth = keywordTextView.getMeasuredWidth() + cancelImageView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 20);
		int measuredHeight = Utils.convertDpToPx(getContext(), 30);

		backgroundView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

		//Final set the width and height for the view
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredWidth + Utils.convertDpToPx(getContext(), 5), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int containerHeight = b - t;

		int cl, ct, cr, cb;
		cl = 0;
		ct = 0;
		cr = cl + backgroundView.getMeasuredWidth();
		cb = ct + backgroundView.getMeasuredHeight();
		backgroundView.layout(cl, ct, cr, cb);

		cl = Utils.convertDpToPx(getContext(), 10);
		ct = (containerHeight - keywordTextView.getMeasuredHeight()) / 2;
		cr = cl + keywordTextView.getMeasuredWidth();
		cb = ct + keywordTextView.getMeasuredHeight();
		keywordTextView.layout(cl, ct, cr, cb);

		// Placed 5 dp after the text, so with 100 px of text at density 1 the icon spans 115 to
		// 135, inside the 140 px background.
		cl = keywordTextView.getRight() + Utils.convertDpToPx(getContext(), 5);
		ct = (containerHeight - cancelImageView.getMeasuredHeight()) / 2;
		cr = cl + cancelImageView.getMeasuredWidth();
		cb = ct + cancelImageView.getMeasuredHeight();
		cancelImageView.layout(cl, ct, cr, cb);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (keywordViewCallbackWeakReference.get() != null) {
				// Sends the tag's string form, which is the keyword passed to setKeyword.
				keywordViewCallbackWeakReference.get().onCancelButtonClicked(getTag().toString());
			}
		}
	};
}
