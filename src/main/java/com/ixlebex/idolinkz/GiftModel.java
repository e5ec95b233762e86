package com.ixlebex.idolinkz;

import android.os.Parcel;
import android.os.Parcelable;

public class GiftModel implements Parcelable {
    private String giftID;
    private String giftName;
    private String giftImage;
    private String giftURL;
    private String giftCategory;
    private String giftCategoryId;
    private double giftPrice;

    public GiftModel() {
    }

    public GiftModel(String imageUrl, String name, double price) {
        this.giftImage = imageUrl;
        this.giftName = name;
        this.giftPrice = price;
    }

    protected GiftModel(Parcel in) {
        giftID = in.readString();
        giftName = in.readString();
        giftImage = in.readString();
        giftURL = in.readString();
        giftCategory = in.readString();
        giftCategoryId = in.readString();
        giftPrice = in.readDouble();
    }

    public static final Creator<GiftModel> CREATOR = new Creator<GiftModel>() {
        @Override
        public GiftModel createFromParcel(Parcel in) {
            return new GiftModel(in);
        }

        @Override
        public GiftModel[] newArray(int size) {
            return new GiftModel[size];
        }
    };

    public String getGiftID() {
        return giftID;
    }

    public void setGiftID(String giftID) {
        this.giftID = giftID;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public String getGiftImage() {
        return giftImage;
    }

    public String getGiftURL() {
        return giftURL;
    }

    public void setGiftURL(String giftURL) {
        this.giftURL = giftURL;
    }

    public void setGiftCategory(String giftCategory) {
        this.giftCategory = giftCategory;
    }

    public String getGiftCategoryId() {
        return giftCategoryId;
    }

    public void setGiftCategoryId(String giftCategoryId) {
        this.giftCategoryId = giftCategoryId;
    }

    public double getGiftPrice() {
        return giftPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(giftID);
        dest.writeString(giftName);
        dest.writeString(giftImage);
        dest.writeString(giftURL);
        dest.writeString(giftCategory);
        dest.writeString(giftCategoryId);
        dest.writeDouble(giftPrice);
    }
}
