package tech.mirovel.dove.num;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * 格式化数字
 *
 *
 */
public class NumberFormater {

	/**
	 * 格式化 将 double 类型的数据 转换成 1,234,567,891.02 的数据类型
	 *
	 * @param num
	 * @return 1,234,567,891.02
	 */
	public static String format(double    num) {
		DecimalFormat decimalFormat = new DecimalFormat(",###.##");
		return decimalFormat.format(num);
	}

	/**
	 * 格式化 将 int 类型的数据 转换成 1,234,567,891 的数据类型
	 *
	 * @param num
	 * @return 1,234,567,891
	 */
	public static String format(int num) {
		DecimalFormat decimalFormat = new DecimalFormat(",###.##");
		return decimalFormat.format(num);
	}


	/**
	 * 格式化距离单位为 公里 (km)
	 * 如果没有超过1000 m 则单位为 m
	 *
	 * @param meter 以米为单位的数据
	 * @return 带单位的字符串
	 */
	public static String distanceFormat(int meter) {
		StringBuilder sb = new StringBuilder();
		double distenct;
		String unit;
		if (meter > 1000) {
			int tmp = meter / 10;
			distenct = tmp / 100.0;
			unit = "km";
		} else {
			distenct = meter;
			unit = "m";
		}

		sb.setLength(0);
		sb.append(format(distenct)).append(unit);
		return sb.toString();
	}

	/**
	 * 封装转换成int
	 * @param intStr
	 * @param defaultValue
	 * @return
	 */
	public static int parseInt(String intStr, int defaultValue) {
		try {
			return Integer.parseInt(intStr);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * 封装的double转换
	 * @param doubleStr
	 * @param defaultValue
	 * @return
	 */
	public static double parseDouble(String doubleStr, double defaultValue) {
		try {
			return Double.parseDouble(doubleStr);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * double 转百分数
	 *
	 * @param doubleValue
	 * @return
	 */
	public static String parseDoubleToPercent(double doubleValue) {
		try {
			NumberFormat fmt = NumberFormat.getPercentInstance();
			fmt.setMaximumFractionDigits(2);
			return fmt.format(doubleValue);
		} catch (Exception e) {
			return String.valueOf(doubleValue);
		}

	}

	/**
	 * string 转百分数
	 * @param doubleValue    double 值字符串
	 * @return
	 */
	public static String parseDoubleToPercent(String doubleValue) {
		try {
			String dValue = doubleValue;
			if(doubleValue.length() > 5){
				dValue = doubleValue.substring(0, 5);
			}
			return parseDoubleToPercent(parseDouble(doubleValue, 0.d));
		} catch (Exception e) {
			return String.valueOf(doubleValue);
		}

	}

}
