/*
 * Loads and caches localized message bundles, one shared instance per base name and requested
 * locale, and turns keys into plain, formatted or count-dependent text. getInstance builds an
 * instance on first request; the constructor resolves the bundle under "internationalization/" and
 * may switch the instance's locale to US when no language-specific bundle matches. getString
 * underlies every other lookup: the formatting methods pass its result through MessageFormat, and
 * a missing key comes back as the key itself and is remembered per instance.
 */
package com.ralravia.automate.utils.general;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public class InternationalizationUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(InternationalizationUtils.class);
    private static final Map<String, InternationalizationUtils> instances = new HashMap<>();

    public static InternationalizationUtils getInstance(String baseName) {
        return getInstance(baseName, Locale.getDefault());
    }

    public static InternationalizationUtils getInstance(String baseName, Locale locale) {
        // The cache key is the plain concatenation, so base name "messages" with locale en_US is
        // stored as "messagesen_US"; the key keeps the requested locale even if the instance later
        // falls back to US.
        String key = baseName + locale.toString();

        // Lookup and insert happen under one lock on the map, so concurrent callers for the same
        // key share a single instance and a single bundle load.
        synchronized (instances) {
            InternationalizationUtils instance = instances.get(key);

            if (instance == null) {
                instance = new InternationalizationUtils(baseName, locale);
                instances.put(key, instance);
            }

            return instance;
        }
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Built from the possibly fallen-back locale; a locale with no country, such as plain "fr",
     * yields "fr_".
     */
    public String getLocalName() {
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static Map<String, InternationalizationUtils> getInstances() {
        return instances;
    }

    /**
     * Holds each key that failed lookup on this instance once, whether or not its failure was
     * logged.
     */
    public Set<String> getKeysMissingFromBundle() {
        return keysMissingFromBundle;
    }

    private final Set<String> keysMissingFromBundle;
    ResourceBundle resourceBundle;
    Locale locale;
    Map<String, String> languagesCountriesLocales = new HashMap<>();

    private InternationalizationUtils(String baseName, Locale locale_) {
        // language_COUNTRY_ISO_code
        languagesCountriesLocales.put("ar", "AE");
        languagesCountriesLocales.put("da", "DK");
        languagesCountriesLocales.put("de", "DE");
        languagesCountriesLocales.put("en", "US");
        languagesCountriesLocales.put("es", "419");
        languagesCountriesLocales.put("fr", "CA");
        languagesCountriesLocales.put("he", "IL");
        languagesCountriesLocales.put("ja", "JP");
        languagesCountriesLocales.put("ko", "KR");
        languagesCountriesLocales.put("nl", "NL");
        languagesCountriesLocales.put("pt", "BR");
        languagesCountriesLocales.put("zh", "CN");

        // Must be set before the bundle lookup, which reads it and may replace it with Locale.US.
        locale = locale_;
        resourceBundle = getBundle("internationalization/" + baseName);

        keysMissingFromBundle = new HashSet<>();
    }

    public String getString(String key) {
        return getString(key, false);
    }

    public String getString(String key, boolean silent) {
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            // add returns false for a key seen before, so each missing key is warned about at most
            // once per instance.
            boolean newElement = keysMissingFromBundle.add(key);

            if (newElement && !silent) {
                // The exception is thrown and caught at once so that the warning carries a stack
                // trace leading to the caller.
                try {
                    throw new IllegalArgumentException("Cannot find key " + key + " in locale " + locale);
                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("Missing key", ex);
                }
            }

            // Returning the key keeps callers working and shows the raw key in the displayed text.
            return key;
        }
    }

    public String getNumeralString(String key, long numeral) {

        // Picks the message variant by suffix: 0 gives key+"0", 1 gives key+"1", and any other
        // value, negatives included, gives key+"2"; e.g. key "files" with 5 reads "files2" and
        // fills {0} with 5.
        if (numeral == 0) {
            return getFormattedString(key + "0", numeral);
        } else if (numeral == 1) {
            return getFormattedString(key + "1", numeral);
        } else
            return getFormattedString(key + "2", numeral);
    }

    public String getNumeralFormattedString(String key, long numeral, Object value) {

        MessageFormat messageFormat = new MessageFormat("");
        // The pattern has already been formatted once with only the numeral; MessageFormat leaves
        // out-of-range placeholders such as {1} as literal text, so this second pass fills {1}
        // with value.
        messageFormat.applyPattern(getNumeralString(key, numeral));

        return messageFormat.format(new Object[]{numeral, value});
    }

    public String getNumeralFormattedString(String key, long numeral, Object... values) {

        MessageFormat messageFormat = new MessageFormat("");
        List<Object> valuesList = new ArrayList<>();
        // The numeral always takes index 0, so the extra values fill {1}, {2} and so on.
        valuesList.add(numeral);
        valuesList.addAll(Arrays.asList(values));
        messageFormat.applyPattern(getNumeralString(key, numeral));

        return messageFormat.format(valuesList.toArray());
    }

    public String getFormattedString(String key, Object value) {
        return getFormattedString(key, new Object[]{value});
    }

    public String getFormattedString(String key, Object... values) {

        MessageFormat messageFormat = new MessageFormat("");
        messageFormat.applyPattern(getString(key));

        return messageFormat.format(values);
    }

    private boolean isResourceBundleValid(ResourceBundle testResourceBundle) {
        // A bundle resolved to the base file carries a locale with an empty language, so it is
        // rejected and the US attempt follows.
        return testResourceBundle != null
                && testResourceBundle.getLocale() != null
                && testResourceBundle.getLocale().getLanguage() != null
                && testResourceBundle.getLocale().getLanguage().length() > 0;
    }

    private ResourceBundle getBundle(String baseName) {
        try {
            LOGGER.info("Attempting to get Resource Bundle " + baseName + " for " +locale);
            ResourceBundle testResourceBundle = ResourceBundle.getBundle(baseName, locale);
            if (isResourceBundleValid(testResourceBundle)) {
                LOGGER.info("Matched Resource Bundle");
                return testResourceBundle;
            }
        } catch (Exception e) {
            // Any failure here, including a missing bundle, falls through to the US attempt
            // instead of propagating.
            LOGGER.error("Cannot get Resource Bundle " + baseName  + " for locale " + locale.toString());
        }

        // Overwrites the instance locale, so getLocale and getLocalName report US after a
        // fallback.
        locale = Locale.US;
        LOGGER.info("Attempting to get Resource Bundle " + baseName + " for " +locale);
        // Unlike the first attempt, this lookup is not guarded, so a missing bundle throws out of
        // the constructor.
        ResourceBundle testResourceBundle = ResourceBundle.getBundle(baseName, locale);
        if (isResourceBundleValid(testResourceBundle)) {
            LOGGER.info("Matched Resource Bundle");
            return testResourceBundle;
        }
        LOGGER.warn("Could not match Resource Bundle");
        // Returned even when invalid, so the instance still serves the base bundle's keys.
        return testResourceBundle;
    }
}
