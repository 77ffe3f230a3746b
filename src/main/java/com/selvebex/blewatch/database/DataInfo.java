package com.selvebex.blewatch.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One record of the datainfo table: a count (ivalue) of type itype (1 fetal movement, 2 sport) at
 * ltime ("yyyy-MM-dd HH:mm:ss") for the user iadding_id. Parcelable, so that lists of records
 * travel in intents as "infos" and "max".
 */
public class DataInfo implements Parcelable {
	private int iadding_id;
	private int itype;
	private int ivalue;
	private int itimezone;
	private String ltime;

	public DataInfo() {
	}

	public DataInfo(int iadding_id, int itype, int ivalue, int itimezone, String ltime) {
		this.iadding_id = iadding_id;
		this.itype = itype;
		this.ivalue = ivalue;
		this.itimezone = itimezone;
		this.ltime = ltime;
	}

	public int getIadding_id() {
		return iadding_id;
	}

	public void setIadding_id(int iadding_id) {
		this.iadding_id = iadding_id;
	}

	public int getItype() {
		return itype;
	}

	public void setItype(int itype) {
		this.itype = itype;
	}

	public int getIvalue() {
		return ivalue;
	}

	public void setIvalue(int ivalue) {
		this.ivalue = ivalue;
	}

	public int getItimezone() {
		return itimezone;
	}

	public void setItimezone(int itimezone) {
		this.itimezone = itimezone;
	}

	public String getLtime() {
		return ltime;
	}

	public void setLtime(String ltime) {
		this.ltime = ltime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(iadding_id);
		dest.writeInt(itype);
		dest.writeInt(ivalue);
		dest.writeInt(itimezone);
		dest.writeString(ltime);
	}

	public static final Parcelable.Creator<DataInfo> CREATOR = new Creator<DataInfo>() {

		@Override
		public DataInfo[] newArray(int size) {
			return new DataInfo[size];
		}

		@Override
		public DataInfo createFromParcel(Parcel in) {
			return new DataInfo(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readString());
		}
	};
}
