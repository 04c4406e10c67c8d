/*
 * Records one change to a variable as pairs of old and new values for its name, description, unit,
 * system id and declared type, together with the change time and the operation type. Instances are
 * made through the nested Builder or the package-private constructor. After building, every field
 * except id can still be changed through the generated setters. The Builder cannot set id from
 * outside, so a changelog built from builder() has id Long.MIN_VALUE. Only toBuilder carries an
 * existing id across.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code cover every field, including id and the mutable ones, so changing a field
 * through a setter also changes the hash code.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
@Setter
@JsonDeserialize(builder = VariableChangelog.Builder.class)
public class VariableChangelog implements Identifiable {
    /**
     * Final, so no setter is generated for it, unlike every other field.
     */
    private final long id;

    /**
     * Primitive, so it stays 0 when the builder never sets it.
     */
    private long variableId;

    private String oldVariableName;
    private String newVariableName;

    private String oldDescription;
    private String newDescription;

    private String oldUnit;
    private String newUnit;

    /**
     * Boxed, so either side may be null, unlike the primitive variableId.
     */
    private Long oldSystemId;
    private Long newSystemId;

    private VariableDeclaredType oldDeclaredType;
    private VariableDeclaredType newDeclaredType;

    private Instant createTimeUtc;

    private OperationType opType;

    /**
     * Starts with id Long.MIN_VALUE and every other field at its default: null, or 0 for
     * variableId.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies all fourteen values, including id, through the private id setter. It is the only
     * builder path that keeps an id other than Long.MIN_VALUE.
     */
    public Builder toBuilder() {
        return new Builder().id(id).variableId(variableId).oldVariableName(oldVariableName)
                .newVariableName(newVariableName).oldDescription(oldDescription).newDescription(newDescription)
                .oldUnit(oldUnit).newUnit(newUnit).oldSystemId(oldSystemId).newSystemId(newSystemId)
                .oldDeclaredType(oldDeclaredType).newDeclaredType(newDeclaredType).createTimeUtc(createTimeUtc)
                .opType(opType);
    }

    /**
     * Setter names carry no prefix, matching the JsonPOJOBuilder setting, so property names map
     * directly to these methods.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        private long variableId;
        private String oldVariableName;
        private String newVariableName;
        private String oldDescription;
        private String newDescription;
        private String oldUnit;
        private String newUnit;
        private Long oldSystemId;
        private Long newSystemId;
        private VariableDeclaredType oldDeclaredType;
        private VariableDeclaredType newDeclaredType;
        private Instant createTimeUtc;
        private OperationType opType;
        /**
         * Default kept for any changelog built without toBuilder.
         */
        private long id = Long.MIN_VALUE;

        /**
         * Private, so code outside this class cannot choose the id; toBuilder uses it to copy an
         * existing one.
         */
        private Builder id(long id) {
            this.id = id;
            return this;
        }

        Builder() {
        }

        public Builder variableId(long variableId) {
            this.variableId = variableId;
            return this;
        }

        public Builder oldVariableName(String oldVariableName) {
            this.oldVariableName = oldVariableName;
            return this;
        }

        public Builder newVariableName(String newVariableName) {
            this.newVariableName = newVariableName;
            return this;
        }

        public Builder oldDescription(String oldDescription) {
            this.oldDescription = oldDescription;
            return this;
        }

        public Builder newDescription(String newDescription) {
            this.newDescription = newDescription;
            return this;
        }

        public Builder oldUnit(String oldUnit) {
            this.oldUnit = oldUnit;
            return this;
        }

        public Builder newUnit(String newUnit) {
            this.newUnit = newUnit;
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

        public Builder oldDeclaredType(VariableDeclaredType oldDeclaredType) {
            this.oldDeclaredType = oldDeclaredType;
            return this;
        }

        public Builder newDeclaredType(VariableDeclaredType newDeclaredType) {
            this.newDeclaredType = newDeclaredType;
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
         * Does no validation: missing names, times or operation types are passed through as null.
         */
        public VariableChangelog build() {
            return new VariableChangelog(id, variableId, oldVariableName, newVariableName, oldDescription,
                    newDescription, oldUnit, newUnit, oldSystemId, newSystemId, oldDeclaredType, newDeclaredType,
                    createTimeUtc, opType);
        }

        @Override
        public String toString() {
            return "VariableChangelog.Builder(id=" + id + ", variableId=" + variableId + ", oldVariableName="
                    + oldVariableName + ", newVariableName=" + newVariableName + ", oldDescription=" + oldDescription
                    + ", newDescription=" + newDescription + ", oldUnit=" + oldUnit + ", newUnit=" + newUnit
                    + ", oldSystemId=" + oldSystemId + ", newSystemId=" + newSystemId + ", oldDeclaredType="
                    + oldDeclaredType + ", newDeclaredType=" + newDeclaredType + ", createTimeUtc=" + createTimeUtc
                    + ", opType=" + opType + ")";
        }
    }
}
