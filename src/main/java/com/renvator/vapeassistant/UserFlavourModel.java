/*
 * Holds the six string fields of one flavour entry and moves them across a Parcel as a single
 * string array. writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package com.renvator.vapeassistant;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public class UserFlavourModel implements Parcelable {
    private String flavourName;
    private String amount;
    private String pgPercent;
    private String density;
    private String dropsPerMl;
    private String tag;

    /**
     * Declared with the raw Creator type. It rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public UserFlavourModel createFromParcel(Parcel parcel) {
            return new UserFlavourModel(parcel);
        }

        @Override
        public UserFlavourModel[] newArray(int size) {
            return new UserFlavourModel[size];
        }
    };

    public UserFlavourModel(Parcel in) {
        // The array length must equal the written array's length of six, or readStringArray fails.
        String[] data = new String[6];

        in.readStringArray(data);
        // Order of elements read out (in) must be the SAME as when written (out) from writeToParcel
        this.flavourName = data[0];
        this.amount = data[1];
        this.pgPercent = data[2];
        this.density = data[3];
        // The tag is stored before the drops here and in writeToParcel, which differs from the
        // field declaration order.
        this.tag = data[4];
        this.dropsPerMl = data[5];
    }

    public UserFlavourModel(String flavourName, String amount, String pgPercent,
                            String density,
                            String tag,
                            String dropsPerMl) {
        this.flavourName = flavourName;
        this.amount = amount;
        this.pgPercent = pgPercent;
        this.density = density;
        this.tag = tag;
        this.dropsPerMl = dropsPerMl;
    }

    public String getTag() {
        return tag;
    }

    public String getFlavourName() {
        return flavourName;
    }

    public String getAmount() {
        return amount;
    }

    public String getPgPercent() {
        return pgPercent;
    }

    public String getDropsPerMl() {
        return dropsPerMl;
    }

    public String getDensity() {
        return density;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStringArray(new String[]{this.flavourName, this.amount, this.pgPercent,
                this.density,
                this.tag,
                this.dropsPerMl});
    }
}
