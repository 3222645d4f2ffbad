package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverSize;
import com.pelrilin.kabibi.R;

/**
 * The class {@link TriangleView} is a custom view for showing a triangle view with eventually supplement number and/or a rotated text to the left or to
 * the right.
 */
public class TriangleView extends ViewGroup {

    private TextView numberTextView;
    private TextView rotatedTextView;
    private ImageView backgroundView;

    private boolean rotatedToLeft;
    private TriangleSize triangleSize;

    /**
     * Default constructor
     *
     * @param context the view's context
     */
    public TriangleView(Context context) {
        super(context);
        initView();
    }

    /**
     * Default constructor
     *
     * @param context the view's context
     * @param attrs   the view's attributes
     */
    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // -------------------- Custom attributes --------------------
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TriangleView, 0, 0);
        try {
            // Attribute index 0 holds the size; it defaults to 1, so an unset attribute gives
            // LARGE. Values outside the range leave triangleSize null, and then no text size is
            // applied.
            int coverSizeIndex = typedArray.getInt(0, 1);
            // The bound is checked against CoverSize, not TriangleSize. If CoverSize has more
            // values than the two sizes here, an index of 2 or more passes this check and throws
            // ArrayIndexOutOfBoundsException.
            if (coverSizeIndex >= 0 && coverSizeIndex < CoverSize.values().length) {
                triangleSize = TriangleSize.values()[coverSizeIndex];
            }
        } finally {
            typedArray.recycle();
        }
        // -------------------- End custom attributes --------------------
        initView();
    }

    /**
     * Default constructor
     *
     * @param context      the view's context
     * @param attrs        the view's attributes
     * @param defStyleAttr the style to apply to this view. If 0, no style will be applied (beyond what is included in the theme). This may either be an
     *                     attribute resource, whose value will be retrieved from the current theme, or an explicit style resource.
     */
    public TriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.triangle_view_layout, this, true);
        // Get views
        backgroundView = findViewById(R.id.background_view);
        numberTextView = findViewById(R.id.number_text_view);
        rotatedTextView = findViewById(R.id.rotated_text_view);

        // Only the two-argument constructor sets triangleSize before this runs. Views built with
        // the other constructors keep a null size and the text sizes from the layout.
        if (triangleSize == TriangleSize.LARGE) {
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
        } else if (triangleSize == TriangleSize.NORMAL) {
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_text_size));
        }
    }

    /**
     * Method for filling the view with the needed data
     *
     * @param triangleViewAdapter the data to show in the view
     */
    public void fillViewWithData(TriangleViewAdapter triangleViewAdapter) {
        // Stored because onLayout picks the text positions from this flag, not from the adapter.
        rotatedToLeft = triangleViewAdapter.rotatedToLeft;
        // Set visibilities
        numberTextView.setVisibility(triangleViewAdapter.supplementCount > 0 ? View.VISIBLE : View.GONE);
        rotatedTextView.setVisibility(!Utils.isEmptyString(triangleViewAdapter.rotatedText) ? View.VISIBLE : View.GONE);
        // Set background and text
        if (triangleViewAdapter.rotatedToLeft) {
            backgroundView.setImageResource(R.drawable.triangle_left);
            rotatedTextView.setRotation(-45);
        } else {
            backgroundView.setImageResource(R.drawable.triangle_right);
            rotatedTextView.setRotation(45);
        }
        // An empty text keeps the previous text but is hidden by the visibility set above.
        if (!Utils.isEmptyString(triangleViewAdapter.rotatedText)) {
            rotatedTextView.setText(triangleViewAdapter.rotatedText);
        }
        // With a count shown, the rotated text uses a smaller size so both fit. LARGE drops to
        // medium and NORMAL to extra tiny. Without a count it takes the full size for the
        // triangle.
        if (triangleViewAdapter.supplementCount > 0) {
            numberTextView.setText(getContext().getString(R.string.supplement_count, triangleViewAdapter.supplementCount));
            if (triangleSize == TriangleSize.LARGE) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text_size));
            } else if (triangleSize == TriangleSize.NORMAL) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.extra_tiny_text_size));
            }
        } else {
            if (triangleSize == TriangleSize.LARGE) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large_text_size));
            } else if (triangleSize == TriangleSize.NORMAL) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_text_size));
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Measure texts
        if (rotatedTextView.getVisibility() == View.VISIBLE) {
            rotatedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (numberTextView.getVisibility() == View.VISIBLE) {
            numberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // This reads the last measured width even when the rotated text is GONE. That stale value
        // can still enlarge the view.
        int adjustedWidth = rotatedTextView.getMeasuredWidth();
        if (triangleSize == TriangleSize.NORMAL) {
            // For NORMAL without a number, the text is padded by 20% so it clears the triangle
            // edges. For example, a width of 50 becomes 60. The padding is applied only while the
            // text is narrower than 1.2 times the available width.
            if (numberTextView.getVisibility() == View.GONE && adjustedWidth < width * 12 / 10) {
                adjustedWidth = adjustedWidth * 12 / 10;
            }
        }

        // If the text does not fit, the view grows to a square the size of the text. Otherwise it
        // keeps the parent's width and height.
        if (adjustedWidth > width) {
            width = adjustedWidth;
            height = width;
        }

        // Measure background view with the previously calculated values
        backgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Set measured dimension
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        // lay out background view
        int backgroundViewRight = backgroundView.getMeasuredWidth();
        int backgroundViewBottom = backgroundView.getMeasuredHeight();
        backgroundView.layout(0, 0, backgroundViewRight, backgroundViewBottom);

        // lay out rotated text view
        if (rotatedTextView.getVisibility() == View.VISIBLE) {
            // The text is centered and then pushed right and up by 40% of its height, toward the
            // right corner. For example, with width 100, text 60x20 and height 100, the right edge
            // is 100 - 20 + 8 = 88 and the top is 40 - 8 = 32.
            int rotatedTextViewRight = width - (width - rotatedTextView.getMeasuredWidth()) / 2 + rotatedTextView.getMeasuredHeight() * 4 / 10;
            int rotatedTextViewLeft = rotatedTextViewRight - rotatedTextView.getMeasuredWidth();
            int rotatedTextViewTop = (height - rotatedTextView.getMeasuredHeight()) / 2 - rotatedTextView.getMeasuredHeight() * 4 / 10;
            int rotatedTextViewBottom = rotatedTextViewTop + rotatedTextView.getMeasuredHeight();
            if (rotatedToLeft) {
                // For a left-pointing triangle, the text shifts left by half its height and sits
                // at 40% of the free vertical space.
                rotatedTextViewLeft = (width - rotatedTextView.getMeasuredWidth()) / 2 - rotatedTextView.getMeasuredHeight() * 5 / 10;
                rotatedTextViewRight = rotatedTextViewLeft + rotatedTextView.getMeasuredWidth();
                rotatedTextViewTop = (height - rotatedTextView.getMeasuredHeight()) * 4 / 10;
                rotatedTextViewBottom = rotatedTextViewTop + rotatedTextView.getMeasuredHeight();
            }

            rotatedTextView.layout(rotatedTextViewLeft, rotatedTextViewTop, rotatedTextViewRight, rotatedTextViewBottom);
        }

        // lay out number text view
        if (numberTextView.getVisibility() == View.VISIBLE) {
            // The number sits 10% in from the right edge and 10% down. A left triangle puts it 10%
            // from the left and 5% down.
            int numberTextViewRight = width - width * 10 / 100;
            int numberTextViewLeft = numberTextViewRight - numberTextView.getMeasuredWidth();
            int numberTextViewTop = height * 10 / 100;
            int numberTextViewBottom = numberTextViewTop + numberTextView.getMeasuredHeight();
            if (rotatedToLeft) {
                numberTextViewLeft = width * 10 / 100;
                numberTextViewRight = numberTextViewLeft + numberTextView.getMeasuredWidth();
                numberTextViewTop = height * 5 / 100;
                numberTextViewBottom = numberTextViewTop + numberTextView.getMeasuredHeight();
            }

            numberTextView.layout(numberTextViewLeft, numberTextViewTop, numberTextViewRight, numberTextViewBottom);
        }
    }

    /**
     * The class {@link TriangleViewAdapter} is a java bean class which contains all the information contained in the view
     */
    public static class TriangleViewAdapter {

        public String rotatedText;
        public int supplementCount;
        public boolean rotatedToLeft;
        public boolean triangleViewEnabled;
    }

    public enum TriangleSize {
        NORMAL, LARGE
    }
}
