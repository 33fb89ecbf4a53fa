/*
 * Holds one saved address (two int ids, four text parts and a radio-selection int) and lets
 * Android pass it between components inside a Parcel. writeToParcel writes all seven fields in a
 * fixed order, and the private Parcel constructor, reached through CREATOR, reads them back in
 * that same order, so the two must always change together.
 */
package in.melvarel;

import android.os.Parcel;
import android.os.Parcelable;

public class Address implements Parcelable {
	
	int id;
	int userId;
	String fullAddress;
	String landmark;
	String locality;
	String addressType;
	int radioSelect;
	
	public Address(){
		
	}

	/**
	 * Sets only the text fields; id, userId and radioSelect keep their default of 0.
	 */
	public Address(String fullAddress, String landmark, String locality,
			String addressType) {
		super();
		this.fullAddress = fullAddress;
		this.landmark = landmark;
		this.locality = locality;
		this.addressType = addressType;
	}

	public Address(int id, int userId, String fullAddress, String landmark,
			String locality, String addressType) {
		super();
		this.id = id;
		this.userId = userId;
		this.fullAddress = fullAddress;
		this.landmark = landmark;
		this.locality = locality;
		this.addressType = addressType;
		this.radioSelect = radioSelect;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public void setLandmark(String landmark) {
		this.landmark = landmark;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public void setAddressType(String addressType) {
		this.addressType = addressType;
	}

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public String getFullAddress() {
		return fullAddress;
	}

	public String getLandmark() {
		return landmark;
	}

	public String getLocality() {
		return locality;
	}

	public String getAddressType() {
		return addressType;
	}
	
	public int getRadioSelect() {
		return radioSelect;
	}

	public void setRadioSelect(int radioSelect) {
		this.radioSelect = radioSelect;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is int, int, four strings, int; the Parcel constructor reads in exactly this
		// order.
		dest.writeInt(id);
		dest.writeInt(userId);
		dest.writeString(fullAddress);
		dest.writeString(landmark);
		dest.writeString(locality);
		dest.writeString(addressType);
		dest.writeInt(radioSelect);
	}
	
	/**
	 * Android looks up this static CREATOR to rebuild Address objects; newArray returns an array
	 * of the given size filled with nulls.
	 */
	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }
        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
    /**
     * Reads in write order; swapping two reads would silently move values between fields, such as
     * landmark ending up in fullAddress.
     */
    private Address(Parcel in) {
        id = in.readInt();
        userId = in.readInt();
        fullAddress = in.readString();
        landmark = in.readString();
        locality = in.readString();
        addressType = in.readString();
        radioSelect = in.readInt();
       
    }
	
}
