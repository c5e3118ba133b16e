package com.ralravia.automate.utils.nuix;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class for working with Nuix versions.
 */
public class Version implements Comparable<Version> {

    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(Version.class);

    private int major;
    private int minor;

    private String revision;

    /**
     * The string that a null version string is parsed as; isNull() checks for the parsed form of
     * this value.
     */
    public static final String nullVersion = "0.0.0-null";

    /**
     * Returns a Version object with the specified major, minor and bugfix version.
     *
     * @param major   Major Nuix Version
     * @param minor   Minor Nuix Version
     * @param revision Revision Nuix Version
     */
    public Version(int major, int minor, String revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    /**
     * Checks if the version is the null version.
     *
     * @return Is null version
     */
    public boolean isNull() {
        // Matches the parsed nullVersion, whose revision is "0-null". A null revision does not
        // match.
        return major == 0 && minor == 0 && "0-null".equals(revision);
    }

    /**
     * Returns a Version object from the specified version string. The string will be converted to MAJOR.MINOR.REVISION
     * format. If the version is not properly formed, an error will be logged.
     *
     * @param version Version string
     */
    public Version(String version) {
        // null string is converted to 0.0.0-null
        if (version == null) {
            // Parsing this gives major 0, minor 0 and revision "0-null".
            version = nullVersion;
        }

        // split version string by dot
        String[] splits = version.split("\\.");

        // try to match version components
        try {
            // major and minor versions should always be at beginning
            // like v5.20.2 -> has major version 5 and minor version 20
            // but might not always have a revision version
            major = Integer.parseInt(splits[0]);
            // A string without a dot, such as "5", throws here; the error is logged and major
            // keeps whatever was already parsed, so minor stays 0 and revision stays null.
            minor = Integer.parseInt(splits[1]);

            // if there is another component after minor version,
            // it should be considered to be revision version
            if (splits.length >= 3) {
                // might happen that there are more splits after revision
                // this might happen due to -rcs, -ins, or some other type
                // of suffixes. for example, 6.6.0-rc10
                revision = splits[2];
            }

            // if there are more components after revision, they
            // should be concatenated to revision string
            for (int i = 3; i < splits.length; i++) {
                revision += "." + splits[i];
            }
        } catch (Exception e) {
            // just log at error level, as not being able to
            // parse indicates that there is a problem
            LOGGER.error("Cannot parse version " + version + " to MAJOR.MINOR.REVISION format");
        }
    }


    /**
     * Returns the major version number.
     *
     * @return Major version number
     */
    public int getMajor() {
        return major;
    }

    /**
     * Returns the minor version number.
     *
     * @return Minor version number
     */
    public int getMinor() {
        return minor;
    }

    /**
     * Returns the revision version number.
     *
     * @return Revision version number
     */
    public String getRevision() {
        return revision;
    }

    /**
     * Returns the Nuix Version string formatted Major.Minor
     *
     * @return version String
     */
    public String toMajorMinorString() {
        // For example 6.6.0-rc10 gives "6.6".
        return major + "." + minor;
    }

    @Override
    public String toString() {
        // A version with no revision part prints as "5.20.null".
        return major + "." + minor + "." + revision;
    }

    /**
     * Compares two versions.
     *
     * @param o the object to be compared.
     * @return result
     */
    @Override
    public int compareTo(@NotNull Version o) {
        // Only the sign of the result carries meaning; the sizes 1000, 100, 10 and 1 only show
        // which component decided the order.
        if (major > o.major) {
            return 1000;
        }
        if (major < o.major) {
            return -1000;
        }

        // if major versions are equal, we have
        // to consider minor versions
        if (minor > o.minor) {
            return 100;
        }
        if (minor < o.minor) {
            return -100;
        }

        // we have revision values at hand
        // split revisions by dot or dash
        // this will enable comparison of revision
        // versions like 6.6.0-rc10 and 6.6.0-rc9
        // or 6.6.0-rc10 and 6.6.0.456
        String[] splits = this.revision == null ? new String[0] : this.revision.split("\\.|-");
        // A null revision on either side counts as having no parts. For example "0-rc10"
        // splits into 0 and rc10.
        String[] oSplits = o.revision == null ? new String[0] : o.revision.split("\\.|-");

        // compare each split
        for (int i = 0; splits.length > i || oSplits.length > i; i++) {

            // this version has smaller number of splits
            if (splits.length <= i) {
                // A missing part compared with a number counts as lower, so 6.6.0 is before
                // 6.6.0.456. Compared with text it counts as higher, so 6.6.0 is after 6.6.0-rc1.
                try {
                    // if comparator is number, this version is considered
                    // to be lower, so return -1 in that case
                    String oSplit = oSplits[i];
                    Integer.parseInt(oSplit);
                    return -1;
                }
                // parse not successful, this means comparator is not
                // number, so any string is greater than empty
                catch (NumberFormatException e) {
                    return 1;
                }
            }

            // given arg has smaller number of splits
            if (oSplits.length <= i) {
                // Mirror of the case above: an extra numeric part makes this version higher, and
                // an extra text part makes it lower.
                try {
                    // if comparator is number, this version is considered
                    // to be greater, so return 1 in that case
                    String split = splits[i];
                    Integer.parseInt(split);
                    return 1;
                }
                // parse not successful, this means this split is not
                // number, so return -1
                catch (NumberFormatException e) {
                    return -1;
                }
            }

            // both splits exist
            String split = splits[i];
            String oSplit = oSplits[i];

            // try to parse splits as numbers
            try {
                int component = Integer.parseInt(split);
                int oComponent = Integer.parseInt(oSplit);

                // compare splits
                if (component > oComponent) {
                    return 10;
                } else if (component < oComponent) {
                    return -10;
                }
            }
            // this exception means that one of the components is string
            // right now, just do default string compare
            catch (NumberFormatException e) {
                // This falls back to comparing the whole revision strings by character, not just
                // the parts at this position. So "0-rc10" sorts before "0-rc9", because '1' is
                // less than '9'.
                return this.revision.compareTo(o.revision);
            }
        }

        // version's are equal
        return 0;
    }
}
