/*
 * Mutable Gson model for one paid call: amount, callee, country name, duration, event date and
 * operator, each bound to the JSON key of the same name. All six fields carry @Expose, so they
 * remain when Gson handles only exposed fields.
 */
package com.zalrebex.project.core.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class PaidListInfoItem {
    @Expose
    @SerializedName("amount")
    private String amount;

    @Expose
    @SerializedName("callee")
    private String callee;

    @Expose
    @SerializedName("countryName")
    private String countryName;

    /**
     * Kept as text like amount, so any units or formatting in the JSON value pass through
     * unparsed.
     */
    @Expose
    @SerializedName("duration")
    private String duration;

    /**
     * Boxed Long lets a missing eventDate stay null; unbox only after a null check.
     */
    @Expose
    @SerializedName("eventDate")
    private Long eventDate;

    @Expose
    @SerializedName("operator")
    private String operator;

    public final String getAmount() {
        return this.amount;
    }

    public final String getCallee() {
        return this.callee;
    }

    public final String getCountryName() {
        return this.countryName;
    }

    public final String getDuration() {
        return this.duration;
    }

    public final Long getEventDate() {
        return this.eventDate;
    }

    public final String getOperator() {
        return this.operator;
    }

    public final void setAmount(String amount) {
        this.amount = amount;
    }

    public final void setCallee(String callee) {
        this.callee = callee;
    }

    public final void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public final void setDuration(String duration) {
        this.duration = duration;
    }

    public final void setEventDate(Long eventDate) {
        this.eventDate = eventDate;
    }

    public final void setOperator(String operator) {
        this.operator = operator;
    }
}
