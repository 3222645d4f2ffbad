/*
 * Holds a store product's id, price, type and trial length, turning the raw type string into a
 * PurchaseItemType and an ISO 8601 trial period into days. Price, type and trial are filled only
 * through their setters; until then price and type are null and the trial is 0.
 */
package com.melvarex.billing;

import android.text.TextUtils;

public class AvailableForPurchaseItem {

    private String productId;
    private String price;
    private PurchaseItemType purchaseItemType;
    private int trialPeriodInDays;

    public AvailableForPurchaseItem(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public PurchaseItemType getPurchaseItemType() {
        return purchaseItemType;
    }

    public void setPurchaseItemType(final String type) {
        // Only the exact string "subs" yields SUBSCRIPTION; null or any other value gives MANAGED.
        this.purchaseItemType = TextUtils.equals(type, "subs")
                ? PurchaseItemType.SUBSCRIPTION
                : PurchaseItemType.MANAGED;
    }

    public int getTrialPeriodInDays() {
        return trialPeriodInDays;
    }

    public void setTrialPeriodString(final String trialPeriod) {
        this.trialPeriodInDays = convertTrialPeriodToNumberOfDays(trialPeriod);
    }

    // Converts an ISO 8601 period such as "P1W" or "P3D" into a number of days
    private int convertTrialPeriodToNumberOfDays(final String trialPeriod) {
        // Digits collect in the builder until a unit letter multiplies them and adds the result;
        // for example "P1W3D" becomes "1W3D", giving 1*7 + 3*1 = 10. An empty string returns 0.
        String trialWithoutP = trialPeriod.replace("P", "");
        StringBuilder numberStringBuilder = new StringBuilder();
        int result = 0;
        for (int i = 0; i < trialWithoutP.length(); i++) {
            char currentChar = trialWithoutP.charAt(i);
            int factor = getFactorForLetter(currentChar);
            if (factor > 0) {
                result += Integer.parseInt(numberStringBuilder.toString()) * factor;
                numberStringBuilder.setLength(0);
            } else {
                numberStringBuilder.append(currentChar);
            }
        }
        return result;
    }

    /**
     * Digits return 0 so the caller keeps buffering them; a month counts as 30 days and a year as
     * 365.
     */
    private int getFactorForLetter(char currentChar) {
        if (Character.isDigit(currentChar)) {
            return 0;
        }
        if (currentChar == 'D') {
            return 1;
        }
        if (currentChar == 'W') {
            return 7;
        }
        if (currentChar == 'M') {
            return 30;
        }
        if (currentChar == 'Y') {
            return 365;
        }
        return 0;
    }
}
