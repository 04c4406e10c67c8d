/*
 * A small replacement of the cern.cmw data API, written for this project from its callers:
 * an immutable record, the ordered entries of distinct names that a DataBuilder was given.
 */
package cern.cmw.datax;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public final class ImmutableData {
    @EqualsAndHashCode.Include
    private final List<ImmutableEntry> entries;
    private final Map<String, ImmutableEntry> entriesByName = new LinkedHashMap<>();

    ImmutableData(List<ImmutableEntry> entries) {
        this.entries = List.copyOf(entries);
        this.entries.forEach(entry -> entriesByName.put(entry.getName(), entry));
    }

    public static DataBuilder builder() {
        return new DataBuilder();
    }

    public int getEntryCount() {
        return entries.size();
    }

    /**
     * The entry of that name, or null if there is none.
     */
    public ImmutableEntry getEntry(@NonNull String name) {
        return entriesByName.get(name);
    }

    /**
     * The entries in the order they were added; the list cannot be modified.
     */
    public List<ImmutableEntry> getEntries() {
        return entries;
    }

    /**
     * Shows every entry, but at most maxElements elements of each array.
     */
    public String toString(int maxElements) {
        return entries.stream().map(entry -> entry.toString(maxElements)).collect(Collectors.joining(", ", "{", "}"));
    }

    @Override
    public String toString() {
        return toString(Integer.MAX_VALUE);
    }
}
