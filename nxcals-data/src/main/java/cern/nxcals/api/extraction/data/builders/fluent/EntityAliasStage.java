package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

/**
 * Entity alias stage. This stage exists to allow defining aliases.
 * 
 */
public class EntityAliasStage<N extends Stage> extends EntityStage<N> {

    EntityAliasStage(N next) {
        super(next);
    }

    /**
     * Defines a new alias, to be extracted as a new column in the result dataset
     * @param alias the custom column name
     * @param fields the list of field names for finding the value for each row. The selection uses the first field name existing in a given row.
     * @return the entity stage, to be used to define new variables or datasets
     */
    public EntityAliasStage<N> fieldAliases(@NonNull String alias, @NonNull List<String> fields) {
        // Each field in the list is mapped to this alias; a field already mapped to another alias
        // is silently remapped to this one.
        data().addAlias(alias, fields);
        return this;
    }

    /**
     * Defines a map of new aliases, to be extracted as new columns in the result dataset
     * @param aliasMap an alias map
     * @return the entity stage, to be used to define new variables or datasets
     */
    public EntityAliasStage<N> fieldAliases(@NonNull Map<String, List<String>> aliasMap) {
        // Entries are applied in map iteration order, so if two aliases list the same field, the
        // one applied last wins.
        Objects.requireNonNull(aliasMap).forEach((alias, fields) -> data().addAlias(alias, fields));
        return this;
    }
}
