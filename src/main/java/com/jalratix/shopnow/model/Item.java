/*
 * Holds a numeric code, a text label and an active flag, and flattens them into an Android Parcel;
 * the static Creator rebuilds an Item from such a parcel, so Items can be passed between Android
 * components.
 */
package com.jalratix.shopnow.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Item implements Parcelable {
    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
    private int code;
    private String label;
    private boolean active = false;


    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (int, string, byte), so
     * changing the order in one method without the other misreads every field.
     */
    public Item(Parcel in) {
        code = in.readInt();
        label = in.readString();
        active = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(label);
        // The boolean is stored as a single byte, 1 for true and 0 for false; the parcel
        // constructor treats any nonzero byte as true.
        dest.writeByte((byte) (active ? 1 : 0));
    }

    public Item(int code, String label) {
        this.code = code;
        this.label = label;
    }


}
