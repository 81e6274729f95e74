/*
 * Holds five notification strings, each final and set once by the public constructor, and carries
 * them through an android.os.Parcel. writeToParcel writes title, text, large icon, small icon and
 * icon colour in that order, and the private Parcel constructor reads them back in the same order.
 * Adding, removing or moving a field therefore means changing both places together. CREATOR turns
 * a parcel back into a Config, for example when ParcelableUtil.unmarshall is given Config.CREATOR.
 */
package com.dranetia.bgloc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The foreground notification's settings that the geolocation plugin hands to its worker.
 */
public class Config implements Parcelable {
    private final String notificationTitle;
    private final String notificationText;
    private final String largeNotificationIcon;
    private final String smallNotificationIcon;
    // hex RGB text, e.g. "4CAF50"
    private final String notificationIconColor;

    public Config(String notificationTitle, String notificationText, String largeNotificationIcon,
                  String smallNotificationIcon, String notificationIconColor) {
        this.notificationTitle = notificationTitle;
        this.notificationText = notificationText;
        this.largeNotificationIcon = largeNotificationIcon;
        this.smallNotificationIcon = smallNotificationIcon;
        this.notificationIconColor = notificationIconColor;
    }

    private Config(Parcel in) {
        // Java evaluates arguments left to right, so each readString takes the next value written;
        // a null that writeString wrote reads back as null.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public static final Creator<Config> CREATOR = new Creator<Config>() {
        @Override
        public Config createFromParcel(Parcel in) {
            return new Config(in);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getLargeNotificationIcon() {
        return largeNotificationIcon;
    }

    public String getSmallNotificationIcon() {
        return smallNotificationIcon;
    }

    public String getNotificationIconColor() {
        return notificationIconColor;
    }

    @Override
    public int describeContents() {
        // Zero, since no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(notificationTitle);
        dest.writeString(notificationText);
        dest.writeString(largeNotificationIcon);
        dest.writeString(smallNotificationIcon);
        dest.writeString(notificationIconColor);
    }
}
