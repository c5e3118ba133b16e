package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import nuix.Item;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ProcessingReportOperationImplementation extends ProcessingReportOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);

    // Field values
    private transient DateTimeZone caseDateTimeZone;
    
    private Set<String> getNamedEntityTypes(final Item item) {
        final Set<String> namedEntities = new TreeSet<>();

        try {
            final Map<String, Set<String>> allEntities = item.getAllEntitiesByType();
            // Returns the map's own key set, not a sorted copy, so order follows the map; only the
            // failure path returns the sorted TreeSet.
            return allEntities.keySet();
        } catch (final IOException ex) {
            LOGGER.error("Cannot get named for item " + item.getGuid(), ex);
            // A failed lookup yields the single marker "[n/a]" instead of an empty set, so callers
            // cannot tell it from a real entity by type alone.
            namedEntities.add("[n/a]");
        }

        return namedEntities;
    }

    private Set<String> getNamedEntityValues(final Item item) {
        final Set<String> namedEntities = new TreeSet<>();

        try {
            final Map<String, Set<String>> allEntities = item.getAllEntitiesByType();
            for (final Set<String> value: allEntities.values()) {
                namedEntities.addAll(value);
            }
        } catch (final IOException ex) {
            LOGGER.error("Cannot get named for item " + item.getGuid(), ex);
            namedEntities.add("[n/a]");
        }

        return namedEntities;
    }

    private Set<String> getNamedEntityTypesAndValues(final Item item) {
        final Set<String> namedEntities = new TreeSet<>();

        try {
            final Map<String, Set<String>> allEntities = item.getAllEntitiesByType();
            for (final Map.Entry<String, Set<String>> entry: allEntities.entrySet()) {

                final String namedEntityType = entry.getKey();
                final Set<String> values = entry.getValue();

                for (final String value: values) {
                    // Entries read "type - value"; TreeSet sorts them by type first, then value,
                    // and drops duplicates.
                    namedEntities.add(namedEntityType + " - " + value);
                }
            }
        } catch (final IOException ex) {
            LOGGER.error("Cannot get named for item " + item.getGuid(), ex);
            namedEntities.add("[n/a]");
        }

        return namedEntities;
    }

    private Set<String> getSubTags(final Item item, final String tagName) {
        // A HashSet, so sub-tags come back in no fixed order and each appears once even if several
        // deeper tags share it.
        final Set<String> subTags = new HashSet<>();

        final Set<String> tags = item.getTags();

        if (tags.contains(tagName)) {
            // the item carries the parent tag itself
            subTags.add("[root]");
        }

        // Only direct children count: for tag "Parent", "Parent|A|B" yields "A" and "Parent|A"
        // yields "A"; "ParentX|A" does not match because of the trailing '|'.
        final String tagPrefix = tagName + "|";

        for (final String tag: tags) {
            if (tag.startsWith(tagPrefix)) {
                final String tagSuffix = tag.substring(tagPrefix.length());
                final int indexOfDelimiter = tagSuffix.indexOf('|');
                final String subTag;
                // An index of 0 means the suffix starts with '|' (e.g. "Parent||x"); the whole
                // suffix, delimiter included, is kept as the sub-tag rather than an empty string.
                if (indexOfDelimiter <= 0) {
                    subTag = tagSuffix;
                } else {
                    subTag = tagSuffix.substring(0, indexOfDelimiter);
                }

                subTags.add(subTag);
            }
        }

        return subTags;
    }

    private DateTime getTopLevelDateTime(final Item item) {
        try {
            final DateTime date = item.getTopLevelItemDate();
            if (date == null) {
                return date;
            }

            // Re-expresses the same instant in the case time zone; caseDateTimeZone must be set
            // before this runs, and a null zone falls back to Joda's default zone.
            return new DateTime(date, caseDateTimeZone);
        } catch (final Throwable ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get date for item " + item.getGuid());
            }
        }
        return null;
    }

    private DateTime getItemDateTime(final Item item) {
        try {
            final DateTime date = item.getDate();
            if (date == null) {
                return date;
            }

            return new DateTime(date, caseDateTimeZone);
        } catch (final Throwable ex) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get date for item " + item.getGuid());
            }
        }
        return null;
    }
}
