// Stand-in for the document engine API (a host program not available here): the sender, recipients and date of an email.
package nuix.standin;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.Address;
import nuix.Communication;

import org.joda.time.DateTime;

/** Read from the header lines (up to the first empty line) of an RFC 822 message's text. */
class StandInCommunication implements Communication {
    private static final Pattern ADDRESS = Pattern.compile("\\s*(?:\"?([^\"<]*?)\"?\\s*<([^>]+)>|([^\\s<>]+@[^\\s<>]+))\\s*");
    private final Map<String, String> headers;

    private StandInCommunication(Map<String, String> headers) {
        this.headers = headers;
    }

    /** The communication of an email text, or null if it names no sender and no recipient. */
    static Communication of(String text) {
        Map<String, String> headers = headers(text);
        return headers.containsKey("from") || headers.containsKey("to") ? new StandInCommunication(headers) : null;
    }

    /** The subject of an email, in lower case without "Re:" / "Fw:" / "Fwd:" prefixes; null for other items. */
    static String subject(StandInItem item) {
        String subject = item.isKind("email") && item.data.text != null ? headers(item.data.text).get("subject") : null;
        return subject == null ? null : subject.replaceAll("(?i)^((re|fw|fwd)\\s*:\\s*)+", "").trim().toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> headers(String text) {
        Map<String, String> headers = new LinkedHashMap<>();
        String last = null;
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty()) {
                break;
            } else if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
                headers.put(last, headers.get(last) + " " + line.trim());
            } else if (line.indexOf(':') > 0) {
                last = line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT);
                headers.put(last, line.substring(line.indexOf(':') + 1).trim());
            }
        }
        return headers;
    }

    private List<Address> addresses(String header) {
        List<Address> result = new ArrayList<>();
        String value = headers.get(header);
        if (value == null) {
            return result;
        }
        for (String part : value.split(",")) {
            Matcher matcher = ADDRESS.matcher(part);
            if (matcher.matches()) {
                String address = matcher.group(2) != null ? matcher.group(2).trim() : matcher.group(3);
                String personal = matcher.group(1) == null || matcher.group(1).isBlank() ? null : matcher.group(1).trim();
                result.add(new Address() {
                    public String getAddress() {
                        return address;
                    }

                    public String getPersonal() {
                        return personal;
                    }

                    public String toDisplayString() {
                        return personal == null ? address : personal + " <" + address + ">";
                    }

                    public String toRfc822String() {
                        return personal == null ? address : "\"" + personal + "\" <" + address + ">";
                    }
                });
            }
        }
        return result;
    }

    @Override
    public DateTime getDateTime() {
        try {
            return headers.containsKey("date")
                    ? new DateTime(ZonedDateTime.parse(headers.get("date"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli())
                    : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public List<Address> getFrom() {
        return addresses("from");
    }

    @Override
    public List<Address> getTo() {
        return addresses("to");
    }

    @Override
    public List<Address> getCc() {
        return addresses("cc");
    }

    @Override
    public List<Address> getBcc() {
        return addresses("bcc");
    }

    @Override
    public List<Address> getDelegates() {
        return new ArrayList<>();
    }
}
