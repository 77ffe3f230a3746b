/*
 * Holds the fields of one timeline row as plain mutable state with no logic of its own. Other code
 * fills it through the setters and reads it back through the getters.
 */
package com.selvebex.blewatch.database;

import java.util.ArrayList;

/**
 * One row of a timeline list. datatype tells the row's kind (see
 * DataBaseUtil.ShapingDayInfos2WeekInfo and CommonUtil.PregnancyDayInfos2WeekInfo); a day row
 * holds that day's records (infos), their total and, for fetal movements, the busiest hours
 * (maxArrayList).
 */
public class DataInfoByDay {
	private int datatype;
	private int uuid;
	private int type;
	private int itimezone;
	private int totleCount;
	private int goalValue;
	private String timeByday;
	private String dateString;
	/**
	 * A new row's lists start empty rather than null, so a row with no records can still be
	 * iterated.
	 */
	private ArrayList<DataInfo> infos = new ArrayList<DataInfo>();
	private ArrayList<DataInfo> maxArrayList = new ArrayList<DataInfo>();

	/**
	 * Leaves datatype at 0 and dateString null until the setters run.
	 */
	public DataInfoByDay() {
	}

	public DataInfoByDay(int datatype, String dateString) {
		this.datatype = datatype;
		this.dateString = dateString;
	}

	public int getDatatype() {
		return datatype;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}

	public int getUuid() {
		return uuid;
	}

	public void setUuid(int uuid) {
		this.uuid = uuid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getItimezone() {
		return itimezone;
	}

	public void setItimezone(int itimezone) {
		this.itimezone = itimezone;
	}

	public int getTotleCount() {
		return totleCount;
	}

	public void setTotleCount(int totleCount) {
		this.totleCount = totleCount;
	}

	public int getGoalValue() {
		return goalValue;
	}

	public void setGoalValue(int goalValue) {
		this.goalValue = goalValue;
	}

	public String getTimeByday() {
		return timeByday;
	}

	public void setTimeByday(String timeByday) {
		this.timeByday = timeByday;
	}

	public String getDateString() {
		return dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}

	public ArrayList<DataInfo> getInfos() {
		return infos;
	}

	/**
	 * Stores the given list itself, so later changes to that list show in this row.
	 */
	public void setInfos(ArrayList<DataInfo> infos) {
		this.infos = infos;
	}

	public ArrayList<DataInfo> getMaxArrayList() {
		return maxArrayList;
	}

	/**
	 * Like setInfos, keeps the caller's list rather than a copy.
	 */
	public void setMaxArrayList(ArrayList<DataInfo> maxArrayList) {
		this.maxArrayList = maxArrayList;
	}
}
