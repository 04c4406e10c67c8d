package cern.nxcals.api.extraction.data.builders.fluent;

import java.util.Map;
import java.util.Objects;

import lombok.NonNull;

/**
 * Key value extraction stage.
 * Can define new variables using the 'keyValue' methods.
 */
public class KeyValueStage extends Stage<KeyValueStageLoop> {

    KeyValueStage(QueryData data) {
        super(data);
    }

    /**
     * Defines generic variables for the extraction
     * @param key the variable name
     * @param value the variable value
     * @return the entity loop stage, to return, to call other methods for this entity
     */
    public KeyValueStageLoop keyValue(@NonNull String key, @NonNull Object value) {
        // Adds to the ongoing entity only; nothing is stored in the entity list until closeEntity
        // runs.
        data().addToEntity(key, value, false);
        // A fresh loop stage is returned, but it wraps the same QueryData, so all stages of one
        // query share one mutable state.
        return new KeyValueStageLoop(data());
    }

    /**
     * Defines generic variables with like statements for the extraction
     * @param key the variable name
     * @param value the variable value
     * @return the entity loop stage, to return, to call other methods for this entity
     */
    public KeyValueStageLoop keyValueLike(@NonNull String key, @NonNull Object value) {
        // The true flag marks this key as a wildcard (like) match for the entity service.
        data().addToEntity(key, value, true);
        return new KeyValueStageLoop(data());
    }

    /**
     * Defines generic variables for the extraction
     * @param keyValues a map of variable names to values
     * @return the entity loop stage, to return, to call other methods for this entity
     */
    public KeyValueStageLoop keyValues(@NonNull Map<String,Object> keyValues) {
        // Every entry is added with wildcard off; a null key or value fails inside addToEntity
        // partway through, leaving earlier entries already added.
        Objects.requireNonNull(keyValues).forEach((key, value) -> data().addToEntity(key, value, false));
        return new KeyValueStageLoop(data());
    }

    /**
     * Defines generic variables with like statements for the extraction
     * @param keyValues a map of variable names to values
     * @return the entity loop stage, to return, to call other methods for this entity
     */
    public KeyValueStageLoop keyValuesLike(@NonNull Map<String,Object> keyValues) {
        // Same as keyValues but every entry is a like match; mixing exact and like keys needs
        // separate calls.
        Objects.requireNonNull(keyValues).forEach((key, value) -> data().addToEntity(key, value, true));
        return new KeyValueStageLoop(data());
    }
}
