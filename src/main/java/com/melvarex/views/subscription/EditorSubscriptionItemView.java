/*
 * Renders one subscription row as a white card with 1dp elevation that shows either a period label
 * or a rubric name with its issue count, as chosen by the adapter's ViewType. Every constructor
 * runs initView, which inflates the row layout into the card. fillViewWithData then makes the
 * chosen labels visible and sets their text. onMeasure and onLayout replace the card's own
 * placement: the labels are measured at their natural size and the card takes its minimum height.
 * The left label is centred vertically 10dp from the left edge, and the count is pinned 10dp from
 * the right.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class EditorSubscriptionItemView extends CardView
{
  //<editor-fold desc="Private fields">

  private TextView periodTextView;
  private TextView rubricNameTextView;
  private TextView issueCountTextView;

  //</editor-fold desc="Private fields">

  //<editor-fold desc="Adapter">

  public static class EditorSubscriptionItemViewAdapter
  {
    /**
     * Selects which labels fillViewWithData shows. Any other value, including null, leaves every
     * label as it was.
     */
    public EditorSubscriptionItemView.ViewType viewType;

    /**
     * Read only for PERIOD rows.
     */
    public String period = null;
    /**
     * Read, together with issueCount, only for ISSUE_COUNT rows.
     */
    public String rubricName = null;
    public String issueCount = null;
  }

  //</editor-fold desc="Adapter">

  //<editor-fold desc="Constructors">

  public EditorSubscriptionItemView(Context context)
  {
    super(context);

    this.initView();
  }


  public EditorSubscriptionItemView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    this.initView();
  }


  public EditorSubscriptionItemView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    this.initView();
  }

  //</editor-fold desc="Constructors">

  private void initView()
  {
    // Attaches the inflated children to this card, so the lookups below search inside it.
    LayoutInflater.from(getContext()).inflate(R.layout.editor_subscription_item_layout, this, true);
    this.periodTextView = (TextView)findViewById(R.id.period_text_view);
    this.rubricNameTextView = (TextView)findViewById(R.id.rubric_name_text_view);
    this.issueCountTextView = (TextView)findViewById(R.id.issue_count_text_view);

    this.setCardBackgroundColor(Color.WHITE);
    this.setCardElevation(Utils.convertDpToPx(getContext(), 1));
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
  }

  public void fillViewWithData(EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter)
  {
    // Only turns labels on and sets their text. Labels that don't match viewType keep whatever
    // visibility and text they already had.
    if(editorSubscriptionItemViewAdapter.viewType == EditorSubscriptionItemView.ViewType.PERIOD)
    {
      this.periodTextView.setVisibility(VISIBLE);
      this.periodTextView.setText(editorSubscriptionItemViewAdapter.period);
    }
    else if(editorSubscriptionItemViewAdapter.viewType == EditorSubscriptionItemView.ViewType.ISSUE_COUNT)
    {
      this.rubricNameTextView.setVisibility(VISIBLE);
      this.rubricNameTextView.setText(editorSubscriptionItemViewAdapter.rubricName);

      this.issueCountTextView.setVisibility(VISIBLE);
      this.issueCountTextView.setText(editorSubscriptionItemViewAdapter.issueCount);
    }
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // The height ignores the parent's spec and comes from the view's minimum height.
    int height = this.getMinimumHeight();

    // My specific measure for each children view to place
    this.periodTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    // The count is measured before the rubric name because the count's width limits how wide the
    // name may be.
    this.issueCountTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    // The name gets at most the row width minus twice the count width. For example, a 1000 px row
    // with a 120 px count allows a name of up to 760 px.
    this.rubricNameTextView.measure(MeasureSpec.makeMeasureSpec(width - 2*this.issueCountTextView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    // Set this view's own dimensions
    setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    // Children are placed relative to this view, so the height comes from b - t and the right edge
    // from r - l.
    int availableSpaceHeight = b - t;

    int periodTextViewLeft = Utils.convertDpToPx(getContext(), 10);
    // Centres the label vertically. A 100 px row with a 40 px label gives a top of 30.
    int periodTextViewTop = (availableSpaceHeight - this.periodTextView.getMeasuredHeight())/2;
    int periodTextViewRight = periodTextViewLeft + this.periodTextView.getMeasuredWidth();
    int periodTextViewBottom = periodTextViewTop + this.periodTextView.getMeasuredHeight();
    this.periodTextView.layout(periodTextViewLeft, periodTextViewTop, periodTextViewRight, periodTextViewBottom);

    // Shares the period label's left edge. For a given ViewType, fillViewWithData makes only one
    // of the two visible.
    int rubricNameTextViewLeft = Utils.convertDpToPx(getContext(), 10);
    int rubricNameTextViewTop = (availableSpaceHeight - this.rubricNameTextView.getMeasuredHeight())/2;
    int rubricNameTextViewRight = rubricNameTextViewLeft + this.rubricNameTextView.getMeasuredWidth();
    int rubricNameTextViewBottom = rubricNameTextViewTop + this.rubricNameTextView.getMeasuredHeight();
    this.rubricNameTextView.layout(rubricNameTextViewLeft, rubricNameTextViewTop, rubricNameTextViewRight, rubricNameTextViewBottom);

    // The issue count is right-aligned with a 10dp inset from this view's own width.
    int linkViewRight = r - l - Utils.convertDpToPx(getContext(), 10);
    int linkViewLeft = linkViewRight - this.issueCountTextView.getMeasuredWidth();
    int linkViewTop = (availableSpaceHeight - this.issueCountTextView.getMeasuredHeight())/2;
    int linkViewBottom = linkViewTop + this.issueCountTextView.getMeasuredHeight();
    this.issueCountTextView.layout(linkViewLeft, linkViewTop, linkViewRight, linkViewBottom);
  }

  public enum ViewType
  {
    PERIOD,
    ISSUE_COUNT
  }
}
