/*
 * A white card that shows a title with a thin separator line beside it, an optional description,
 * and one item per web link, each with an icon loaded by Glide and a name. Callers fill a
 * WebLinksViewAdapter through addWebLink and pass it to fillViewWithData. onMeasure and onLayout
 * place the children by hand instead of using the inflated layout's own rules. A click on an item
 * reaches the WebLinksViewCallback, which is held through a WeakReference, so this view does not
 * keep the listener alive. The section name sent with a click is this card's tag under
 * R.string.view_tag_key, so that tag must be set before any link is clicked.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WebLinksView extends CardView {

    private TextView titleTextView;
    private View separatorView;
    private TextView descriptionTextView;
    private LinearLayoutCompat linksLayout;
    private WeakReference<WebLinksViewCallback> webLinksViewCallbackWeakReference;

    public WebLinksView(Context context) {
        super(context);
        initView();
    }

    public WebLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WebLinksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // The layout is attached to this card (attachToRoot true), so the findViewById calls below
        // find its children.
        LayoutInflater.from(getContext()).inflate(R.layout.overview_weblinks_layout, this, true);
        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        linksLayout = findViewById(R.id.shortcuts_layout);
        setCardBackgroundColor(Color.WHITE);
        setCardElevation(Utils.convertDpToPx(getContext(), 1));
        // Starts with an empty reference, so the click listener can always call get(), and clicks
        // made before a callback is set are ignored.
        webLinksViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Replaces the links with one item per link, and hides an empty description, so the view can
     * be filled again.
     */
    public void fillViewWithData(WebLinksViewAdapter webLinksViewAdapter) {
        titleTextView.setText(webLinksViewAdapter.title);
        if (!Utils.isEmptyString(webLinksViewAdapter.description)) {
            descriptionTextView.setText(webLinksViewAdapter.description);
            descriptionTextView.setVisibility(VISIBLE);
        } else {
            descriptionTextView.setVisibility(GONE);
        }
        // Without this, filling the view a second time would add the new items after the old ones.
        linksLayout.removeAllViews();
        for (int i = 0 ; i < webLinksViewAdapter.iconsList.size() ; i++) {
            // Inflated with attachToRoot false, so linksLayout's layout params apply, but the item
            // is added only at the end of the loop.
            View linkView = LayoutInflater.from(getContext()).inflate(R.layout.overview_weblink_item, linksLayout, false);
            linkView.setOnClickListener(onClickListener);
            final Pair<String, String> webLink = webLinksViewAdapter.iconsList.get(i);
            // The placeholder is shown until the icon arrives, and ImageRequestListener receives
            // the outcome of the request.
            Glide.with(getContext().getApplicationContext())
                    .load(webLink.first)
                    .listener(new ImageRequestListener(getContext()))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_icon_placeholder))
                    .into((ImageView) linkView.findViewById(R.id.icon_image_view));
            ((TextView) linkView.findViewById(R.id.link_title_text_view)).setText(webLink.second);
            // The index is stored as the tag, and the click listener parses it back into the link
            // position for the callback.
            linkView.setTag(i);
            linksLayout.addView(linkView);
        }
    }

    public void setWebLinksViewCallback(WebLinksViewCallback webLinksViewCallback) {
        this.webLinksViewCallbackWeakReference = new WeakReference<>(webLinksViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The card uses 97% of the offered width. For example, 1000 px becomes 970 px.
        availableWidth = (availableWidth * 97) / 100;

        // The title is measured without limits, so its natural width sets how much room is left
        // for the separator.
        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator fills the rest of the title row. At a density of 2 with a 300 px title, it
        // is 970 − 300 − 70 = 600 px wide and 2 px high.
        separatorView.measure(
                MeasureSpec.makeMeasureSpec(availableWidth - titleTextView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        // A description that is GONE is not measured and adds no height below.
        if (descriptionTextView.getVisibility() == VISIBLE) {
            descriptionTextView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        linksLayout.measure(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The title, the links and a fixed 20dp. A visible description adds its own height plus
        // the 8dp gap that onLayout puts above it.
        int requiredHeight = titleTextView.getMeasuredHeight() + linksLayout.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);

        if (descriptionTextView.getVisibility() == VISIBLE) {
            requiredHeight += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
        }

        // The card reports the reduced 97% width rather than the width it was offered.
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(requiredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The given bounds are ignored. Every child is placed in this card's own coordinates, with
        // a 10dp left and top inset.
        l = Utils.convertDpToPx(getContext(), 10);
        t = Utils.convertDpToPx(getContext(), 10);
        r = l + titleTextView.getMeasuredWidth();
        b = t + titleTextView.getMeasuredHeight();

        titleTextView.layout(l, t, r, b);

        l = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        // The separator's top sits at the title's vertical middle. For example, a title at top 20
        // with height 40 gives 40.
        t = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        r = l + separatorView.getMeasuredWidth();
        b = t + separatorView.getMeasuredHeight();

        separatorView.layout(l, t, r, b);

        if (descriptionTextView.getVisibility() == VISIBLE) {
            l = Utils.convertDpToPx(getContext(), 10);
            t = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 8);
            r = l + descriptionTextView.getMeasuredWidth();
            b = t + descriptionTextView.getMeasuredHeight();

            descriptionTextView.layout(l, t, r, b);
        }

        // The links go 10dp below the description when it is shown. Otherwise they go 10dp below
        // the title, because a GONE description is not laid out again and its bottom cannot be
        // relied on.
        t = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        if (descriptionTextView.getVisibility() != VISIBLE) {
            t = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        }
        l = Utils.convertDpToPx(getContext(), 10);
        r = l + linksLayout.getMeasuredWidth();
        b = t + linksLayout.getMeasuredHeight();

        linksLayout.layout(l, t, r, b);
    }

    /**
     * One listener is shared by every link item. The item's index tag and this card's section tag
     * tell the callback which link in which section was clicked.
     */
    private View.OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // If the callback was never set or has been collected, the click does nothing.
            if (webLinksViewCallbackWeakReference.get() != null) {
                webLinksViewCallbackWeakReference.get().onLinkClicked(WebLinksView.this.getTag(R.string.view_tag_key).toString(), Integer.parseInt(v.getTag().toString()));
            }
        }
    };

    public interface WebLinksViewCallback {
        void onLinkClicked(String sectionName, int linkPosition);
    }

    /**
     * Holds the data for fillViewWithData. Links can only be added through addWebLink, and their
     * order is both the display order and the position reported on click.
     */
    public static class WebLinksViewAdapter {
        public String title;
        public String description;
        /**
         * In each pair, first is the icon URL and second is the name shown with it.
         */
        private List<Pair<String, String>> iconsList;

        public WebLinksViewAdapter() {
            iconsList = new ArrayList<>();
        }

        /**
         * Adds a web link made of an icon URL and a name
         * @param iconUrl URL of the icon to load
         * @param name Name shown under the icon
         */
        public void addWebLink(String iconUrl, String name) {
            iconsList.add(new Pair<>(iconUrl, name));
        }
    }
}
