/*
 * Describes a store product by id and renders it as a JSON-like string; equality and hashing use
 * only the id. For an item whose inCollection contains PURCHASED and whose id starts with "sub_",
 * rendering also steps from the start date in 31-day jumps to the first value not before the
 * current time, and stores that as the end date.
 */
package ui;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import java.util.Objects;

public final class StoreItem {
    private final String storeId;
    private String title;
    private String price;
    private String inCollection;
    private String productKind;
    private Long startDate;
    private Long endDate;

    public StoreItem(String storeId) {
        super();
        Objects.requireNonNull(storeId, "storeId");
        this.storeId = storeId;
        // Both dates start at 0, so start_date is printed unless set to null, and end_date is 0
        // until a computation replaces it.
        this.endDate = this.startDate = 0L;
    }

    public final void setInCollection(String inCollection) {
        this.inCollection = inCollection;
    }

    public final void setPrice(String price) {
        this.price = price;
    }

    public final void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StoreItem)) {
            return false;
        } else {
            StoreItem item = (StoreItem)other;
            if (!this.storeId.equals(item.storeId)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        return this.storeId.hashCode();
    }

    @Override
    public String toString() {
        String description = "{\"storeId\":\"" + this.storeId + "\"";
        String param;
        param = this.title;
        if (param != null)
        {
            description = description + ',' + "\"title\":" + '\"' + param + '\"';
        }
        param = this.price;
        if (param != null) {
            description = description + ',' + "\"price\":" + '\"' + param + '\"';
        }
        // Dates are written as bare millisecond numbers, unlike the quoted string fields.
        if (this.startDate != null) {
            description = description + ',' + "\"start_date\":" + this.startDate;
        }
        param = this.inCollection;
        if (param != null) {
            Log.i("JSCommunication", "inCollection: " + this.inCollection);
            description = description + ',' + "\"inCollection\":" + '\"' + this.inCollection + '\"';

            SimpleDateFormat mSimpleDateFormat;
            mSimpleDateFormat = new SimpleDateFormat("dd/M/yyyy hh:mm:ss");

            // Only purchased subscriptions recompute the end date; for any other item with a
            // collection value, end_date prints whatever endDate already holds, 0 unless an
            // earlier call set it.
            if (this.inCollection.contains("PURCHASED") && storeId.startsWith("sub_")) {
                Log.i("JSCommunication", "Entering the loop...");
                if (this.startDate != null) {
                    Log.i("JSCommunication", "Start date not null");
                    // Move the end date forward in 31-day steps until it is no longer in the past
                    Long nextEnd = this.startDate;
                    // Example: start S and now S plus 100 days gives S, S+31, S+62, S+93, then
                    // S+124 days, which is not before now and ends the loop; a start already in
                    // the future is kept as is.
                    while (true) {
                        this.endDate = nextEnd;
                        long endValue = this.endDate;
                        long now = Calendar.getInstance().getTimeInMillis();
                        if (endValue >= now) {
                            break;
                        }
                        nextEnd = this.endDate + 2678400000L;
                    }
                    Log.i("JSCommunication", "end date: " + mSimpleDateFormat.format(this.endDate) + " (" + this.endDate + ")");
                }
            }

            // end_date appears only when inCollection is set.
            description = description + "," + "\"end_date\":" + this.endDate;

        }

        param = this.productKind;
        if (param != null) {
            description = description + ',' + "\"productKind\":" + '\"' + param + '\"';
        }

        return description + '}';
    }
}
