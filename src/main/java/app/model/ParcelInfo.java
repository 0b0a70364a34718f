package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A data holder that can travel between components as a Parcel.
 */
public class ParcelInfo implements Parcelable {

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    private String name = "", category = "", date = "", time = "", place = "";

    public ParcelInfo() {
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getCategory() {
        return category;
    }

    public String getPlace() {
        return place;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in ParcelInfo(Parcel). Adding or reordering a
        // field means changing both places.
        dest.writeString(name);
        dest.writeString(category);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(place);
    }

    protected ParcelInfo(Parcel in) {
        name = in.readString();
        category = in.readString();
        date = in.readString();
        time = in.readString();
        place = in.readString();
    }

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
