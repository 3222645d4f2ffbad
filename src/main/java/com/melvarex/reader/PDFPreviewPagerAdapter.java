/*
 * Supplies the strip's page thumbnail items. Each adapter position is mapped to a page index,
 * numbered, marked selected or not, and given a bitmap loaded off the main thread. With inverted
 * reading the list runs backwards: position p shows page thumbsCount - p - 1 with label
 * thumbsCount - p. Each image view holds an AsyncDrawable that refers to its running
 * ThumbWorkerTask. Rebinding to a different page cancels the old task, and a finished task writes
 * its bitmap only if the view still refers to it. On completion the task also picks the
 * thumbnail's horizontal alignment.
 */
package com.melvarex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.viewer.utils.ThumbnailManager;
import com.pelrilin.kabibi.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PDFPreviewPagerAdapter extends RecyclerView.Adapter<PDFPreviewView.PDFPreviewViewHolder> {

  private Context mContext;
  private Bitmap mLoadingBitmap;
  private List<String> thumbsPaths;
  private int thumbsCount;
  private boolean readingInverted;
  private boolean isDoublePageAvailable;
  private List<Integer> selectedThumbs;

  PDFPreviewPagerAdapter(Context context, List<String> thumbsPaths, boolean readingInverted, final boolean isDoubleSpreadAvailable) {
    mContext = context;
    // A small placeholder shown inside each AsyncDrawable until the real thumbnail arrives.
    mLoadingBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    this.thumbsPaths = thumbsPaths;
    this.readingInverted = readingInverted;
    this.isDoublePageAvailable = isDoubleSpreadAvailable;
    // The count is taken once here and used for both item count and index mapping.
    this.thumbsCount = this.thumbsPaths.size();
    this.selectedThumbs = new ArrayList<>();
  }

  @Override
  public PDFPreviewView.PDFPreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    PDFPreviewView pdfPreviewView = (PDFPreviewView) LayoutInflater.from(mContext).inflate(R.layout.reader_preview_pager_item_layout, parent, false);
    // PDFPreviewView sizes itself from its minimum height, so this makes each item fill the
    // strip's height.
    pdfPreviewView.setMinimumHeight(parent.getHeight());
    return new PDFPreviewView.PDFPreviewViewHolder(pdfPreviewView);
  }

  @Override
  public void onBindViewHolder(PDFPreviewView.PDFPreviewViewHolder holder, int position) {
    if (readingInverted) {
      // Example: with 10 pages, position 0 shows label 10 and loads page index 9.
      holder.getPDFPreviewView().setPositionText(thumbsCount-position);
      // selectedThumbs holds page indexes, not adapter positions, so the inverted index is
      // checked.
      if (selectedThumbs.contains(thumbsCount - position - 1)) {
        holder.getPDFPreviewView().setPreviewSelected(true);
      } else {
        holder.getPDFPreviewView().setPreviewSelected(false);
      }
      drawPageImageView(holder, thumbsCount - position - 1);
    } else {
      holder.getPDFPreviewView().setPositionText(position+1);
      if (selectedThumbs.contains(position)) {
        holder.getPDFPreviewView().setPreviewSelected(true);
      } else {
        holder.getPDFPreviewView().setPreviewSelected(false);
      }
      drawPageImageView(holder, position);
    }
  }

  @Override
  public int getItemCount() {
    return this.thumbsCount;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  /**
   * Static and holding only a weak reference to the holder, so a pending load does not keep the
   * view alive; the flags it needs are copied in.
   */
  static class ThumbWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    private final WeakReference<PDFPreviewView.PDFPreviewViewHolder> viewHolderReference;
    private String thumbPath;
    private int position;
    private boolean isDoublePageAvailable;
    private boolean readingInverted;
    private int thumbsCount;

    ThumbWorkerTask(PDFPreviewView.PDFPreviewViewHolder holder, String thumbPath, int position, boolean doubleSpreadAvailable, boolean readingInverted, int thumbsCount) {
      viewHolderReference = new WeakReference<>(holder);
      this.thumbPath = thumbPath;
      this.position = position;
      this.isDoublePageAvailable = doubleSpreadAvailable;
      this.readingInverted = readingInverted;
      this.thumbsCount = thumbsCount;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
      File imageFile = new File(this.thumbPath);
      return ThumbnailManager.getInstance().loadThumbBitmap(imageFile.getPath());

    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // A cancelled task discards its bitmap so it is never shown.
      if (bitmap != null) {
        if (isCancelled()) {
          bitmap = null;
        }
      }
      if (viewHolderReference.get() != null && bitmap != null && !bitmap.isRecycled()) {
        PDFPreviewView.PDFPreviewViewHolder viewHolder = viewHolderReference.get();
        // The identity check skips the write when the holder has since been rebound to another
        // page, because its drawable then refers to a newer task.
        if (viewHolder != null && this == viewHolder.getPDFPreviewView().getThumbWorkerTask()) {
          viewHolder.getPDFPreviewView().getImageView().setImageBitmap(bitmap);
          viewHolder.getPDFPreviewView().hideLoader();

          boolean isLastCorrctivePosition = false;

          // With an even page count the last page has no partner: with 10 pages, page 0 is the
          // cover, pages 1-2 through 7-8 pair up, and page 9 is left over.
          if (this.position == this.thumbsCount - 1 && (this.thumbsCount % 2) == 0) {
            isLastCorrctivePosition = true;
          }

          // Without double pages, paired pages lean toward each other; the cover and the trailing page stay centered.
          PDFPreviewView.ThumbnailAlignment alignment;
          if (isDoublePageAvailable || this.position == 0 || isLastCorrctivePosition) {
            alignment = PDFPreviewView.ThumbnailAlignment.CENTER;
          } else if (this.position % 2 == 1) {
            if(this.readingInverted) {
              alignment = PDFPreviewView.ThumbnailAlignment.TO_LEFT;
            } else {
              alignment = PDFPreviewView.ThumbnailAlignment.TO_RIGHT;
            }
          } else {
            if(this.readingInverted) {
              alignment = PDFPreviewView.ThumbnailAlignment.TO_RIGHT;
            } else {
              alignment = PDFPreviewView.ThumbnailAlignment.TO_LEFT;
            }
          }
          viewHolder.getPDFPreviewView().setThumbnailAlignment(alignment);
        }
      }
    }
  }

  private void drawPageImageView(final PDFPreviewView.PDFPreviewViewHolder holder, final int pageIndex) {

    // A task already loading the same page is left running and no new one starts.
    if (cancelPotentialWork(holder, pageIndex)) {
      ThumbWorkerTask task = new ThumbWorkerTask(holder, this.thumbsPaths.get(pageIndex), pageIndex, this.isDoublePageAvailable, this.readingInverted, this.thumbsCount);
      AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), mLoadingBitmap, task);
      holder.getPDFPreviewView().getImageView().setImageDrawable(asyncDrawable);
      // The thread pool lets several thumbnails load in parallel instead of the default serial
      // executor.
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  private static boolean cancelPotentialWork(PDFPreviewView.PDFPreviewViewHolder holder, int position) {
    ThumbWorkerTask thumbWorkerTask = holder.getPDFPreviewView().getThumbWorkerTask();
    if (thumbWorkerTask != null) {
      // False tells the caller the current task already covers this page; a task for another page
      // is cancelled so its result is dropped.
      if (thumbWorkerTask.position == position) {
        return false;
      } else {
        thumbWorkerTask.cancel(true);
      }
    }
    return true;
  }

  void setSelectedThumbAtIndexes(List<Integer> indexesList) {
    // An empty list keeps the previous selection, so this cannot clear all selections.
    if (indexesList.isEmpty()) {
      return;
    }
    // The given list is kept as is and the whole strip is rebound to redraw the selection marks.
    this.selectedThumbs = indexesList;
    notifyDataSetChanged();
  }
}
