/*
 * Defines an immutable variable record: a name within a system spec, with a description, unit,
 * declared type and a sorted set of configs. Every instance is made by one of two builders, and
 * both build paths go through the same steps: check the config windows for overlap, then store an
 * unmodifiable copy of the set. The public Builder cannot set id or record version, so both come
 * out as Long.MIN_VALUE. InnerBuilder is used by toBuilder and by Jackson deserialization and
 * carries both values across. A Variable only changes by building a new one.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Equality and hash code use only variableName and systemSpec, so two instances with different
 * ids, configs or record versions compare equal.
 */
@Getter
@ToString
@EqualsAndHashCode(of = {"variableName", "systemSpec"})
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@JsonDeserialize(builder = Variable.InnerBuilder.class)
public class Variable implements Identifiable, Versionable {

    // Long.MIN_VALUE when built through the public Builder; only the InnerBuilder path sets a real
    // id.
    private final long id;

    @NonNull
    private final String variableName;

    @NonNull
    private final SystemSpec systemSpec;

    private final String description;

    private final String unit;

    @NonNull
    private final SortedSet<VariableConfig> configs;

    private final VariableDeclaredType declaredType;

    // Set alongside id: Long.MIN_VALUE from the public Builder, otherwise the value given to
    // InnerBuilder.
    private final long recVersion;

    // Returns the subclass builder so toBuilder can fill in id and recVersion, which the public
    // Builder has no setters for.
    private static InnerBuilder innerBuilder() {
        return new InnerBuilder();
    }

    // Build path that keeps the given id and recVersion. Overlap is checked on the caller's set
    // before it is copied, so an invalid set throws IllegalStateException and no Variable is made.
    private static Variable innerBuilder(long id,
            String variableName,
            SystemSpec systemSpec,
            String description,
            String unit,
            SortedSet<VariableConfig> configs,
            VariableDeclaredType declaredType,
            long recVersion) {

        verify(configs);
        return new Variable(id, variableName, systemSpec, description, unit, immutable(configs), declaredType,
                recVersion);
    }

    // Same checks and copy as the inner path, but id and recVersion are fixed at Long.MIN_VALUE.
    private static Variable userBuilder(String variableName, SystemSpec systemSpec, String description, String unit,
            SortedSet<VariableConfig> configs, VariableDeclaredType declaredType) {

        verify(configs);
        return new Variable(Long.MIN_VALUE, variableName, systemSpec, description, unit, immutable(configs),
                declaredType, Long.MIN_VALUE);
    }

    // A null set becomes an empty sorted set, so the NonNull check on configs does not fail when
    // no configs were given. The result is an unmodifiable copy in the same order, so later changes
    // to the caller's set do not show through.
    private static <S> SortedSet<S> immutable(SortedSet<S> in) {
        if (in == null) {
            return Collections.emptySortedSet();
        }

        return Collections.unmodifiableSortedSet(new TreeSet<>(in));
    }

    // Null and empty sets pass; the message includes the whole set so the overlapping pair can be
    // found in the log.
    private static void verify(SortedSet<VariableConfig> configs) {
        if (areTimeStampsIntersecting(configs)) {
            throw new IllegalStateException(
                    String.format("Variable configuration data is not valid! There are intersecting time windows : %s",
                            configs));
        }
    }

    // Walks adjacent pairs in the set's own iteration order: the element that comes second must
    // end at or before the start of the element before it. With first [7, 11) and second [5, 10),
    // 10 > 7 counts as intersecting; second [5, 7) passes because 7 > 7 is false. The set's order
    // must therefore run from later windows to earlier ones.
    private static boolean areTimeStampsIntersecting(SortedSet<VariableConfig> configs) {
        if (configs == null || configs.isEmpty()) {
            return false;
        }

        Iterator<VariableConfig> it = configs.iterator();
        Iterator<VariableConfig> itSkipOne = configs.iterator();

        // Moves the second iterator one step ahead so each loop pass compares an element with its
        // successor; with a single config the loop never runs and the result is false.
        itSkipOne.next();

        while (itSkipOne.hasNext()) {
            TimeWindow next = it.next().getValidity();
            TimeWindow prev = itSkipOne.next().getValidity();

            /*
             * Manual looks like this:
             * __________7_____________________11___________
             * ______5________10________
             * prev next
             *
             * or
             * __________7_____________________________
             * ______5_________
             *
             * in this case prev.end <= next.start is ok.
             *
             */

            if (prev.getEndTimeNanos() > next.getStartTimeNanos()) {
                // One overlapping pair is enough; the remaining pairs are not checked.
                return true;
            }
        }

        return false;
    }

    // The result is an InnerBuilder typed as Builder, so build() keeps the current id and
    // recVersion even though the caller cannot change them without a cast. The configs passed in
    // are already unmodifiable and are copied again on build.
    public Builder toBuilder() {
        return innerBuilder()
                .id(id)
                .variableName(variableName)
                .systemSpec(systemSpec)
                .description(description)
                .unit(unit)
                .configs(configs)
                .declaredType(declaredType)
                .recVersion(recVersion);
    }

    public static Builder builder() {
        return new Builder();
    }

    // Shadows every Builder field with its own and overrides each setter, so values land here and
    // build() reads them from here. A setter added to Builder without an override here would write
    // to the parent's field, and that value would be ignored by this build().
    @JsonPOJOBuilder(withPrefix = "")
    public static class InnerBuilder extends Builder {
        private long id;
        private String variableName;
        private SystemSpec systemSpec;
        private String description;
        private String unit;
        private SortedSet<VariableConfig> configs;
        private VariableDeclaredType declaredType;
        private long recVersion;

        private InnerBuilder() {
            super();
        }

        /**
         * Exists only on this subclass, along with recVersion.
         */
        public InnerBuilder id(long id) {
            this.id = id;
            return this;
        }

        @Override
        public InnerBuilder variableName(String variableName) {
            this.variableName = variableName;
            return this;
        }

        @Override
        public InnerBuilder systemSpec(SystemSpec systemSpec) {
            this.systemSpec = systemSpec;
            return this;
        }

        @Override
        public InnerBuilder description(String description) {
            this.description = description;
            return this;
        }

        @Override
        public InnerBuilder unit(String unit) {
            this.unit = unit;
            return this;
        }

        /**
         * Stores the reference as given; the check and the copy happen only in build().
         */
        @Override
        public InnerBuilder configs(SortedSet<VariableConfig> configs) {
            this.configs = configs;
            return this;
        }

        @Override
        public InnerBuilder declaredType(VariableDeclaredType declaredType) {
            this.declaredType = declaredType;
            return this;
        }

        public InnerBuilder recVersion(long recVersion) {
            this.recVersion = recVersion;
            return this;
        }

        /**
         * Routes to the path that keeps id and recVersion instead of the parent's build.
         */
        @Override
        public Variable build() {
            return Variable.innerBuilder(id, variableName, systemSpec, description, unit, configs, declaredType,
                    recVersion);
        }

        @Override
        public String toString() {
            return "Variable.InnerBuilder(id=" + id + ", variableName=" + variableName + ", systemSpec=" + systemSpec
                    + ", description=" + description + ", unit=" + unit + ", configs=" + configs
                    + ", declaredType=" + declaredType + ", recVersion=" + recVersion + ")";
        }
    }

    // Public entry point for new variables; it has no id or version setters, and its constructor
    // is reachable only through builder() or a subclass.
    public static class Builder {
        private String variableName;
        private SystemSpec systemSpec;
        private String description;
        private String unit;
        private SortedSet<VariableConfig> configs;
        private VariableDeclaredType declaredType;

        private Builder() {
        }

        public Builder variableName(String variableName) {
            this.variableName = variableName;
            return this;
        }

        public Builder systemSpec(SystemSpec systemSpec) {
            this.systemSpec = systemSpec;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder unit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder configs(SortedSet<VariableConfig> configs) {
            this.configs = configs;
            return this;
        }

        public Builder declaredType(VariableDeclaredType declaredType) {
            this.declaredType = declaredType;
            return this;
        }

        /**
         * Null name or system spec fails in the generated constructor with a NullPointerException;
         * null configs become an empty set.
         */
        public Variable build() {
            return Variable.userBuilder(variableName, systemSpec, description, unit, configs, declaredType);
        }

        @Override
        public String toString() {
            return "Variable.Builder(variableName=" + variableName + ", systemSpec=" + systemSpec
                    + ", description=" + description + ", unit=" + unit + ", configs=" + configs
                    + ", declaredType=" + declaredType + ")";
        }
    }
}
