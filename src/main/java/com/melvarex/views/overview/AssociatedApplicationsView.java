/*
 * Shows a white card with a title, a horizontal separator line, an optional more button, an
 * optional description, a ViewPager of application pages and, when there is more than one item, a
 * row of indicator dots. Each constructor inflates the layout and wires the listeners.
 * fillViewWithData sets the texts and visibilities, gives the pager a new ApplicationsPagerAdapter
 * built from the item list, and rebuilds the dots. Selecting a page moves the highlighted dot.
 * Clicks on the more button or on a pager item go to a callback held by weak reference, together
 * with the string form of the card's tag under R.string.view_tag_key. onMeasure and onLayout place
 * every child by hand.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.adapters.ApplicationsPagerAdapter;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AssociatedApplicationsView extends CardView {
    private TextView titleTextView, moreButtonView, descriptionTextView;
    private View separatorView;
    private LinearLayoutCompat pagerIndicator;
    private ViewPager viewPager;
    /**
     * Holds one dot per pager page, at the same index as the page. It is null when the item list
     * has zero or one entries.
     */
    private ImageView[] dots;

    /**
     * The callback is held only weakly, so the card does not keep it reachable; each listener
     * checks get() before using it.
     */
    private WeakReference<AssociatedApplicationsViewCallback> associatedApplicationsViewCallbackWeakReference;

    public AssociatedApplicationsView(Context context) {
        super(context);
        // Every constructor inflates the children; fillViewWithData and measuring depend on it.
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.overview_associated_applications_layout, this, true);
        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButtonView = findViewById(R.id.more_button);
        moreButtonView.setOnClickListener(onClickListener);
        descriptionTextView = findViewById(R.id.description_text_view);
        viewPager = findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        pagerIndicator = findViewById(R.id.view_pager_count_dots);

        setCardBackgroundColor(Color.WHITE);
        setCardElevation(Utils.convertDpToPx(getContext(), 1));

        // Wrapping null rather than leaving the field null lets the click listeners call get()
        // before any callback has been set.
        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setAssociatedApplicationsViewCallback(AssociatedApplicationsViewCallback associatedApplicationsViewCallback) {
        this.associatedApplicationsViewCallbackWeakReference = new WeakReference<>(associatedApplicationsViewCallback);
    }

    public void fillViewWithData(AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter) {
        titleTextView.setText(associatedApplicationsViewAdapter.title);
        // GONE also takes the button out of the measuring and layout branches below, which only
        // handle it when it is VISIBLE.
        moreButtonView.setVisibility(associatedApplicationsViewAdapter.isMoreButtonEnabled ? VISIBLE : GONE);

        // An empty description hides the text view, so reusing the view does not keep old text.
        if (!Utils.isEmptyString(associatedApplicationsViewAdapter.description)) {
            descriptionTextView.setText(associatedApplicationsViewAdapter.description);
            descriptionTextView.setVisibility(VISIBLE);
        } else {
            descriptionTextView.setVisibility(GONE);
        }

        // A new pager adapter is built on each fill and given the item click listener, which reads
        // each page's tag as its index.
        ApplicationsPagerAdapter applicationsPagerAdapter = new ApplicationsPagerAdapter(associatedApplicationsViewAdapter.getAssociatedApplicationsItemViewAdaptersList(), onPagerItemClickListener);
        viewPager.setAdapter(applicationsPagerAdapter);

        // Old dots are cleared before the rebuild, so a refill with zero or one items leaves no
        // dots and dots stays null.
        pagerIndicator.removeAllViews();
        dots = null;
        if (associatedApplicationsViewAdapter.getAssociatedApplicationsItemViewAdaptersList().size() > 1) {
            setDotsIndicatorView(associatedApplicationsViewAdapter.getAssociatedApplicationsItemViewAdaptersList().size());
        }
    }

    private void setDotsIndicatorView(int dotsCount) {
        // Every dot starts unselected and then the first one is marked selected, to match the
        // first page; the 4 px side margins are raw pixels, not converted from dp.
        dots = new ImageView[dotsCount];
        LinearLayoutCompat.LayoutParams params;
        ImageView imageView;

        for (int i = 0; i < dotsCount; i++) {
            imageView = new ImageView(getContext());
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.non_selected_item_dot));
            params = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 0, 4, 0);
            dots[i] = imageView;
            pagerIndicator.addView(dots[i], params);
        }

        dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selected_item_dot));
    }

    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (associatedApplicationsViewCallbackWeakReference.get() != null) {
                // The card's tag under R.string.view_tag_key is passed to the callback as a
                // string, to tell which card was clicked.
                String stringTag = AssociatedApplicationsView.this.getTag(R.string.view_tag_key).toString();
                associatedApplicationsViewCallbackWeakReference.get().onPlusButtonClicked(stringTag);
            }
        }
    };

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // All dots are reset to unselected and then the one at the selected page index is
            // highlighted, so exactly one dot is marked.
            for (ImageView imageView : dots) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.non_selected_item_dot));
            }
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.selected_item_dot));
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The card uses 97% of the parent's width, for example 1000 px gives 970 px.
        int width = MeasureSpec.getSize(widthMeasureSpec) * 97 / 100;
        int separatorWidth, viewPagerWidth, viewPagerHeight, totalHeight = 0;

        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator fills the gap between the title and the more button, less 35dp of spacing.
        // Example at density 2: 970 - 200 (title) - 100 (button) - 70 = 600 px. moreButtonView's
        // measured width is read here, before it is measured below.
        separatorWidth = width - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35);

        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        if (moreButtonView.getVisibility() == VISIBLE) {
            moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (descriptionTextView.getVisibility() == VISIBLE) {
            descriptionTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        viewPagerWidth = width;

        // pager height follows the golden ratio
        viewPagerHeight = (int) (viewPagerWidth / (Math.pow(GenericConst.GOLDEN_RATIO, 2)));

        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            viewPagerHeight = viewPagerHeight / 2;
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewPagerHeight = (int) (viewPagerHeight / GenericConst.GOLDEN_RATIO);
        }

        viewPager.measure(MeasureSpec.makeMeasureSpec(viewPagerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewPagerHeight, MeasureSpec.EXACTLY));

        // The height adds up as title + 35dp + pager, plus the indicator height and 10dp when the
        // indicator is visible, plus the description height and 8dp when the description is
        // visible.
        totalHeight = titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 35) + viewPager.getMeasuredHeight();

        if (pagerIndicator.getVisibility() == VISIBLE) {
            pagerIndicator.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            totalHeight += pagerIndicator.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10);
        }

        if (descriptionTextView.getVisibility() == VISIBLE) {
            totalHeight += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
        }

        // The card reports exactly 97% of the parent's width and the summed height, whatever the
        // parent's height spec.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        int l, t, r, b1;
        int width = i2 - i;
        int margin = Utils.convertDpToPx(getContext(), 10);

        if (moreButtonView.getVisibility() == VISIBLE) {
            // The more button is pinned 6dp from the right edge and 10dp from the top.
            r = width - Utils.convertDpToPx(getContext(), 6);
            l = r - moreButtonView.getMeasuredWidth();
            t = Utils.convertDpToPx(getContext(), 10);
            b1 = t + moreButtonView.getMeasuredHeight();

            moreButtonView.layout(l, t, r, b1);
        }

        if (moreButtonView.getVisibility() == VISIBLE) {
            // The title is centred vertically against the button. Example: button top 20, button
            // height 60, title height 40 gives 20 + 10 = 30. Without the button, the title sits at
            // the 10dp margin.
            t = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2;
        } else {
            t = margin;
        }
        l = margin;
        r = l + titleTextView.getMeasuredWidth();
        b1 = t + titleTextView.getMeasuredHeight();

        titleTextView.layout(l, t, r, b1);

        // l still holds the margin, so the separator's left edge is the margin plus the title's
        // right edge, for example 20 + 220 = 240. Its top is at the title's vertical midpoint.
        l += titleTextView.getRight();
        t = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        r = l + separatorView.getMeasuredWidth();
        b1 = t + separatorView.getMeasuredHeight();

        separatorView.layout(l, t, r, b1);

        if (descriptionTextView.getVisibility() == VISIBLE) {
            l = margin;
            // The description sits 8dp below the title, at the left margin.
            t = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 8);
            r = l + descriptionTextView.getMeasuredWidth();
            b1 = t + descriptionTextView.getMeasuredHeight();

            descriptionTextView.layout(l, t, r, b1);
        }

        l = margin;
        // The pager starts one margin below the description when it is shown, otherwise one margin
        // below the title.
        t = descriptionTextView.getVisibility() == VISIBLE ? (descriptionTextView.getBottom() + margin) : (titleTextView.getBottom() + margin);
        r = l + viewPager.getMeasuredWidth();
        b1 = t + viewPager.getMeasuredHeight();

        viewPager.layout(l, t, r, b1);

        if (pagerIndicator.getVisibility() == VISIBLE) {
            // The dots row is centred horizontally, 5dp below the pager.
            l = (width - pagerIndicator.getMeasuredWidth()) / 2;
            t = viewPager.getBottom() + Utils.convertDpToPx(getContext(), 5);
            r = l + pagerIndicator.getMeasuredWidth();
            b1 = t + pagerIndicator.getMeasuredHeight();

            pagerIndicator.layout(l, t, r, b1);
        }
    }

    private OnClickListener onPagerItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (associatedApplicationsViewCallbackWeakReference.get() != null) {
                String stringTag = AssociatedApplicationsView.this.getTag(R.string.view_tag_key).toString();
                // Each page view's tag must be its integer position; Integer.parseInt throws
                // NumberFormatException for a tag that is not a number.
                int index = Integer.parseInt(view.getTag().toString());

                associatedApplicationsViewCallbackWeakReference.get().onItemClickedAtIndex(stringTag, index);
            }
        }
    };

    /**
     * Both methods receive the card's tag string, so one receiver can tell several cards apart.
     */
    public interface AssociatedApplicationsViewCallback {
        void onPlusButtonClicked(String stringTag);
        void onItemClickedAtIndex(String stringTag, int index);
    }

    public static class AssociatedApplicationsViewAdapter {
        public String title;
        public String description;
        public boolean isMoreButtonEnabled;

        /**
         * The getter returns this list itself, not a copy, so changes made through it also reach
         * the next fillViewWithData.
         */
        private List<AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter> associatedApplicationsItemViewAdaptersList;

        public AssociatedApplicationsViewAdapter() {
            associatedApplicationsItemViewAdaptersList = new ArrayList<>();
        }

        /**
         * The order of additions sets both the page order and the dot order.
         */
        public void addAssociatedApplicationsItemViewAdapter(AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter) {
            associatedApplicationsItemViewAdaptersList.add(associatedApplicationsItemViewAdapter);
        }

        public List<AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter> getAssociatedApplicationsItemViewAdaptersList() {
            return associatedApplicationsItemViewAdaptersList;
        }
    }
}
