/*
 * Mutable Gson model for one credit entry: amount, currency, method and payment date, each bound
 * to the JSON key of the same name. Every field carries @Expose, so all four stay in a Gson built
 * to handle only exposed fields.
 */
package com.zalrebex.project.core.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class CreditListInoItem {
    @Expose
    @SerializedName("amount")
    private String amount;

    @Expose
    @SerializedName("currency")
    private String currency;

    @Expose
    @SerializedName("method")
    private String method;

    /**
     * Boxed Long, so a missing paymentDate reads as null rather than 0.
     */
    @Expose
    @SerializedName("paymentDate")
    private Long paymentDate;

    public final String getAmount() {
        return this.amount;
    }

    public final String getCurrency() {
        return this.currency;
    }

    public final String getMethod() {
        return this.method;
    }

    public final Long getPaymentDate() {
        return this.paymentDate;
    }

    public final void setAmount(String amount) {
        this.amount = amount;
    }

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final void setPaymentDate(Long paymentDate) {
        this.paymentDate = paymentDate;
    }
}
