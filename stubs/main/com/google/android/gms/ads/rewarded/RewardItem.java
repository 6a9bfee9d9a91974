// Stand-in for Google Mobile Ads' RewardItem (com.google.android.gms.ads.rewarded): the reward's type
// and amount.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    private final String mType;
    private final int mAmount;

    public RewardItem(String type, int amount) {
        mType = type;
        mAmount = amount;
    }

    public String getType() {
        return mType;
    }

    public int getAmount() {
        return mAmount;
    }
}
