/*
 * Takes one Calendar reading in the default time zone when constructed and serves its date and
 * time fields, so every getter on an instance describes the same moment.
 */
package jp.eldeza.apli.didyoutakemedicine;

import java.util.Calendar;

public class OneTime {
	private Calendar cal = null;
	public OneTime(){
		this.cal = Calendar.getInstance();
	}
	public int getYear(){
		return this.cal.get(Calendar.YEAR);
	}
	public int getMonth(){
		// Calendar months count from 0, so January is returned as 1.
		return this.cal.get(Calendar.MONTH)+1;
	}
	public int getDay(){
		return this.cal.get(Calendar.DAY_OF_MONTH);
	}
	public String getYoubi(){
		return getYoubiString(this.cal.get(Calendar.DAY_OF_WEEK));
	}
	public int getHour(){
		return this.cal.get(Calendar.HOUR_OF_DAY);
	}
	public int getMinute(){
		return this.cal.get(Calendar.MINUTE);
	}
	public int getSecond(){
		return this.cal.get(Calendar.SECOND);
	}
	/**
	 * Maps Calendar's DAY_OF_WEEK, from 1 for Sunday to 7 for Saturday, to a one-character day
	 * name. Any other value returns null.
	 */
	public String getYoubiString(int youbi){
		String _youbi=null;
		switch(youbi){
			case 2:
				_youbi = "月";
				break;
			case 3:
				_youbi = "火";
				break;
			case 4:
				_youbi = "水";
				break;
			case 5:
				_youbi = "木";
				break;
			case 6:
				_youbi = "金";
				break;
			case 7:
				_youbi = "土";
				break;
			case 1:
				_youbi = "日";
				break;
		}
		return _youbi;
	}
}
