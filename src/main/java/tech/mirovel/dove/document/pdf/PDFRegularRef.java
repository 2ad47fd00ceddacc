/*
 * Finds indirect references of the form N G R in PDF object text and returns each one as the N G
 * key PDFParser uses for lookups.
 */
package tech.mirovel.dove.document.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFRegularRef {

	private static final Pattern pattern = Pattern.compile("(\\d{1,} \\d{1,} R)");

	/**
	 * Each match is digits, a space, digits, a space and R; dropping the last two characters
	 * removes the space and R, so 5 0 R yields 5 0. Duplicates are kept in the order found.
	 */
	public static List<String> findRefs(String input) {
		List<String> results = new ArrayList<>();
		Matcher matcher = pattern.matcher(input);
		while (matcher.find()) {
			String ref = matcher.group(1);

			results.add(ref.substring(0, ref.length() - 2));
		}

		return results;
	}

	public static void main(String agrs[]) {
		// 测试
		String str = "<</Type/Page/Parent 2 0 R/Resources<</Font<</F1 5 0 R/F2 12 0 R>>/ExtGState<</GS10 10 0 R/GS11 11 0 R>>/ProcSet[/PDF/Text/ImageB/ImageC/ImageI]>>/MediaBox[0 0 595.32 841.92]/Contents 4 0 R/Group<</Type/Group/S/Transparency/CS/DeviceRGB>>/Tabs/S/StructParents 0/Annots[49 0 R 58 0 R]>>";
		String reg = "(\\d{1,} \\d{1,} R)";

		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(str);

		while (matcher.find()) {
			System.out.println(matcher.group(1));
		}
	}
}
