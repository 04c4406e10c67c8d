/*
 * Query builder for systems. name() compares case-sensitively, and calling caseInsensitive() on it
 * switches the comparison to =eqi=.
 */
package cern.nxcals.api.extraction.metadata.queries;

/**
 * Conditions on systems: their name.
 */
public class SystemSpecs extends BaseBuilder<SystemSpecs> {
    public static SystemSpecs suchThat() {
        return new SystemSpecs();
    }

    public TextProperty<SystemSpecs> name() {
        return new TextProperty<>(this, "name", false);
    }
}
