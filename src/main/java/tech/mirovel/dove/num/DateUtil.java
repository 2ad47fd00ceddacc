/*
 * Static helpers that reduce epoch-millisecond timestamps to whole day or minute counts, and
 * format a millisecond duration as a zero-padded minutes:seconds string.
 */
package tech.mirovel.dove.num;

import java.util.Date;

import tech.mirovel.dove.log.CLog;

public final class DateUtil {
	private static int DAY_IN_MILLS = 60 * 60 * 24 * 1000;
	
	public static long getDay(long timeInMills){
		return timeInMills / DAY_IN_MILLS;
	}
	
	public static int getDayDiff(long one,long two){
		long big = 0l,small = 0l;
		if(one > two){
			big = one;
			small = two;
		}else{
			big = two;
			small = one;
		}
		// Both values are cut down to whole epoch days before subtracting, so 23:59 and 00:01 of
		// the next UTC day differ by 1. Swapping the arguments gives the same result.
		return (int)(big/DAY_IN_MILLS - small / DAY_IN_MILLS); 
		
	}
	
	public static long getMinute(Date recvTime) {
		long tmp = 0;
		try {
			tmp = recvTime.getTime()/(1000*60);
		} catch (Exception e) {
			// A null date ends up here and the method returns 0.
			CLog.e("getMinute", e.getMessage(), e);
		}
		return tmp;
	}

	/**
	 * @param duration  milliseconds
	 */
	public static String getMinuteSecond(int duration) {
		// Example: 125000 ms is 125 s, which gives "02:05". Minutes are not capped, so 6000000 ms
		// gives "100:00".
		int second = duration / 1000;
		int secondLeft = second % 60;
		int min = second / 60;
		StringBuilder sb = new StringBuilder();
		if(min < 10){
			sb.append("0");
		}
		sb.append(min).append(":");
		if(secondLeft < 10){
			sb.append("0");
		}
		sb.append(secondLeft);
		return sb.toString();
	}
}
