package cern.nxcals.api.extraction.metadata.queries;

/**
 * Conditions on variables: their system and name.
 */
public class Variables extends BaseBuilder<Variables> {
    public static Variables suchThat() {
        return new Variables();
    }

    /**
     * The variable name is compared exactly unless caseInsensitive() is applied.
     */
    public TextProperty<Variables> variableName() {
        return new TextProperty<>(this, "variableName", false);
    }
}
