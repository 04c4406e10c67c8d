package cern.nxcals.api.extraction.metadata.queries;

/**
 * Conditions on hierarchy nodes: their system and node path.
 */
public class Hierarchies extends BaseBuilder<Hierarchies> {
    public static Hierarchies suchThat() {
        return new Hierarchies();
    }

    /**
     * The path is compared exactly unless caseInsensitive() is applied.
     */
    public TextProperty<Hierarchies> path() {
        return new TextProperty<>(this, "path", false);
    }
}
