package com.selvebex.blewatch.database;

/**
 * A week row of the sport timeline: the week summary card (datatype 3: MM.dd labels of the seven
 * days and their counts) or the target card (datatype 2: the week's goal and whether it was set).
 */
public class DataInfoByWeek extends DataInfoByDay {
	private String timeBucket;
	private String[] times;
	private int[] counts;
	private int isAleardySet;

	public DataInfoByWeek(int datatype, String dateString) {
		super(datatype, dateString);
	}

	public String getTimeBucket() {
		return timeBucket;
	}

	public void setTimeBucket(String timeBucket) {
		this.timeBucket = timeBucket;
	}

	public String[] getTimes() {
		return times;
	}

	public void setTimes(String[] times) {
		this.times = times;
	}

	public int[] getCounts() {
		return counts;
	}

	public void setCounts(int[] counts) {
		this.counts = counts;
	}

	public int getIsAleardySet() {
		return isAleardySet;
	}

	public void setIsAleardySet(int isAleardySet) {
		this.isAleardySet = isAleardySet;
	}
}
