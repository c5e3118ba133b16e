package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Turns values into text for people, files, logs and URLs, and reads simple values back.
 * The "international", spreadsheet, ISO and GMT forms are in UTC; the "local" forms are in the
 * default time zone of this machine.
 */
public class FormattingUtils {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FormattingUtils.class);

	private static final DateTimeFormatter INTERNATIONAL_DATE_TIME = DateTimeFormat.forPattern("yyyyMMdd-HHmmss").withZoneUTC();
	private static final DateTimeFormatter INTERNATIONAL_DATE_TIME_MILLIS = DateTimeFormat.forPattern("yyyyMMdd-HHmmss-SSS").withZoneUTC();
	private static final DateTimeFormatter INTERNATIONAL_DATE = DateTimeFormat.forPattern("yyyyMMdd").withZoneUTC();
	private static final DateTimeFormatter INTERNATIONAL_TIME = DateTimeFormat.forPattern("HHmmss").withZoneUTC();
	private static final DateTimeFormatter EXCEL_DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").withZoneUTC();
	private static final DateTimeFormatter EXCEL_DATE = DateTimeFormat.forPattern("yyyy-MM-dd").withZoneUTC();
	private static final DateTimeFormatter EXCEL_TIME = DateTimeFormat.forPattern("HH:mm:ss").withZoneUTC();
	/**
	 * Locale.US keeps the month names in English whatever the default locale is.
	 */
	private static final DateTimeFormatter GMT_DATE_TIME = DateTimeFormat.forPattern("d MMM yyyy HH:mm:ss 'GMT'").withLocale(Locale.US).withZoneUTC();
	private static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis().withZoneUTC();
	private static final String LOCAL_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String LOCAL_DATE_PATTERN = "yyyy-MM-dd";
	/**
	 * No zone is set, so the DateTime's own zone is printed.
	 */
	private static final DateTimeFormatter EMAIL_DATE_TIME = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy h:mm a").withLocale(Locale.US);

	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB", "EB" };
	/**
	 * Matches escape sequences such as ESC[1;31m.
	 */
	private static final Pattern ANSI_COLORS = Pattern.compile("\u001B\\[[;\\d]*[A-Za-z]");
	/**
	 * Group 1 is the base name and group 2 the counter: "Name (12)" gives "Name" and "12".
	 */
	private static final Pattern NAME_COUNTER = Pattern.compile("^(.*) \\((\\d+)\\)$");
	private static final String CONCORDANCE_QUOTES = "\u00FE";
	private static final String CONCORDANCE_SEPARATOR = "\u0014";
	private static final String CONCORDANCE_NEW_LINE = "\u00AE";
	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	// Dates and times

	public static String dateTimeToInternationalDateTimeString(DateTime dateTime) {
		return INTERNATIONAL_DATE_TIME.print(dateTime);
	}

	public static String dateTimeToInternationalDateTimeMillisString(DateTime dateTime) {
		return INTERNATIONAL_DATE_TIME_MILLIS.print(dateTime);
	}

	public static String dateTimeToInternationalDateString(DateTime dateTime) {
		return INTERNATIONAL_DATE.print(dateTime);
	}

	public static String dateTimeToInternationalTimeString(DateTime dateTime) {
		return INTERNATIONAL_TIME.print(dateTime);
	}

	public static String dateTimeToExcelDateTimeString(DateTime dateTime) {
		return EXCEL_DATE_TIME.print(dateTime);
	}

	public static String dateTimeToExcelDateString(DateTime dateTime) {
		return EXCEL_DATE.print(dateTime);
	}

	public static String dateTimeToExcelTimeString(DateTime dateTime) {
		return EXCEL_TIME.print(dateTime);
	}

	public static String dateTimeToGMTString(DateTime dateTime) {
		return GMT_DATE_TIME.print(dateTime);
	}

	public static String dateTimeToIsoString(DateTime dateTime) {
		return ISO_DATE_TIME.print(dateTime);
	}

	public static String dateTimeToLocalString(DateTime dateTime) {
		// The formatter is built on each call, so it follows the default time zone as it is at
		// that moment.
		return DateTimeFormat.forPattern(LOCAL_DATE_TIME_PATTERN).withZone(DateTimeZone.getDefault()).print(dateTime);
	}

	public static String dateTimeToLocalDateString(DateTime dateTime) {
		return DateTimeFormat.forPattern(LOCAL_DATE_PATTERN).withZone(DateTimeZone.getDefault()).print(dateTime);
	}

	public static String dateToLocalString(Date date) {
		return dateTimeToLocalString(new DateTime(date));
	}

	/**
	 * The date as an email client shows it in its Sent line, in the date's own time zone.
	 */
	public static String dateTimeToEmailDateTimeString(DateTime dateTime) {
		return EMAIL_DATE_TIME.print(dateTime);
	}

	/**
	 * Reads an ISO date time such as "2024-05-01T10:00:00.000Z" into epoch millis; null gives null.
	 */
	public static Long parseZuluDateTime(String dateTime) {
		if (dateTime == null || dateTime.trim().isEmpty()) {
			return null;
		}
		// A text without an offset is read in the default time zone. Unparseable text throws
		// IllegalArgumentException. The millis do not depend on withOffsetParsed.
		return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(dateTime.trim()).getMillis();
	}

	public static String timeZoneToDisplayName(DateTimeZone dateTimeZone) {
		// The name is taken for the current instant, so a zone with daylight saving shows its
		// summer or winter name depending on when this is called.
		return dateTimeZone.getID() + " (" + dateTimeZone.getName(System.currentTimeMillis(), Locale.US) + ")";
	}

	public static String timeZoneIdToDisplayName(String timeZoneId) {
		try {
			return timeZoneToDisplayName(DateTimeZone.forID(timeZoneId));
		} catch (IllegalArgumentException e) {
			// An unknown zone ID is returned unchanged.
			return timeZoneId;
		}
	}

	/**
	 * TreeSet returns the IDs sorted alphabetically.
	 */
	public static Set<String> getAvailableTimezoneIDs() {
		return new TreeSet<>(DateTimeZone.getAvailableIDs());
	}

	// Numbers and sizes

	/**
	 * Bytes in the largest unit (1024 based) that keeps the number at or above 1, e.g. "1.50 MB".
	 */
	public static String sizeToDisplaySize(long size) {
		return sizeToDisplaySize(size, 2);
	}

	/**
	 * As {@link #sizeToDisplaySize(long)}, with the given number of decimals.
	 */
	public static String sizeToDisplaySize(long size, int decimals) {
		// Values from -1023 to 1023 are shown as whole bytes, without decimals.
		if (size < 1024 && size > -1024) {
			return size + " " + SIZE_UNITS[0];
		}
		double value = size;
		int unit = 0;
		// Stops at EB so the index stays inside SIZE_UNITS. Math.abs keeps negative sizes in step
		// with positive ones. For example, 1572864 / 1024 / 1024 = 1.5 gives "1.50 MB".
		while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%." + decimals + "f %s", value, SIZE_UNITS[unit]);
	}

	public static String itemsCountToDisplay(long count) {
		// Only a count of exactly 1 is singular. 0 gives "0 items", and 1234 gives "1,234 items".
		String number = NumberFormat.getIntegerInstance(Locale.US).format(count);
		return number + (count == 1 ? " item" : " items");
	}

	/**
	 * A fraction (0.5) as a percentage ("50%") in the default locale.
	 */
	public static String getLocalizedPercentage(double fraction) {
		NumberFormat percentFormat = NumberFormat.getPercentInstance();
		// Up to two decimals are shown: 0.1234 gives "12.34%" in an English locale.
		percentFormat.setMaximumFractionDigits(2);
		return percentFormat.format(fraction);
	}

	public static int parseInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double parseDouble(String value, double defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean parseBoolean(String value) {
		// Only "true" in any case, after trimming, is true; null and anything else are false.
		return value != null && Boolean.parseBoolean(value.trim());
	}

	/**
	 * The system property of that name as a boolean, or the default when it is not set.
	 */
	public static boolean getBoolean(String propertyName, boolean defaultValue) {
		String value = System.getProperty(propertyName);
		if (value == null) {
			return defaultValue;
		}
		// A property that is set but is not "true" gives false, not the default.
		return Boolean.parseBoolean(value.trim());
	}

	public static boolean isInteger(String value) {
		if (value == null) {
			return false;
		}
		try {
			Integer.parseInt(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// Plain text

	public static boolean isTextEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static String getTrimmedText(String text) {
		return text == null ? null : text.trim();
	}

	/**
	 * The trimmed text, or null when it is null or blank.
	 */
	public static String getNonEmptyTrimmedText(String text) {
		if (isTextEmpty(text)) {
			return null;
		}
		return text.trim();
	}

	/**
	 * Trims every String field of the object, those of its superclasses included; null fields stay null.
	 */
	public static void trimAllStrings(Object object) {
		if (object == null) {
			return;
		}
		// The walk up the superclasses stops before Object.
		for (Class<?> clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				// Only instance String fields that are not final are changed.
				if (field.getType() != String.class || Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
					continue;
				}
				try {
					field.setAccessible(true);
					String value = (String) field.get(object);
					if (value != null) {
						field.set(object, value.trim());
					}
				} catch (Exception e) {
					LOGGER.warn("Cannot trim field " + field.getName() + " of " + clazz.getSimpleName());
				}
			}
		}
	}

	/**
	 * Joins the values, cutting the result to maxLength characters.
	 */
	public static String join(Collection<String> values, String separator, int maxLength) {
		String result = String.join(separator, values);
		// A negative maxLength means no limit.
		if (maxLength >= 0 && result.length() > maxLength) {
			result = result.substring(0, maxLength);
		}
		return result;
	}

	public static String joinExcept(Collection<String> values, String separator, String except, int maxLength) {
		return joinExcept(values, separator, Collections.singleton(except), maxLength);
	}

	public static String joinExcept(Collection<String> values, String separator, Collection<String> excepts, int maxLength) {
		List<String> remaining = new ArrayList<>();
		for (String value : values) {
			// A null exclusion collection keeps every value.
			if (excepts == null || !excepts.contains(value)) {
				remaining.add(value);
			}
		}
		return join(remaining, separator, maxLength);
	}

	/**
	 * The part after the last occurrence of the delimiter, or the whole text when it has none.
	 */
	public static String getLastSubstring(String text, String delimiter) {
		int index = text.lastIndexOf(delimiter);
		if (index < 0) {
			return text;
		}
		// "a/b/c" with "/" gives "c". A delimiter at the end gives "".
		return text.substring(index + delimiter.length());
	}

	/**
	 * The name itself when no other name is equal to it (ignoring case), else the name with the
	 * lowest free counter: "Name (2)", "Name (3)"...; a counter the name already has is counted on.
	 */
	public static String incrementName(String name, Collection<String> existingNames) {
		Set<String> lowerCaseNames = new HashSet<>();
		for (String existingName : existingNames) {
			if (existingName != null) {
				lowerCaseNames.add(existingName.toLowerCase());
			}
		}
		if (!lowerCaseNames.contains(name.toLowerCase())) {
			return name;
		}
		String baseName = name;
		int counter = 2;
		Matcher matcher = NAME_COUNTER.matcher(name);
		// With "Name (3)" taken, asking for "Name (3)" continues from "Name (4)" instead of giving
		// "Name (3) (2)".
		if (matcher.matches()) {
			baseName = matcher.group(1);
			counter = Integer.parseInt(matcher.group(2)) + 1;
		}
		String candidate = baseName + " (" + counter + ")";
		// This ends because the set is finite, and it compares in lower case like the first check.
		while (lowerCaseNames.contains(candidate.toLowerCase())) {
			counter++;
			candidate = baseName + " (" + counter + ")";
		}
		return candidate;
	}

	/**
	 * A workflow parameter name: in braces, lower case, and with each run of characters other than
	 * letters, digits and underscores made one underscore; "Add Evidence" gives "{add_evidence}".
	 */
	public static String normalizeParameterName(String parameterName) {
		String name = parameterName == null ? "" : parameterName.trim();
		// Only one brace is removed at each end, so "{Add Evidence}" and "Add Evidence" give the
		// same name.
		if (name.startsWith("{")) {
			name = name.substring(1);
		}
		if (name.endsWith("}")) {
			name = name.substring(0, name.length() - 1);
		}
		name = name.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_");
		return "{" + name + "}";
	}

	/**
	 * "IN_PROGRESS" gives "InProgress".
	 */
	public static String constantToCamelCaseFirstUpper(String constant) {
		StringBuilder result = new StringBuilder();
		// Empty words from doubled or edge underscores are skipped: "__A__B" gives "AB".
		for (String word : constant.toLowerCase(Locale.ROOT).split("_")) {
			if (!word.isEmpty()) {
				result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		return result.toString();
	}

	/**
	 * "IN_PROGRESS" gives "In progress".
	 */
	public static String constantUppercaseToUserPrintable(String constant) {
		String text = constant.toLowerCase(Locale.ROOT).replace('_', ' ');
		if (text.isEmpty()) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * "apiClientReadTimeout" gives "api_client_read_timeout".
	 */
	public static String camelCaseToSnakeCase(String camelCase) {
		// The first step splits a lower case letter or digit from a following capital:
		// "readTimeout" gives "read_Timeout". The second splits a run of capitals from a
		// capitalized word: "HTTPServer" gives "HTTP_Server" and then "http_server". Text without
		// lower case letters, such as "API_CLIENT", matches neither step.
		return camelCase.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toLowerCase(Locale.ROOT);
	}

	/**
	 * "apiClientReadTimeout" gives "Api client read timeout".
	 */
	public static String camelCaseToPrintable(String camelCase) {
		if (camelCase == null || camelCase.isEmpty()) {
			return camelCase;
		}
		String text = camelCaseToSnakeCase(camelCase).replace('_', ' ');
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * "apiClientReadTimeout" gives "API_CLIENT_READ_TIMEOUT"; a name that is already a constant stays as it is.
	 */
	public static String toConstantName(String name) {
		return camelCaseToSnakeCase(name).toUpperCase(Locale.ROOT);
	}

	/**
	 * The first letters of the first and the last word, in upper case: "Jane van Doe" gives "JD".
	 */
	public static String usernameToInitials(String username) {
		if (username == null) {
			return "";
		}
		// Dots, underscores, @ and hyphens also separate words: "jane.doe" gives "JD". A single
		// word gives one letter.
		String[] words = username.trim().split("[\\s._@-]+");
		List<String> nonEmptyWords = new ArrayList<>();
		for (String word : words) {
			if (!word.isEmpty()) {
				nonEmptyWords.add(word);
			}
		}
		if (nonEmptyWords.isEmpty()) {
			return "";
		}
		String initials = nonEmptyWords.get(0).substring(0, 1);
		if (nonEmptyWords.size() > 1) {
			initials += nonEmptyWords.get(nonEmptyWords.size() - 1).substring(0, 1);
		}
		return initials.toUpperCase();
	}

	/**
	 * A stage name for display: underscores become spaces and the first letter is made upper case;
	 * "export_binary" gives "Export binary".
	 */
	public static String stageToString(String stageName) {
		if (stageName == null || stageName.isEmpty()) {
			return stageName;
		}
		String text = stageName.replace('_', ' ');
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * The translation of an export stage name (key "ExportStage." + name), or its display form
	 * when the texts have none.
	 */
	public static String getExportStageTranslation(String stageName) {
		String key = "ExportStage." + stageName;
		String translation = InternationalizationUtils.getInstance("WorkflowText").getString(key, true);
		// A translation equal to its key is taken as missing.
		if (key.equals(translation)) {
			return stageToString(stageName);
		}
		return translation;
	}

	public static String removeAnsiColors(String line) {
		if (line == null) {
			return null;
		}
		return ANSI_COLORS.matcher(line).replaceAll("");
	}

	/**
	 * Replaces the characters that no file system takes in a file name, and control characters, with "_".
	 */
	public static String sanitizeFilename(String filename) {
		if (filename == null) {
			return null;
		}
		// Tabs and line breaks are control characters, so they also become "_". Trimming comes
		// after the replacement.
		return filename.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
	}

	/**
	 * Whether the whole value matches the regular expression, giving up (false) after timeoutMs.
	 */
	public static boolean safeMatchesRegex(String value, String regex, long timeoutMs) {
		if (value == null || regex == null) {
			return false;
		}
		// An invalid regex throws PatternSyntaxException here, before the try, so the caller gets
		// the exception instead of false.
		Pattern pattern = Pattern.compile(regex);
		// Each call gets its own worker thread, so a match that never ends cannot hold up later
		// calls.
		ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "regex-match");
			// As a daemon, a worker still matching after the timeout does not keep the JVM from
			// exiting.
			thread.setDaemon(true);
			return thread;
		});
		try {
			Future<Boolean> future = executor.submit(() -> pattern.matcher(new InterruptibleCharSequence(value)).matches());
			return future.get(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			LOGGER.warn("Regular expression " + encodeForLog(regex) + " timed out after " + timeoutMs + " ms");
			return false;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees that it was
			// interrupted.
			Thread.currentThread().interrupt();
			return false;
		} catch (Exception e) {
			LOGGER.warn("Cannot match regular expression " + encodeForLog(regex), e);
			return false;
		} finally {
			// shutdownNow interrupts the worker after a timeout, and is harmless once the match
			// has finished.
			executor.shutdownNow();
		}
	}

	// Ids and exceptions: the same as UidUtils and ExceptionUtils, under the names callers use here

	public static String getShortId(String id) {
		return UidUtils.getShortId(id);
	}

	public static String getShortId(String id, int maxLength) {
		return UidUtils.getShortId(id, maxLength);
	}

	public static String getExceptionPrintableMessage(Throwable t) {
		return ExceptionUtils.getExceptionPrintableMessage(t);
	}

	// URLs and host names

	/**
	 * The host of a URL; a bare host name (with or without port and path) gives the host itself.
	 */
	public static String getHostnameFromUrl(String url) throws URISyntaxException {
		String text = url.trim();
		// Without a scheme, URI reads "host:8080/path" as scheme "host" with no host at all, so a
		// scheme is added first.
		URI uri = new URI(text.contains("://") ? text : "https://" + text);
		if (uri.getHost() == null) {
			throw new URISyntaxException(url, "No host name");
		}
		return uri.getHost();
	}

	public static String getUrlFromHostname(String url) throws URISyntaxException {
		return getUrlFromHostname(url, "https", -1);
	}

	/**
	 * A URL with the scheme, host and (when given) port, without trailing slash: a bare host name gets
	 * the scheme, and the port when it has none.
	 */
	public static String getUrlFromHostname(String url, String defaultScheme, int defaultPort) throws URISyntaxException {
		String text = url.trim();
		boolean hasScheme = text.contains("://");
		URI uri = new URI(hasScheme ? text : defaultScheme + "://" + text);
		if (uri.getHost() == null) {
			throw new URISyntaxException(url, "No host name");
		}
		int port = uri.getPort();
		// The default port applies only to a bare host name. A URL with an explicit scheme but no
		// port keeps no port, and a default of -1 adds none.
		if (port < 0 && !hasScheme) {
			port = defaultPort;
		}
		URI result = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), port, uri.getPath(), uri.getQuery(), uri.getFragment());
		String printable = result.toString();
		while (printable.endsWith("/")) {
			printable = printable.substring(0, printable.length() - 1);
		}
		return printable;
	}

	/**
	 * Keeps the scheme, host and port of a URL and hides its path and parameters.
	 */
	public static String anonymizeUrlPathAndParams(String url) {
		if (url == null) {
			return null;
		}
		try {
			URI uri = new URI(url.trim());
			if (uri.getHost() == null) {
				// Relative or opaque URIs have no host and are hidden entirely.
				return "***";
			}
			String result = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() >= 0 ? ":" + uri.getPort() : "");
			boolean hasPath = uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !uri.getRawPath().equals("/");
			if (hasPath || uri.getRawQuery() != null || uri.getRawFragment() != null) {
				result += "/***";
			}
			return result;
		} catch (URISyntaxException e) {
			return "***";
		}
	}

	/**
	 * Lower case SHA-256 fingerprints, as the trust manager computes them: without separators and
	 * blanks; empty entries are dropped.
	 */
	public static Set<String> normalizeCertificateFingerprints(Set<String> fingerprints) {
		Set<String> result = new HashSet<>();
		if (fingerprints != null) {
			for (String fingerprint : fingerprints) {
				if (fingerprint != null) {
					// "AB:CD ef" gives "abcdef". Entries that are only colons or blanks are
					// dropped.
					String normalized = fingerprint.replaceAll("[\\s:]", "").toLowerCase(Locale.ROOT);
					if (!normalized.isEmpty()) {
						result.add(normalized);
					}
				}
			}
		}
		return result;
	}

	// Encodings

	/**
	 * A CSV field: in double quotes, with inner double quotes doubled; null gives an empty field.
	 */
	public static String encodeForCsv(String value) {
		if (value == null) {
			return "";
		}
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	public static String encodeForHtml(String value) {
		if (value == null) {
			return "";
		}
		return StringEscapeUtils.escapeHtml4(value);
	}

	public static String encodeForXml(String value) {
		if (value == null) {
			return "";
		}
		return StringEscapeUtils.escapeXml10(value);
	}

	public static String encodeForUrl(String value) {
		if (value == null) {
			return "";
		}
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * A URI to be put between quotes in an attribute: quotes, angle brackets and spaces are
	 * percent-encoded.
	 */
	public static String encodeForUriQuotes(String uri) {
		if (uri == null) {
			return "";
		}
		return uri.replace("\"", "%22").replace("'", "%27").replace("<", "%3C").replace(">", "%3E").replace(" ", "%20");
	}

	/**
	 * One line for the log: line breaks become "_", so a value cannot forge log lines.
	 */
	public static String encodeForLog(String value) {
		if (value == null) {
			return null;
		}
		return value.replace('\r', '_').replace('\n', '_');
	}

	/**
	 * A Concordance field value: the quote and separator characters are dropped, and line breaks
	 * become the Concordance new line mark.
	 */
	public static String encodeForConcordance(String value) {
		if (value == null) {
			return "";
		}
		// "\r\n" must be replaced before the single '\r' and '\n', so a CRLF pair gives one new
		// line mark, not two. Quote and separator characters are dropped so a value cannot close
		// its field or start a new one.
		return value.replace(CONCORDANCE_QUOTES, "").replace(CONCORDANCE_SEPARATOR, "")
				.replace("\r\n", CONCORDANCE_NEW_LINE).replace('\n', CONCORDANCE_NEW_LINE.charAt(0)).replace('\r', CONCORDANCE_NEW_LINE.charAt(0));
	}

	public static String encodeConcordanceRow(String[] values) {
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				row.append(CONCORDANCE_SEPARATOR);
			}
			// Every field is wrapped in the quote character, empty and null fields included, so a
			// row of n values always has n fields.
			row.append(CONCORDANCE_QUOTES).append(encodeForConcordance(values[i])).append(CONCORDANCE_QUOTES);
		}
		return row.toString();
	}

	public static String encodeHexString(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	public static void appendBOM(OutputStream outputStream) throws IOException {
		outputStream.write(UTF8_BOM);
	}

	/**
	 * A spreadsheet cell reference from zero-based row and column: (0, 0) gives "A1", (9, 27) "AB10".
	 */
	public static String cellRowColumnToExcelA1Style(int row, int column) {
		StringBuilder columnName = new StringBuilder();
		// Column letters are a base-26 system without a zero, so the column is made 1-based first.
		// For column 27, remaining is 28: (28 - 1) % 26 = 1 gives "B", then (28 - 1) / 26 = 1
		// gives "A", so the result is "AB". Column 25 gives "Z" only.
		int remaining = column + 1;
		while (remaining > 0) {
			int letter = (remaining - 1) % 26;
			columnName.insert(0, (char) ('A' + letter));
			remaining = (remaining - 1) / 26;
		}
		return columnName.toString() + (row + 1);
	}

	// Command lines

	/**
	 * Splits a command line into arguments at unquoted blanks; single or double quotes group an
	 * argument and are removed.
	 */
	public static String[] translateCommandline(String commandLine) {
		List<String> arguments = new ArrayList<>();
		if (commandLine == null) {
			return new String[0];
		}
		StringBuilder current = new StringBuilder();
		boolean inArgument = false;
		char quote = 0;
		for (char c : commandLine.toCharArray()) {
			// A quote may start in the middle of an argument and only groups text: a"b c" gives
			// the single argument "ab c".
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					current.append(c);
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
				// Setting inArgument here lets "" produce an empty argument.
				inArgument = true;
			} else if (Character.isWhitespace(c)) {
				if (inArgument) {
					arguments.add(current.toString());
					current.setLength(0);
					inArgument = false;
				}
			} else {
				current.append(c);
				inArgument = true;
			}
		}
		// Text left open by a quote is rejected instead of being returned as a partial argument.
		if (quote != 0) {
			throw new IllegalArgumentException("Unbalanced quotes in " + commandLine);
		}
		if (inArgument) {
			arguments.add(current.toString());
		}
		return arguments.toArray(new String[0]);
	}

	/**
	 * The arguments joined by blanks, each argument that holds a blank or a quote in double quotes.
	 */
	public static String encodeCommandLineForPrinting(List<String> commandLine) {
		List<String> printable = new ArrayList<>();
		for (String argument : commandLine) {
			if (argument == null) {
				printable.add("\"\"");
			} else if (argument.isEmpty() || argument.matches(".*[\\s\"'].*")) {
				printable.add("\"" + argument.replace("\"", "\\\"") + "\"");
			} else {
				printable.add(argument);
			}
		}
		return String.join(" ", printable);
	}
}
