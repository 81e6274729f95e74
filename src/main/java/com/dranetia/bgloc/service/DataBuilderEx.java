/*
 * Stores a Parcelable in WorkManager Data as a byte array under a key, and rebuilds it from that
 * array with the given Creator, so both calls must use the same key.
 */
package com.dranetia.bgloc.service;

import android.os.Parcelable;

import androidx.work.Data;

public class DataBuilderEx {
    public static void putParcelable(Data.Builder data, String key, Parcelable parcelable) {
        data.putByteArray(key, ParcelableUtil.marshall(parcelable));
    }

    public static <T> T getParcelable(Data data, String key, Parcelable.Creator<T> creator) {
        return ParcelableUtil.unmarshall(data.getByteArray(key), creator);
    }
}
