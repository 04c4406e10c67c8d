package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * Describes a partition in the NXCALS system. This defines following: <ul> <li> the system where this partition belongs
 * to </li> <li> the key values defining this partition </li> </ul>
 */
@JsonDeserialize(builder = Partition.Builder.class)
@EqualsAndHashCode
@ToString
public class Partition implements Identifiable, Versionable {
    @EqualsAndHashCode.Exclude
    private final long id;
    @NonNull
    private final Map<String, Object> keyValues;
    @NonNull
    private final SystemSpec systemSpec;
    @EqualsAndHashCode.Exclude
    private final PartitionProperties properties;
    @EqualsAndHashCode.Exclude
    private final long recVersion;

    /**
     * The returned map is a read-only view of the stored map. It still reflects any changes made
     * through the map that was passed to the builder, because that map is not copied.
     */
    public Map<String, Object> getKeyValues() {
        return Collections.unmodifiableMap(keyValues);
    }

    Partition(long id, @NonNull Map<String, Object> keyValues, @NonNull SystemSpec systemSpec,
            PartitionProperties properties, long recVersion) {
        this.id = id;
        this.keyValues = keyValues;
        this.systemSpec = systemSpec;
        this.properties = properties;
        this.recVersion = recVersion;
    }

    /**
     * Return the internal id of the partition.
     *
     * @return the id of the partition
     */
    @Override
    public long getId() {
        return this.id;
    }

    /**
     * Return the designated system of the partition.
     *
     * @return the system of the partition
     */
    @NonNull
    public SystemSpec getSystemSpec() {
        return systemSpec;
    }

    /**
     * Return the properties of the partition.
     *
     * @return the properties of the partition.
     */
    public PartitionProperties getProperties() {
        return properties;
    }

    /**
     * Get the record version of this entity.
     *
     * @return record version
     */
    @Override
    public long getRecVersion() {
        return this.recVersion;
    }

    public static Builder builder() {
        return new Builder();
    }


    /**
     * Construct a new builder with values from this partition.
     *
     * @return a builder with values populated from this partition.
     */
    public Builder toBuilder() {
        // id and recVersion are carried over through private setters. This is the only way for
        // callers outside the builder to keep them, because builder() leaves both at
        // Long.MIN_VALUE.
        return new Builder().id(this.id).keyValues(this.keyValues).systemSpec(this.systemSpec)
                .properties(this.properties).recVersion(this.recVersion);
    }

    /**
     * The builder for a partition.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        private Map<String, Object> keyValues;
        private SystemSpec systemSpec;
        private PartitionProperties properties;
        /**
         * Long.MIN_VALUE marks a partition that has not been stored yet.
         */
        private long id = Long.MIN_VALUE;
        private long recVersion = Long.MIN_VALUE;

        private Builder recVersion(long recVersion) {
            this.recVersion = recVersion;
            return this;
        }

        private Builder id(long id) {
            this.id = id;
            return this;
        }

        Builder() {
        }

        /**
         * Set the key values describing this partition.
         *
         * @param keyValues key values describing this partition
         * @return the builder
         */
        public Builder keyValues(Map<String, Object> keyValues) {
            // The map is stored by reference, not copied. A null value makes build() throw
            // NullPointerException.
            this.keyValues = keyValues;
            return this;
        }

        /**
         * Set the system of this partition.
         *
         * @param systemSpec the system for this partition
         * @return the builder
         */
        public Builder systemSpec(SystemSpec systemSpec) {
            this.systemSpec = systemSpec;
            return this;
        }

        /**
         * Set the property for this partition.
         *
         * @param properties the property for this partition
         * @return the builder
         */
        public Builder properties(PartitionProperties properties) {
            this.properties = properties;
            return this;
        }

        /**
         * Build a partition entity.
         *
         * @return the partition
         */
        public Partition build() {
            // A null keyValues or systemSpec throws NullPointerException through the @NonNull
            // check on the constructor.
            return new Partition(id, keyValues, systemSpec, properties, recVersion);
        }

        @Override
        public String toString() {
            return "Partition.Builder(id=" + this.id + ", keyValues=" + this.keyValues + ", systemSpec=" + this.systemSpec
                    + ", properties=" + this.properties + ", recVersion=" + this.recVersion + ")";
        }
    }
}
