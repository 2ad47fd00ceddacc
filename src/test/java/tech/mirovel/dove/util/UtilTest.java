/*
 * Checks the project's small helpers against fixed expected values: date formatting and parsing,
 * integer and number formatting, ICCID digit swapping, map printing, three Base64 codecs, JSON
 * with byte arrays and URL host and query parsing. Expected strings that depend on the zone or
 * locale come from two sources. Some are computed with SimpleDateFormat in the default zone.
 * Others rely on pinning the FORMAT locale and restoring it in finally. One test runs
 * TimestampUtil from two threads at once to catch formatter state shared between calls.
 */
package tech.mirovel.dove.util;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import mirovel.kms.DateFormatUtil;
import mirovel.kms.KeyUsage;
import tech.mirovel.dove.encoding.BASE64Decoder;
import tech.mirovel.dove.encoding.BASE64Encoder;
import tech.mirovel.dove.encoding.Base64NoCR;
import tech.mirovel.dove.format.FormattedPrintUtil;
import tech.mirovel.dove.json.JsonUtil;
import tech.mirovel.dove.net.URLParser;
import tech.mirovel.dove.num.DateUtil;
import tech.mirovel.dove.num.Ints;
import tech.mirovel.dove.num.LangParser;
import tech.mirovel.dove.num.NumberFormater;

/** The small utilities: dates, numbers, text, Base64, JSON, URLs. */
class UtilTest {
    /**
     * The expected values below show that FMT yields 14 digits from year to second, for example
     * 19700101000000 for the epoch in UTC.
     */
    private static final String FMT = TimestampUtil.DEFAULT_FORMATTER_STRING;

    @Test
    void timestampUtilAndDateFormatUtil() throws Exception {
        Date epoch = new Date(0);
        assertEquals("19700101000000", TimestampUtil.parserDateToString(epoch, FMT, "UTC"));
        // Shanghai is eight hours ahead of UTC, so the epoch reads 08:00.
        assertEquals("1970-01-01 08:00:00", TimestampUtil.parserDateToString(epoch, TimestampUtil.YYYY_MM_DD_HH_MM_SS, "Asia/Shanghai"));
        // the local zone is used again afterwards
        assertEquals(new SimpleDateFormat(FMT).format(epoch), TimestampUtil.parserDateToString(epoch));
        Date d = new SimpleDateFormat(FMT).parse("20240229235959");
        assertEquals(d, TimestampUtil.parserToDate("20240229235959"));
        // The auto parser is expected to take the dashed form with seconds and give the same
        // instant as the compact form.
        assertEquals(d, TimestampUtil.parserTimeStampAuto("2024-02-29 23:59:59"));
        // A date with no time part is expected to give null, not an exception.
        assertNull(TimestampUtil.parserTimeStampAuto("2024-02-29"));
        assertThrows(ParseException.class, () -> TimestampUtil.parserToDate("nonsense"));
        // 'q' is not a SimpleDateFormat pattern letter, so this pattern is invalid, and the call
        // is expected to return an empty string instead of throwing.
        assertEquals("", TimestampUtil.parserDateToString(epoch, "yyyy qq"));

        // The value is truncated to the whole second because the compact timestamp has no
        // milliseconds. Without this, a parsed value from the same second could come out earlier
        // than before.
        long before = System.currentTimeMillis() / 1000 * 1000;
        long t = new SimpleDateFormat(FMT).parse(DateFormatUtil.compactTimestamp()).getTime();
        assertTrue(t >= before && t <= System.currentTimeMillis());
        assertTrue(TimestampUtil.getTimeStamp().matches("\\d{14}"));
        assertEquals("11011001", KeyUsage.valueOf("SIGN").getCode());
    }

    /** Two threads format and parse the same pattern at once, each its own date, local and UTC. */
    @Test
    void timestampUtilFromTwoThreads() throws Exception {
        AtomicInteger wrong = new AtomicInteger();
        Thread[] threads = new Thread[2];
        for (int n = 0; n < 2; n++) {
            // For n = 0 this is the epoch, and for n = 1 a date far from it, so the two threads
            // format different strings. The expected strings are computed here with fresh
            // SimpleDateFormat objects before the threads start.
            Date d = new Date(n * 1234567890000L);
            SimpleDateFormat utc = new SimpleDateFormat(FMT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String local = new SimpleDateFormat(FMT).format(d), inUtc = utc.format(d);
            threads[n] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    // A mismatch is counted instead of asserted, because an assertion failing
                    // inside this thread would not fail the test. Any sharing of formatter state
                    // between threads would show up as a nonzero count over the 20000 rounds.
                    if (!local.equals(TimestampUtil.parserDateToString(d)) || !d.equals(TimestampUtil.parserToDate(local, FMT))
                            || !inUtc.equals(TimestampUtil.parserDateToString(d, FMT, "UTC"))) {
                        wrong.incrementAndGet();
                    }
                }
            });
            threads[n].start();
        }
        for (Thread t : threads) t.join();
        assertEquals(0, wrong.get());
    }

    @Test
    void numbers() {
        long day = 86400000L;
        // 5 days + 1 ms minus 2 days is just over 3 days. The expected 3 shows that the extra
        // millisecond does not round the result up.
        assertEquals(3, DateUtil.getDayDiff(2 * day, 5 * day + 1));
        // 179999 ms is 2 min 59.999 s. The expected 2 shows that seconds are dropped, not rounded.
        assertEquals(2, DateUtil.getMinute(new Date(179999)));
        // 3723999 ms is 3723 s, which is 62 min 3 s. Minutes are not carried into hours, and the
        // 999 ms are dropped.
        assertEquals("62:03", DateUtil.getMinuteSecond(3723999));
        // Writes 0x01020304 to bytes and reads them back with the flag set. The expected result is
        // the byte order reversed, 0x04030201.
        assertEquals(0x04030201, Ints.toInt(Ints.toByteArrays(0x01020304), true));
        assertEquals(255, Ints.toInt("ff", 16));
        assertEquals("00000000000000000000000000000101", Ints.toBinaryString32(5));
        assertEquals(Integer.valueOf(42), LangParser.parserIntegerFromStr("42"));
        assertNull(LangParser.parserIntegerFromStr("4x"));
        Locale saved = Locale.getDefault(Locale.Category.FORMAT);
        // Grouping and decimal characters depend on the FORMAT locale, so it is pinned to US here
        // and restored in finally.
        Locale.setDefault(Locale.Category.FORMAT, Locale.US);
        try {
            assertEquals("1,234,567,891.02", NumberFormater.format(1234567891.024));
            // 1239 m gives 1.23km, not 1.24km, so the digits are cut off rather than rounded. 999
            // m stays in metres.
            assertEquals("1.23km", NumberFormater.distanceFormat(1239));
            assertEquals("999m", NumberFormater.distanceFormat(999));
            assertEquals("12.34%", NumberFormater.parseDoubleToPercent("0.1234"));
            // An unparsable string returns the given default, 7.
            assertEquals(7, NumberFormater.parseInt("x", 7));
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, saved);
        }
    }

    static class Box {
        String name;
        byte[] data;
    }

    @Test
    void textBase64JsonAndUrls() throws Exception {
        // Each pair of digits is swapped, so 89 86 00 12 … becomes 98 68 00 21 ….
        assertEquals("98680021436587092143", ICCIDSwap.swap("89860012345678901234"));
        TreeMap<String, Integer> m = new TreeMap<>();
        m.put("b", 2);
        m.put("a", 1);
        // The TreeMap fixes the key order. Each entry is written as key=value followed by
        // SystemConst.CR.
        assertEquals("a=1" + SystemConst.CR + "b=2" + SystemConst.CR, FormattedPrintUtil.convert(m));

        assertEquals("Zm9vYmFy", Base64NoCR.encodeToStr("foobar".getBytes(US_ASCII)));
        assertArrayEquals("foob".getBytes(US_ASCII), Base64NoCR.decode("Zm9vYg=="));
        // 100 bytes encode to 136 characters. The first newline at index 76 shows that lines are
        // wrapped at 76 characters, and the decoder below reads through the break.
        String wrapped = new BASE64Encoder().encode(new byte[100]);
        assertEquals(76, wrapped.indexOf('\n'));
        assertArrayEquals(new byte[100], new BASE64Decoder().decodeBuffer(wrapped));
        // '*' is outside the Base64 alphabet.
        assertThrows(IOException.class, () -> new BASE64Decoder().decodeBuffer("no*base64"));

        Box box = new Box();
        box.name = "<k>";
        box.data = new byte[]{1, (byte) 0xAB};
        String json = JsonUtil.toJson(box);
        // byte[] is written as upper-case hex, and '<' is left unescaped.
        assertEquals("{\"name\":\"<k>\",\"data\":\"01AB\"}", json);
        List<Box> list = JsonUtil.fromJsonToList("[" + json + ",{\"data\":\"\"}]", Box.class);
        assertArrayEquals(box.data, list.get(0).data);
        // An empty hex string reads back as an empty array, not null.
        assertEquals(0, list.get(1).data.length);

        assertEquals("127.0.0.1", URLParser.getHost("http://127.0.0.1:8080/p?a=1"));
        // A URL that cannot be parsed (here, a space in the host) is returned unchanged.
        assertEquals("http://bad host/", URLParser.getHost("http://bad host/"));
        // Query values keep their percent escapes: x%20y is not decoded.
        assertEquals("{a=1, b=x%20y}", new TreeMap<>(URLParser.getURLParams("http://h/p?a=1&b=x%20y")).toString());
        assertEquals("{a=, c=3}", new TreeMap<>(URLParser.getURLParams("a=&b&c=3")).toString()); // b, without '=', is skipped
    }
}
