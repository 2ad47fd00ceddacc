/*
 * Flags a password as weak when every character is the same, or when each character's code is
 * exactly one more, or one less, than the one before. The three checks are independent, and any
 * single match counts.
 */
package tech.mirovel.dove.security;

public class WeakPasswordChecker {

	/**
	 * 检测是否为弱密码
	 * 
	 * 当密码的字符全部相同、逐个递增或逐个递减时，认定为弱密码
	 * 
	 * @param passpord
	 * @return
	 */
	public static boolean IsWeakPasswordForValidation(String passpord) {
		boolean val = false;
		if (IsSameNum(passpord) || IsAddNum(passpord) || IsSubtractionNum(passpord)) {
			val = true;
		}
		return val;
	}

	// 相同数字
	public static boolean IsSameNum(String str) {
		// An empty string is not weak, but any single character passes all three checks. A null
		// argument throws NullPointerException.
		if (str.length() == 0) {
			return false;
		}
		char num = str.charAt(0);
		for (int i = 0; i < str.length(); i++) {
			if (i > 0) {

				if (num != str.charAt(i)) {
					return false;
				}
			}
		}
		return true;
	}

	// 递增数字
	public static boolean IsAddNum(String str) {
		if (str.length() == 0) {
			return false;
		}
		int num = str.charAt(0);
		for (int i = 0; i < str.length(); i++) {
			if (i > 0) {
				num += 1;
				// The check compares char codes, not digit values, so "abcd" and "789:" also count
				// as ascending.
				if (str.charAt(i) != num) {
					return false;
				}
			}
		}
		return true;
	}

	// 递减数字
	public static boolean IsSubtractionNum(String str) {
		if (str.length() == 0) {
			return false;
		}
		int num = str.charAt(0);
		for (int i = 0; i < str.length(); i++) {
			if (i > 0) {
				num -= 1;
				if (str.charAt(i) != num) {
					return false;
				}
			}
		}
		return true;
	}

}
