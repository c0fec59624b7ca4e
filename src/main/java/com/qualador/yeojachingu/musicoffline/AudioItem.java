/*
 * Immutable track record that can be passed in intents as a Parcelable. writeToParcel writes file,
 * title, description and type in that order, and CREATOR reads them back as constructor arguments.
 */
package com.qualador.yeojachingu.musicoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist, also the item that the player reports in its STATE_CHANGED broadcast.
 */
public class AudioItem implements Parcelable {
    final String file;
    final String title;
    final String description;
    final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the four reads line up with the write
            // order; reordering either side would swap fields.
            return new AudioItem(source.readString(), source.readString(), source.readString(),
                    source.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
