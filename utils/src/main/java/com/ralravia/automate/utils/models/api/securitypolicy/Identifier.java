/*
 * Names a principal or scope as an IdentifierType paired with a name, where names match without
 * regard to case. equals, hashCode and compareTo all rely on that rule: equals uses
 * equalsIgnoreCase, hashCode hashes the lower-cased name, and compareTo orders by the lower-cased
 * printable name. The printable name and the hash are computed on first use and cached, and the
 * setters clear whichever cache depends on the field they change.
 */
package com.ralravia.automate.utils.models.api.securitypolicy;

import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Identifier implements Comparable<Identifier>, Cloneable {

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Identifier Type"
    )
    private IdentifierType identifierType;

    @io.swagger.v3.oas.annotations.media.Schema(
            description = "Identifier Name",
            example = "user@example.com"
    )
    private String identifierName;

    // Filled lazily by getPrintableName; setIdentifierName resets it to null so the next call
    // recomputes it.
    private transient String cachedPrintableName;
    // Filled lazily by hashCode; both setters reset it because the hash is built from the type and
    // the name.
    private transient Integer cachedHashCode;

    public Identifier() { }

    public Identifier(IdentifierType identifierType, String name) {
        this.identifierType = identifierType;
        this.identifierName = name;
    }

    // Uses the constant's declared name(), not its toString(), so the stored name is the exact
    // enum spelling.
    public Identifier(IdentifierType identifierType, Enum e) {
        this.identifierType = identifierType;
        this.identifierName = e.name();
    }

    @Override
    public Identifier clone() {
        // Builds a fresh instance from the two fields, so the copy starts with empty caches and
        // recomputes them on first use.
        return new Identifier(this.identifierType, this.identifierName);
    }

    public IdentifierType getIdentifierType() {
        return identifierType;
    }

    public void setIdentifierType(IdentifierType identifierType) {
        this.identifierType = identifierType;
        this.cachedHashCode = null;
    }

    public String getIdentifierName() {
        return identifierName;
    }

    public void setIdentifierName(String identifierName) {
        this.identifierName = identifierName;
        this.cachedPrintableName = null;
        this.cachedHashCode = null;
    }

    public String toString() {
        return identifierName + " (" + identifierType + ")";
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Identifier))
            return false;

        Identifier i = (Identifier)o;

        // Names compare without case, so "Alice" and "alice" of the same type are equal; both
        // fields of this instance must be non-null before calling.
        return this.identifierType.equals(i.getIdentifierType()) &&
                this.identifierName.equalsIgnoreCase(i.getIdentifierName());
    }

    public String getPrintableName() {
        if (this.cachedPrintableName == null) {
            // The printable name is always lower-case, which keeps compareTo in line with the
            // case-insensitive equals.
            String printableIdentifierName = this.identifierName.toLowerCase();
            if (this.identifierType == IdentifierType.BUILTIN) {
                try {
                    // For BUILTIN identifiers the lower-cased name is first looked up as a
                    // principal, then the possibly replaced name as a scope; a lookup that throws
                    // or returns null leaves the current name in place.
                    BuiltInPrincipalIdentifiers builtInIdentifier = BuiltInPrincipalIdentifiers.forName(printableIdentifierName);
                    if (builtInIdentifier != null)
                        printableIdentifierName = builtInIdentifier.toString().toLowerCase();
                } catch (Exception ignored) { }
                try {
                    BuiltInScopeIdentifiers builtInIdentifier = BuiltInScopeIdentifiers.forName(printableIdentifierName);
                    if (builtInIdentifier != null)
                        printableIdentifierName = builtInIdentifier.toString().toLowerCase();
                } catch (Exception ignored) { }
            }
            this.cachedPrintableName = printableIdentifierName;
        }
        return this.cachedPrintableName;
    }

    public int hashCode() {
        if (this.cachedHashCode == null) {
            // Lower-casing first keeps names that differ only in case on the same hash; for
            // example "Bob" and "BOB" both hash from "bob".
            this.cachedHashCode = identifierName.toLowerCase().hashCode() * identifierType.hashCode();
        }
        return this.cachedHashCode;
    }

    @Override
    public int compareTo(@NotNull Identifier o) {
        // Enum compareTo gives the ordinal difference, which is scaled by 1000 before the name
        // comparison is added. Same type, "alice" against "bob" gives 0 + ('a' - 'b') = -1; types
        // one ordinal apart give about ±1000, so the type decides while the name difference stays
        // below 1000. A result of 0 makes a TreeSet keep only one of the two.
        return (this.identifierType.compareTo(o.identifierType) * 1000) +
                (this.getPrintableName().compareTo(o.getPrintableName()));
    }

}
