/*
 * Records one change to a variable config, with old and new values of its variable id, field name,
 * validity bounds and system id, plus the creation time and operation type. Lombok's @Data
 * supplies getters, equals, hashCode and toString over all fields, and setters for all but the
 * final id. Instances are made through Builder, which Jackson also uses for deserialization.
 * toBuilder copies an existing record, id included.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The generated constructor is package-private and takes the fields in declaration order, which is
 * the order Builder.build must follow.
 */
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@JsonDeserialize(builder = VariableConfigChangelog.Builder.class)
public class VariableConfigChangelog implements Identifiable {

    /**
     * Audit entry id.
     */
    private final long id;

    /**
     * Id of the affected variable config.
     */
    private String variableConfigId;

    /**
     * Id of the old variable.
     */
    private Long oldVariableId;

    /**
     * Id of the new variable.
     */
    private Long newVariableId;

    /**
     * Old field name.
     */
    private String oldFieldName;

    /**
     * New field name.
     */
    private String newFieldName;

    /**
     * New valid from.
     */
    private Instant newValidFromStamp;

    /**
     * Old valid from.
     */
    private Instant oldValidFromStamp;

    /**
     * Old valid to.
     */
    private Instant oldValidToStamp;

    /**
     * New valid to.
     */
    private Instant newValidToStamp;

    /**
     * Old system.
     */
    private Long oldSystemId;

    /**
     * New system.
     */
    private Long newSystemId;

    /**
     * Timestamp with a time at which an audit record was created.
     */
    private Instant createTimeUtc;

    /**
     * Operation type.
     */
    private OperationType opType;

    /**
     * The result keeps id at Long.MIN_VALUE, because the id setter is private and only toBuilder
     * in this class calls it.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies every field, id included, into a new Builder; setting values on that Builder changes
     * only the record it later builds, not this one.
     */
    public Builder toBuilder() {
        return new Builder().id(id).variableConfigId(variableConfigId).oldVariableId(oldVariableId)
                .newVariableId(newVariableId).oldFieldName(oldFieldName).newFieldName(newFieldName)
                .newValidFromStamp(newValidFromStamp).oldValidFromStamp(oldValidFromStamp)
                .oldValidToStamp(oldValidToStamp).newValidToStamp(newValidToStamp).oldSystemId(oldSystemId)
                .newSystemId(newSystemId).createTimeUtc(createTimeUtc).opType(opType);
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        /**
         * These values stay apart from any record until build, so one Builder can build several
         * records; the boxed ids stay null when never set.
         */
        private String variableConfigId;
        private Long oldVariableId;
        private Long newVariableId;
        private String oldFieldName;
        private String newFieldName;
        private Instant newValidFromStamp;
        private Instant oldValidFromStamp;
        private Instant oldValidToStamp;
        private Instant newValidToStamp;
        private Long oldSystemId;
        private Long newSystemId;
        private Instant createTimeUtc;
        private OperationType opType;
        /**
         * Default id for records made from builder(), the same value VariableConfig's user builder
         * gives its id.
         */
        private long id = Long.MIN_VALUE;

        /**
         * Private, so callers cannot choose an id; the enclosing class can still call it.
         */
        private Builder id(long id) {
            this.id = id;
            return this;
        }

        /**
         * Package-private, so code outside the package gets a Builder from builder() or
         * toBuilder().
         */
        Builder() {
        }

        public Builder variableConfigId(String variableConfigId) {
            this.variableConfigId = variableConfigId;
            return this;
        }

        public Builder oldVariableId(Long oldVariableId) {
            this.oldVariableId = oldVariableId;
            return this;
        }

        public Builder newVariableId(Long newVariableId) {
            this.newVariableId = newVariableId;
            return this;
        }

        public Builder oldFieldName(String oldFieldName) {
            this.oldFieldName = oldFieldName;
            return this;
        }

        public Builder newFieldName(String newFieldName) {
            this.newFieldName = newFieldName;
            return this;
        }

        public Builder newValidFromStamp(Instant newValidFromStamp) {
            this.newValidFromStamp = newValidFromStamp;
            return this;
        }

        public Builder oldValidFromStamp(Instant oldValidFromStamp) {
            this.oldValidFromStamp = oldValidFromStamp;
            return this;
        }

        public Builder oldValidToStamp(Instant oldValidToStamp) {
            this.oldValidToStamp = oldValidToStamp;
            return this;
        }

        public Builder newValidToStamp(Instant newValidToStamp) {
            this.newValidToStamp = newValidToStamp;
            return this;
        }

        public Builder oldSystemId(Long oldSystemId) {
            this.oldSystemId = oldSystemId;
            return this;
        }

        public Builder newSystemId(Long newSystemId) {
            this.newSystemId = newSystemId;
            return this;
        }

        public Builder createTimeUtc(Instant createTimeUtc) {
            this.createTimeUtc = createTimeUtc;
            return this;
        }

        public Builder opType(OperationType opType) {
            this.opType = opType;
            return this;
        }

        /**
         * New comes before old for valid-from but old before new for valid-to, matching field
         * order; all four are Instants, so swapping them here still compiles and moves values into
         * the wrong fields.
         */
        public VariableConfigChangelog build() {
            return new VariableConfigChangelog(id, variableConfigId, oldVariableId, newVariableId, oldFieldName,
                    newFieldName, newValidFromStamp, oldValidFromStamp, oldValidToStamp, newValidToStamp, oldSystemId,
                    newSystemId, createTimeUtc, opType);
        }

        /**
         * Prints every pending value, id included.
         */
        @Override
        public String toString() {
            return "VariableConfigChangelog.Builder(id=" + id + ", variableConfigId=" + variableConfigId
                    + ", oldVariableId=" + oldVariableId + ", newVariableId=" + newVariableId + ", oldFieldName="
                    + oldFieldName + ", newFieldName=" + newFieldName + ", newValidFromStamp=" + newValidFromStamp
                    + ", oldValidFromStamp=" + oldValidFromStamp + ", oldValidToStamp=" + oldValidToStamp
                    + ", newValidToStamp=" + newValidToStamp + ", oldSystemId=" + oldSystemId + ", newSystemId="
                    + newSystemId + ", createTimeUtc=" + createTimeUtc + ", opType=" + opType + ")";
        }
    }
}
