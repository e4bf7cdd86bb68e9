/*
 * Checks the CEF text that CommonEventFormat.encode appends to a StringBuilder for one event map,
 * given a translate flag and a vendor name. Events are written as JSON with single quotes and
 * parsed by Jackson into maps. Most checks look for substrings, so the order of extensions is
 * asserted only where a test uses startsWith, endsWith or one contiguous run.
 */
package com.lanretro.dx.syslog;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommonEventFormatTest {
    private static final ObjectMapper mapper = new ObjectMapper();

    private static String encode(final int translate, final Map<String, Object> event) {
        return CommonEventFormat.encode(translate, "Acme", event, new StringBuilder()).toString();
    }

    /** The event as JSON, with ' for ". */
    @SuppressWarnings("unchecked")
    private static String encode(final int translate, final String json) throws Exception {
        // Every single quote becomes a double quote, so test values can't contain a single quote.
        return encode(translate, mapper.readValue(json.replace('\'', '"'), Map.class));
    }

    /**
     * Each part only has to appear somewhere in the text, and the failure message is built only
     * when an assertion fails.
     */
    private static void assertHas(final String cef, final String... parts) {
        for (String part : parts)
            assertTrue(cef.contains(part), () -> "no " + part + " in " + cef);
    }

    @Test
    void headerEscapesPipesAndBackslashesAndMapsClassIdNameAndSeverity() throws Exception {
        final Map<String, Object> event = new HashMap<>(Map.of("type_id", "x|y", "message", "a|b", "severity_id", "Major"));
        final String cef = CommonEventFormat.encode(0, "A|B\\C", event, new StringBuilder()).toString();
        // The line starts with a space, and the vendor A|B\C is written as A\|B\\C.
        assertTrue(cef.startsWith(" CEF:0|A\\|B\\\\C|"), cef);
        // The type_id is escaped like the vendor, the name comes from message, and severity Major
        // becomes 8.
        assertHas(cef, "|1.0|x\\|y|a\\|b|8|");
        // A numeric severity of 4 also becomes 8, and with translate 0 and no message the name is
        // left empty.
        assertHas(encode(0, "{'type_id':8031,'severity_id':4}"), "|1.0|8031||8|");
        // An unknown severity gives 0, and a missing type_id gives a class id of 0.
        assertHas(encode(0, "{'severity_id':'Bogus'}"), "|1.0|0||0|");
    }

    @Test
    void translatedNameIsTypeIdAndIdWhenThereIsNoMessage() throws Exception {
        // With translate 1 the name becomes "8031: 5" and the id goes to act. The type_id key
        // appears nowhere else, not even in Data.
        final String cef = encode(1, "{'type_id':8031,'id':5}");
        assertHas(cef, "|1.0|8031|8031: 5|0|act=5 ");
        assertFalse(cef.contains("type_id"), cef);
    }

    @Test
    void extensionsEscapeEqualsAndNewlinesAndTruncationDropsAHalfEscape() {
        // Traced case: cat holds 1022 x then "=". That escapes to 1024 characters, with "\=" at
        // the end. Cut to 1023, a lone backslash would be left, so it is dropped, which leaves
        // 1022 x. reason escapes to 1021 x, "\\", "y". Cut to 1023, the whole "\\" escape stays.
        final String x = "x".repeat(1021);
        final Map<String, Object> event = new HashMap<>(Map.of("user_name", "a=b\nc",
            "category_id", x + "x=", "reason_id", x + "\\y", "device_name", "x".repeat(97) + "\\\\"));
        assertHas(encode(0, event), "suser=a\\=b\\nc ", "cat=" + x + "x ", "reason=" + x + "\\\\ ",
            "dvchost=" + "x".repeat(97) + "\\\\ ");
    }

    @Test
    void addressesMapByFamilyAndOthersStayInTheData() throws Exception {
        // An IPv4 address maps to dvc, and an IPv6 address maps to c6a1 with its label.
        assertHas(encode(0, "{'device_ip':'10.0.0.1'}"), "dvc=10.0.0.1 ");
        assertHas(encode(0, "{'device_ip':'fe80::1'}"), "c6a1=fe80::1 c6a1Label=Device IPv6 Address ");
        final String cef = encode(0, "{'device_ip':'host.example'}");
        // A value that is not an address stays in the Data extension, which is written last as
        // JSON.
        assertTrue(cef.endsWith("Data={\"device_ip\":\"host.example\"} "), cef);
        assertFalse(cef.contains("dvc="), cef);
    }

    @Test
    void fileHashTakesTheFirstNonEmptyOfSha2Sha1Md5() throws Exception {
        // The empty sha2 is skipped, so sha1 fills fileHash. Only md5 is left over in Data.
        final String cef = encode(0, "{'file':{'md5':'m','sha1':'s1','sha2':''}}");
        assertHas(cef, "fileHash=s1 ");
        assertTrue(cef.endsWith("Data={\"file\":{\"md5\":\"m\"}} "), cef);
    }

    @Test
    void connectionDirectionMapsOnlyInboundAndOutbound() throws Exception {
        // A direction_id of 1 maps to 0 and 2 maps to 1; any other value writes no
        // deviceDirection.
        assertHas(encode(0, "{'connection':{'direction_id':1}}"), "deviceDirection=0 ");
        assertHas(encode(0, "{'connection':{'direction_id':2}}"), "deviceDirection=1 ");
        assertFalse(encode(0, "{'connection':{'direction_id':3}}").contains("deviceDirection"));
    }

    @Test
    void timezoneMinutesBecomeAnOffsetAndOutOfRangeIsSkipped() throws Exception {
        // The timezone is in minutes, so 330 becomes +05:30, 0 becomes Z, and 2000 writes nothing.
        assertHas(encode(0, "{'timezone':330}"), "dtz=+05:30 ");
        assertHas(encode(0, "{'timezone':0}"), "dtz=Z ");
        assertFalse(encode(0, "{'timezone':2000}").contains("dtz="));
    }

    @Test
    void logTimeFillsReceiptAndLoggedTime() throws Exception {
        // Both rt and deviceCustomDate1 hold the epoch milliseconds of log_time.
        assertHas(encode(0, "{'log_time':'2026-12-12T07:40:00Z'}"),
            "rt=1797061200000 deviceCustomDate1=1797061200000 deviceCustomDate1Label=Logged Time ");
    }

    @Test
    void dataHoldsWhatNoKeyTook() throws Exception {
        // uuid and source.facility are both taken out of the event, so only source.zone stays
        // nested under Data.
        final String cef = encode(0, "{'uuid':'u','extra':1,'source':{'facility':'f','zone':'z'}}");
        assertHas(cef, "deviceFacility=f ");
        assertTrue(cef.endsWith("Data={\"extra\":1,\"source\":{\"zone\":\"z\"}} "), cef);
    }
}
