/*
 * Turns loosely delimited address text from chat message range fields into jakarta.mail
 * InternetAddress values and renders them back to strings. parseAddresses cuts a multi-address
 * string on commas or semicolons once an address marker appears and hands each piece to
 * parseAddress, which picks the usable segment for parseAddressNoSemicolon; that method scans
 * characters and maps Teams thread ids, app ids and chat placeholders onto fixed system or Copilot
 * addresses. fromEmailName and getCopilotAddress re-parse their own rendering so built addresses
 * get the same normalisation. Its only state is a logger and a fixed set of system addresses.
 */
package com.ralravia.automate.workflow.core.utils.cds;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AddressUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddressUtils.class);

    private static final String MICROSOFT_365_CHAT = "Microsoft 365 Chat";

    /**
     * Built once at class load by running each string through parseAddress, so the entries carry
     * the same normalisation as parsed input. InternetAddress equality compares only the address,
     * ignoring case and the personal name, so the two MicrosoftApp entries collapse into one set
     * member.
     */
    private static final Set<InternetAddress> systemAddresses = new HashSet<>(
            Arrays.asList(
                    parseAddress("\"System Event\" <systemevent@teams.microsoft.com>"),
                    parseAddress("Microsoft App <microsoftapp@teams.microsoft.com>"),
                    parseAddress("\"Microsoft App\" <MicrosoftApp@teams.microsoft.com>")
            ));

    /**
     * Returns the shared static set itself, not a copy, so a change made by one caller is seen by
     * every later caller.
     */
    public static Set<InternetAddress> getSystemEventAddresses() {
        return systemAddresses;
    }

    public static InternetAddress fromEmailName(String email, String name) {
        try {
            InternetAddress address = new InternetAddress(email, name);
            return parseAddressNoSemicolon(render(address));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Cannot create address from email=" + email + ", name=" + name, e);
            return parseAddressNoSemicolon(email);
        }
    }

    /***
     * Since ; is used as the delimiter between addresses in the chat message range field, this is a special case is needed for the single address parsing method.
     * parseAddressNoSemicolon does not utilize it.
     * @param addressText to be parsed
     * @return the parsed InternetAddress of the address text.
     */
    public static InternetAddress parseAddress(String addressText) {
        // Null and empty input give null rather than an address; parseAddresses relies on that
        // null to reject a piece.
        if (addressText == null || addressText.isEmpty()) return null;

        // Hack needed to get around even more crazy range field.
        String[] splits = addressText.split(";");
        // String.split drops trailing empty strings, so text made only of semicolons, e.g. ";;",
        // yields no segments and returns null here.
        if (splits.length == 0) return null;
        if (splits[0].contains("@")) {
            return parseAddressNoSemicolon(splits[0]);
        } else if (splits[0].startsWith("Copilot in") && splits.length > 1 && splits[1].contains("@")) {
            // A segment such as "Copilot in Word" carries no address, so the address in the second
            // segment is used and the Copilot label is discarded.
            return parseAddressNoSemicolon(splits[1]);
        }
        return parseAddressNoSemicolon(addressText);
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    public static Set<InternetAddress> parseAddresses(String addressesText) {
        // Null and empty input give a new empty set, never null.
        if (addressesText == null || addressesText.length() == 0) {
            return new LinkedHashSet<>();
        }

        // Insertion order keeps addresses in the order they appear, and addresses equal under
        // InternetAddress equality are kept once.
        Set<InternetAddress> addresses = new LinkedHashSet<>();

        StringBuilder word = new StringBuilder();
        boolean detectedAt = false;
        boolean inQuotes = false;
        for (char c : addressesText.toCharArray()) {
            // Quote state only guards the Copilot split test below; once an @ or colon has been
            // seen, a comma splits even inside quotes.
            if (c == '"') {
                inQuotes = !inQuotes;
            }
            InternetAddress address;
            if ( (c == ',' || c == ';') && (detectedAt || (!inQuotes && word.toString().startsWith("Copilot in"))) && (address = parseAddress(word.toString())) != null) {
                addresses.add(address);
                word = new StringBuilder();
                // Resetting quote state too keeps an unbalanced quote in one piece from changing
                // how the next piece is split.
                inQuotes = false;
                detectedAt = false;
            } else {
                if (c == '@') {
                    detectedAt = true;
                }
                // A colon also counts as a marker, so Teams ids such as "28:..." without an @ can
                // still end a piece.
                if (c == ':') {
                    detectedAt = true;
                }
                word.append(c);
            }
        }
        // The last piece never meets a delimiter, so it is parsed here; a null result from empty
        // or unusable text is skipped.
        InternetAddress address = parseAddress(word.toString());
        if (address != null) {
            addresses.add(address);
        }
        return addresses;
    }

    public static InternetAddress getCopilotAddress(CdsCopilotApplication copilotApplication) {
        // The address is built from the enum's string form, so changing that toString changes the
        // generated address.
        return getCopilotAddress(copilotApplication.toString());
    }

    public static InternetAddress getCopilotAddress(String appName) {
        //noinspection SpellCheckingInspection
        String name = "Copilot in " + appName;
        String address = name.replaceAll("[^a-zA-Z0-9]+", "").toLowerCase() + "@teams.microsoft.com";
        return fromEmailName(address, name);
    }

    /****
     * This logic is needed because of the strange nature of Nuix's Address Range field.  For 365 chats in particular, Nuix's Address ranges
     * are not delimited in any meaningful way that is possible to analyze with code.  This method tries to salvage something out of the range if possible.
     *
     * @param addressText that is the input text which is splittable by the @ sign, and within each split other sub-splits may exist
     * @return an attempt to recover an InternetAddress from the addressText.
     */
    @SuppressWarnings("StringBufferReplaceableByString")
    private static InternetAddress parseAddressNoSemicolon(String addressText) {
        if (addressText == null || addressText.isEmpty()) return null;

        if (addressText.length() % 2 == 0) {
            String firstHalf = addressText.substring(0, addressText.length()/2);
            String secondHalf = addressText.substring(addressText.length()/2);
            if (firstHalf.equalsIgnoreCase(secondHalf)) {
                addressText = firstHalf;
            }
        }

        boolean detectedAt = false;
        boolean inQuotes = false;
        boolean escaping = false;
        StringBuilder word = new StringBuilder();
        String name = null;
        for (char c : addressText.toCharArray()) {
            // Escape characters can appear in CDS single person to person emails, e.g.
            //                  .nsf!$defaultview!\"visible email\" <visibleemail@email.com>
            if (escaping) {
                // The character after a backslash is kept literally and never changes quote,
                // marker or bracket state; the backslash itself is dropped.
                escaping = false;
                word.append(c);
            } else if (c == '\\') {
                escaping = true;
            } else if (c == '"') {
                if (inQuotes) {
                    inQuotes = false;
                    word.append(c);
                } else {
                    inQuotes = true;
                    word.append(c);
                }
            } else if ( (c == ';') && (detectedAt) ) {
                // At this point, an at sign (@) is detected.  A semicolon (;) is encountered.  Since the Nuix Address Range is really messy, this
                // seems to indicate a single address was populated so by dropping out of the loop, the remaining characters can be safely ignored.
                break;
            } else {
                if (c == '@') {
                    detectedAt = true;
                }
                if (c == ':') {
                    detectedAt = true;
                }
                // An unquoted '<' turns everything read so far into the display name and starts
                // collecting the address; a second '<' would replace the name with the text read
                // since the first.
                if (c == '<' && !inQuotes) {
                    name = word.toString().trim();
                    word = new StringBuilder();
                } else if ( (c == '>' && !inQuotes) || (c == ',' && word.toString().equalsIgnoreCase("Microsoft 365 Chat")) ) {
                    break;
                } else {
                    word.append(c);
                }
            }
        }
        String address = word.toString();

        // Whether the label ended up as the address or as the display name, the chat placeholder
        // becomes the fixed Copilot in Bing address.
        if (MICROSOFT_365_CHAT.equalsIgnoreCase(address) || MICROSOFT_365_CHAT.equalsIgnoreCase(name)) {
            //noinspection SpellCheckingInspection
            name = "Copilot in Bing";
            address = "copilotinbing@teams.microsoft.com";
        }

        if (name != null) {
            name = name.trim();
            // Only a name that begins with a quote is unwrapped: "\"Doe, Jo\"" becomes "Doe, Jo",
            // while "Jo \"JD\" Doe" keeps its inner quotes.
            if (name.startsWith("\"")) {
                name = name.substring(1);
                if (name.endsWith("\"")) {
                    name = name.substring(0, name.length() - 1);
                }
                name = name.trim();
            }
        }
        if ( (address != null && address.startsWith("19:") && (address.endsWith("@thread.v2") || address.endsWith("@unq.gbl.spaces")) ) ||
             (name != null    && name.startsWith("19:") && (name.endsWith("@thread.v2") || name.endsWith("@unq.gbl.spaces")) ) ||
             (address != null && address.equalsIgnoreCase("System_Event"))
        ) {
            address = "SystemEvent@teams.microsoft.com";
            name = "System Event";
        }
        else if (address.startsWith("28:")) {
            //noinspection SpellCheckingInspection
            address = "MicrosoftApp@teams.microsoft.com";
            //noinspection SpellCheckingInspection
            name = "Microsoft App";
        } else if (address.contains(":")) {
            LOGGER.debug("Normalizing address " + address);
            // Other colon ids are kept but made usable: "8:orgid:abc" becomes "8_orgid_abc" here
            // and "8_orgid_abc@unknown" below.
            address = address.replace(":", "_");
        }

        if (!address.contains("@")) {
            // A bare Copilot label becomes the name, and the address is derived the same way as in
            // getCopilotAddress.
            if (address.startsWith("Copilot in")) {
                name = address;
                //noinspection SpellCheckingInspection
                address = address.replaceAll("[^a-zA-Z0-9]+", "").toLowerCase() + "@teams.microsoft.com";
            } else if (address.length() > 0) {
                // Other non-empty text without an @ gets the "@unknown" domain so it can form an
                // address; empty text stays empty.
                address += "@unknown";
            }
        }
        // Strip dots directly before the @ sign.
        if (address.contains(".@")) {
            address = address.replaceAll("(\\.*)@", "@");
        }
        try {
            if (name == null || name.equalsIgnoreCase(address)) {
                return new InternetAddress(address);
            }
            return new InternetAddress(address, name);
        } catch (AddressException | UnsupportedEncodingException e) {
            // The fallback is built from the whole input text, not the normalised address: each
            // non-alphanumeric run becomes one underscore, so "Jo Doe <x>" gives
            // "Jo_Doe_x_@unknown".
            String fallbackAddress = addressText.replaceAll("[^a-zA-Z0-9]+", "_") + "@unknown";
            LOGGER.debug("Normalizing address " + address + " to " + fallbackAddress, e);
            try {
                return new InternetAddress(fallbackAddress);
            } catch (AddressException ex) {
                // If even the fallback is rejected, the caller receives null.
                return null;
            }
        }
    }

    public static String render(InternetAddress address) {
        if (address == null) {
            return "";
        } else {
            // toUnicodeString keeps non-ASCII names readable instead of encoding them, and quotes
            // the name where address syntax needs it.
            return address.toUnicodeString();
        }
    }

    public static String renderShort(InternetAddress address) {
        if (address == null) {
            return "";
        } else if ( (address.getPersonal() == null) || (address.getPersonal().isEmpty()) ) {
            return address.toUnicodeString();
        } else {
            return address.getPersonal();
        }
    }

    public static String renderShort(Set<InternetAddress> addresses) {
        if (addresses == null) {
            return "";
        }
        List<String> renderedAddresses = new ArrayList<>();

        for (InternetAddress address : addresses) {
            if (address == null) continue;
            renderedAddresses.add(renderShort(address));
        }
        // Sorting gives the same text for the same set whatever its iteration order; null entries
        // were skipped and a null set gives an empty string.
        Collections.sort(renderedAddresses);
        return String.join(", ", renderedAddresses);
    }

    public static String render(Set<InternetAddress> addresses) {
        if (addresses == null) {
            return "";
        }
        List<String> renderedAddresses = new ArrayList<>();

        for (InternetAddress address : addresses) {
            if (address == null) continue;
            renderedAddresses.add(render(address));
        }
        // Same ordering and null handling as the short set form, but with full renderings.
        Collections.sort(renderedAddresses);
        return String.join(", ", renderedAddresses);
    }

    /**
     * Diagnostic routine: parses fixed sample range strings, single ones with parseAddress and
     * multi-address ones with parseAddresses, and logs each result's email, name and full form at
     * info level; it changes no state beyond the log.
     */
    public static void logDummyAddresses() {
        //noinspection SpellCheckingInspection
        List<String> addresses = new ArrayList<>();

        //GROUP Chat
        //noinspection SpellCheckingInspection
        addresses.add("19:27dbefab-6cc6-4a5b-a50d-d9efc87fe49d_598c3a3e-f7b3-4418-becc-3015f2cedebe@unq.gbl.spaces;Fred \"The Man\" Smith <fred.smith@tenant.example>");
        //noinspection SpellCheckingInspection
        addresses.add("19:2d48735c69664e86bdc1b419ff1f2c27@thread.v2;\"M\u00fcller, Erika (\u611b, \u85cd)\" <emuller@tenant.example>");
        //noinspection SpellCheckingInspection
        addresses.add("19:473e85374ea84f0f88670168d81128a7@thread.v2;\"M\u00fcller, Erika (\u611b, \u85cd)\" <emuller@tenant.example>;Fred \"The Man\" Smith <fred.smith@tenant.example>;Johanna@Work Lorenz <JohannaL@tenant.example>");
        addresses.add("19:598c3a3e-f7b3-4418-becc-3015f2cedebe_0c5cfdbb-596f-4d39-b557-5d9516c94107@unq.gbl.spaces");
        addresses.add("19:598c3a3e-f7b3-4418-becc-3015f2cedebe_658902c0-c52e-4564-ac59-f1b8cbb7ceed@unq.gbl.spaces;\"Semicolon; Colon, John\" <john.scc@tenant.example>");

        //No name was provided, but this is a weird case that needed to be fixed. Let's see if an address can be created
        //noinspection SpellCheckingInspection
        addresses.add("emuller@tenant.example <emuller@tenant.example>");
        addresses.add("Microsoft Teams <noreply@email.teams.microsoft.com>");
        addresses.add("Semicolon; Colon, John <john.scc@tenant.example>");
        for (String address: addresses) {
            InternetAddress result = parseAddress(address);
            LOGGER.info("Source: " + address);
            if (result == null) {
                LOGGER.info("\tEmail: " + "NULL");
            } else {
                LOGGER.info("\tEmail: " + result.getAddress());
                LOGGER.info("\tName: " + result.getPersonal());
                LOGGER.info("\tFull: " + render(result));
            }
            LOGGER.info("=====================");
        }

        //Multiple Addresses
        List<String> multipleAddresses = new ArrayList<>();
        //noinspection SpellCheckingInspection
        multipleAddresses.add("\"M\u00fcller, Erika (\u611b, \u85cd)\" <emuller@tenant.example>,\"Vance, Adele-\u00c9milie (\u611b, \u85cd)\" <AdeleV@tenant.example>,\"Wilber, Alex-Fran\u00e7ois\" <AlexW@tenant.example>");
        // The second piece is a bare "28:" id, which parses to the Microsoft App address.
        multipleAddresses.add("\"M\u00fcller, Erika (\u611b, \u85cd)\" <emuller@tenant.example>,28:0c5cfdbb-596f-4d39-b557-5d9516c94107");
        //noinspection SpellCheckingInspection
        multipleAddresses.add("\"M\u00fcller, Erika (\u611b, \u85cd)\" <emuller@tenant.example>,Fred \"The Man\" Smith <fred.smith@tenant.example>,Johanna@Work Lorenz <JohannaL@tenant.example>,\"Semicolon, Colon, John\" <john.scc@tenant.example>");
        //noinspection SpellCheckingInspection
        multipleAddresses.add("\"Semicolon, Colon, John\" <john.scc@tenant.example>,\"M\u00fcller, Erika (\u611b, \u85cd)\" <emuller@tenant.example>");

        multipleAddresses.add("Fred \"The Man\" Smith <fred.smith@tenant.example>,\"M\u00fcller, Erika (\u611b, \u85cd)\" <emuller@tenant.example>");
        multipleAddresses.add("M\u00fcller, Erika (\u611b, \u85cd) <emuller@tenant.example>");
        multipleAddresses.add("M\u00fcller, Erika (\u611b, \u85cd) <emuller@tenant.example>,Vance, Adele-\u00c9milie (\u611b, \u85cd) <AdeleV@tenant.example>,Johanna@Work Lorenz <JohannaL@tenant.example>,Fred \"The Man\" Smith <fred.smith@tenant.example>");
        multipleAddresses.add("M\u00fcller, Erika (\u611b, \u85cd) <emuller@tenant.example>,Vance, Adele-\u00c9milie (\u611b, \u85cd) <AdeleV@tenant.example>,Johanna@Work Lorenz <JohannaL@tenant.example>,Fred \"The Man\" Smith <fred.smith@tenant.example>,Semicolon; Colon, John <john.scc@tenant.example>");

        // parseAddresses never returns null or null entries, so results are logged without a null
        // check.
        for (String multipleAddress: multipleAddresses) {
            Set<InternetAddress> result = parseAddresses(multipleAddress);
            LOGGER.info("Multiple Address Source: " + multipleAddress);
            int i = 0;
            for (InternetAddress r: result) {
                if (i++ > 0) {
                    LOGGER.info("\t---");
                }
                LOGGER.info("\tEmail: " + r.getAddress());
                LOGGER.info("\tName: " + r.getPersonal());
                LOGGER.info("\tFull: " + render(r));
            }
            LOGGER.info("=====================");
        }
    }
}
