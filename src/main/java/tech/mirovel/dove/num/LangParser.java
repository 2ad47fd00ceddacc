/*
 * Parses a decimal Integer, yielding null rather than an exception on bad input.
 */
package tech.mirovel.dove.num;

public final class LangParser {
	public static Integer parserIntegerFromStr(String str){
		try {
			return Integer.parseInt(str);
		} catch (Exception e) {
			return null;
		}
	}

}
