/*
 * Holds one user's account record and passes it between Android components as a Parcelable. The
 * record covers login and binding flags, tokens and display names, contact details, the watch
 * serial, targets, a mode and sync timestamps. writeToParcel and CREATOR.createFromParcel must
 * handle values in the identical sequence, because a Parcel stores no field names, and that
 * sequence differs from the field declaration order. 27 of the 28 fields travel through the
 * parcel; lbasedue_sync_time does not, so a rebuilt copy holds it at 0. Everything else is plain
 * getters and setters with no validation.
 */
package com.selvebex.blewatch.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No constructor is declared, so the implicit no-argument one leaves every String null and every
 * number 0 until a setter or the parcel fills them. CREATOR relies on that constructor.
 */
public class UserInfo implements Parcelable{
    private int iadding_id;
    private String cadding_token;

    private String cweibo_token;
    private String cqq_token;
    private String cbaidu_token;
    private String cweixin_token;
    private String cnickname;
    
    private String cphone;
    private String cemail;
    private String cweiboname;
    private String cqqname;
    private String cbaiduname;
    private String cweixinname;
    private String cwatch_sn;
    /**
     * These flags are ints moved with writeInt and readInt, so any value passes through the parcel
     * unchanged; nothing here limits them to particular values.
     */
    private int islogin;
    private int isweibo_bind;
    private int isqq_bind;
    private int isbaidu_bind;
    private int isweixin_bind;
    private int target_valiue;
    private int diet_target;
    private int duedate_target;
    private String duedate;
    /**
     * Three of the four sync times are parceled with writeLong; lbasedue_sync_time is reachable
     * only through its getter and setter.
     */
    private long lsport_sync_time;
    private long lduedate_sync_time;
    private long lgoal_sync_time;
    private long lbasedue_sync_time;
    private int imode;

    public String getCwatch_sn() {
        return cwatch_sn;
    }

    public void setCwatch_sn(String cwatch_sn) {
        this.cwatch_sn = cwatch_sn;
    }

    public int getDiet_target() {
        return diet_target;
    }

    public void setDiet_target(int diet_target) {
        this.diet_target = diet_target;
    }

    public int getDuedate_target() {
        return duedate_target;
    }

    public void setDuedate_target(int duedate_target) {
        this.duedate_target = duedate_target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iadding_id);
        dest.writeString(cadding_token);
        dest.writeString(cweibo_token);
        dest.writeString(cqq_token);
        dest.writeString(cbaidu_token);
        dest.writeString(cweixin_token);
        dest.writeString(cnickname);
        dest.writeString(cphone);
        dest.writeString(cemail);
        dest.writeString(cweiboname);
        dest.writeString(cqqname);
        dest.writeString(cbaiduname);
        dest.writeString(cweixinname);
        dest.writeInt(islogin);
        dest.writeInt(isweibo_bind);
        dest.writeInt(isqq_bind);
        dest.writeInt(isbaidu_bind);
        dest.writeInt(isweixin_bind);
        dest.writeInt(target_valiue);
        // duedate and cwatch_sn are written after target_valiue rather than where they are
        // declared, and the reader mirrors this position.
        dest.writeString(duedate);
        dest.writeString(cwatch_sn);
        dest.writeInt(diet_target);
        dest.writeInt(duedate_target);
        dest.writeLong(lsport_sync_time);
        dest.writeLong(lduedate_sync_time);
        // imode sits between the two long sync times, and lgoal_sync_time comes last.
        dest.writeInt(imode);
        dest.writeLong(lgoal_sync_time);
    }
    
    /**
     * Android looks up this public static field by name to rebuild UserInfo objects from a Parcel.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Creator<UserInfo>() {

        @Override
        public UserInfo[] newArray(int size) {
            // Returns an array of nulls of the requested length, as the Parcelable contract
            // expects for typed array reads.
            return new UserInfo[size];
        }

        @Override
        public UserInfo createFromParcel(Parcel in) {
            // This anonymous class is nested in UserInfo, so it can assign the private fields
            // directly after using the no-argument constructor.
            UserInfo dataInfo = new UserInfo();
            // Reads must follow the write order exactly: one int, twelve Strings, six ints, two
            // Strings, two ints, two longs, one int, one long.
            dataInfo.iadding_id = in.readInt();
            dataInfo.cadding_token = in.readString();
            dataInfo.cweibo_token = in.readString();
            dataInfo.cqq_token = in.readString();
            dataInfo.cbaidu_token = in.readString();
            dataInfo.cweixin_token = in.readString();
            dataInfo.cnickname = in.readString();
            dataInfo.cphone = in.readString();
            dataInfo.cemail = in.readString();
            dataInfo.cweiboname = in.readString();
            dataInfo.cqqname = in.readString();
            dataInfo.cbaiduname = in.readString();
            dataInfo.cweixinname = in.readString();
            dataInfo.islogin = in.readInt();
            dataInfo.isweibo_bind = in.readInt();
            dataInfo.isqq_bind = in.readInt();
            dataInfo.isbaidu_bind = in.readInt();
            dataInfo.isweixin_bind = in.readInt();
            dataInfo.target_valiue = in.readInt();
            dataInfo.duedate = in.readString();
            dataInfo.cwatch_sn = in.readString();
            dataInfo.diet_target = in.readInt();
            dataInfo.duedate_target = in.readInt();
            dataInfo.lsport_sync_time = in.readLong();
            dataInfo.lduedate_sync_time = in.readLong();
            dataInfo.imode = in.readInt();
            dataInfo.lgoal_sync_time = in.readLong();
            return dataInfo;
        }
    };
    
    public int getIadding_id() {
        return iadding_id;
    }

    public void setIadding_id(int iadding_id) {
        this.iadding_id = iadding_id;
    }

    public String getCadding_token() {
        return cadding_token;
    }

    public void setCadding_token(String cadding_token) {
        this.cadding_token = cadding_token;
    }

    public String getCweibo_token() {
        return cweibo_token;
    }

    public void setCweibo_token(String cweibo_token) {
        this.cweibo_token = cweibo_token;
    }

    public String getCqq_token() {
        return cqq_token;
    }

    public void setCqq_token(String cqq_token) {
        this.cqq_token = cqq_token;
    }

    public String getCbaidu_token() {
        return cbaidu_token;
    }

    public void setCbaidu_token(String cbaidu_token) {
        this.cbaidu_token = cbaidu_token;
    }

    public String getCnickname() {
        return cnickname;
    }

    public void setCnickname(String cnickname) {
        this.cnickname = cnickname;
    }

    public String getCphone() {
        return cphone;
    }

    public void setCphone(String cphone) {
        this.cphone = cphone;
    }

    public String getCemail() {
        return cemail;
    }

    public void setCemail(String cemail) {
        this.cemail = cemail;
    }

    public String getCweiboname() {
        return cweiboname;
    }

    public void setCweiboname(String cweiboname) {
        this.cweiboname = cweiboname;
    }

    public String getCqqname() {
        return cqqname;
    }

    public void setCqqname(String cqqname) {
        this.cqqname = cqqname;
    }

    public String getCbaiduname() {
        return cbaiduname;
    }

    public void setCbaiduname(String cbaiduname) {
        this.cbaiduname = cbaiduname;
    }

    public int getIslogin() {
        return islogin;
    }

    public void setIslogin(int islogin) {
        this.islogin = islogin;
    }

    public int getIsweibo_bind() {
        return isweibo_bind;
    }

    public void setIsweibo_bind(int isweibo_bind) {
        this.isweibo_bind = isweibo_bind;
    }

    public int getIsqq_bind() {
        return isqq_bind;
    }

    public void setIsqq_bind(int isqq_bind) {
        this.isqq_bind = isqq_bind;
    }

    public int getIsbaidu_bind() {
        return isbaidu_bind;
    }

    public void setIsbaidu_bind(int isbaidu_bind) {
        this.isbaidu_bind = isbaidu_bind;
    }

    public String getDuedate() {
        // Maps a null duedate to an empty String, so callers can use String methods without a null
        // check. The field and the parcel still hold null, and toString prints null.
        return duedate == null ? "" : duedate;
    }

    public void setDuedate(String duedate) {
        this.duedate = duedate;
    }

    public int getTarget_valiue() {
        return target_valiue;
    }

    public void setTarget_valiue(int target_valiue) {
        this.target_valiue = target_valiue;
    }

    @Override
    public String toString() {
        // Lists only part of the state. The cweixin fields, watch serial, diet and due-date
        // targets, mode and all sync times are left out.
        return "UserInfo [iadding_id=" + iadding_id + ", cadding_token=" + cadding_token + ", cweibo_token="
                + cweibo_token + ", cqq_token=" + cqq_token + ", cbaidu_token=" + cbaidu_token + ", cnickname="
                + cnickname + ", cphone=" + cphone + ", cemail=" + cemail + ", cweiboname=" + cweiboname + ", cqqname="
                + cqqname + ", cbaiduname=" + cbaiduname + ", islogin=" + islogin + ", isweibo_bind=" + isweibo_bind
                + ", isqq_bind=" + isqq_bind + ", isbaidu_bind=" + isbaidu_bind + ", target_valiue=" + target_valiue
                + ", duedate=" + duedate + "]";
    }

    public long getLsport_sync_time() {
        return lsport_sync_time;
    }

    public void setLsport_sync_time(long lsport_sync_time) {
        this.lsport_sync_time = lsport_sync_time;
    }

    public long getLduedate_sync_time() {
        return lduedate_sync_time;
    }

    public void setLduedate_sync_time(long setlduedate_sync_time) {
        lduedate_sync_time = setlduedate_sync_time;
    }

    public long getLbasedue_sync_time() {
        return lbasedue_sync_time;
    }

    public void setLbasedue_sync_time(long lbasedue_sync_time) {
        this.lbasedue_sync_time = lbasedue_sync_time;
    }

	public int getImode() {
		return imode;
	}

	public void setImode(int imode) {
		this.imode = imode;
	}

    public long getLgoal_sync_time() {
        return lgoal_sync_time;
    }

    public void setLgoal_sync_time(long lgoal_sync_time) {
        this.lgoal_sync_time = lgoal_sync_time;
    }

    public String getCweixin_token() {
        return cweixin_token;
    }

    public void setCweixin_token(String cweixin_token) {
        this.cweixin_token = cweixin_token;
    }

    public String getCweixinname() {
        return cweixinname;
    }

    public void setCweixinname(String cweixinname) {
        this.cweixinname = cweixinname;
    }

    public int getIsweixin_bind() {
        return isweixin_bind;
    }

    public void setIsweixin_bind(int isweixin_bind) {
        this.isweixin_bind = isweixin_bind;
    }
}
