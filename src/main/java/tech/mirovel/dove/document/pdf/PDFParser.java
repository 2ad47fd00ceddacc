/*
 * Splits a PDF file into its indirect objects by scanning a hex copy of the raw bytes for obj and
 * endobj markers, and records each object's number and generation. The constructor does all
 * splitting up front: the list keeps objects in file order, and the map, keyed by buildKey text,
 * serves lookups. getPDFImages picks image objects out by keyword tests and caches them. getRefs
 * follows N G R references transitively through the map, and getAppearanceImage joins the two to
 * find the image an appearance object reaches.
 */
package tech.mirovel.dove.document.pdf;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.util.ParamsEmptyChecker;

/**
 * @Description pdf解析，按对象拆分并提取图片
 **/
public class PDFParser {

	/**
	 * Each tag is kept as hex text so it can be searched for directly in the hex copy of the file
	 * built by the constructor.
	 */
	private static final String TAG_OBJ = HexStringConvert.parseByte2HexStr("obj".getBytes());

	private static final String TAG_ENDOBJ = HexStringConvert.parseByte2HexStr("endobj".getBytes());

	private static final String TAG_LL = HexStringConvert.parseByte2HexStr("<<".getBytes());

	private static final String TAG_RR = HexStringConvert.parseByte2HexStr(">>".getBytes());

	/**
	 * The stream keyword is followed by the TAG_ENTRER byte, so image data begins right after this
	 * combined tag.
	 */
	private static final String TAG_STREAM = HexStringConvert.parseByte2HexStr("stream".getBytes()) + "0A";

	/**
	 * Mirror of TAG_STREAM: image data ends just before the TAG_ENTRER byte in front of endstream.
	 */
	private static final String TAG_ENDSTREAM = "0A" + HexStringConvert.parseByte2HexStr("endstream".getBytes());

	private static final String TAG_ENTRER = "0A";

	private static final String TAG_SPACE = "20";
	
	/**
	 * Cache filled by getPDFImages; it stays empty until a call finds at least one image.
	 */
	private ArrayList<PDFImage> pdfImages = new ArrayList<>();




	/**
	 * One indirect object: raw hex from the line break before its header up to, but not including,
	 * endobj. It also holds the number and generation parsed from that header, both empty text
	 * when the header has no spaces to split on.
	 */
	public static class PDFObj {
		// 原始hex中 obj 对象信息
		private String pdfObjInfoInHex;
		// pdf number
		private String pdfNumber = "";
		// pdf generation
		private String pdfGeneration = "";

		/**
		 * Compares ids only, not content.
		 */
		public boolean isIdEquals(PDFObj pdfObj) {
			if (pdfNumber.equals(pdfObj.pdfNumber) && pdfGeneration.equals(pdfObj.pdfGeneration)) {
				return true;
			}

			return false;
		}

		@Override
		public String toString() {
			return new String(HexStringConvert.parseHexStr2Byte(pdfObjInfoInHex));
		}

		public String getAsciiObjInfo() {
			return new String(HexStringConvert.parseHexStr2Byte(pdfObjInfoInHex));
		}

		public String getPdfObjInfoInHex() {
			return pdfObjInfoInHex;
		}

		public String getPdfNumber() {
			return pdfNumber;
		}

		public String getPdfGeneration() {
			return pdfGeneration;
		}
	}

	/**
	 * An image object plus the hex offsets of its stream data inside the inherited
	 * pdfObjInfoInHex. Its id fields are copied from the object it was found in, so buildKey gives
	 * the same key for both.
	 */
	public final static class PDFImage extends PDFObj {

		private int imageInHexStart;

		private int imageInHexEnd;

		private PDFImage(PDFObj pdfObj, int imageInHexStart, int imageInHexEnd) {
			super.pdfObjInfoInHex = pdfObj.pdfObjInfoInHex;
			super.pdfNumber = pdfObj.pdfNumber;
			super.pdfGeneration = pdfObj.pdfGeneration;

			this.imageInHexStart = imageInHexStart;
			this.imageInHexEnd = imageInHexEnd;
		}

		/**
		 * Offsets count hex characters, so the stream data comes back still hex-encoded.
		 */
		public String getImageInHex() {
			return super.pdfObjInfoInHex.substring(imageInHexStart, imageInHexEnd);
		}
	}

	/**
	 * All objects in file order, including any that share an id.
	 */
	private final List<PDFObj> pdfObjs = new ArrayList<>();

	/**
	 * <code>number+" "+generation</code>
	 */
	private final Map<String, PDFObj> numberAndGen_pdfObj_map = new HashMap<>();

	/**
	 * Reads the whole file and converts it to hex text before any parsing; every later method
	 * works on the objects collected here.
	 */
	public PDFParser(String filePath) throws IOException {
		byte[] datas = Files.readAllBytes(new File(filePath).toPath());

		String hexData = HexStringConvert.parseByte2HexStr(datas);

		int start = -1, end = -1;

		// Each pass takes the next obj marker after the previous endobj, then the first endobj
		// after it. The loop stops when either is missing, so a trailing obj without endobj is
		// dropped.
		while (true) {
			// On the first pass end is -1, so the search begins at offset TAG_ENDOBJ.length()
			// rather than at zero.
			start = hexData.indexOf(TAG_OBJ, end + TAG_ENDOBJ.length() + 1);
			end = hexData.indexOf(TAG_ENDOBJ, start + 1);
			if (start < 0 || end < 0) {
				break;
			}

			// Steps back to the last TAG_ENTRER before obj so the number and generation in front
			// of it are included; if there is none, start stays at the obj marker.
			int hex_0a_index = hexData.lastIndexOf(TAG_ENTRER, start);
			if (hex_0a_index >= 0) {
				start = hex_0a_index;
			}

			PDFObj pdfObj = new PDFObj();
			pdfObj.pdfObjInfoInHex = hexData.substring(start, end);

			// Example: for a line break followed by 12 0 obj, start + 2 skips the break byte. The
			// text up to the first space decodes to 12 and the text between the first and second
			// spaces decodes to 0, giving key 12 0.
			int indexOfFirstSpace = hexData.indexOf(TAG_SPACE, start);
			if(indexOfFirstSpace >= 0) {
				pdfObj.pdfNumber = hexData.substring(start + 2, indexOfFirstSpace);
				pdfObj.pdfNumber = new String(HexStringConvert.parseHexStr2Byte(pdfObj.pdfNumber));
				int indexOfSecondSpace = hexData.indexOf(TAG_SPACE, indexOfFirstSpace + 1);
				if(indexOfSecondSpace >= 0) {
					pdfObj.pdfGeneration = hexData.substring(indexOfFirstSpace + TAG_SPACE.length(), indexOfSecondSpace);
					pdfObj.pdfGeneration = new String(HexStringConvert.parseHexStr2Byte(pdfObj.pdfGeneration));
				}
			}

			pdfObjs.add(pdfObj);
			// A later object with the same id replaces the earlier one in the map, while the list
			// keeps both.
			numberAndGen_pdfObj_map.put(PDFParser.buildKey(pdfObj), pdfObj);
		}
	}

	/**
	 * Synchronized so concurrent first calls do not fill the cache twice. Returns the cached list
	 * itself, which callers share; when no image is found, the scan runs again on every call.
	 */
	public synchronized List<PDFImage> getPDFImages() {
		if(!ParamsEmptyChecker.isEmpty(pdfImages)) {
			return pdfImages;
		}
		
		for (PDFObj pdfObj : pdfObjs) {
			String ascii = pdfObj.toString();
			// An object counts as an image only if its decoded text contains all three words, and
			// it is skipped unless both stream bounds are found.
			if (ascii.contains("Image") && ascii.contains("Width") && ascii.contains("stream")) {
				int indexOfStream = pdfObj.pdfObjInfoInHex.indexOf(TAG_STREAM);
				int indexOfEndtream = pdfObj.pdfObjInfoInHex.indexOf(TAG_ENDSTREAM, indexOfStream + 1);

				if (indexOfStream < 0 || indexOfEndtream < 0) {
					continue;
				}

				// Example: if TAG_STREAM starts at hex offset 100, data starts at 100 plus the
				// tag's length and stops where TAG_ENDSTREAM begins, so neither line break is
				// included.
				int pdfInfoHexStart = indexOfStream + TAG_STREAM.length();
				int pdfInfoHexEnd = indexOfEndtream;
				PDFImage pdfImage = new PDFImage(pdfObj, pdfInfoHexStart, pdfInfoHexEnd);
				pdfImages.add(pdfImage);
			}
		}
		
		return pdfImages;
	}

	/**
	 * Prints each object's decoded text. For objects that pass the same image test as
	 * getPDFImages, it then prints a separator line and the stream data in hex.
	 */
	public void print(PrintStream printStream) {
		for (PDFObj pdfObj : pdfObjs) {
			String ascii = pdfObj.toString();

			printStream.println(ascii);

			if (ascii.contains("Image") && ascii.contains("Width") && ascii.contains("stream")) {
				int indexOfStream = pdfObj.pdfObjInfoInHex.indexOf(TAG_STREAM);
				int indexOfEndtream = pdfObj.pdfObjInfoInHex.indexOf(TAG_ENDSTREAM, indexOfStream + 1);

				if (indexOfStream < 0 || indexOfEndtream < 0) {
					continue;
				}

				printStream.println("===============================================");
				printStream.println(pdfObj.pdfObjInfoInHex.substring(indexOfStream +
						TAG_STREAM.length(), indexOfEndtream));
			}
		}
	}


	/**
	 * Depth-first walk: each reference in the object's decoded text is looked up by its N G key,
	 * added to result and walked in turn. Result doubles as the visited set, so cycles and shared
	 * objects are followed once. Since PDFObj does not override equals, contains compares
	 * identity.
	 */
	private void getRefLazy(PDFObj pdfObj, List<PDFObj> result) {
		String ascii = pdfObj.getAsciiObjInfo();
		List<String> refs = PDFRegularRef.findRefs(ascii);

		for (String ref : refs) {
			PDFObj refObj = numberAndGen_pdfObj_map.get(ref);
			if (result.contains(refObj)) {
				continue;
			}

			// Ids missing from the map are printed to standard output and skipped, once for every
			// time they are met.
			if (refObj == null) {
				System.out.println("ref null:" + ref);
			} else {
				result.add(refObj);
				getRefLazy(refObj, result);
			}
		}
	}

	/**
	 * Returns every object reachable from pdfObj in depth-first discovery order; pdfObj itself
	 * appears only if a cycle leads back to it.
	 */
	public List<PDFObj> getRefs(PDFObj pdfObj) {
		List<PDFObj> refs = new ArrayList<>();
		getRefLazy(pdfObj, refs);

		return refs;
	}

	/**
	 * Builds the N G key used by the map. PDFRegularRef.findRefs returns references in this same
	 * form, which is what lets them be looked up.
	 */
	public static String buildKey(PDFObj pdfObj) {
		return pdfObj.pdfNumber + " " + pdfObj.pdfGeneration;
	}

	public PDFObj getByNumberWithGen(String numberWithGen) {
		return numberAndGen_pdfObj_map.get(numberWithGen);
	}

	/**
	 * 根据appearance获取image
	 */
	public PDFImage getAppearanceImage(String appearanceNumberWithGen) {
		// Returns null when the appearance id is unknown or none of its reachable objects is an
		// image; otherwise it returns the first image met in depth-first order.
		PDFObj ap = getByNumberWithGen(appearanceNumberWithGen);
		if (ap == null) {
			System.err.println("Appearance不存在:" + appearanceNumberWithGen);
			return null;
		}

		// 所有图片对象
		List<PDFImage> images = getPDFImages();
		// Images are keyed the same way as references, so a reachable object can be matched to its
		// image by id.
		Map<String, PDFImage> id_image_map = new HashMap<>();
		for (PDFImage image : images) {
			id_image_map.put(PDFParser.buildKey(image), image);
		}

		// appearance会引用这个图片
		List<PDFObj> refs = getRefs(ap);
		for (PDFObj pdfObj : refs) {
			if (id_image_map.get(PDFParser.buildKey(pdfObj)) != null) {
				return id_image_map.get(PDFParser.buildKey(pdfObj));
			}
		}
		
		return null;
	}

	/**
	 * Manual check: lists image ids, prints the objects reached from two appearance ids with any
	 * matching image data, then times getAppearanceImage for the first.
	 */
	public static void main(String[] args) throws IOException {

		PDFParser pdfParser = new PDFParser("D:\\sign_sha256withrsa.pdf");

		List<PDFImage> images = pdfParser.getPDFImages();
		Map<String, PDFImage> id_image_map = new HashMap<>();
		for (PDFImage image : images) {
			System.out.println("image id:" + image.getPdfNumber() + " " + image.getPdfGeneration());
			System.out.println("");
			System.out.println("");
			System.out.println("");
			id_image_map.put(PDFParser.buildKey(image), image);
		}

		// 测试，找出appearance是否有对应的图片
		PDFObj ap = pdfParser.getByNumberWithGen("48 0");
		List<PDFObj> refs1 = pdfParser.getRefs(ap);
		for (PDFObj pdfObj : refs1) {
			System.out.println("ref:" + pdfObj.pdfNumber);
			if (id_image_map.get(PDFParser.buildKey(pdfObj)) != null) {
				System.out.println("找到了匹配的图片:" + PDFParser.buildKey(pdfObj));
				System.out.println(id_image_map.get(PDFParser.buildKey(pdfObj)).getImageInHex());
			}
		}
		System.out.println("=================");
		// 测试，找出appearance是否有对应的图片
		ap = pdfParser.getByNumberWithGen("57 0");
		List<PDFObj> refs2 = pdfParser.getRefs(ap);
		for (PDFObj pdfObj : refs2) {
			System.out.println("ref:" + pdfObj.pdfNumber);
			if (id_image_map.get(PDFParser.buildKey(pdfObj)) != null) {
				System.out.println("找到了匹配的图片:" + PDFParser.buildKey(pdfObj));
				System.out.println(id_image_map.get(PDFParser.buildKey(pdfObj)).getImageInHex());
			}
		}

		long startTime = System.currentTimeMillis();
		PDFImage image = pdfParser.getAppearanceImage("48 0");
		if (image != null) {
			System.out.println("找到了匹配的图片" + PDFParser.buildKey(image));
			System.out.println(image.getImageInHex());
		}
		long endTime = System.currentTimeMillis();
		System.out.println("buildRef time:" + (endTime - startTime));
	}

}
