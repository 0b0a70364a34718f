/*
 * Carries a shift's id, name, time in, time out and scheduled value as strings, and can be passed
 * between components as a Parcelable. writeToParcel writes the five strings in a fixed order, and
 * the Parcel constructor reads them back in the same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelInfo implements Parcelable {

    @Override
    public int describeContents() {
        // 0 marks that the contents include no file descriptors.
        return 0;
    }

    private String id = "", shiftName = "", timeIn = "", timeOut = "", scheduled = "";

    public ParcelInfo() {
    }

    public String getId() {
        return id;
    }

    public String getTimeIn() {
        return timeIn;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public String getShiftName() {
        return shiftName;
    }

    public String getScheduled() {
        return scheduled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTimeIn(String timeIn) {
        this.timeIn = timeIn;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

    public void setShiftName(String shiftName) {
        this.shiftName = shiftName;
    }

    public void setScheduled(String scheduled) {
        this.scheduled = scheduled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in ParcelInfo(Parcel); swapping either
        // side would put values into the wrong fields.
        dest.writeString(id);
        dest.writeString(shiftName);
        dest.writeString(timeIn);
        dest.writeString(timeOut);
        dest.writeString(scheduled);
    }

    /**
     * A field written as null reads back as null, so fields can be null after unparceling despite
     * their "" defaults.
     */
    protected ParcelInfo(Parcel in) {
        id = in.readString();
        shiftName = in.readString();
        timeIn = in.readString();
        timeOut = in.readString();
        scheduled = in.readString();
    }

    /**
     * Android's Parcel machinery looks up this static CREATOR field to rebuild instances and to
     * allocate arrays of them.
     */
    public static final Creator<ParcelInfo> CREATOR = new Creator<ParcelInfo>() {
        @Override
        public ParcelInfo createFromParcel(Parcel in) {
            return new ParcelInfo(in);
        }

        @Override
        public ParcelInfo[] newArray(int size) {
            return new ParcelInfo[size];
        }
    };

}
