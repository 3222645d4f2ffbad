/*
 * Hosts an ad banner view that is created by reflection from class names, so the ad library is
 * resolved only at runtime and the layout hides itself when the banner cannot be built.
 * Construction creates the banner and swaps in a rotating loader view. fillViewWithData, called
 * afterwards, builds an ad placement, sets a refresh interval, installs a proxy listener that
 * hides the layout when loading fails, and starts the load. Every measure pass asks the banner for
 * its optimal height and falls back to 50dp. Detaching from the window destroys the banner.
 * Reflection failures are only printed, and the layout stays in whatever state it had reached.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.utils.Utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SASBannerLayout extends ViewGroup {

    private static final String SAS_BANNER_CLASS_NAME = "com.smartadserver.android.library.ui.SASBannerView";
    private static final String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";
    private static final String SAS_BANNER_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASBannerView$BannerListener";
    private static final String SAS_LOADER_VIEW_CLASS_NAME = "com.smartadserver.android.library.ui.SASRotatingImageLoader";

    private View sasBannerView;         /* banner view handled with reflection */
    /**
     * Backs the dynamic proxy that acts as the banner listener in fillViewWithData.
     */
    private InvocationHandler invocationHandler;

    /**
     * Stays 0 until the banner reports a value above 5, and a later small value never resets it.
     */
    private int bannerOptimalHeight;    /* The banner's optimal height given by SASBannerView */

    public SASBannerLayout(Context context) {
        super(context);
        initView();
    }

    public SASBannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SASBannerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void initView() {
        invocationHandler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Only the load-failure callback is acted on, and every other listener method is
                // ignored.
                if (method.getName().equals("onBannerAdFailedToLoad")) {
                    // The listener may be called off the main thread, so the visibility change is
                    // posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(View.GONE);   //hide the container
                        }
                    });
                }
                return null;
            }
        };
        // If the banner class or its constructor fails, sasBannerView stays null. If only the
        // loader setup fails, the banner is already assigned and is still added.
        try {
            Class<?> SASBannerViewClass = Class.forName(SAS_BANNER_CLASS_NAME);
            sasBannerView = (View) SASBannerViewClass.getConstructor(new Class[]{Context.class}).newInstance(getContext());

            //customize the default loader view
            Class<?> SASRotatingImageLoaderClass = Class.forName(SAS_LOADER_VIEW_CLASS_NAME);
            View loaderView = (View) SASRotatingImageLoaderClass.getConstructor(new Class[]{Context.class}).newInstance(getContext());
            Method setLoaderViewMethod = SASBannerViewClass.getMethod("setLoaderView", new Class[]{View.class});
            setLoaderViewMethod.invoke(sasBannerView, loaderView);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }

        // Without a banner instance the layout is hidden. onMeasure and onLayout also skip the
        // missing banner, since SASBannerModuleDelegate may make the layout visible again.
        if (sasBannerView == null)
            setVisibility(GONE);
        else
            addView(sasBannerView);
    }

    /**
     * fill the sasBannerView with data
     */
    public void fillViewWithData(long siteId, String pageName, long formatId) {
        try {
            Class<?> sasAdPlacementClass = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);
            // Builds a placement from the site id, page name and format id, with an empty string
            // as the final argument.
            Object sasAdPlacementObject = sasAdPlacementClass.getConstructor(new Class[]{Long.TYPE, String.class, Long.TYPE, String.class})
                    .newInstance(siteId, pageName, formatId, "");

            // Set Refresh Interval -------------------------
            Class<?> sasBannerViewClass = Class.forName(SAS_BANNER_CLASS_NAME);
            // Passes 30 to setRefreshInterval before loading.
            int refreshIntervalValue = 30;
            Method setRefreshIntervalMethod = sasBannerViewClass.getMethod("setRefreshInterval", new Class[]{Integer.TYPE});
            setRefreshIntervalMethod.invoke(sasBannerView, refreshIntervalValue);

            // Set a listener to react to the ad loading state -- for example, on error, hide the view
            ClassLoader classLoader = sasBannerViewClass.getClassLoader();
            Class<?> sasBannerListenerInterfaceClass = Class.forName(SAS_BANNER_LISTENER_CLASS_NAME);
            // Creates an implementation of the library's listener interface at runtime, and every
            // call to it goes to invocationHandler.
            Object sasBannerListenerProxy = Proxy.newProxyInstance(classLoader, new Class<?>[]{sasBannerListenerInterfaceClass}, invocationHandler);
            Method setBannerListenerMethod = sasBannerViewClass.getMethod("setBannerListener", new Class[]{sasBannerListenerInterfaceClass});
            setBannerListenerMethod.invoke(sasBannerView, sasBannerListenerInterfaceClass.cast(sasBannerListenerProxy));

            // Load ad
            Method loadAdMethod = sasBannerViewClass.getMethod("loadAd", new Class[]{sasAdPlacementClass});
            // The listener is installed before loading, so a failure in this load already hides
            // the layout.
            loadAdMethod.invoke(sasBannerView, sasAdPlacementClass.cast(sasAdPlacementObject));
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compute the optimal height for the banner
     */
    private void computeBannerOptimalHeight() {
        try {
            Class<?> SASBannerViewClass = Class.forName(SAS_BANNER_CLASS_NAME);
            Object tagSize = SASBannerViewClass.getMethod("getOptimalHeight", new Class[]{}).invoke(sasBannerView);
            // Values of 5 or less are ignored and the previous height is kept. For example, 3
            // leaves it at 0, while 120 sets it to 120 px.
            if ((int) tagSize > 5)
                bannerOptimalHeight = (int) tagSize;
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height used when the banner is absent or hidden, or when it has never reported a usable
        // optimal height.
        int sizeHeight = Utils.convertDpToPx(getContext(), 50);

        // The height is queried on every pass, so a banner that resizes after loading gets its new
        // height on the next layout.
        if (sasBannerView != null && getVisibility() == VISIBLE) {
            // Compute banner optimal height before measure.
            computeBannerOptimalHeight();
            if (bannerOptimalHeight > 0)
                sizeHeight = bannerOptimalHeight;

            // The banner takes the full offered width, whatever the spec mode. For example, a
            // width of 1080 and an optimal height of 150 measure it at 1080 x 150, and that
            // measured height becomes the layout's height.
            sasBannerView.measure(MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizeHeight, MeasureSpec.EXACTLY));
            sizeHeight = sasBannerView.getMeasuredHeight();
        }
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sizeHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The banner fills the layout from the top-left corner at its measured size.
        if (sasBannerView != null && getVisibility() == VISIBLE)
            sasBannerView.layout(
                    0,
                    0,
                    sasBannerView.getMeasuredWidth(),
                    sasBannerView.getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the banner through its onDestroy method before the view is detached, and any
        // reflection failure is only printed.
        try {
            Class<?> SASBannerViewClass = Class.forName(SAS_BANNER_CLASS_NAME);
            SASBannerViewClass.getMethod("onDestroy", new Class[]{}).invoke(sasBannerView);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
        super.onDetachedFromWindow();
    }
}
