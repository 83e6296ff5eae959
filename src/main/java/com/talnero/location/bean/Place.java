/*
 * Place record holding country, province and city names plus country and province codes, built
 * field by field through Builder or parsed from a hyphen-joined code string. The comparison
 * methods look only at codes and the city, walking country, province, then city in that order, and
 * a level empty on both sides counts as a match for everything below it. toCodeString and
 * Builder.build(String) convert between a Place and its code string, and Parcelable support copies
 * all five fields.
 */
package com.talnero.location.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Place implements Parcelable {

    private static final String SPLIT = "-";

    private String mCountry;
    private String mCountryCode;
    private String mProvince;
    private String mProvinceCode;
    private String mCity;

    private Place() {

    }

    private Place(Builder builder) {
        mCountry = builder.mCountry;
        mCountryCode = builder.mCountryCode;
        mProvince = builder.mProvince;
        mProvinceCode = builder.mProvinceCode;
        mCity = builder.mCity;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every value.
     */
    private Place(Parcel in) {
        mCountry = in.readString();
        mCountryCode = in.readString();
        mProvince = in.readString();
        mProvinceCode = in.readString();
        mCity = in.readString();
    }

    public String getCountry() {
        return mCountry;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getProvinceCode() {
        return mProvinceCode;
    }

    public String getCity() {
        return mCity;
    }

    /**
     * Only the country code is required; names, province code and city may be absent.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(mCountryCode)) {
            return false;
        }
        return true;
    }

    /**
     * Because the parameter type is Place, this overload is chosen only when the argument's static
     * type is Place. At each level, one side empty and the other not gives false, and both empty
     * returns true without checking lower levels, so two places with no province code but
     * different cities count as equal.
     */
    public boolean equals(Place place) {
        if (place == null) {
            return false;
        }

        String[] self = {mCountryCode, mProvinceCode, mCity};
        String[] other = {place.mCountryCode, place.mProvinceCode, place.mCity};
        for (int i = 0; i < self.length; i++) {
            boolean empty0 = TextUtils.isEmpty(self[i]);
            boolean empty1 = TextUtils.isEmpty(other[i]);
            if (empty0 != empty1) {
                return false;
            }
            if (empty0) {
                return true;
            }

            if (!self[i].equals(other[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same walk as equals, limited to the two codes; place must be non-null because its fields are
     * read directly.
     */
    public boolean equalsCountryAndProvince(Place place) {
        String[] self = {mCountryCode, mProvinceCode};
        String[] other = {place.mCountryCode, place.mProvinceCode};
        for (int i = 0; i < self.length; i++) {
            boolean empty0 = TextUtils.isEmpty(self[i]);
            boolean empty1 = TextUtils.isEmpty(other[i]);
            if (empty0 != empty1) {
                return false;
            }
            if (empty0) {
                return true;
            }

            if (!self[i].equals(other[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty own country code gives false even if place's is empty too; place must be non-null.
     */
    public boolean equalsCountry(Place place) {
        if (TextUtils.isEmpty(mCountryCode)) {
            return false;
        }
        return mCountryCode.equals(place.mCountryCode);
    }

    /**
     * Each level is appended only when every level above it is present: country "US", no province
     * code and city "X" give just "US", and with nothing set the result is empty.
     */
    public String toCodeString() {
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(mCountryCode)) {
            sb.append(mCountryCode);
            if (!TextUtils.isEmpty(mProvinceCode)) {
                sb.append(SPLIT);
                sb.append(mProvinceCode);
                if (!TextUtils.isEmpty(mCity)) {
                    sb.append(SPLIT);
                    sb.append(mCity);
                }
            }
        }
        return sb.toString();
    }

    // CREATOR

    public static final Creator<Place> CREATOR = new Creator<Place>() {

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }

        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }
    };

    /**
     * No special objects such as file descriptors are among the written fields.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mCountry);
        parcel.writeString(mCountryCode);
        parcel.writeString(mProvince);
        parcel.writeString(mProvinceCode);
        parcel.writeString(mCity);
    }

    // BUILDER

    public static final class Builder {

        private String mCountry;
        private String mCountryCode;
        private String mProvince;
        private String mProvinceCode;
        private String mCity;

        public Builder() {

        }

        public Builder country(String country) {
            mCountry = country;
            return this;
        }

        public Builder countryCode(String code) {
            mCountryCode = code;
            return this;
        }

        public Builder province(String province) {
            mProvince = province;
            return this;
        }

        public Builder provinceCode(String code) {
            mProvinceCode = code;
            return this;
        }

        public Builder city(String city) {
            mCity = city;
            return this;
        }

        public Place build() {
            return new Place(this);
        }


        /**
         * Inverse of toCodeString: one, two or three parts fill country code, province code and
         * city, and any other count leaves all of them null, as are the names. An empty string
         * splits into one empty part, giving an empty country code that isValid rejects. Codes
         * containing the separator do not round-trip.
         */
        public static Place build(String str) {
            Place place = new Place();
            String[] codes = str.split(SPLIT);
            if (codes != null) {
                if (codes.length == 3) {
                    place.mCountryCode = codes[0];
                    place.mProvinceCode = codes[1];
                    place.mCity = codes[2];
                } else if (codes.length == 2) {
                    place.mCountryCode = codes[0];
                    place.mProvinceCode = codes[1];
                } else if (codes.length == 1) {
                    place.mCountryCode = codes[0];
                }
            }
            return place;
        }
    }
}
