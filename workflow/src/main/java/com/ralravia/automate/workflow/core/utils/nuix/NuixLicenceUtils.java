/*
 * Derives a short, stable fingerprint and an id/owner pair from a Nuix Licence by walking its
 * internal object graph with reflection. The walk starts at the licence and follows
 * getInvocationHandler to a handler. From there it takes a field whose text contains "shortName="
 * to a licence implementation, then a field whose type name contains "product" to a product
 * object. On that product it reads a java.util.Properties field holding "id" plus a deadline,
 * created-at, profile or max-version-family entry. Those properties come back either as sorted
 * "name=value" text, which is SHA-256 hashed and cut to eight hex characters, or as Gson JSON,
 * which is parsed for id and owner. At each stage the superclasses are searched too, and a null
 * licence or a failed search yields "n/a".
 */
package com.ralravia.automate.workflow.core.utils.nuix;

import com.google.gson.Gson;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.nuix.Format;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import nuix.Licence;

import org.apache.commons.lang3.StringUtils;

public class NuixLicenceUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceUtils.class);

    /**
     * Collects the hash of the whitelisted text details and the licence id, so a licence can be
     * matched by either; the set drops duplicates, and it holds "n/a" when no details were found.
     */
    public static Set<String> getLicenceFingerprint(Licence licence) {
        Set<String> fingerprints = new HashSet<>();

        // Only these properties contribute their values to the hash, so changes to any other
        // licence property leave the fingerprint unchanged; the id is still always included by the
        // TEXT rendering.
        Set<String> whitelistedProperties = new HashSet<>();
        whitelistedProperties.add("deadline");
        whitelistedProperties.add("created-at");
        whitelistedProperties.add("profile");
        whitelistedProperties.add("owner");
        whitelistedProperties.add("source.name");
        whitelistedProperties.add("source.location.srv");
        whitelistedProperties.add("source.location.auth");

        String fingerPrint1 = getLicenceFingerprint(licence, whitelistedProperties);
        fingerprints.add(fingerPrint1);

        // Also add the licence id as reported by Nuix, without any prefix before '@'
        Map<String, String> idOwner = getLicenseIdAndOwner(licence);
        // The key is only present when the JSON details had an id. Splitting again keeps only the
        // text after the last '@' for any id. For example "user@NX123" gives "NX123" and "a@b@c"
        // gives "c", whereas getLicenseIdAndOwner kept "a@b@c" whole.
        String id = idOwner.get("nuixLicenseId");
        if ( id != null ) {
            String[] splits = id.split("@");
            fingerprints.add(splits[splits.length - 1]);
        }

        return fingerprints;
    }

    /**
     * Returns "n/a" when no details are found. Otherwise it hashes the UTF-8 TEXT rendering, and
     * the result stays null only if SHA-256 is unavailable.
     */
    public static String getLicenceFingerprint(Licence licence, Set<String> whitelistedProperties) {
        String fingerprint = null;
        String licenceDetails = getLicenceDetails(licence, whitelistedProperties, Format.TEXT);

        if ( licenceDetails != null  && !"n/a".equals(licenceDetails)) {
            MessageDigest messageDigest = null;
            try {
                messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.update(licenceDetails.getBytes(StandardCharsets.UTF_8));
                fingerprint = (new HexBinaryAdapter()).marshal(messageDigest.digest());
                // HexBinaryAdapter gives upper-case hex, so the text is lower-cased before
                // cutting; eight characters cover the first four digest bytes.
                fingerprint = fingerprint.toLowerCase().substring(0, 8);
            } catch (NoSuchAlgorithmException e) {
                LOGGER.error("Cannot get fingerprint", e);
            }

            return fingerprint;
        }
        else {
            return "n/a";
        }
    }

    /**
     * Reads every property, with no whitelist, in JSON form. The keys "nuixLicenseId" and
     * "nuixLicenseOwner" are added only when the matching property exists. Any exception, such as
     * a parse failure, is logged as a warning and leaves the map partial or empty.
     */
    public static Map<String, String> getLicenseIdAndOwner(Licence licence) {
        Map<String, String> result = new HashMap<>();

        String id = "id";
        String owner = "owner";

        Set<String> propertiesList = new HashSet<>();

        propertiesList.add(id);
        propertiesList.add(owner);

        try {
            String licenseDetails = getLicenceDetails(licence, null, Format.JSON);

            if ( licenseDetails != null  && !"n/a".equals(licenseDetails)) {
                LOGGER.info("License details: " + licenseDetails);
                // Gson writes Properties as a flat JSON object, so parsing it back gives the
                // property names as map keys.
                Map<String, Object> licenseDetailsProperties = SerializationUtils.fromJson(licenseDetails, Map.class);

                Object nuixLicenseId = licenseDetailsProperties.get(id);
                if ( nuixLicenseId != null ) {
                    String nuixLicenseIdString = nuixLicenseId.toString();
                    // Drop the prefix before '@' when the remainder is an NX licence id
                    String[] splits = nuixLicenseIdString.split("@");
                    // "user@NX-1" has two parts and the second starts with NX, so "NX-1" is
                    // stored. "a@b@NX1" has three parts and "abc" has one, so both are stored
                    // unchanged.
                    if ( splits.length == 2  && splits[1].startsWith("NX")){
                        result.put("nuixLicenseId", splits[1]);
                    }
                    else {
                        result.put("nuixLicenseId", nuixLicenseIdString);
                    }
                }

                Object nuixLicenseOwner = licenseDetailsProperties.get(owner);
                if ( nuixLicenseOwner != null ) {
                    result.put("nuixLicenseOwner", nuixLicenseOwner.toString());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Cannot get Engine License ID", e);
        }

        LOGGER.info("License ID and Owner: " + SerializationUtils.toJson(result));

        return result;
    }

    /**
     * Marks the stage of the reflective walk, which decides which members of the current object
     * are examined and which field leads to the next stage.
     */
    enum ObjectType{
        LICENCE,
        INVOCATION_HANDLER,
        LICENCE_IMPLEMENTATION,
        PRODUCT;
    }

    public static String getLicenceDetails(Licence licence, Format format) {
        return  getLicenceDetails(licence, null, format);
    }

    /**
     * First tries the route through the invocation handler. If that finds nothing, it treats the
     * licence object itself as the implementation and looks for the product field on it directly.
     */
    public static String getLicenceDetails(Licence licence, Set<String> whitelistedProperties, Format format) {
        if ( licence == null) {
            return "n/a";
        }

        LOGGER.info("Getting fingerprint for licence " + licence.toString());

        // logEnabled is false, so the walk is silent; the prefix only indents log lines.
        String licenceDetails = logObjectReflectionInfo("", licence, licence.getClass(), ObjectType.LICENCE, whitelistedProperties, false, format);

        if ( licenceDetails == null ) {
            // Fall back to inspecting the licence object directly as a licence implementation
            licenceDetails = logObjectReflectionInfo("", licence, licence.getClass(), ObjectType.LICENCE_IMPLEMENTATION, whitelistedProperties, false, format);
        }

        if ( licenceDetails == null ) {
            licenceDetails = "n/a";
        }

        return licenceDetails;
    }

    /**
     * Recursive search that returns the first non-null rendering found, or null. Field reads use o
     * while c may be a superclass of o's class, so fields declared higher in the hierarchy are
     * still read from the same instance. Each nested stage adds a tab to the prefix.
     */
    private static String logObjectReflectionInfo(String prefix, Object o, Class c, ObjectType objectType,  Set<String> whitelistedProperties, boolean logEnabled, Format format) {
        if (logEnabled) {
            LOGGER.info(prefix + "==== Inspection " + objectType + "\t" + c.toString() + " " + o.toString());
        }

        if ( objectType == ObjectType.LICENCE) {
            for (Method method : c.getDeclaredMethods()) {
                if (logEnabled) {
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
                }

                if ( method.getName().equals("getInvocationHandler")) {
                    try {
                        if (logEnabled) {
                            LOGGER.info(prefix + "Attempting to get invocation handler");
                        }

                        // For a static method the receiver is ignored, so passing the licence as
                        // the argument suits a method such as
                        // java.lang.reflect.Proxy.getInvocationHandler(Object). That method is
                        // reached through the superclass step below when the licence class extends
                        // Proxy.
                        Object invocationHandlerO = method.invoke(o, o);
                        // A value that is not a handler throws ClassCastException, which is caught
                        // below so the loop moves on to other methods.
                        InvocationHandler invocationHandler = (InvocationHandler) invocationHandlerO;

                        String result = logObjectReflectionInfo(prefix + "\t", invocationHandlerO, invocationHandlerO.getClass(), ObjectType.INVOCATION_HANDLER,  whitelistedProperties, logEnabled, format);
                        if (result != null) {
                            return result;
                        }
                    } catch (Exception e) {
                        if (logEnabled) {
                            LOGGER.info(prefix + " Cannot invoke method, " + e.getMessage());
                        }
                    }
                }
            }
        }
        if ( objectType == ObjectType.INVOCATION_HANDLER) {
            for (Field field : c.getDeclaredFields()) {
                // Make the field accessible if defined private
                field.setAccessible(true);

                String fieldValue = "n/a";
                try {
                    // Fields holding null are skipped, since they can lead nowhere and have no
                    // text to test.
                    if (field.get(o) == null) {
                        continue;
                    }
                    fieldValue = field.get(o).toString();

                } catch (IllegalAccessException e) {
                    if (logEnabled) {
                        LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                    }
                }

                if (logEnabled) {
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                }

                // A field whose text contains this marker is taken to be the licence
                // implementation. If the read failed, fieldValue stays "n/a" and cannot match.
                if ( fieldValue.contains("shortName=")) {
                    try {
                        Object licenceImplementation =  field.get(o);
                        String result = logObjectReflectionInfo(prefix + "\t", licenceImplementation, licenceImplementation.getClass(), ObjectType.LICENCE_IMPLEMENTATION,  whitelistedProperties, logEnabled, format);
                        if (result != null) {
                            return result;
                        }
                    }
                    catch (Exception e) {
                        if (logEnabled) {
                            LOGGER.info(prefix + " Cannot case field value, " + e.getMessage());
                        }
                    }
                }
            }
        }

        if ( objectType == ObjectType.LICENCE_IMPLEMENTATION) {
            for (Field field : c.getDeclaredFields()) {
                // Make the field accessible if defined private
                field.setAccessible(true);

                String fieldValue = "n/a";
                try {
                    if (field.get(o) == null) {
                        continue;
                    }
                    fieldValue = field.get(o).toString();

                } catch (IllegalAccessException e) {
                    if (logEnabled) {
                        LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                    }
                }

                if (logEnabled) {
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                }

                // Class.toString() gives "class pkg.Name" or "interface pkg.Name", and the test is
                // case-sensitive. Only a type whose package or name contains lower-case "product"
                // matches.
                if ( field.getType().toString().contains("product")) {
                    try {
                        Object licenceProduct =  field.get(o);
                        String result = logObjectReflectionInfo(prefix + "\t", licenceProduct, licenceProduct.getClass(), ObjectType.PRODUCT, whitelistedProperties,  logEnabled, format);
                        if (result != null) {
                            return result;
                        }
                    }
                    catch (Exception e) {
                        if (logEnabled) {
                            LOGGER.info(prefix + " Cannot case field value, " + e);
                        }
                    }

                }
            }

            // This loop only logs and adds nothing to the result.
            for (Method method : c.getDeclaredMethods()) {
                if (logEnabled) {
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
                }
            }
        }

        if ( objectType == ObjectType.PRODUCT) {
            for (Field field : c.getDeclaredFields()) {
                // Make the field accessible if defined private
                field.setAccessible(true);

                String fieldValue = "n/a";
                try {
                    if (field.get(o) == null) {
                        continue;
                    }
                    fieldValue = field.get(o).toString();
                } catch (IllegalAccessException e) {
                    if (logEnabled) {
                        LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                    }
                }

                if (logEnabled) {
                    LOGGER.info(prefix + "Field: " + field.getName() + "\t" + field.getType() + "\t" + fieldValue);
                }

                // Other Properties fields fail the id-plus-one-of-four check below and are passed
                // over, so the search goes on.
                if ( field.getType().toString().contains("java.util.Properties")) {
                    try {
                        Properties licenceProperties = (Properties) field.get(o);
                        if ( licenceProperties.stringPropertyNames().contains("id") && (licenceProperties.stringPropertyNames().contains("deadline")  ||
                                licenceProperties.stringPropertyNames().contains("created-at")  || licenceProperties.stringPropertyNames().contains("profile") ||
                                licenceProperties.stringPropertyNames().contains("max-version-family"))) {

                            // The TreeSet sorts the entries, so the text does not depend on the
                            // Properties iteration order and the hash stays stable.
                            Set<String> flattenedProperties = new TreeSet<>();
                            Set<String> flattenedPropertiesJson = new TreeSet<>();

                            // Every format other than TEXT returns the whole Properties set as
                            // JSON and ignores the whitelist.
                            switch (format) {
                                case TEXT:
                                    for (String propertyName : licenceProperties.stringPropertyNames()) {
                                        String propertyValue = null;

                                        if (whitelistedProperties == null || whitelistedProperties.contains(propertyName)) {
                                            propertyValue = licenceProperties.get(propertyName).toString();
                                        }

                                        // The id is always written, even when it is not
                                        // whitelisted, keeping only the text after the last '@'.
                                        // For example "x@NX9" becomes "id=NX9".
                                        if ( propertyName.equals("id")) {
                                            propertyValue = licenceProperties.get(propertyName).toString();

                                            String[] splits = propertyValue.split("@");
                                            propertyValue = splits[splits.length - 1];
                                        }

                                        // Leading and trailing slashes are stripped, so "/srv/"
                                        // and "srv" hash the same. A property that is not
                                        // whitelisted stays null, because stripping null returns
                                        // null, and so it is skipped.
                                        if ( propertyName.startsWith("source.location") ) {
                                            propertyValue = StringUtils.strip(propertyValue, "/");
                                        }

                                        if ( propertyValue != null ) {
                                            flattenedProperties.add(propertyName + "=" + propertyValue);
                                        }
                                    }

                                    // Gives text like "deadline=..., id=NX9, owner=...", in sorted
                                    // order.
                                    return String.join(", ", flattenedProperties);

                                default:
                                    Gson gson = new Gson();
                                    String s = gson.toJson(licenceProperties);
                                    return s;
                            }
                        }
                    } catch (IllegalAccessException e) {
                        if (logEnabled) {
                            LOGGER.info(prefix + " Cannot get field value, " + e.getMessage());
                        }
                    }
                }
            }

            for (Method method : c.getDeclaredMethods()) {
                if (logEnabled) {
                    LOGGER.info(prefix + "Method: " + method.getName() + "\t" + method.getReturnType() + "\t" + method.toString());
                }
            }
        }

        // Repeats the same stage on the superclass so that inherited members are searched. The
        // chain ends at Object, whose superclass is null.
        Class superClass = c.getSuperclass();
        if ( superClass != null && superClass != c) {
            String result = logObjectReflectionInfo(prefix, o, superClass, objectType, whitelistedProperties, logEnabled, format);
            if (result != null) {
                return result;
            }
        }

        // Null tells getLicenceDetails to try its fallback route or to answer "n/a".
        return null;
    }
}
