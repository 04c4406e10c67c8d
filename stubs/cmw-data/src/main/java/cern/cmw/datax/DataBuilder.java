/*
 * A small replacement of the cern.cmw data API, written for this project from its callers:
 * collects entries, in order and with distinct names, for one ImmutableData.
 */
package cern.cmw.datax;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.NonNull;

public final class DataBuilder {
    private final List<ImmutableEntry> entries = new ArrayList<>();
    private final Set<String> names = new HashSet<>();

    DataBuilder() {
    }

    /**
     * Adds ImmutableEntry.of(name, value): the value's class gives the entry type.
     */
    public DataBuilder add(String name, Object value) {
        return add(ImmutableEntry.of(name, value));
    }

    public DataBuilder add(@NonNull ImmutableEntry entry) {
        if (!names.add(entry.getName())) {
            throw new IllegalArgumentException("Duplicate entry name " + entry.getName());
        }
        entries.add(entry);
        return this;
    }

    /**
     * The builder may go on adding afterwards; the data built so far does not change.
     */
    public ImmutableData build() {
        return new ImmutableData(entries);
    }
}
