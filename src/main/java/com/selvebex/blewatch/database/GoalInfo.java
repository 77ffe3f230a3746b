package com.selvebex.blewatch.database;

/**
 * One row of the goalinfo table: a user's sport and pregnancy goals for the week starting at
 * starttime (that week's Monday).
 */
public class GoalInfo {
	private Integer iadding_id;
	private Integer fitnessgoal;
	private Integer pregnantgoal;
	private String starttime;

	public Integer getIadding_id() {
		return iadding_id;
	}

	public void setIadding_id(Integer iadding_id) {
		this.iadding_id = iadding_id;
	}

	public Integer getfitnessgoal() {
		return fitnessgoal;
	}

	public void setfitnessgoal(Integer fitnessgoal) {
		this.fitnessgoal = fitnessgoal;
	}

	public Integer getpregnantgoal() {
		return pregnantgoal;
	}

	public void setpregnantgoal(Integer pregnantgoal) {
		this.pregnantgoal = pregnantgoal;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}
}
