package cern.nxcals.api.extraction.metadata.queries;

/**
 * Conditions on entities: their system and entity key values.
 */
public class Entities extends BaseBuilder<Entities> {
    /**
     * Each call returns a new, empty builder, so conditions never carry over between queries.
     */
    public static Entities suchThat() {
        return new Entities();
    }

    public KeyValuesProperty<Entities> keyValues() {
        return new KeyValuesProperty<>(this);
    }
}
