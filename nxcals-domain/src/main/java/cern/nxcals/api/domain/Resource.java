package cern.nxcals.api.domain;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.NonNull;

/**
 * The resource entity summarizes various storage locations and optionally uses the associated namespace, if the storage
 * uses some namespace - such as HBase
 */
@JsonDeserialize(builder = Resource.Builder.class)
public class Resource {
    @NonNull
    private final String hbaseNamespace;
    @NonNull
    private final Set<URI> hdfsPaths;
    @NonNull
    private final Set<String> hbaseTableNames;

    Resource(@NonNull String hbaseNamespace, @NonNull Set<URI> hdfsPaths, @NonNull Set<String> hbaseTableNames) {
        this.hbaseNamespace = hbaseNamespace;
        this.hdfsPaths = hdfsPaths;
        this.hbaseTableNames = hbaseTableNames;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Get the namespace of the resource.
     *
     * @return the namespace of the resource
     */
    @NonNull
    public String getHbaseNamespace() {
        return hbaseNamespace;
    }

    /**
     * Get all the HDFS paths for this resource
     *
     * @return a set of all HDFS paths for this resource
     */
    @NonNull
    public Set<URI> getHdfsPaths() {
        return hdfsPaths;
    }

    /**
     * Get all the HBase table names for this resource.
     *
     * @return all the HBase table names for this resource.
     */
    @NonNull
    public Set<String> getHbaseTableNames() {
        return hbaseTableNames;
    }

    /**
     * The builder for the resource
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        private ArrayList<URI> hdfsPaths;
        private ArrayList<String> hbaseTableNames;
        /**
         * If no namespace is set, "default" is used. An explicit null makes build() throw
         * NullPointerException.
         */
        private String hbaseNamespace = "default";

        Builder() {
        }

        /**
         * Set the name of the HBase namespace for this resource.
         *
         * @param hbaseNamespace HBase namespace for this resource
         * @return the builder
         */
        public Builder hbaseNamespace(String hbaseNamespace) {
            this.hbaseNamespace = hbaseNamespace;
            return this;
        }

        /**
         * Add a HDFS path to this resource.
         *
         * @param hdfsPath a HDFS path to add
         * @return the builder
         */
        public Builder hdfsPath(URI hdfsPath) {
            // Paths are kept in a list in the order they were added. Duplicates are removed only
            // in build().
            if (this.hdfsPaths == null) {
                this.hdfsPaths = new ArrayList<>();
            }
            this.hdfsPaths.add(hdfsPath);
            return this;
        }

        /**
         * Add HDFS paths for this resource.
         *
         * @param hdfsPaths the HDFS paths for this resource
         * @return the builder
         */
        public Builder hdfsPaths(Collection<? extends URI> hdfsPaths) {
            if (this.hdfsPaths == null) {
                this.hdfsPaths = new ArrayList<>();
            }
            this.hdfsPaths.addAll(hdfsPaths);
            return this;
        }

        /**
         * Clear all the HDFS paths from this resource.
         *
         * @return the builder
         */
        public Builder clearHdfsPaths() {
            // Clearing keeps the existing list so that later adds reuse it. If nothing was added
            // yet, clearing does nothing.
            if (this.hdfsPaths != null) {
                this.hdfsPaths.clear();
            }
            return this;
        }

        /**
         * Add an HBase table name to this resource.
         *
         * @param hbaseTableName the HBase table name
         * @return the builder
         */
        public Builder hbaseTableName(String hbaseTableName) {
            if (this.hbaseTableNames == null) {
                this.hbaseTableNames = new ArrayList<>();
            }
            this.hbaseTableNames.add(hbaseTableName);
            return this;
        }

        /**
         * Add HBase table names to this resource.
         *
         * @param hbaseTableNames the HBase table names
         * @return the builder
         */
        public Builder hbaseTableNames(Collection<? extends String> hbaseTableNames) {
            if (this.hbaseTableNames == null) {
                this.hbaseTableNames = new ArrayList<>();
            }
            this.hbaseTableNames.addAll(hbaseTableNames);
            return this;
        }

        /**
         * Clear all the HBase table names from this resource.
         *
         * @return the builder
         */
        public Builder clearHbaseTableNames() {
            if (this.hbaseTableNames != null) {
                this.hbaseTableNames.clear();
            }
            return this;
        }

        /**
         * Build a resource.
         *
         * @return the resource
         */
        public Resource build() {
            Set<URI> hdfsPaths;
            // Zero or one path gives the compact immutable sets. More paths give an
            // insertion-ordered unmodifiable set with duplicates dropped in first-seen order.
            switch(this.hdfsPaths == null ? 0 : this.hdfsPaths.size()) {
                case 0:
                    hdfsPaths = Collections.emptySet();
                    break;
                case 1:
                    hdfsPaths = Collections.singleton(this.hdfsPaths.get(0));
                    break;
                default:
                    // The capacity avoids rehashing at load factor 0.75. For example, 6 paths give
                    // 1 + 6 + 1 = 8. Sizes of 2^30 or more are capped at Integer.MAX_VALUE.
                    hdfsPaths = new LinkedHashSet<>((this.hdfsPaths.size() < 1073741824 ? 1 + this.hdfsPaths.size() + (this.hdfsPaths.size() - 3) / 3 : Integer.MAX_VALUE));
                    hdfsPaths.addAll(this.hdfsPaths);
                    hdfsPaths = Collections.unmodifiableSet(hdfsPaths);
            }
            Set<String> hbaseTableNames;
            // Table names follow the same rules as the paths: an empty, singleton or ordered
            // unmodifiable set, with duplicates removed.
            switch(this.hbaseTableNames == null ? 0 : this.hbaseTableNames.size()) {
                case 0:
                    hbaseTableNames = Collections.emptySet();
                    break;
                case 1:
                    hbaseTableNames = Collections.singleton(this.hbaseTableNames.get(0));
                    break;
                default:
                    hbaseTableNames = new LinkedHashSet<>((this.hbaseTableNames.size() < 1073741824 ? 1 + this.hbaseTableNames.size() + (this.hbaseTableNames.size() - 3) / 3 : Integer.MAX_VALUE));
                    hbaseTableNames.addAll(this.hbaseTableNames);
                    hbaseTableNames = Collections.unmodifiableSet(hbaseTableNames);
            }
            return new Resource(hbaseNamespace, hdfsPaths, hbaseTableNames);
        }

        @Override
        public String toString() {
            return "Resource.Builder(hbaseNamespace=" + this.hbaseNamespace + ", hdfsPaths=" + this.hdfsPaths + ", hbaseTableNames=" + this.hbaseTableNames + ")";
        }
    }
}
