/*
 * Shows a search-result detail screen inside a coordinator layout, made of a collapsing toolbar
 * whose title is the cover name, a header view and a content list. onFinishInflate finds these
 * children and sends both the toolbar navigation click and list row taps to one callback held
 * through a weak reference, so it must run before the setters and fillViewWithData.
 * fillViewWithData passes one header adapter, plus a subtitle and item adapters, down to the
 * children, and the getters expose header widgets for the caller to drive. onMeasure sizes the
 * header from the available height before the normal coordinator measure pass.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.views.cover.CoverLayerView;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchDetailsLayout extends CoordinatorLayout
{
  //<editor-fold desc="Private fields">

  private CollapsingToolbarLayout collapsingToolbarLayout;

  private SearchDetailsHeaderView searchDetailsHeaderView;
  private SearchDetailsContentView searchDetailsContentView;

  //</editor-fold desc="Private fields">

  //<editor-fold desc="Callback">

  private WeakReference<SearchDetailsLayout.SearchDetailsLayoutCallback> searchDetailsLayoutCallbackWeakReference;

  /**
   * Forwards a tapped row's adapter position to the callback. The reference is checked on every
   * tap because no callback may be set yet, or the one held may have been collected. Long presses
   * do nothing.
   */
  private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener()
  {
    @Override
    public void onItemClick(View view, int position)
    {
      if(SearchDetailsLayout.this.searchDetailsLayoutCallbackWeakReference.get() != null)
      {
        SearchDetailsLayout.this.searchDetailsLayoutCallbackWeakReference.get().onItemClickedAtIndex(position);
      }
    }


    @Override
    public void onItemLongClick(View view, int position)
    {

    }
  };

  /**
   * Toolbar navigation clicks go to the same callback as row taps and are skipped when no callback
   * is held.
   */
  private View.OnClickListener onClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      if(SearchDetailsLayout.this.searchDetailsLayoutCallbackWeakReference.get() != null)
      {
        SearchDetailsLayout.this.searchDetailsLayoutCallbackWeakReference.get().onBackButtonPressed();
      }
    }
  };

  /**
   * Implemented by the screen owner. It is held only weakly, so the owner must keep its own strong
   * reference for events to keep arriving.
   */
  public interface SearchDetailsLayoutCallback
  {
    void onItemClickedAtIndex(int position);
    void onBackButtonPressed();
  }

  //</editor-fold desc="Callback">

  //<editor-fold desc="Constructors">

  public SearchDetailsLayout(Context context)
  {
    super(context);
  }


  public SearchDetailsLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }


  public SearchDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  //</editor-fold desc="Constructors">

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();

    this.collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.collapsing_toolbar);
    // The expanded title is drawn transparent, so the cover name set in fillViewWithData only
    // shows once the toolbar has collapsed.
    this.collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    toolbar.setNavigationOnClickListener(onClickListener);

    this.searchDetailsHeaderView = (SearchDetailsHeaderView)findViewById(R.id.search_details_header_layout);
    this.searchDetailsContentView = (SearchDetailsContentView)findViewById(R.id.search_details_content_layout);
    this.searchDetailsContentView.setOnRecycledItemClickListener(this.onRecycledItemClickListener);

    // Starts with an empty reference, so the listeners' get() calls return null rather than
    // failing before setSearchDetailsLayoutCallback is called.
    this.searchDetailsLayoutCallbackWeakReference = new WeakReference<SearchDetailsLayoutCallback>(null);
  }

  public void setSearchDetailsLayoutCallback(SearchDetailsLayout.SearchDetailsLayoutCallback searchDetailsLayoutCallback)
  {
    // Replaces the held reference each time; passing null silences both events.
    this.searchDetailsLayoutCallbackWeakReference = new WeakReference<SearchDetailsLayout.SearchDetailsLayoutCallback>(searchDetailsLayoutCallback);
  }

  /**
   * Passes straight through to the header, so the header must already have been found in
   * onFinishInflate.
   */
  public void setSearchDetailHeaderViewCallback(SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback)
  {
    this.searchDetailsHeaderView.setSearchDetailHeaderViewCallback(searchDetailHeaderViewCallback);
  }

  public void fillViewWithData(SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter, String subtitle, List<SearchDetailsItemView.SearchDetailsItemViewAdapter> searchDetailsItemViewAdapters)
  {
    // The adapter's coverName becomes the toolbar title, and only then are the header and list
    // filled.
    this.collapsingToolbarLayout.setTitle(searchDetailsHeaderViewAdapter.coverName);
    this.searchDetailsHeaderView.fillViewWithData(searchDetailsHeaderViewAdapter);
    this.searchDetailsContentView.fillViewWithData(subtitle, searchDetailsItemViewAdapters);
  }

  //<editor-fold desc="Getter">

  public ImageView getCoverImageView()
  {
    return this.searchDetailsHeaderView.getCoverImageView();
  }

  public CoverLayerView getCoverLayerView()
  {
    return this.searchDetailsHeaderView.getCoverLayerView();
  }

  public TextView getPreviewButtonTextView()
  {
    return this.searchDetailsHeaderView.getPreviewButtonTextView();
  }

  public TextView getMainActionButtonTextView()
  {
    return this.searchDetailsHeaderView.getMainActionButtonTextView();
  }

  //</editor-fold desc="Getter">

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // In portrait the header's minimum height is the full available height. In landscape it drops
    // to 85 percent with integer truncation, so 1000 px gives 850 px and 999 px gives 849 px.
    int searchDetailsHeaderViewHeight = heightSize;

    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
      searchDetailsHeaderViewHeight = heightSize * 85 / 100;
    }

    // Set before super.onMeasure so that the coordinator's pass measures the header with the new
    // minimum.
    this.searchDetailsHeaderView.setMinimumHeight(searchDetailsHeaderViewHeight);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
