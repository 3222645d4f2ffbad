/*
 * Shows a white card with a title, an optional "more" button, a separator line, an optional
 * description and a row of issue covers that scrolls sideways and snaps to the start. Callers pass
 * a HorizontalCoverListAdapter to fillViewWithData. It copies the covers into the list that the
 * recycler adapter reads, then refreshes the row. Clicks on the more button or on a cover go to a
 * weakly held callback, along with the widget's view_tag_key tag, so with no live callback the
 * click is dropped. onMeasure sizes every child by hand from the offered width, and onLayout
 * places them from those measured sizes, so the two must change together.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesHorizontalRecyclerAdapter;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverSize;
import com.melvarex.views.cover.IssueCoverView;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HorizontalCoverListWidget extends CardView
{
    private TextView titleTextView, moreButtonView, descriptionTextView;
    private View separatorView;
    private RecyclerView recyclerView;
    private IssuesHorizontalRecyclerAdapter issuesHorizontalRecyclerAdapter;
    /**
     * The same list object is handed to issuesHorizontalRecyclerAdapter in initView, and
     * fillViewWithData refills it in place so the adapter keeps reading it.
     */
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private HorizontalCoverListAdapter horizontalCoverListAdapter;

    /**
     * Held weakly so the widget does not keep its host alive; initView starts it as an empty
     * reference so the get() checks work before any callback is set.
     */
    private WeakReference<HorizontalCoverListCallback> horizontalCoverListCallbackWeakReference;
    private CoverSize coverSize;

    /**
     * Reads the tag stored under view_tag_key on the widget itself, not on the button, so one host
     * can tell several widgets apart; toString is called on that tag directly, so a tag must be
     * set before clicks arrive.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(horizontalCoverListCallbackWeakReference.get() == null)
            {
                return;
            }
            Object tagObject = getTag(R.string.view_tag_key);
            String tag = tagObject.toString();

            horizontalCoverListCallbackWeakReference.get().onPlusButtonClicked(tag);
        }
    };
    /**
     * The position is the adapter position reported by RecyclerItemClickListener and is passed on
     * unchanged with the widget's tag; long clicks are ignored.
     */
    private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener()
    {
        @Override
        public void onItemClick(View view, int position)
        {
            if(horizontalCoverListCallbackWeakReference.get() == null)
            {
                return;
            }
            Object tagObject = getTag(R.string.view_tag_key);
            String tag = tagObject.toString();

            horizontalCoverListCallbackWeakReference.get().onItemClickedAtIndex(tag, position);
        }

        @Override
        public void onItemLongClick(View view, int position)
        {
        }
    };

    /**
     * No attributes are read here, so coverSize stays NORMAL from initView and the gap gets the
     * phone or tablet value.
     */
    public HorizontalCoverListWidget(Context context)
    {
        super(context);

        initView();
        addHorizontalSpacingBetweenCovers();
    }

    public HorizontalCoverListWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();

        // Read after initView, because the text views and the default coverSize must already
        // exist.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalCoverListWidget, 0, 0);

        try
        {
            // Styleable indices: 0 cover size, 1 description, 2 more button visibility, 3 title
            titleTextView.setText(a.getString(3));

            setDescriptionText(a.getString(1));

            boolean showMoreButton = a.getBoolean(2, true);
            moreButtonView.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);

            // An index outside the CoverSize range keeps the NORMAL size set by initView.
            int coverSizeIndex = a.getInt(0, 1);
            if(coverSizeIndex >= 0 && coverSizeIndex < CoverSize.values().length)
            {
                coverSize = CoverSize.values()[coverSizeIndex];
            }
        }
        finally
        {
            a.recycle();
        }

        // Runs only after coverSize has been read, because SMALL covers get a narrower gap.
        addHorizontalSpacingBetweenCovers();
    }

    /**
     * Reads no styled attributes, so the title, description and cover size keep their initView
     * state.
     */
    public HorizontalCoverListWidget(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initView();
    }

    /**
     * Inflates the layout straight into this card and looks up every child; each constructor calls
     * it first, because everything after it uses these fields.
     */
    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.horizontal_cover_list_layout, this, true);

        titleTextView = (TextView) findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButtonView = (TextView) findViewById(R.id.more_button);
        moreButtonView.getTag();
        moreButtonView.setOnClickListener(onClickListener);
        descriptionTextView = (TextView) findViewById(R.id.description_text_view);

        setCardBackgroundColor(Color.WHITE);
        setCardElevation(Utils.convertDpToPx(getContext(), 1));

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The recycler's own size does not depend on its items, since onMeasure always gives it an
        // exact width and height.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        issueCoverViewAdaptersList = new ArrayList<>();

        issuesHorizontalRecyclerAdapter = new IssuesHorizontalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesHorizontalRecyclerAdapter);

        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        // Makes a fling come to rest with a cover lined up at the start edge.
        StartSnapHelper startSnapHelper = new StartSnapHelper();
        startSnapHelper.attachToRecyclerView(recyclerView);

        coverSize = CoverSize.NORMAL;

        horizontalCoverListCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * The gap is 20dp on phones and 35dp on tablets, but SMALL covers get 5dp on any device
     * because that check runs last. Each call adds one more decoration.
     */
    private void addHorizontalSpacingBetweenCovers()
    {
        int spacing = Utils.convertDpToPx(getContext(), 20);
        if(getResources().getBoolean(R.bool.deviceIsATablet))
        {
            spacing = Utils.convertDpToPx(getContext(), 35);
        }

        if(coverSize == CoverSize.SMALL)
        {
            spacing = Utils.convertDpToPx(getContext(), 5);
        }

        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(spacing, EqualSpacingItemDecoration.HORIZONTAL));
    }

    /**
     * Can only show the description: a null or empty value returns early and leaves the view's
     * text and visibility as they were.
     */
    private void setDescriptionText(String description)
    {
        if(Utils.isEmptyString(description))
        {
            return;
        }

        descriptionTextView.setText(description);
        descriptionTextView.setVisibility(View.VISIBLE);
    }

    public void setHorizontalCoverListCallback(HorizontalCoverListCallback horizontalCoverListCallback)
    {
        horizontalCoverListCallbackWeakReference = new WeakReference<>(horizontalCoverListCallback);
    }

    /**
     * Keeps the adapter for getHorizontalCoverListAdapter and sets the title only when it is not
     * empty, so the title from XML stays otherwise. It then swaps the covers in the shared list
     * and calls notifyDataSetChanged, so every item is bound again.
     */
    public void fillViewWithData(HorizontalCoverListAdapter horizontalCoverListAdapter)
    {
        this.horizontalCoverListAdapter = horizontalCoverListAdapter;

        if(!Utils.isEmptyString(horizontalCoverListAdapter.title))
        {
            titleTextView.setText(horizontalCoverListAdapter.title);
        }
        setDescriptionText(horizontalCoverListAdapter.description);

        issuesHorizontalRecyclerAdapter.setShortcutViewShown(horizontalCoverListAdapter.isShortcutViewShown);

        if(!issueCoverViewAdaptersList.isEmpty())
        {
            issueCoverViewAdaptersList.clear();
        }
        // Copies the elements, so covers added to the adapter later do not appear until it is
        // passed in again.
        issueCoverViewAdaptersList.addAll(horizontalCoverListAdapter.getCoverViewAdaptersList());

        issuesHorizontalRecyclerAdapter.notifyDataSetChanged();
    }

    public HorizontalCoverListAdapter getHorizontalCoverListAdapter()
    {
        return horizontalCoverListAdapter;
    }

    /**
     * Returns null when no view holder is bound at that position, for example when the cover is
     * scrolled out of view; the cast expects every holder to be an IssueViewHolder.
     */
    public IssueCoverView getCoverViewAtIndex(int index)
    {
        IssueCoverView.IssueViewHolder issueViewHolder = (IssueCoverView.IssueViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
        if(issueViewHolder == null)
        {
            return null;
        }
        return issueViewHolder.getIssueCoverView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Uses 97% of the offered width whatever the spec mode; for example, a 1000px spec gives
        // 970px.
        int widthToSet = MeasureSpec.getSize(widthMeasureSpec) * 97 / 100;
        int heightToSet;

        // Measure the views
        // Measure more button if visible
        if(moreButtonView.getVisibility() == View.VISIBLE)
        {
            moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Title view can take at most 70% of the total width
        int maxWidthForTitleView = 7 * widthToSet / 10;
        titleTextView.measure(MeasureSpec.makeMeasureSpec(maxWidthForTitleView, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Separator
        int widthForSeparatorView = widthToSet - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35);
        // The separator gets the width left after the title, the more button and 35dp of margins.
        // For example: 970px total, a 400px title, a 120px button and 35dp = 105px at 3x density
        // leave 345px.
        separatorView.measure(MeasureSpec.makeMeasureSpec(widthForSeparatorView, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        // Description if visible
        if(descriptionTextView.getVisibility() == View.VISIBLE)
        {
            descriptionTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // Recycler view : on phones its height is its width divided by 1.8
        double ratio = 1.8;
        // Phone portrait example: 970 / 1.8 gives a recycler height of 538px.
        heightToSet = (int) (widthToSet / ratio);
        // If the device is a tablet or if it is in landscape, the height depends on the column width of the tablet display config
        if((getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
        {
            double tabletRatio = 1.236067977537906;
            // The width is divided by the column count in integer division first, then multiplied
            // by the fixed factor; 970px and 3 columns give 323 × 1.236… = 399px.
            heightToSet = (int) (tabletRatio * (widthToSet / getResources().getInteger(R.integer.number_of_columns_for_issues)));
        }
        // If the HorzontalCoverList should only display small images, the height should be a bit smaller than the normal height
        if(coverSize == CoverSize.SMALL)
        {
            // Applies after the phone or tablet choice, so SMALL shrinks whichever height was
            // picked.
            heightToSet = (int) (heightToSet / GenericConst.GOLDEN_RATIO);
        }
        // The recycler is measured before its height is extended, so heightToSet holds the
        // recycler height alone at this point.
        recyclerView.measure(MeasureSpec.makeMeasureSpec(widthToSet, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightToSet, MeasureSpec.EXACTLY));

        // Final height depends if the description is shown or not
        heightToSet += titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);
        if(descriptionTextView.getVisibility() == View.VISIBLE)
        {
            heightToSet += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
        }

        // Both sizes are reported as exact values and the parent's height spec is never read. The
        // height is the recycler height plus the title, 40dp, and the description with 8dp when it
        // is shown.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthToSet, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightToSet, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int leftToSet;
        int topToSet;
        int rightToSet;
        int bottomToSet;
        int width;

        // more button is placed on the upper right corner (6dp from the right, 10dp from top)
        if(moreButtonView.getVisibility() == View.VISIBLE)
        {
            // Child positions are relative to this view, so only the width, right − left, is
            // needed.
            width = right - left;
            rightToSet = width - Utils.convertDpToPx(getContext(), 6);
            leftToSet = rightToSet - moreButtonView.getMeasuredWidth();
            topToSet = Utils.convertDpToPx(getContext(), 10);
            bottomToSet = topToSet + moreButtonView.getMeasuredHeight();
            moreButtonView.layout(leftToSet, topToSet, rightToSet, bottomToSet);
        }

        // Title is vertically centered on the more button if visible, otherwise placed 10dp from top
        leftToSet = Utils.convertDpToPx(getContext(), 15);
        topToSet = Utils.convertDpToPx(getContext(), 10);
        if(moreButtonView.getVisibility() == View.VISIBLE)
        {
            // Uses the button top just set by layout above; for example, a top of 30px, a 60px
            // button and a 40px title put the title at 30 + (60 − 40) / 2 = 40px.
            topToSet = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2;
        }
        rightToSet = leftToSet + titleTextView.getMeasuredWidth();
        bottomToSet = topToSet + titleTextView.getMeasuredHeight();
        titleTextView.layout(leftToSet, topToSet, rightToSet, bottomToSet);

        // Separator is located in the middle of title view offset by 10 dp horizontally
        leftToSet = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        // The 1px separator starts at the title's vertical middle, not centred on it.
        topToSet = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        rightToSet = leftToSet + separatorView.getMeasuredWidth();
        bottomToSet = topToSet + separatorView.getMeasuredHeight();
        separatorView.layout(leftToSet, topToSet, rightToSet, bottomToSet);

        // Description text if visible is placed just under title (8dp of offset)
        if(descriptionTextView.getVisibility() == View.VISIBLE)
        {
            leftToSet = Utils.convertDpToPx(getContext(), 15);
            topToSet = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 8);
            rightToSet = leftToSet + descriptionTextView.getMeasuredWidth();
            bottomToSet = topToSet + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(leftToSet, topToSet, rightToSet, bottomToSet);
        }

        // Recycler view is placed just under title or description with only a 15dp offset
        leftToSet = 0;
        // Measured from the description's bottom, then replaced by the title's bottom when the
        // description is hidden, with 15dp below either.
        topToSet = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        if(descriptionTextView.getVisibility() != View.VISIBLE)
        {
            topToSet = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        }
        rightToSet = leftToSet + recyclerView.getMeasuredWidth();
        bottomToSet = topToSet + recyclerView.getMeasuredHeight();
        recyclerView.layout(leftToSet, topToSet, rightToSet, bottomToSet);
    }

    // Interfaces & classes
    public interface HorizontalCoverListCallback
    {
        /**
         * tag is the widget's view_tag_key tag; index is the adapter position of the clicked
         * cover.
         */
        void onItemClickedAtIndex(String tag, int index);
        void onPlusButtonClicked(String tag);
    }

    /**
     * Plain data holder for fillViewWithData; title and description are applied only when they are
     * not empty.
     */
    public static class HorizontalCoverListAdapter
    {
        public String title, description;
        public boolean isShortcutViewShown;

        private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

        public HorizontalCoverListAdapter()
        {
            issueCoverViewAdaptersList = new ArrayList<>();
        }

        public void addCoverViewAdapter(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter)
        {
            issueCoverViewAdaptersList.add(issueCoverViewAdapter);
        }

        public List<IssueCoverView.IssueCoverViewAdapter> getCoverViewAdaptersList()
        {
            // Returns the live list, not a copy.
            return issueCoverViewAdaptersList;
        }
    }
}
