/*
 * Holds a transaction code, a merchant code and an optional card, and parcels them as three
 * strings in that order, which createFromParcel reads back in the same order.
 */
package com.fenvevo.checkout.core.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the card-reader SDK's record of a charged transaction (the SDK is served by no
 * registry).
 */
public class TransactionInfo implements Parcelable {
    private final String transactionCode;
    private final String merchantCode;
    private final Card card;

    public static class Card {
        private final String last4Digits;

        Card(String last4Digits) {
            this.last4Digits = last4Digits;
        }

        public String getLast4Digits() {
            return last4Digits;
        }
    }

    /** last4Digits null means a transaction without card details. */
    public TransactionInfo(String transactionCode, String merchantCode, String last4Digits) {
        this.transactionCode = transactionCode;
        this.merchantCode = merchantCode;
        this.card = last4Digits == null ? null : new Card(last4Digits);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public Card getCard() {
        return card;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionCode);
        dest.writeString(merchantCode);
        dest.writeString(card == null ? null : card.getLast4Digits());
    }
}
