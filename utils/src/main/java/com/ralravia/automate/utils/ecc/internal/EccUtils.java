package com.ralravia.automate.utils.ecc.internal;

import com.ralravia.automate.utils.ecc.responses.computers.Computer;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.workflow.ParameterType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Main utilities to deal with ECC parameters
 */
public class EccUtils {
    /**
     * Messages for the IOException texts below come from the "WorkflowText" bundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private static EccUtils instance;

    /**
     * Static call to get the singleton instance.
     * @return {@link com.ralravia.automate.utils.ecc.internal.EccUtils} instance
     */
    public static EccUtils getInstance() {
        // Lazy creation without synchronization, so two threads calling this at once may each
        // build an instance.
        if (instance == null) {
            instance = new EccUtils();
        }

        return instance;
    }

    /**
     * Returns information if given {@link ParameterType} is an ECC parameter
     * @param parameterType Parameter type
     * @return {@code true} if param is an ECC parameter
     */
    public boolean isEccParameter(ParameterType parameterType) {
        // Only ECC_COMPUTER and ECC_CONFIGURATION count; every other type, including null, gives
        // false.
        return parameterType == ParameterType.ECC_COMPUTER || parameterType == ParameterType.ECC_CONFIGURATION;
    }

    /**
     * Filter all computers by a given identifier type (name, regex or id)
     * @param computers {@link Collection} of {@link Computer} that should be searched in
     * @param identifierType {@link EccIdentifierType} type of identifier that should be searched for
     * @param identifier identifier (value) that should be searched for
     * @return {@link List} of matching {@link Computer} objects or {@code null} if no results are found
     * @throws IOException in case of an error
     */
    public List<Computer> filterAllComputers(Collection<Computer> computers, EccIdentifierType identifierType, String identifier) throws IOException {
        // Copies the collection into a list so the List overload does the work.
        List<Computer> computersList = new ArrayList<>(computers);
        return filterAllComputers(computersList, identifierType, identifier);
    }

    /**
     * Filter all computers by a given identifier type (name, regex or id)
     * @param computers {@link List} of {@link Computer} that should be searched in
     * @param identifierType {@link EccIdentifierType} type of identifier that should be searched for
     * @param identifier identifier (value) that should be searched for
     * @return {@link List} of matching {@link Computer} objects or {@code null} if no results are found
     * @throws IOException in case of an error
     */
    public List<Computer> filterAllComputers(List<Computer> computers, EccIdentifierType identifierType, String identifier) throws IOException {
        List<Computer> matches = new ArrayList<>();
        // A null identifierType throws NullPointerException from the switch itself.
        switch (identifierType) {
            case ID:
                for (Computer computer : computers) {
                    // The identifier is parsed once per computer, so a non-numeric id fails on the
                    // first element; with an empty list nothing is parsed and null is returned.
                    int eccId = 0;
                    try {
                        eccId = Integer.parseInt(identifier);
                    } catch (NumberFormatException e) {
                        // The message uses the computer's type name, for example "computer".
                        throw new IOException(iu.getFormattedString("Ecc.Exception.IncorrectId", computer.getTypeName()));
                    }
                    if (computer.getId() == eccId) {
                        matches.add(computer);
                        // ID stops at the first match, so the list holds at most one computer even
                        // if ids repeat.
                        return matches;
                    }
                }
                return null;
            case NAME:
                for (Computer computer : computers) {
                    // Exact, case-sensitive comparison; a computer with a null name throws
                    // NullPointerException.
                    if (computer.getName().equals(identifier)) {
                        matches.add(computer);
                    }
                }
                // An empty result becomes null, never an empty list, so callers must check for
                // null.
                return matches.size() >= 1 ? matches : null;
            case NAME_REGEX:
                for (Computer computer : computers) {
                    // The identifier is a full-match regular expression, so "PC" does not match
                    // "PC-01" but "PC.*" does; an invalid pattern throws PatternSyntaxException.
                    if (computer.getName().matches(identifier)) {
                        matches.add(computer);
                    }
                }
                return matches.size() >= 1 ? matches : null;
        }
        return null;
    }

    /**
     * Filter any data object that implements {@link FilterableEcc} for example configurations or computers by
     * a given identifier type (name, regex or id)
     * @param objects {@link Collection} of {@link FilterableEcc} objects that should be searched in
     * @param identifierType {@link EccIdentifierType} type of identifier that should be searched for
     * @param identifier identifier (value) that should be searched for
     * @param <T> type of ECC object that implements {@link FilterableEcc}
     * @return a ECC object that matches criteria or {@code null} if no results are found
     * @throws IOException in case of an error
     */
    public <T extends FilterableEcc> T filter(Collection<T> objects, EccIdentifierType identifierType, String identifier) throws IOException {
        // Copies the collection into a list so the List overload does the work.
        List<T> objectList = new ArrayList<>(objects);
        return filter(objectList, identifierType, identifier);
    }

    /**
     * Filter any data object that implements {@link FilterableEcc} for example configurations or computers by
     * a given identifier type (name, regex or id)
     * @param objects generic {@link List} of objects that should be searched in
     * @param identifierType {@link EccIdentifierType} type of identifier that should be searched for
     * @param identifier identifier (value) that should be searched for
     * @param <T> type of ECC object that implements {@link FilterableEcc}
     * @return a ECC object that matches criteria or {@code null} if no results are found
     * @throws IOException in case of an error
     */
    public <T extends FilterableEcc> T filter(List<T> objects, EccIdentifierType identifierType, String identifier) throws IOException {
        List<T> matches = new ArrayList<>();
        // With an empty list there is no element to ask for its type, so messages say "unknown".
        String typeName = "unknown";
        if (objects.size() > 0) {
            typeName = objects.get(0).getTypeName();
        }
        switch (identifierType) {
            case ID:
                for (T filterableObject : objects) {
                    // Parsing happens inside the loop, so a non-numeric id only fails when at
                    // least one object is present; an empty list returns null.
                    int eccId = 0;
                    try {
                        eccId = Integer.parseInt(identifier);
                    } catch (NumberFormatException e) {
                        throw new IOException(iu.getFormattedString("Ecc.Exception.IncorrectId", typeName));
                    }
                    if (filterableObject.getId() == eccId) {
                        // The first object with the matching id wins; duplicate ids are not
                        // reported.
                        return filterableObject;
                    }
                }
                return null;
            case NAME:
                for (T filterableObject : objects) {
                    if (filterableObject.getName().equals(identifier)) {
                        matches.add(filterableObject);
                    }
                }
                // Unlike filterAllComputers, a name shared by two or more objects is an error
                // rather than a multi-element result.
                if (matches.size() > 1) {
                    throw new IOException(iu.getFormattedString("Ecc.Exception.MultipleNamesMatches", matches.size(), typeName, identifier));
                }
                // Exactly one match is returned; zero matches give null.
                return matches.size() == 1 ? matches.get(0) : null;
            case NAME_REGEX:
                for (T filterableObject : objects) {
                    // Full-match regular expression, as in filterAllComputers; more than one hit
                    // raises an IOException below.
                    if (filterableObject.getName().matches(identifier)) {
                        matches.add(filterableObject);
                    }
                }
                if (matches.size() > 1) {
                    throw new IOException(iu.getFormattedString("Ecc.Exception.MultipleRegexMatches", matches.size(), typeName, identifier));
                }
                return matches.size() == 1 ? matches.get(0) : null;
        }

        return null;
    }

    /**
     * Returns {@code true} if there is a {@link FilterableEcc} element that has a given name
     * @param objects {@link List} objects that should be searched in
     * @param name name that should be matched
     * @return {@code true} if object is found and {@code false} if no object is found
     */
    public <T extends FilterableEcc> boolean containsName(List<T> objects, String name) {
        // Exact, case-sensitive name comparison; an empty list gives false.
        for (T filterableObject : objects) {
            if (filterableObject.getName().equals(name)) {
                return true;
            }
        }

        return false;
    }
}
