/*
 * Lays out a horizontal strip of page previews above a bottom row that holds a cover thumbnail and
 * a seek bar. It keeps the seek bar and the strip's scroll position in step in both directions.
 * Dragging the seek bar scrolls the strip to a computed first item. Scrolling the strip maps the
 * scrolled fraction back onto the seek bar progress. isUserMovingSeekBar and the scroll listener's
 * scrollState decide which direction is active. The seekBarInverted flag mirrors the bottom row so
 * the thumbnail sits on the right. The three child views are looked up by id in onFinishInflate,
 * so the inflated layout must contain all of them.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.Utils;
import com.melvarex.viewer.utils.ThumbnailManager;
import com.pelrilin.kabibi.R;

public class CheminDeFerView extends ViewGroup {

  public RecyclerView recyclerView;
  public LinearLayoutManager linearLayoutManager;
  public ImageView coverThumbImageView;
  private SeekBar seekBar;
  /**
   * True only between onStartTrackingTouch and onStopTrackingTouch; outside that span, progress
   * changes, including those set by the scroll listener, do not scroll the strip.
   */
  private boolean isUserMovingSeekBar;
  /**
   * Read only in onLayout, so a change takes effect on the next layout pass.
   */
  private boolean seekBarInverted;
  public CheminDeFerView(Context context) {
    super(context);
  }

  public CheminDeFerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CheminDeFerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    initViews();
  }

  private void initViews() {
    setClickable(true);
    recyclerView = findViewById(R.id.recycler_view);
    linearLayoutManager = new LinearLayoutManager(getContext());
    linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    recyclerView.setLayoutManager(linearLayoutManager);
    seekBar = findViewById(R.id.pages_seek_bar);
    seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    seekBar.incrementProgressBy(1);
    coverThumbImageView = findViewById(R.id.cover_thumb_image_view);
    coverThumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    recyclerView.addOnScrollListener(onScrollListener);
  }

  protected PDFPreviewView getPDFPreviewViewAtIndex(int index) {
    // Converts an adapter position to a child index by subtracting the first visible position,
    // assuming attached children start at the first visible item.
    return (PDFPreviewView) recyclerView.getChildAt(index - linearLayoutManager.findFirstVisibleItemPosition());
  }

  protected void setSeekBarInverted(boolean seekBarInverted) {
    this.seekBarInverted = seekBarInverted;
  }

  private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
    // Tracks the latest scroll state so onScrolled can tell real scrolls from callbacks made while
    // idle.
    private int scrollState;

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
      this.scrollState = newState;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);
      if (this.scrollState != RecyclerView.SCROLL_STATE_IDLE) { // Only follow scrolls that are actually in progress, not layout passes.
        // And now the reverse computation to set the seekbar correctly
        float scrollRange  = recyclerView.computeHorizontalScrollRange() - recyclerView.getWidth();
        float currentScrollX = recyclerView.computeHorizontalScrollOffset();
        float scrollX = currentScrollX/scrollRange; // Fraction of the scrollable width already scrolled
        seekBar.setProgress((int) ((float) scrollX * (float)seekBar.getMax()));
      }
    }
  };

  private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (isUserMovingSeekBar) {
        // Estimate how many preview items fit in the visible width of the recyclerview.
        int fItemsVisible;
        int itemIndex;
        // Example: width 1000 px, scroll range 5000 px and 20 items give 1000/5000*20 - 1 = 3.
        fItemsVisible = (int) ((float) recyclerView.getWidth() / (float) (recyclerView.computeHorizontalScrollRange()) * (float) (recyclerView.getAdapter().getItemCount()) - 1);
        // Map the progress onto the index of the first item to scroll to.
        itemIndex = (int) ((float) progress / (float) seekBar.getMax() * (float) (recyclerView.getAdapter().getItemCount() - fItemsVisible));
        linearLayoutManager.scrollToPositionWithOffset(itemIndex, 0);
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      isUserMovingSeekBar = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      isUserMovingSeekBar = false;
    }
  };

  void centerCheminDeFerAtPosition(int scrollToPosition, float offsetRatio) {
    // offsetRatio is a fraction of the strip width; 0.5 on a 1000 px strip places the target item
    // 500 px from the start edge.
    int extraHorizontalOffset = (int) (recyclerView.getWidth()*offsetRatio);
    linearLayoutManager.scrollToPositionWithOffset(scrollToPosition, extraHorizontalOffset);
    int totalPages = recyclerView.getAdapter().getItemCount();
    // Progress is proportional to position over page count: position 10 of 40 with max 100 gives
    // 25. Zero pages yields 0 instead of dividing by zero.
    int computedProgress = totalPages == 0 ? 0 : scrollToPosition*seekBar.getMax()/totalPages;
    seekBar.setProgress(computedProgress);
  }

  void setCoverThumbFilePath(String coverThumbFilePath) {
    ThumbnailManager.getInstance().loadThumbToImageViewAsynchronously(coverThumbFilePath, this.coverThumbImageView);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    // The preview strip gets the top three quarters of the given height.
    float recyclerViewHeight = height * 0.75f;

    recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) recyclerViewHeight, MeasureSpec.EXACTLY));

    coverThumbImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 60), MeasureSpec.EXACTLY));

    // Two thumbnail widths are subtracted, one for the thumbnail and one left over for margins:
    // 400 px width with an 80 px thumbnail leaves 240 px.
    int seekBarWidth = width - coverThumbImageView.getMeasuredWidth() * 2;
    seekBar.measure(MeasureSpec.makeMeasureSpec(seekBarWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int top = 0;
    recyclerView.layout(0, top, r - l, top + recyclerView.getMeasuredHeight());

    int coverThumbLeft = Utils.convertDpToPx(getContext(), 10);
    int coverThumbRight = coverThumbLeft + coverThumbImageView.getMeasuredWidth();
    // The thumbnail sits 10 dp in from the left edge and 10 dp above the bottom edge.
    int coverThumbBottom = b - t - Utils.convertDpToPx(getContext(), 10);
    int coverThumbTop = coverThumbBottom - coverThumbImageView.getMeasuredHeight();

    // Inverted layout mirrors the thumbnail to 10 dp from the right edge.
    if (seekBarInverted) {
      coverThumbRight = (r - l) - Utils.convertDpToPx(getContext(), 10);
      coverThumbLeft = coverThumbRight - coverThumbImageView.getMeasuredWidth();
    }
    coverThumbImageView.layout(coverThumbLeft, coverThumbTop, coverThumbRight, coverThumbBottom);

    // Reads the thumbnail's laid-out bounds, so the thumbnail must be laid out first; the seek bar
    // starts 10 dp past its right edge.
    int seekBarLeft = coverThumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
    int seekBarRight = seekBarLeft + seekBar.getMeasuredWidth();
    // Centers the seek bar vertically on the thumbnail's midline.
    int seekBarBottom = coverThumbImageView.getTop() + coverThumbImageView.getMeasuredHeight()/2 + seekBar.getMeasuredHeight()/2;
    int seekBarTop = seekBarBottom - seekBar.getMeasuredHeight();

    if (seekBarInverted) {
      // Inverted layout ends the seek bar 10 dp before the thumbnail's left edge.
      seekBarRight = coverThumbImageView.getLeft() - Utils.convertDpToPx(getContext(), 10);
      seekBarLeft = seekBarRight - seekBar.getMeasuredWidth();
    }
    seekBar.layout(seekBarLeft, seekBarTop, seekBarRight, seekBarBottom);
  }
}
