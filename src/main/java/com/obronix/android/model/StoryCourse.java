/*
 * Groups stories under one course id together with an index and makes the group Parcelable; only
 * course and newStoryIndex are written to a parcel, so the stories list comes back empty on the
 * other side.
 */
package com.obronix.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StoryCourse implements Parcelable {

    public long course = 0;
    public ArrayList<Story> stories = new ArrayList<>();
    public int newStoryIndex = 0;

    public StoryCourse() {
    }

    /**
     * Reads in the same order writeToParcel writes, a long then an int; changing one order without
     * the other mixes up the values.
     */
    protected StoryCourse(Parcel in) {
        course = in.readLong();
        newStoryIndex = in.readInt();
    }

    public static final Creator<StoryCourse> CREATOR = new Creator<StoryCourse>() {
        @Override
        public StoryCourse createFromParcel(Parcel in) {
            return new StoryCourse(in);
        }

        @Override
        public StoryCourse[] newArray(int size) {
            return new StoryCourse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(course);
        dest.writeInt(newStoryIndex);
    }

}
