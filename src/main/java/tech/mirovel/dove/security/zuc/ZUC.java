/*
 * Generates a keystream of 32-bit words from a 16-byte key and a 16-byte iv. Its state is sixteen
 * 31-bit LFSR cells, two 32-bit registers R1 and R2, and the byte tables S0 and S1. Callers must
 * run procInit first, then procWorkStep1 exactly once, then procWorkStep2 once per output word.
 * Each round extracts four words X from the cells by bit reconstruction, passes three of them to
 * F, which returns a word and replaces R1 and R2, and then advances the LFSR. During
 * initialisation F's output is fed back into the LFSR; in the working phase it is XORed with X[3]
 * to form output.
 */
package tech.mirovel.dove.security.zuc;

import java.nio.ByteBuffer;

import tech.mirovel.dove.security.HexStringConvert;
import tech.mirovel.dove.num.ByteUtil;
import tech.mirovel.dove.num.Ints;

public class ZUC {
	// S盒，16x16 字节
	private static final byte[][] S0 = new byte[16][];
	private static final byte[][] S1 = new byte[16][];
	static {
		// Rows are parsed from hex once, at class load, before any instance can use them.
		S0[0] = HexStringConvert.parseHexStr2Byte("3E725B47CAE0003304D1549809B96DCB");
		S0[1] = HexStringConvert.parseHexStr2Byte("7B1BF932AF9D6AA5B82DFC1D08530390");
		S0[2] = HexStringConvert.parseHexStr2Byte("4D4E8499E4CED991DDB685488B296EAC");
		S0[3] = HexStringConvert.parseHexStr2Byte("CDC1F81E734369C6B5BDFD396320D438");
		S0[4] = HexStringConvert.parseHexStr2Byte("767DB2A7CFED57C5F32CBB142106559B");
		S0[5] = HexStringConvert.parseHexStr2Byte("E3EF5E314F7F5AA40D8251495FBA581C");
		S0[6] = HexStringConvert.parseHexStr2Byte("4A16D517A892241F8CFFD8AE2E01D3AD");
		S0[7] = HexStringConvert.parseHexStr2Byte("3B4BDA46EBC9DE9A8F87D73A806F2FC8");
		S0[8] = HexStringConvert.parseHexStr2Byte("B1B437F70A2213287CCC3C89C7C39656");
		S0[9] = HexStringConvert.parseHexStr2Byte("07BF7EF00B2B975235417961A64C10FE");
		S0[10] = HexStringConvert.parseHexStr2Byte("BC2695888AB0A3FBC01894F2E1E5E95D");
		S0[11] = HexStringConvert.parseHexStr2Byte("D0DC1166645CEC59427512F5749CAA23");
		S0[12] = HexStringConvert.parseHexStr2Byte("0E86ABBE2A02E767E644A26CC2939FF1");
		S0[13] = HexStringConvert.parseHexStr2Byte("F6FA36D250689E6271153DD640C4E20F");
		S0[14] = HexStringConvert.parseHexStr2Byte("8E83776B25053F0C30EA70B7A1E8A965");
		S0[15] = HexStringConvert.parseHexStr2Byte("8D271ADB81B3A0F4457A19DFEE783460");

		S1[0] = HexStringConvert.parseHexStr2Byte("55C263713BC847869F3CDA5B29AAFD77");
		S1[1] = HexStringConvert.parseHexStr2Byte("8CC5940CA61A1300E3A8167240F9F842");
		S1[2] = HexStringConvert.parseHexStr2Byte("4426689681D9453E1076C6A78B3943E1");
		S1[3] = HexStringConvert.parseHexStr2Byte("3AB5562AC06DB3052266BFDC0BFA6248");
		S1[4] = HexStringConvert.parseHexStr2Byte("DD20110636C9C1CFF62752BB69F5D487");
		S1[5] = HexStringConvert.parseHexStr2Byte("7F844CD29C57A4BC4F9ADFFED68D7AEB");
		S1[6] = HexStringConvert.parseHexStr2Byte("2B53D85CA11417FB23D57D3067730809");
		S1[7] = HexStringConvert.parseHexStr2Byte("EEB7703F61B2198E4EE54B938F5DDBA9");
		S1[8] = HexStringConvert.parseHexStr2Byte("ADF1AE2ECB0DFCF42D466E1D97E8D1E9");
		S1[9] = HexStringConvert.parseHexStr2Byte("4D37A5755E839EAB829DB91CE0CD4989");
		S1[10] = HexStringConvert.parseHexStr2Byte("01B6BD5824A25F387899159050B895E4");
		S1[11] = HexStringConvert.parseHexStr2Byte("D091C7CEED0FB46FA0CCF0024A79C3DE");
		S1[12] = HexStringConvert.parseHexStr2Byte("A3EFEA51E66B18EC1B2C80F774E7FF21");
		S1[13] = HexStringConvert.parseHexStr2Byte("5A6A541E41319235C433070ABA7E0E34");
		S1[14] = HexStringConvert.parseHexStr2Byte("88B1987CF33D606C7BCAD31F32650428");
		S1[15] = HexStringConvert.parseHexStr2Byte("64BE859B2F598AD7B025ACAF1203E2F2");
	}

	// 15 bit 常量串 d0~d15
	private static final String[] D = { "100010011010111", "010011010111100", "110001001101011", "001001101011110",
			"101011110001001", "011010111100010", "111000100110101", "000100110101111", "100110101111000",
			"010111100010011", "110101111000100", "001101011110001", "101111000100110", "011110001001101",
			"111100010011010", "100011110101100" };

	// 31个bit位[s0~s15]
	private final int[] s = new int[16];
	// 32个bit位的数组x[0~3]
	private final int[] X = new int[4];
	// 32个bit位的R1&R2
	private int R1,R2;

	/** 2^31 - 1次方 */
	public static final int TWOS_31TIMES_MINUS_1 = (int) (power(2, 31) - 1);
	/** 2^32次方 */
	public static final long TWOS_32TIMES = power(2, 32);
	/** 2^15次方 */
	public static final long TWOS_15TIMES = power(2, 15);
	/** 2^17次方 */
	public static final long TWOS_17TIMES = power(2, 17);
	/** 2^21次方 */
	public static final long TWOS_21TIMES = power(2, 21);
	/** 2^20次方 */
	public static final long TWOS_20TIMES = power(2, 20);
	/** 2^8次方 */
	public static final long TWOS_8TIMES = power(2, 8);
	/*
	 * 位重组就是从s15,s14,s11,s9,s7,s5,s2,和s0中抽取32个bit位的数据。所有8个整数的bit为序号0要被丢掉
	 */
	/**
	 * 位重组，如 X0 = S15的L15〜L30 || S14的L0〜L15
	 */
	private void BitReconstruction() {
		// Each X word joins two 16-bit halves. high16Of31 supplies bits 30..15 of a 31-bit cell
		// and low16 supplies bits 15..0. X[3] is only read in procWorkStep2.
		X[0] = reconstruction(high16Of31(s[15]), low16(s[14]));
		X[1] = reconstruction(low16(s[11]), high16Of31(s[9]));
		X[2] = reconstruction(low16(s[7]), high16Of31(s[5]));
		X[3] = reconstruction(low16(s[2]), high16Of31(s[0]));
	}

	/**
	 * 重构
	 * 
	 */
	private static int reconstruction(byte[] high, byte[] low) {
		// 高位 || 低位
		ByteBuffer byteBuffer = ByteBuffer.allocate(4).put(high).put(low);
		// After the puts the position is 4. Flipping resets it to 0, otherwise getInt would throw
		// BufferUnderflowException. The two arrays must total exactly 4 bytes.
		byteBuffer.flip();
		return byteBuffer.getInt();
	}

	/**
	 * 取31bit的高16位
	 * 
	 */
	private static byte[] high16Of31(int s) {
		// Cells use bits 30..0, so shifting left once drops the unused bit 31 and the top 16 bits
		// of the result are bits 30..15. Example: 0x7FFF8000 gives 0xFFFF.
		s <<= 1;
		return high16Of32(s);
	}

	/**
	 * 取32bit的高16位
	 */
	private static byte[] high16Of32(int i) {
		byte[] bytes = Ints.toByteArrays(i);

		byte[] result = new byte[2];
		// In the big-endian form, bytes 0 and 1 are the upper 16 bits.
		result[0] = bytes[0];
		result[1] = bytes[1];

		return result;
	}

	/**
	 * 取低16位
	 */
	private static byte[] low16(int s) {
		byte[] bytes = Ints.toByteArrays(s);

		byte[] result = new byte[2];
		// Bytes 2 and 3 of the big-endian form are the lower 16 bits.
		result[0] = bytes[2];
		result[1] = bytes[3];

		return result;
	}

	/**
	 * 非线性函数F
	 * 
	 */
	private int F(int X0, int X1, int X2) {
		// W is a 32-bit word
		// 表示该函数内部使用一个32位字变量
		// W = (X0 ⊕ R1) + R2 mod 2^32
		int W = addModTWOS_32TIMES((X0 ^ R1), R2);
		// W1 = R1 + X1 mod 2^32
		int W1 = addModTWOS_32TIMES(R1, X1);
		// W2= R2 ⊕ X2
		int W2 = R2 ^ X2;

		// W1的低16位 || W2的高16位
		int temp1 = reconstruction(low16(W1), high16Of32(W2));

		// W2的低16位 || W1的高16位
		int temp2 = reconstruction(low16(W2), high16Of32(W1));

		// 对temp1进行L1线性变换
		temp1 = L1(temp1);
		// 对temp2进行L2线性变换
		temp2 = L2(temp2);

		// S盒替代得到R1
		R1 = S(temp1);

		// S盒替代得到R2
		R2 = S(temp2);

		// W was computed from R1 and R2 before they were overwritten. The caller therefore gets a
		// word based on the previous registers, while R1 and R2 now hold the next state.
		return W;
	}

	/**
	 * 加载key,iv
	 * 
	 * @param k        密钥
	 * @param iv       向量
	 */
	private void loadKey(byte[] k, byte[] iv) {
		// Both arrays must hold exactly 16 bytes, one per LFSR cell. Otherwise an
		// IllegalArgumentException is thrown before any cell is touched.
		if (k.length != 16) {
			throw new IllegalArgumentException("key 长度不为16");
		}
		if (iv.length != 16) {
			throw new IllegalArgumentException("iv 长度不为16");
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			// The builder is cleared each round, so cell i is built only from key byte i's bits,
			// then D[i], then iv byte i's bits.
			sb.setLength(0);

			sb.append(ByteUtil.byteToBit(k[i]));

			sb.append(D[i]);

			sb.append(ByteUtil.byteToBit(iv[i]));
			// Integer.parseInt with radix 2 accepts at most 31 significant bits here, so the
			// concatenated string must fit in a positive int.
			s[i] = Integer.parseInt(sb.toString(), 2);
		}

	}

	/**
	 * L1 ：
	 * 线性变换、 W → W ⊕（ W <<< 2）⊕ （ W <<< 10）⊕ （ W <<<18）⊕ （ W <<< 24）
	 * 
	 */
	private static int L1(int x) {
		// The rotation amounts used here and in L2 all lie in 2..30, so leftCycleShift never
		// shifts by 0 or 32.
		return x ^ leftCycleShift(x, 2) ^ leftCycleShift(x, 10) ^ leftCycleShift(x, 18) ^ leftCycleShift(x, 24);
	}

	/**
	 * 线性变换、 W → W ⊕（ W <<< 8）⊕（ W <<< 14）⊕（ W <<< 22）⊕（ W <<< 30）
	 * 
	 */
	private static int L2(int x) {
		return x ^ leftCycleShift(x, 8) ^ leftCycleShift(x, 14) ^ leftCycleShift(x, 22) ^ leftCycleShift(x, 30);
	}

	/**
	 * S盒替代
	 * 
	 */
	private static int S(int l) {
		// Bytes 0 and 2 of the big-endian word go through S0 and bytes 1 and 3 through S1. The
		// results are reassembled in the same byte order.
		byte[] value = Ints.toByteArrays(l);

		byte[] result = new byte[4];
		result[0] = S0(value[0]);
		result[1] = S1(value[1]);
		result[2] = S0(value[2]);
		result[3] = S1(value[3]);

		return ByteBuffer.wrap(result).getInt();
	}

	/**
	 * S盒0
	 * 
	 */
	private static byte S0(byte x) {
		// Masking with 0xFF maps a negative byte into 0..255 before the split. Example: byte 0xA7
		// is 167, which gives row 10 and column 7.
		int i = x & 0xFF;
		int h = i / 16;
		int l = i % 16;

		return S0[h][l];
	}

	/**
	 * S盒1
	 * 
	 */
	private static byte S1(byte x) {
		// Same nibble split as S0, applied to the second table.
		int i = x & 0xFF;
		int h = i / 16;
		int l = i % 16;

		return S1[h][l];
	}

	/**
	 * 32 bit循环左移
	 * 
	 */
	private static int leftCycleShift(int x, int k) {
		// Java masks shift counts to five bits, so k=0 returns x | x = x. For k in 1..31 this is a
		// true rotation.
		return (x << k) | (x >>> (32 - k));
	}

	/**
	 * 乘
	 */
	private static int multiplyModTWOS_32TIMES(int a, int b) {
		return (int) ((a * b) % TWOS_32TIMES);
	}

	/**
	 * 加
	 * 
	 */
	private static int addModTWOS_32TIMES(int a, int b) {
		// The int sum already wraps modulo 2^32. Taking % against a long 2^32 leaves that wrapped
		// value unchanged, so the result equals ordinary int addition.
		return (int) ((a + b) % TWOS_32TIMES);
	}

	/**
	 * 次方
	 * 
	 */
	private static long power(int x, int y) {
		// Math.pow works in double, but powers of two up to 2^32 are exact there, so the cast
		// loses nothing.
		return (long) Math.pow(x, y);
	}

	/**
	 * 初始化
	 */
	public void procInit(byte[] key, byte[] iv) {
		// The key and iv are loaded first, so a bad length throws before R1 and R2 are cleared.
		// Reinitialising with the same key and iv restarts from the same state.
		loadKey(key, iv);
		// 1. 将R1,R2原始状态设置为0
		R1 = 0;
		R2 = 0;
		// 位重组将用于生成密钥序列和用于内使用F函数使用的FSR。它从LFSR状态的抽出来的比特产生4个32位的字X3,X2,X1和X0。
		// 这个4个字然后被F函数和在密钥流产生部分使用
		// 对LFSR状态和存储在寄存器R1和R2的值进行更新
		for (int i = 0; i < 32; i++) {
			// Each of the 32 rounds refreshes X from the current cells before F reads them.
			BitReconstruction();
			// F（X0，X1，X2）
			int W = F(X[0], X[1], X[2]);
			// W >>> 1 drops the lowest bit and clears the sign, so the extra feedback u lies in
			// 0..2^31 - 1.
			LFSRWithInitialisationMode(W >>> 1);
		}
	}

	// -----------------工作阶段------------------

	/**
	 * LFSR将得到线性反馈移位寄存器的状态。把S0〜S15用s0到s15代替。
	 */
	private void LFSRWithWorkMode() {

		// Feedback is a weighted sum of cells 15, 13, 10, 4 and 0, with weights 2^15, 2^17, 2^21,
		// 2^20 and 2^8 + 1. It is computed in long arithmetic, where the total stays below 2^55,
		// then reduced modulo 2^31 - 1.
		int s16 = (int) ((TWOS_15TIMES * s[15] + TWOS_17TIMES * s[13] + TWOS_21TIMES * s[10]
				+ TWOS_20TIMES * s[4] + (1 + TWOS_8TIMES) * s[0]) % TWOS_31TIMES_MINUS_1);

		// A zero remainder is replaced by 2^31 - 1, which is congruent to 0 modulo 2^31 - 1. A
		// newly computed cell is therefore never 0.
		if (s16 == 0) {
			s16 = TWOS_31TIMES_MINUS_1;
		}

		// LSFR state update
		for (int i = 0; i < s.length - 1; i++) {
			// Cells move down one place and s[0] is discarded. s16 was already computed from the
			// old cells, so it must be stored only after the shift.
			s[i] = s[i + 1];
		}
		s[15] = s16;
	}

	/**
	 * 工作阶段第一步(只执行1次，输出被丢弃)
	 */
	public void procWorkStep1() {
		// One round whose F output is dropped. It still updates R1, R2 and the LFSR, so skipping
		// it would change every later output word.
		BitReconstruction();
		// F(X0,X1,X2)
		F(X[0], X[1], X[2]);
		LFSRWithWorkMode();
	}

	/**
	 * 工作阶段(执行M次) 生成M个字的密钥流Z
	 */
	public int procWorkStep2() {
		BitReconstruction();
		// The output word is F's result XOR X[3]. F also updates R1 and R2 for the next call, and
		// the LFSR then advances without any feedback from W.
		int Z = F(X[0], X[1], X[2]) ^ X[3];

		LFSRWithWorkMode();

		return Z;
	}

	/**
	 * LFSR 初始化模式，u 参与反馈
	 * 
	 */
	private void LFSRWithInitialisationMode(int u) {
		// Same weighted terms as the working mode. Each term is a long, because the constants are
		// long and promote the int cells.
		long s15_TWOS_15Times = TWOS_15TIMES * s[15];
		long s13_TWOS_17Times = TWOS_17TIMES * s[13];
		long s10_TWOS_21Times = TWOS_21TIMES * s[10];
		long s4_TWOS_20Times = TWOS_20TIMES * s[4];
		long s0_TWOS_8AddTwos_0 = (1 + TWOS_8TIMES) * s[0];

		long t = (s15_TWOS_15Times + s13_TWOS_17Times + s10_TWOS_21Times + s4_TWOS_20Times + s0_TWOS_8AddTwos_0);

		// u is added before the reduction, which is the only difference from LFSRWithWorkMode.
		long v = (t + u);

		int s16 = (int) (v % TWOS_31TIMES_MINUS_1);

		if (s16 == 0) {
			s16 = TWOS_31TIMES_MINUS_1;
		}

		// LSFR state update
		for (int i = 0; i < s.length - 1; i++) {
			s[i] = s[i + 1];
		}

		// As in working mode, the shift happens after s16 is computed from the old cells.
		s[15] = s16;
	}

}
