/*
 * Cover sizes that CoverLayerView's onMeasure uses to scale its indicators.
 */
package com.melvarex.views.cover;

public enum CoverSize {
    SMALL,
    NORMAL,
    LARGE
}
