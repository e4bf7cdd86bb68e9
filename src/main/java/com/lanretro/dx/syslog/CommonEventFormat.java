/*
 * Turns one event map into a single Common Event Format record and appends it to a StringBuilder
 * the caller supplies. encode writes the pipe-separated header first, then space-separated
 * key=value extension pairs. Each value is taken by removing its key from the event map, or from
 * nested maps such as file, connection and email, so a consumed field is not repeated. Whatever is
 * left in the event map is then serialized as JSON into one last extension field. Header text and
 * extension text use different escape rules, and a label pair is written only when its value pair
 * was.
 */
package com.lanretro.dx.syslog;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TimeUtils;

import java.time.DateTimeException;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * TODO: add input for CEF severity mapping
 */

// TODO: optimize the method of putting data into Event Extension

final class CommonEventFormat {
    private static final Logger logger = LoggerFactory.getLogger(CommonEventFormat.class);

    /**
     * The translate setting is compared to this threshold: only a value above it lets headerName
     * build a fallback name from type_id and id when the event has no message.
     */
    static final int TranslateNone = 0;

    /**
     * Holds only static members, so no instances are made.
     */
    private CommonEventFormat() {}

    /**
     * Mutates e: each mapped key is removed as it is written, so the caller must not expect the
     * map to be intact afterwards. The header's leading space separates the record from what the
     * caller already put in sb. The header appends run left to right, so headerEventClassID reads
     * type_id and headerName reads id before later steps remove them. Returns the same sb.
     */
    static StringBuilder encode(int translate, final String vendor, final Map<String, Object> e, final StringBuilder sb) {
        /* Header:
         * CEF:<Version>|<Device Vendor>|<Device Product>|<Device Version>|<Device Eventclass ID>|<Name>|<Severity>|[<Extension>]
         */
        sb.append(" CEF:0|")
            .append(headerEscape(vendor))
            .append('|').append("ICDx") // product
            .append('|').append("1.0") // device version
            .append('|').append(headerEventClassID(e)) // event class id
            .append('|').append(headerName(translate, e)) // name
            .append('|').append(headerEventSeverity(e.remove("severity_id"))) // severity
            .append('|');
        /* k1=v1 k2=v2 ... kN=vN */
        appendExtension(sb, "act", e, "id");
        // Every pair ends with a trailing space. For strings, a limit such as 1023 counts
        // characters after escaping. A missing or empty value writes nothing.
        appendExtension(sb, "cat", 1023, e, "category_id");
        appendExtension(sb, "cnt", e.remove("count"));
        appendExtension(sb, "deviceExternalId", 255, e, "device_uid"); // or "device_name"
        // source itself stays in e; only facility is removed from the cast map.
        Object source = Message.cast(e.get("source"));
        if (source instanceof Map) {
            Map<String, Object> s = Message.cast(source);
            appendExtension(sb, "deviceFacility", 1023, s.remove("facility"));
        }
        // timezone is an offset in minutes, turned into an id such as "+05:30" for 330. An
        // unusable value gives null, and dtz is then skipped.
        appendExtensionVerbatim(sb, "dtz", 255, minuteOffsetToZoneId(e.remove("timezone")));
        // An IPv4 address goes to dvc, and an IPv6-looking one goes to c6a1 with its label. Any
        // other string is put back, so it survives in the JSON remainder instead of being dropped.
        String deviceIp = (String)e.remove("device_ip");
        if (deviceIp != null) {
            if (isIPv4(deviceIp)) {
                appendExtensionVerbatim(sb, "dvc", deviceIp);
            } else if (isIPv6(deviceIp)) {
                appendExtensionVerbatim(sb, "c6a1", deviceIp);
                appendExtensionVerbatim(sb, "c6a1Label", "Device IPv6 Address");
            } else {
                e.put("device_ip", deviceIp);
            }
        }
        appendExtension(sb, "dvchost", 100, e, "device_name");
        appendExtension(sb, "dvcmac", e, "device_mac");
        appendExtension(sb, "externalId", 40, e, "seq_num");
        appendExtension(sb, "reason", 1023, e, "reason_id");
        // rt and deviceCustomDate1 carry the same value, computed once. Both, and the label, are
        // skipped when log_time is absent, because the verbatim String overload ignores null.
        String logTimestamp = toTimestamp(e.remove("log_time"));
        appendExtensionVerbatim(sb, "rt", logTimestamp);
        if (appendExtensionVerbatim(sb, "deviceCustomDate1", logTimestamp))
            appendExtensionVerbatim(sb, "deviceCustomDate1Label", "Logged Time");
        // start and end carry the long that TimeUtils.decodeTime yields; an absent time writes
        // nothing.
        appendExtensionVerbatim(sb, "start", toTimestamp(e.remove("time")));
        appendExtensionVerbatim(sb, "end", toTimestamp(e.remove("end_time")));
        appendExtension(sb, "agt", e, "collector_device_ip");
        appendExtension(sb, "ahost", e, "collector_device_name");
        appendExtension(sb, "aid", e, "collector_uid");
        // File and connection fields come next; each helper returns at once when its nested map is
        // missing.
        translateFile(e, sb);
        translateConnection(e, sb);
        Map<String, Object> threat = Message.cast(e.get("threat"));
        // An absent threat map skips both pairs, and the label is written only if the name pair
        // was written.
        if (threat != null && appendExtension(sb, "cs1", 4000, threat.remove("name"))) {
            appendExtensionVerbatim(sb, "cs1Label", "Threat Name");
        }
        if (appendExtension(sb, "cs2", 4000, e, "content_ver"))
            appendExtensionVerbatim(sb, "cs2Label", "Detection Version");

        Map<String, Object> policy = Message.cast(e.get("policy"));
        if (policy != null && appendExtension(sb, "cs3", 4000, policy.remove("rule_name"))) {
            appendExtensionVerbatim(sb, "cs3Label", "Policy Rule Name");
        }

        if (appendExtension(sb, "cs6", 256, e, "feature_name"))
            appendExtensionVerbatim(sb, "cs6Label", "Feature Name");
        if (appendExtension(sb, "cs4", 256, e, "device_group"))
            appendExtensionVerbatim(sb, "cs4Label", "Device Group");
        if (appendExtension(sb, "cs5", 256, e, "device_os_name"))
            appendExtensionVerbatim(sb, "cs5Label", "Device OS Name");
        // When user_name fills suser, translateEmail leaves email.header_from in symcICDxData, so
        // suser appears once.
        final boolean suser = appendExtension(sb, "suser", 1023, e, "user_name");

        // This must follow the suser step above, because that flag decides whether the sender
        // address may still fill suser.
        translateEmail(e, sb, suser);

        // symcICDxLogName
        appendExtension(sb, "symcICDxLogName", e, "log_name");
        // symcICDxUUID
        appendExtension(sb, "symcICDxUUID", e, "uuid");
        // symcICDxData
        appendExtension(sb, "symcICDxData", 4000, Json.mapToString(e));

        // By now sb ends with the JSON remainder, escaped and cut to 4000 characters like any
        // other string, followed by the trailing space of the last pair.
        return sb;
    }

    /**
     * duser comes from header_to. When suser was already written, header_from stays in the email
     * map. An absent email map writes nothing.
     */
    private static void translateEmail(Map<String, Object> e, StringBuilder sb, boolean suser) {
        Map<String, Object> email = Message.cast(e.get("email"));
        if (email != null) {
            // EMAIL_HEADER_TO
            appendExtension(sb, "duser", 1023, email.remove("header_to"));
            // EMAIL_HEADER_FROM
            if (!suser)
                appendExtension(sb, "suser", 1023, email.remove("header_from"));
        }
    }

    /**
     * Order of preference for the single fileHash value that is written.
     */
    private static final String[] FileHashKeys = new String[]{"sha2", "sha1", "md5"};

    private static void translateFile(Map<String, Object> e, StringBuilder sb) {
        Map<String, Object> file = Message.cast(e.get("file"));
        if (file == null) {
            return;
        }
        // FILE_HASH
        for (String key : FileHashKeys) {
            // Keys tried before the winner are removed even when empty. The loop stops at the
            // first non-empty one, so hashes after it stay in the file map. For example, with no
            // sha2 but a sha1, sha1 is written and md5 is left.
            String value = (String) file.remove(key);
            if (!Strings.isEmpty(value)) {
                appendExtension(sb, "fileHash", 255, value);
                break;
            }
        }
        // FILE_ID
        appendExtension(sb, "fileId", 1023, file.remove("uid"));
        // FILE_CREATE_TIME
        appendExtensionVerbatim(sb, "fileCreateTime", toTimestamp(file.remove("created")));
        // FILE_MODIFICATION_TIME
        appendExtensionVerbatim(sb, "fileModificationTime", toTimestamp(file.remove("modified")));
        // FILE_PATH
        appendExtension(sb, "filePath", 1023, file.remove("path"));
        // FILE_PERMISSION
        appendExtension(sb, "filePermissions", 1023, file.remove("xattributes"));
        // FILE_TYPE
        appendExtension(sb, "fileType", 1023, file.remove("type_id"));
        // FILENAME
        appendExtension(sb, "fname", 1023, file.remove("name"));
        // FILE_SIZE
        appendExtensionVerbatim(sb, "fsize", file.remove("size"));
    }

    /**
     * Consumes the url sub-map and the connection's own fields in a fixed order, which sets their
     * order in the record; a missing connection map writes nothing.
     */
    private static void translateConnection(Map<String, Object> e, StringBuilder sb) {
        Map<String, Object> connection = Message.cast(e.get("connection"));
        if (connection == null) {
            return;
        }
        Map<String, Object> url = Message.cast(connection.get("url"));
        if (url != null) {
            // REQUEST_URL
            appendExtension(sb, "request", 1023, url.remove("text")); // TODO: support for Map?
            // HTTP_METHOD
            appendExtension(sb, "requestMethod", 1023, url.remove("method"));
            // APPLICATION_PROTOCOL
            appendExtension(sb, "app", 31, url.remove("scheme")); // overrides info in url.text
        }
        // PROTOCOL
        appendExtension(sb, "proto", 31, connection.remove("protocol_id"));
        // DESTINATION_SERVICE_NAME
        appendExtension(sb, "destinationServiceName", 1023, connection.remove("dst_service"));
        // deviceDirection
        Object direction_id = connection.remove("direction_id");
        // Only direction_id 1 and 2 are written, as "0" and "1". Any other number, or a
        // non-number, writes no deviceDirection.
        if (direction_id instanceof Number) {
            switch (((Number)direction_id).intValue()) {
            case 1:
                appendExtensionVerbatim(sb, "deviceDirection", "0");
                break;
            case 2:
                appendExtensionVerbatim(sb, "deviceDirection", "1");
                break;
            }
        }
        // DEST/DNS_DOMAIN/DHOST      - Destination Host Name
        appendExtension(sb, "dhost", 1023, connection.remove("dst_name"));
        // DEST_MAC/DMAC              - Destination MAC Address
        appendExtension(sb, "dmac", connection.remove("dst_mac"));
        // DPT                        - Destination port number
        appendExtensionVerbatim(sb, "dpt", connection.remove("dst_port"));
        // DST/DVC                    - Destination IP Address
        String dstIp = (String)connection.remove("dst_ip");
        // Same three-way split as device_ip: dst for IPv4, c6a3 plus label for IPv6, and otherwise
        // the value is restored into the connection map.
        if (dstIp != null) {
            if (isIPv4(dstIp)) {
                appendExtensionVerbatim(sb, "dst", dstIp);
            } else if (isIPv6(dstIp)) {
                appendExtensionVerbatim(sb, "c6a3", dstIp);
                appendExtensionVerbatim(sb, "c6a3Label", "Destination IPv6 Address");
            } else {
                connection.put("dst_ip", dstIp);
            }
        }
        // IN                         - Bytes In
        appendExtensionVerbatim(sb, "in", connection.remove("bytes_download"));
        // OUT                        - Bytes Out
        appendExtensionVerbatim(sb, "out", connection.remove("bytes_upload"));
        // REQUEST_CLIENT_APPLICATION - User Agent         . May be present only for HTTP
        appendExtension(sb, "requestClientApplication", 1023, connection.remove("http_user_agent"));
        // shost
        appendExtension(sb, "shost", 1023, connection.remove("src_name"));
        // smac
        appendExtension(sb, "smac", connection.remove("src_mac"));
        // SOURCE_SERVICE_NAME        - Service Name . Indicates the service targeted by the event
        appendExtension(sb, "sourceServiceName", 1023, connection.remove("src_service"));
        // spt
        appendExtensionVerbatim(sb, "spt", connection.remove("src_port"));
        // src
        String srcIp = (String)connection.remove("src_ip");
        // Same split for the source address: src, or c6a2 with its label, or the value is
        // restored.
        if (srcIp != null) {
            if (isIPv4(srcIp)) {
                appendExtensionVerbatim(sb, "src", srcIp);
            } else if (isIPv6(srcIp)) {
                appendExtensionVerbatim(sb, "c6a2", srcIp);
                appendExtensionVerbatim(sb, "c6a2Label", "Source IPv6 Address");
            } else {
                connection.put("src_ip", srcIp);
            }
        }
    }

    /**
     * Escapes backslash, pipe, CR and LF so a value can neither end a header field nor break the
     * record line; for example "a|b" becomes "a\|b". '=' is left as is here.
     */
    public static String headerEscape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '|':
                sb.append("\\|");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\n':
                sb.append("\\n");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Escapes '=' instead of '|', unlike headerEscape; for example "x=1" becomes "x\=1". CR and LF
     * are escaped so each record stays on one line.
     */
    private static String extensionEscape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
            case '\\':
                sb.append("\\\\");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '=':
                sb.append("\\=");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads type_id without removing it, since headerName removes it afterwards. Strings are
     * header-escaped, numbers are written as is, and anything else, including absence, gives "0".
     */
    private static String headerEventClassID(Map<String, Object> e) {
        final Object value = e.get("type_id");

        if (value instanceof String)
            return headerEscape((String)value);
        else if (value instanceof Number)
            return value.toString();
        else return "0";
    }

    /**
     * Removes type_id, which headerEventClassID only reads, so it never reaches the JSON remainder.
     */
    private static String headerName(int translate, Map<String, Object> e) {
        // message wins as the name, and removing it keeps it out of the JSON.
        Object value = e.remove("message");
        final Object typeId = e.remove("type_id");
        if (value != null) {
            return headerEscape(value.toString());
        } else if (translate > TranslateNone) {
            // TODO: maybe there is a better choice for default event class name
            // TODO: especially if type_id is an enumeration of event types
            return headerEscape(typeId + ": " + e.get("id"));
        } else {
            // With translation off and no message, the Name field is left empty.
            return "";
        }
    }

    /**
     * Accepts a severity label or a number from 1 to 6 and maps both onto the 0-10 scale; for
     * example "Major" and 4 both give "8". Any other value, including null, gives "0".
     */
    private static String headerEventSeverity(Object value) {
        if (value instanceof String) {
            switch ((String)value) { // 0-10
            // TODO: validate severity mapping
            case "Informational": // "1"
                return "1";
            case "Warning":   // "3"
                return "3";
            case "Minor": // Medium
                return "6";
            case "Major": // High
                return "8";
            case "Critical": // Very High
                return "9";
            case "Fatal": // "10"
                return "10";
            }
        } else if (value instanceof Number) {
            switch (((Number)value).intValue()) {
            case 1:
                return "1"; // Info;
            case 2:
                return "3"; // Warning
            case 3:
                return "6"; // Minor
            case 4:
                return "8"; // Major
            case 5:
                return "9"; // Critical
            case 6:
                return "10"; // Fatal
            }
        }
        return "0"; // Unknown
    }

    /**
     * Writes without escaping. Returns whether a pair was written, which callers use to decide on
     * the label pair; null or empty writes nothing.
     */
    private static boolean appendExtensionVerbatim(final StringBuilder sb, final String key, final String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        sb.append(key).append('=').append(value).append(' ');
        return true;
    }

    /**
     * Any non-null object is written through toString with no escaping and no length limit, even
     * if the text is empty; ports, sizes and byte counts use this.
     */
    private static void appendExtensionVerbatim(StringBuilder sb, String key, Object value) {
        if (value != null) {
            sb.append(key).append('=').append(value).append(' ');
        }
    }

    /**
     * Numbers and booleans come here: the text form is cut to max characters when max is positive,
     * then passed on unescaped. For example, max 31 with a 40-digit number keeps the first 31
     * digits.
     */
    private static boolean appendExtensionVerbatim(StringBuilder sb, String key, int max, Object value) {
        if (value == null) {
            return false;
        }
        final String str = value.toString();
        return appendExtensionVerbatim(sb, key, (max <= 0 || str.length() <= max) ? str : str.substring(0, max));
    }

    /**
     * Truncation can split an escape pair. If the cut leaves a single trailing backslash, it is
     * dropped. For example, with max 3, "ab\\=" is cut to "ab\\" and becomes "ab". An even run of
     * trailing backslashes is made of complete escapes and is kept; an odd run loses its last one.
     * A result made only of one backslash writes nothing.
     */
    private static boolean _appendGeneralStringExtension(final StringBuilder sb, final String key, final int max, final String value) {
        // Null or empty writes nothing. Escaping happens first, so max limits the escaped length.
        if (Strings.isEmpty(value)) {
            return false;
        }
        final String escaped = extensionEscape(value);
        String truncated;
        if (max <= 0 || escaped.length() <= max) {
            truncated = escaped;
        } else {
            truncated = escaped.substring(0, max);
            int last = truncated.length() - 1;
            if (truncated.charAt(last) == '\\') {
                if (last == 0) {
                    return false;
                }
                // run counts the other backslashes, so an odd run means an even total, and the
                // string is kept whole.
                int run = 0; // Backslashes before the last one.
                while (run < last && truncated.charAt(last - 1 - run) == '\\') ++run;
                truncated = (run % 2 == 1) ? truncated : truncated.substring(0, last);
            }
        }
        return appendExtensionVerbatim(sb, key, truncated);
    }

    /**
     * Strings are escaped and cut. Numbers and booleans are written as text without escaping.
     * Anything else is converted with String.valueOf and treated as a string.
     */
    private static boolean appendExtension(StringBuilder sb, String key, int max, Object value) {
        if (value == null) {
            return false;
        } else if (value instanceof String) {
            return _appendGeneralStringExtension(sb, key, max, (String)value);
        } else if (value instanceof Number || value instanceof Boolean) {
            return appendExtensionVerbatim(sb, key, max, value);
        }
        return _appendGeneralStringExtension(sb, key, max, String.valueOf(value));
    }

    /**
     * max -1 means no length limit.
     */
    private static void appendExtension(StringBuilder sb, String key, Object value) {
        appendExtension(sb, key, -1, value);
    }

    /**
     * Removes kv from e whether or not a pair is written, so the key never reaches the JSON
     * remainder.
     */
    private static boolean appendExtension(StringBuilder sb, String key, int max, Map<String, Object> e, String kv) {
        return appendExtension(sb, key, max, e.remove(kv));
    }

    private static void appendExtension(StringBuilder sb, String key, Map<String, Object> e, String kv) {
        appendExtension(sb, key, -1, e, kv);
    }

    private static final Pattern IPV4_PATTERN = Pattern.compile("^(?:[0-9]{1,3}\\.){0,3}[0-9]{1,3}$");

    private static boolean isIPv4(final String ip) {
        return ip.length() <= 15 && IPV4_PATTERN.matcher(ip).matches();
    }

    private static final Pattern IPV6_PATTERN = Pattern.compile("^[0-9A-Fa-f:]+$");

    /**
     * Any text of hex digits and colons up to 39 characters counts, such as "fe80::1". A form with
     * dots, such as a mapped IPv4 tail, matches neither test.
     */
    private static boolean isIPv6(final String ip) {
        return ip.length() <= 39 && IPV6_PATTERN.matcher(ip).matches();
    }

    /**
     * Caches the offset id for each minute count, so each distinct offset is formatted once;
     * values that fail are not cached.
     */
    private static final Map<Integer, String> cachedZoneIds = new HashMap<>();

    private static String minuteOffsetToZoneId(Object timezone) {
        if (!(timezone instanceof Number)) {
            return null;
        }
        int minuteOffset = ((Number)timezone).intValue();
        String cachedZoneId = cachedZoneIds.get(minuteOffset);
        if (cachedZoneId != null) {
            return cachedZoneId;
        }
        try {
            // ZoneOffset rejects offsets beyond 18 hours, so 1200 minutes throws and is logged. 0
            // gives "Z", and -300 gives "-05:00".
            ZoneOffset zoneOffset = ZoneOffset.ofTotalSeconds(minuteOffset * 60);
            String zoneId = zoneOffset.toString();
            cachedZoneIds.put(minuteOffset, zoneId);
            return zoneId;
        } catch (DateTimeException e) {
            logger.warn("Bad timezone: {}", timezone, e);
        }
        return null;
    }

    /**
     * null stays null, so the verbatim String overload skips the key.
     */
    private static String toTimestamp(Object in) {
        return (in == null) ? null : Long.toString(TimeUtils.decodeTime(in));
    }
}
