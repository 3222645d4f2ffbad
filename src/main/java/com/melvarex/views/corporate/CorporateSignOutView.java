/*
 * Shows an account screen with a colored header band topped by an icon and two stacked labels. A
 * logout button sits centered on the band's bottom edge. Below it comes either a loading spinner
 * or a description followed by a column of account cards. fillViewWithData rebuilds the card
 * column from the holder, and setLoaderVisible swaps the spinner against the description and
 * cards; onLayout places whichever set is shown. onMeasure grows the height past the minimum when
 * the content needs more, and logout taps go to a weakly held callback.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CorporateSignOutView extends ViewGroup {

    private View coloredBackgroundView;
    private View blackAlphaBackgroundView;
    private ImageView iconImageView;
    private TextView connectedTextView;
    private TextView accountNameTextView;
    private TextView logoutTextView;
    private ProgressBar loadingSpinner;
    private TextView descriptionTextView;
    private LinearLayoutCompat cardViewsLinearLayout;

    /**
     * onFinishInflate starts this as an empty reference, so the click handler only has to check
     * get().
     */
    private WeakReference<CorporateSignOutViewCallback> corporateSignOutViewCallbackWeakReference;

    public CorporateSignOutView(Context context) {
        super(context);
    }

    public CorporateSignOutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateSignOutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        coloredBackgroundView = findViewById(R.id.colored_view);
        blackAlphaBackgroundView = findViewById(R.id.black_alpha_view);
        iconImageView = (ImageView) findViewById(R.id.icon_image_view);
        connectedTextView = (TextView) findViewById(R.id.connected_text_view);
        accountNameTextView = (TextView) findViewById(R.id.account_name_text_view);
        logoutTextView = (TextView) findViewById(R.id.logout_button);
        logoutTextView.setOnClickListener(onClickListener);
        loadingSpinner = (ProgressBar) findViewById(R.id.content_loading_spinner);
        descriptionTextView = (TextView) findViewById(R.id.description_text_view);
        cardViewsLinearLayout = (LinearLayoutCompat) findViewById(R.id.linear_layout);

        corporateSignOutViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(CorporateSignOutViewAdapter adapter) {
        accountNameTextView.setText(adapter.accountName);
        descriptionTextView.setText(adapter.description);

        // Clearing first means repeated calls replace the cards instead of appending to them; an
        // empty list leaves the column blank.
        cardViewsLinearLayout.removeAllViews();
        for (CorporateAccountItemView.CorporateAccountItemViewAdapter corporateAccountItemViewAdapter : adapter.corporateAccountItemViewAdapterList) {
            CorporateAccountItemView itemView = new CorporateAccountItemView(this.getContext());
            itemView.fillViewWithData(corporateAccountItemViewAdapter);
            // This 55dp becomes each card's height, because the card's onMeasure takes its height
            // from its minimum.
            itemView.setMinimumHeight(Utils.convertDpToPx(this.getContext(), 55));
            cardViewsLinearLayout.addView(itemView);
            Space space = new Space(this.getContext());
            // Each card is followed by a 10dp full-width spacer, so n entries add 2n children,
            // including a spacer after the last card.
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(this.getContext(), 10));
            space.setLayoutParams(layoutParams);
            cardViewsLinearLayout.addView(space);
        }

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (corporateSignOutViewCallbackWeakReference.get() != null) {
                corporateSignOutViewCallbackWeakReference.get().onLogoutButtonClicked();
            }
        }
    };

    /**
     * This replaces any earlier callback; passing null makes logout taps do nothing.
     */
    public void setEditorSubscriptionLogoutViewCallback(CorporateSignOutViewCallback corporateSignOutViewCallback) {
        corporateSignOutViewCallbackWeakReference = new WeakReference<>(corporateSignOutViewCallback);
    }

    /**
     * The spinner and the content are shown one at a time. onLayout checks only the spinner's
     * visibility to decide what to place, so going through this method keeps the three views
     * consistent.
     */
    public void setLoaderVisible(boolean visible) {
        if (visible) {
            loadingSpinner.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.GONE);
            cardViewsLinearLayout.setVisibility(GONE);
        } else {
            loadingSpinner.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.VISIBLE);
            cardViewsLinearLayout.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // When this view sits inside CorporateAccountParentLayout, this minimum is the parent's
        // offered height, set just before this measure pass.
        int height = this.getMinimumHeight();

        // The header band is always full width and 110dp tall.
        coloredBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 110), MeasureSpec.EXACTLY));
        blackAlphaBackgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(blackAlphaBackgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        iconImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        connectedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        accountNameTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        logoutTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        loadingSpinner.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY));
        // The description is limited to the width minus 20dp, which matches the 10dp inset
        // onLayout gives it on the left.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(width - Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        cardViewsLinearLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Adds the header, one label, the description, the cards and 50dp of extra space. At
        // density 2 this is 220 + 40 + 200 + 600 + 100 = 1160 px, which replaces a 1000 px
        // minimum.
        int contentHeight = coloredBackgroundView.getMeasuredHeight() + connectedTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight() + cardViewsLinearLayout.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);
        if (contentHeight > height) {
            height = contentHeight;
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int availableWidth = r - l;

        int right;
        int bottom;
        int topPadding;
        int leftPadding;

        right = coloredBackgroundView.getMeasuredWidth();
        bottom = coloredBackgroundView.getMeasuredHeight();
        // Both background views take the band's measured rectangle, starting at this view's
        // origin.
        coloredBackgroundView.layout(0, 0, right, bottom);
        blackAlphaBackgroundView.layout(0, 0, right, bottom);

        leftPadding = (availableWidth - logoutTextView.getMeasuredWidth()) / 2;
        // Centers the button on the band's bottom edge: with the band ending at 220 and a button
        // 80 high, the top is 180 and the bottom is 260.
        topPadding = coloredBackgroundView.getBottom() - (logoutTextView.getMeasuredHeight() / 2);
        right = leftPadding + logoutTextView.getMeasuredWidth();
        bottom = topPadding + logoutTextView.getMeasuredHeight();
        logoutTextView.layout(leftPadding, topPadding, right, bottom);

        leftPadding = (availableWidth - accountNameTextView.getMeasuredWidth()) / 2;
        right = leftPadding + accountNameTextView.getMeasuredWidth();
        // The account name, then the label, then the icon are stacked upward from the button. Each
        // is centered horizontally with an 8dp gap above the view placed before it. Each step
        // reads the previous view's top, so this order has to stay.
        bottom = logoutTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
        topPadding = bottom - accountNameTextView.getMeasuredHeight();
        accountNameTextView.layout(leftPadding, topPadding, right, bottom);

        leftPadding = (availableWidth - connectedTextView.getMeasuredWidth()) / 2;
        right = leftPadding + connectedTextView.getMeasuredWidth();
        bottom = accountNameTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
        topPadding = bottom - connectedTextView.getMeasuredHeight();
        connectedTextView.layout(leftPadding, topPadding, right, bottom);

        leftPadding = (availableWidth - iconImageView.getMeasuredWidth()) / 2;
        right = leftPadding + iconImageView.getMeasuredWidth();
        bottom = connectedTextView.getTop() - Utils.convertDpToPx(getContext(), 8);
        topPadding = bottom - iconImageView.getMeasuredHeight();
        iconImageView.layout(leftPadding, topPadding, right, bottom);

        if(loadingSpinner.getVisibility() == VISIBLE){
            leftPadding = (availableWidth - loadingSpinner.getMeasuredWidth()) / 2;
            // Whichever content is shown starts one button height below the button's bottom; a
            // bottom of 260 and a height of 80 give 340.
            topPadding = logoutTextView.getBottom() + logoutTextView.getMeasuredHeight();
            right = leftPadding + loadingSpinner.getMeasuredWidth();
            bottom = topPadding + loadingSpinner.getMeasuredHeight();
            loadingSpinner.layout(leftPadding, topPadding, right, bottom);
        }
        else {
            leftPadding = Utils.convertDpToPx(getContext(), 10);
            topPadding = logoutTextView.getBottom() + logoutTextView.getMeasuredHeight();
            right = leftPadding + descriptionTextView.getMeasuredWidth();
            bottom = topPadding + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(leftPadding, topPadding, right, bottom);

            // The cards sit 10dp below the description. Since they were measured at full width,
            // the horizontal offset is zero when this view is laid out at its measured width.
            leftPadding = (availableWidth - cardViewsLinearLayout.getMeasuredWidth()) / 2;
            topPadding = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            right = leftPadding + cardViewsLinearLayout.getMeasuredWidth();
            bottom = topPadding + cardViewsLinearLayout.getMeasuredHeight();
            cardViewsLinearLayout.layout(leftPadding, topPadding, right, bottom);
        }
    }

    /**
     * Holds the input for fillViewWithData: the account name, the styled description and one
     * holder per card in list order. The list starts empty rather than null, so the loop works
     * with no entries.
     */
    public static class CorporateSignOutViewAdapter {
        public String accountName;
        public Spannable description;
        public List<CorporateAccountItemView.CorporateAccountItemViewAdapter> corporateAccountItemViewAdapterList = new ArrayList<>();
    }

    public interface CorporateSignOutViewCallback {
        void onLogoutButtonClicked();
    }
}
