/*
 * Built through builder(); build copies whatever was set and leaves the rest null. Currency has
 * only EUR and GBP here.
 */
package com.fenvevo.merchant.reader.api;

import java.math.BigDecimal;

/**
 * Stand-in for the card-reader SDK's payment request (the SDK is served by no registry).
 */
public class SumUpPayment {
    public enum Currency { EUR, GBP }

    final BigDecimal total;
    final Currency currency;
    final String title;
    final String foreignTransactionId;

    private SumUpPayment(Builder builder) {
        total = builder.total;
        currency = builder.currency;
        title = builder.title;
        foreignTransactionId = builder.foreignTransactionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private BigDecimal total;
        private Currency currency;
        private String title;
        private String foreignTransactionId;

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
