/*
 * Shows an ad full size: the inflated FCAdView is set up with the ad object and listener, placed
 * in a FrameLayout, and a timer ends the ad after the entry's duration. newInstance and
 * setFCAdViewListener must come before the view is created, because onViewCreated passes both to
 * the view only once.
 */
package com.melvarex.fcad;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class FCAdFragment extends Fragment {

  private FCAdView fcadView;
  private FCAdObject fcAdObject = null;
  private FCAdViewListener adViewListener = null;

  public static FCAdFragment newInstance(FCAdObject fcAdObj) {

    FCAdFragment adFragment = new FCAdFragment();
    adFragment.fcAdObject = fcAdObj;
    return adFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // Wrapper layout; the ad view is added to it rather than to the container.
    FrameLayout layout = new FrameLayout(getActivity());

    // The layout is looked up by the name "fcadview", and its root must be an FCAdView or the cast
    // fails; attachToRoot is false because the view is added to the wrapper.
    fcadView = (FCAdView) inflater.inflate(
        ResourcesManager.getResourseIdByName(getActivity().getPackageName(),
            "layout", "fcadview"), container, false);

    fcadView.setBackgroundColor(Color.BLACK);
    fcadView.displayCloseButton();

    layout.addView(fcadView);


    return layout;
  }

  @Override
  public void onViewCreated (View view, Bundle savedInstanceState) {


    if(fcadView != null && fcAdObject != null) {
      fcadView.setVisibility(View.VISIBLE);
      fcadView.setFCAdViewListener(adViewListener);
      fcadView.setFCAdObject(fcAdObject);

      // Expects the ad data to already hold a parsed entry.
      final int FCADuration = fcAdObject.getData().getCurrentEntrie().duration;
      if (FCADuration > 0) {
        // A Handler made here posts to the thread running onViewCreated, so the end callback runs
        // on that same thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

          @Override
          public void run() {
            // The listener is read when the timer fires, so one set after creation still gets the
            // end call; with a duration of 5 it fires after 5000 ms, unless the close button was
            // pushed first.
            if (adViewListener != null && !fcadView.isCloseButtonPushed()) {
              //End the ad once its duration has elapsed
              adViewListener.onFCAdEnd();
            }
          }
        }, FCADuration * 1000);

      }
    }
  }

  /**
   * The view receives this listener only if it is set before onViewCreated.
   */
  public void setFCAdViewListener(FCAdViewListener listener) {
    this.adViewListener = listener;
  }

  @Override
  public void onDestroy() {

    super.onDestroy();


  }
}
