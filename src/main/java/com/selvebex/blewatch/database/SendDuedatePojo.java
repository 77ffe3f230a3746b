package com.selvebex.blewatch.database;

/**
 * One entry of a sync upload: the hour (seconds) and the value summed for it.
 */
public class SendDuedatePojo {
	private String hour;
	private String data;

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
