/*
 * Models one immutable node of a named tree, addressed by a slash-separated path built from its
 * ancestors' names. New nodes come from Builder, whose build checks the name and parent and
 * derives the path, level, leaf flag and placeholder id and version. InnerBuilder, used by Jackson
 * and by toBuilder, takes every field and derives only the path, and only when none is given. Both
 * routes end in the private constructor, and both reject a name that breaks the pattern or a
 * parent without an id.
 */
package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Lombok generates the getters and toString; equals and hashCode use only systemSpec and nodePath,
 * so two nodes with different ids but the same system and path are equal.
 */
@Getter
@JsonDeserialize(builder = Hierarchy.InnerBuilder.class)
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Hierarchy implements Identifiable, HierarchyView {
    /**
     * A name must be at least one character long, must not start with whitespace or a slash, and
     * must hold no slash anywhere, so it always forms exactly one path segment; "a b" passes,
     * while " ab" and "a/b" fail.
     */
    private static final String PATTERN_STRING = "[^\\s\\/][^\\/]*";
    private static final Pattern PATTERN = Pattern.compile(PATTERN_STRING);
    private final long id;
    @NonNull
    private final String name;
    private final String description;
    @NonNull
    @EqualsAndHashCode.Include
    private final SystemSpec systemSpec;
    private final HierarchyView parent;
    private final Set<HierarchyView> children;
    @EqualsAndHashCode.Include
    private final String nodePath;
    private final boolean leaf;
    private final int level;
    private final long recVersion;

    private static InnerBuilder innerBuilder() {
        return new InnerBuilder();
    }

    /**
     * Target of InnerBuilder.build: fields pass through unchanged, except that a null nodePath is
     * derived from the parent and name; level and leaf are not checked against the parent.
     */
    private static Hierarchy innerBuilder(long id, String name, String description, SystemSpec systemSpec,
            Set<HierarchyView> children, HierarchyView parent, String nodePath, boolean leaf, int level,
            long recVersion) {
        validate(name);
        validate(parent);
        return new Hierarchy(id, name, description, systemSpec, parent, children,
                nodePath != null ? nodePath : getNodePath(parent, name), leaf, level, recVersion);
    }

    /**
     * Target of Builder.build: a new node gets Long.MIN_VALUE as id and recVersion, no children,
     * leaf true and a level one below its parent.
     */
    private static Hierarchy userBuilder(String name, String description, SystemSpec systemSpec,
            HierarchyView parent) {
        validate(name);
        validate(parent);
        return new Hierarchy(Long.MIN_VALUE, name, description, systemSpec, parent, Collections.emptySet(),
                getNodePath(parent, name), true, getLevel(parent), Long.MIN_VALUE);
    }

    /**
     * Appends the name to the parent's path, so a root named a gets "/a" and a child b of it gets
     * "/a/b".
     */
    private static String getNodePath(HierarchyView parent, String name) {
        return (parent == null ? "" : parent.getNodePath()) + "/" + name;
    }

    /**
     * Roots sit at level 0; a child of a level-2 node gets level 3.
     */
    private static int getLevel(HierarchyView parent) {
        return parent == null ? 0 : parent.getLevel() + 1;
    }

    private static void validate(String name) {
        if (!PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException(
                    "Hierarchy node name [" + name + "] illegal, must follow pattern " + PATTERN_STRING);
        }
    }

    /**
     * A null parent means a root and is allowed; any other parent must report an id through hasId.
     */
    private static void validate(HierarchyView parent) {
        if (parent != null && !parent.hasId()) {
            throw new IllegalArgumentException("Hierarchy parent must have an id");
        }
    }

    /**
     * nodePath is not copied, so build recomputes it from the parent and name, which keeps the
     * path in step if either is changed on the copy. The static type is Builder, but build still
     * runs InnerBuilder's version.
     */
    public Builder toBuilder() {
        return innerBuilder().id(id).name(name).description(description).systemSpec(systemSpec).parent(parent)
                .children(children).leaf(leaf).level(level).recVersion(recVersion);
    }

    public static Builder builder() {
        return new Builder();
    }

    private Hierarchy(long id, @NonNull String name, String description, @NonNull SystemSpec systemSpec,
            HierarchyView parent, Set<HierarchyView> children, String nodePath, boolean leaf, int level,
            long recVersion) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.systemSpec = systemSpec;
        this.parent = parent;
        this.children = children;
        this.nodePath = nodePath;
        this.leaf = leaf;
        this.level = level;
        this.recVersion = recVersion;
    }

    /**
     * Full builder, used for deserialization and copying, which accepts all the fields of a hierarchy.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class InnerBuilder extends Builder {
        /**
         * These fields shadow Builder's private fields, which InnerBuilder's build never reads;
         * that is why the inherited setters below are overridden to write here.
         */
        private long id;
        private String name;
        private String description;
        private SystemSpec systemSpec;
        private ArrayList<HierarchyView> children;
        private HierarchyView parent;
        private String nodePath;
        private boolean leaf;
        private int level;
        private long recVersion;

        private InnerBuilder() {
            super();
        }

        public InnerBuilder id(long id) {
            this.id = id;
            return this;
        }

        /**
         * The covariant return keeps a chain typed as InnerBuilder, so id, nodePath and the other
         * full-builder setters stay reachable after it.
         */
        @Override
        public InnerBuilder name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public InnerBuilder description(String description) {
            this.description = description;
            return this;
        }

        @Override
        public InnerBuilder systemSpec(SystemSpec systemSpec) {
            this.systemSpec = systemSpec;
            return this;
        }

        public InnerBuilder child(HierarchyView child) {
            if (this.children == null) {
                this.children = new ArrayList<>();
            }
            this.children.add(child);
            return this;
        }

        /**
         * Appends to any children already added rather than replacing them; call clearChildren
         * first to replace the list.
         */
        public InnerBuilder children(Collection<? extends HierarchyView> children) {
            if (this.children == null) {
                this.children = new ArrayList<>();
            }
            this.children.addAll(children);
            return this;
        }

        public InnerBuilder clearChildren() {
            if (this.children != null) {
                this.children.clear();
            }
            return this;
        }

        @Override
        public InnerBuilder parent(HierarchyView parent) {
            this.parent = parent;
            return this;
        }

        public InnerBuilder nodePath(String nodePath) {
            this.nodePath = nodePath;
            return this;
        }

        public InnerBuilder leaf(boolean leaf) {
            this.leaf = leaf;
            return this;
        }

        public InnerBuilder level(int level) {
            this.level = level;
            return this;
        }

        public InnerBuilder recVersion(long recVersion) {
            this.recVersion = recVersion;
            return this;
        }

        /**
         * The set handed to the node is unmodifiable in every branch; duplicate children collapse
         * into one and insertion order is kept.
         */
        @Override
        public Hierarchy build() {
            Set<HierarchyView> children;
            switch (this.children == null ? 0 : this.children.size()) {
                case 0:
                    children = Collections.emptySet();
                    break;
                case 1:
                    children = Collections.singleton(this.children.get(0));
                    break;
                default:
                    // Requests about 4n/3 capacity so that n elements stay under the default 0.75
                    // load factor: for 6 children, 1 + 6 + (6 - 3) / 3 = 8, and 8 × 0.75 = 6.
                    // Lists of 2^30 or more use Integer.MAX_VALUE instead.
                    children = new LinkedHashSet<>(this.children.size() < 1073741824
                            ? 1 + this.children.size() + (this.children.size() - 3) / 3 : Integer.MAX_VALUE);
                    children.addAll(this.children);
                    children = Collections.unmodifiableSet(children);
                    break;
            }
            return Hierarchy.innerBuilder(id, name, description, systemSpec, children, parent, nodePath, leaf, level,
                    recVersion);
        }

        @Override
        public String toString() {
            return "Hierarchy.InnerBuilder(id=" + id + ", name=" + name + ", description=" + description
                    + ", systemSpec=" + systemSpec + ", children=" + children + ", parent=" + parent + ", nodePath="
                    + nodePath + ", leaf=" + leaf + ", level=" + level + ", recVersion=" + recVersion + ")";
        }
    }

    /**
     * Builder for creating a new hierarchy node; id, path, level and version are derived.
     */
    public static class Builder {
        /**
         * Only these four values reach userBuilder; id, path, level, leaf and version cannot be
         * set through this builder.
         */
        private String name;
        private String description;
        private SystemSpec systemSpec;
        private HierarchyView parent;

        private Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder systemSpec(SystemSpec systemSpec) {
            this.systemSpec = systemSpec;
            return this;
        }

        public Builder parent(HierarchyView parent) {
            this.parent = parent;
            return this;
        }

        public Hierarchy build() {
            return Hierarchy.userBuilder(name, description, systemSpec, parent);
        }

        @Override
        public String toString() {
            return "Hierarchy.Builder(name=" + name + ", description=" + description + ", systemSpec=" + systemSpec
                    + ", parent=" + parent + ")";
        }
    }
}
