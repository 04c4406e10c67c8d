/*
 * Holds an immutable mapping from an entity id and field name to a variable name over a validity
 * time window, plus an id and a record version. New configs come from the public Builder, which
 * cannot set id or recVersion and so fills both with Long.MIN_VALUE. toBuilder and JSON
 * deserialization go through InnerBuilder, which carries both values over. Equality uses only
 * entityId, fieldName and validity, and ordering uses only the validity start.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Comparator;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Equality ignores id, variableName and recVersion, so two configs that differ only in those are
 * equal and share a hash code.
 */
@Getter
@ToString
@EqualsAndHashCode(of = { "entityId", "fieldName", "validity" })
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@JsonDeserialize(builder = VariableConfig.InnerBuilder.class)
public class VariableConfig implements Comparable<VariableConfig>, Identifiable, Versionable {

    private final long id;
    private final long entityId;
    private final String fieldName;
    private final String variableName;
    // Lombok makes the constructor throw NullPointerException on a null window; only the user
    // build path replaces null with an infinite one.
    @NonNull
    private final TimeWindow validity;
    private final long recVersion;

    private static InnerBuilder innerBuilder() {
        return new InnerBuilder();
    }

    // Overloads the no-argument factory above; InnerBuilder.build calls this so id and recVersion
    // reach the instance unchanged.
    private static VariableConfig innerBuilder(long id, long entityId, String fieldName, String variableName,
            TimeWindow validity, long recVersion) {
        return new VariableConfig(id, entityId, fieldName, variableName, validity, recVersion);
    }

    // A config built without calling validity(...) gets TimeWindow.infinite() here instead of
    // failing the non-null check.
    private static VariableConfig userBuilder(long entityId, String fieldName, String variableName,
            TimeWindow validity) {
        return new VariableConfig(Long.MIN_VALUE, entityId, fieldName, variableName,
                validity != null ? validity : TimeWindow.infinite(), Long.MIN_VALUE);
    }

    // Returns an InnerBuilder typed as Builder, so edits made through the public setters build a
    // copy that keeps this id and recVersion.
    public Builder toBuilder() {
        return innerBuilder().id(id).entityId(entityId).fieldName(fieldName).variableName(variableName)
                .validity(validity).recVersion(recVersion);
    }

    public static Builder builder() {
        return new Builder();
    }

    //Builder used internally, keeps id and recVersion
    @JsonPOJOBuilder(withPrefix = "")
    public static class InnerBuilder extends VariableConfig.Builder {
        /**
         * These fields hide the ones in Builder, and every inherited setter is overridden to write
         * here; a setter added to Builder without an override here would fill the hidden field,
         * which this build never reads.
         */
        private long id;
        private long entityId;
        private String fieldName;
        private String variableName;
        private TimeWindow validity;
        private long recVersion;

        private InnerBuilder() {
            super();
        }

        /**
         * With an empty prefix Jackson maps each JSON property to the method of the same name,
         * which is how a stored id reaches the instance.
         */
        public InnerBuilder id(long id) {
            this.id = id;
            return this;
        }

        @Override
        public InnerBuilder entityId(long entityId) {
            this.entityId = entityId;
            return this;
        }

        @Override
        public InnerBuilder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        @Override
        public InnerBuilder variableName(String variableName) {
            this.variableName = variableName;
            return this;
        }

        @Override
        public InnerBuilder validity(TimeWindow validity) {
            this.validity = validity;
            return this;
        }

        public InnerBuilder recVersion(long recVersion) {
            this.recVersion = recVersion;
            return this;
        }

        /**
         * Passes a null validity on as it is, so the constructor throws instead of defaulting it.
         */
        @Override
        public VariableConfig build() {
            return VariableConfig.innerBuilder(id, entityId, fieldName, variableName, validity, recVersion);
        }

        @Override
        public String toString() {
            return "VariableConfig.InnerBuilder(id=" + id + ", entityId=" + entityId + ", fieldName=" + fieldName
                    + ", variableName=" + variableName + ", validity=" + validity + ", recVersion=" + recVersion + ")";
        }
    }

    //Builder used by the users
    public static class Builder {
        private long entityId;
        private String fieldName;
        private String variableName;
        private TimeWindow validity;

        private Builder() {
        }

        public Builder entityId(long entityId) {
            this.entityId = entityId;
            return this;
        }

        public Builder fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        public Builder variableName(String variableName) {
            this.variableName = variableName;
            return this;
        }

        public Builder validity(TimeWindow validity) {
            this.validity = validity;
            return this;
        }

        public VariableConfig build() {
            return VariableConfig.userBuilder(entityId, fieldName, variableName, validity);
        }

        @Override
        public String toString() {
            return "VariableConfig.Builder(entityId=" + entityId + ", fieldName=" + fieldName + ", variableName="
                    + variableName + ", validity=" + validity + ")";
        }
    }

    // Sorts by validity start, latest first: starts of 200 and 100 give a negative result for the
    // 200 one, so it comes first. Equal starts compare as 0 even when equals is false.
    @Override
    public int compareTo(VariableConfig o) {
        return Comparator.<Long>reverseOrder()
                .compare(this.validity.getStartTimeNanos(), o.validity.getStartTimeNanos());
    }
}
