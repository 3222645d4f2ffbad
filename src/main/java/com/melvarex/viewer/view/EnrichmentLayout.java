package com.melvarex.viewer.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.viewer.model.PlacementZone;

/**
 * Layer laid over one page, sized like the page, that holds the page's enrichment views and places
 * each on its enrichment's placement zone, in fractions of the layer's own size.
 */
public class EnrichmentLayout extends ViewGroup {

    public EnrichmentLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Takes the full size offered; the layer is sized like its page.
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            // Every child must be a BaseEnrichmentView, or this cast throws.
            PlacementZone zone = ((BaseEnrichmentView) getChildAt(i)).getEnrichment().placementZone;
            // Example: a 1000 x 800 layer and factors 0.3 and 0.5 give a 300 x 400 child.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.round(width * zone.widthFactor), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(height * zone.heightFactor), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            PlacementZone zone = ((BaseEnrichmentView) child).getEnrichment().placementZone;
            // Relative to this layer, so 0.1 on a 1000-pixel layer gives x = 100.
            int x = Math.round((r - l) * zone.originXFactor);
            int y = Math.round((b - t) * zone.originYFactor);
            // A child reaches past the layer when its origin factor plus its size factor exceeds
            // 1.
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
