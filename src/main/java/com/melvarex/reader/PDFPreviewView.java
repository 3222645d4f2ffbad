/*
 * Draws one page thumbnail cell: a thin selection bar, the page image, a loading spinner centered
 * on the image, and the page number below. Its size comes from the minimum height set by the
 * adapter rather than from the measure specs, and its width is that height divided by 1.75. The
 * image is pushed to the left edge, the right edge or centered, depending on the alignment chosen
 * when its thumbnail loads. The image view's drawable also records which load task currently owns
 * the cell.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

public class PDFPreviewView extends ViewGroup {

  public static class PDFPreviewViewHolder extends RecyclerView.ViewHolder {
    private PDFPreviewView pdfPreviewView;

    public PDFPreviewViewHolder(View itemView) {
      super(itemView);
      pdfPreviewView = (PDFPreviewView) itemView;
    }

    public PDFPreviewView getPDFPreviewView() {
      return pdfPreviewView;
    }
  }

  public enum ThumbnailAlignment {
    TO_LEFT, TO_RIGHT, CENTER
  }

  /**
   * Cell height divided by this ratio gives the cell width.
   */
  private static final float VIEW_RATIO = 1.75F;

  private ImageView imageView;
  private TextView pageNumber;
  private View selectionIndicatorView;
  private ProgressBar thumbLoader;
  private ThumbnailAlignment thumbnailAlignment;

  public PDFPreviewView(Context context) {
    super(context);
  }

  public PDFPreviewView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PDFPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    selectionIndicatorView = findViewById(R.id.selection_indicator_view);
    imageView = findViewById(R.id.preview_image_view);
    pageNumber = findViewById(R.id.preview_page_number);
    thumbLoader = findViewById(R.id.thumbLoader);
    // CENTER until a load task sets another value; a recycled cell keeps its last alignment until
    // a new load completes.
    thumbnailAlignment = ThumbnailAlignment.CENTER;
  }

  /**
   * Only stored; it affects the image position on the next layout pass.
   */
  public void setThumbnailAlignment(ThumbnailAlignment alignment) {
    thumbnailAlignment = alignment;
  }

  public void setPositionText(int page) {
    pageNumber.setText(String.valueOf(page));
  }

  public ImageView getImageView() {
    return imageView;
  }

  public void setPreviewSelected(boolean selected) {
    if (selected) {
      selectionIndicatorView.setVisibility(VISIBLE);
    } else {
      selectionIndicatorView.setVisibility(GONE);
    }
  }

  public void hideLoader() {
    thumbLoader.setVisibility(GONE);
  }

  public PDFPreviewPagerAdapter.ThumbWorkerTask getThumbWorkerTask() {
    if (imageView != null) {
      Drawable drawable = imageView.getDrawable();
      // Only the AsyncDrawable carries a task; once setImageBitmap replaces it, this returns null
      // and a later bind starts a fresh load.
      if (drawable instanceof AsyncDrawable) {
        AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
        return asyncDrawable.getThumbWorkerTask();
      }
    }
    return null;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Example: a minimum height of 350 gives width 200, image width 190 and image height 257 after
    // truncation.
    int previewHeight = getMinimumHeight();
    int previewWidth = (int) (previewHeight / VIEW_RATIO);

    int imageWidth = (int) (previewWidth*0.95);
    int imageHeight = (int) (imageWidth*1.3556701);

    selectionIndicatorView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 3), MeasureSpec.EXACTLY));
    imageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
    pageNumber.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    thumbLoader.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 22), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 22), MeasureSpec.EXACTLY));
    setMeasuredDimension(MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    int width = r-l;
    int height = b-t;

    // Centered by default: a 200 px cell and a 190 px image give left 5.
    int left = (width - imageView.getMeasuredWidth()) / 2;
    switch(thumbnailAlignment) {
      case TO_LEFT:
        left = 0;
        break;
      case TO_RIGHT:
        left = width - imageView.getMeasuredWidth();
        break;
      default:
        break;
    }

    int right = left + imageView.getMeasuredWidth();

    // The selection bar starts one twentieth of the height down, 17 px for a 350 px cell.
    int top = 1 * height/20;
    int bottom = top + selectionIndicatorView.getMeasuredHeight();
    selectionIndicatorView.layout(left, top, right, bottom);

    // The image starts another twentieth below the selection bar's bottom.
    top = selectionIndicatorView.getBottom() + 1 * height/20;
    bottom = top + imageView.getMeasuredHeight();

    imageView.layout(left, top, right, bottom);

    // Centers the spinner on the image using the image's laid-out left and top.
    left = left + imageView.getMeasuredWidth()/2-thumbLoader.getMeasuredWidth()/2;
    top = top + imageView.getMeasuredHeight()/2-thumbLoader.getMeasuredHeight()/2;
    right = left + thumbLoader.getMeasuredWidth();
    bottom = top + thumbLoader.getMeasuredHeight();

    thumbLoader.layout(left, top, right, bottom);

    // Centers the page number under the image, 10 dp below its bottom edge.
    left = imageView.getLeft() + (imageView.getMeasuredWidth()-pageNumber.getMeasuredWidth())/2;
    top = imageView.getBottom() + Utils.convertDpToPx(getContext(), 10);
    right = left + pageNumber.getMeasuredWidth();
    bottom = top + pageNumber.getMeasuredHeight();

    pageNumber.layout(left, top, right, bottom);
  }

}
