package cern.nxcals.ds.importer.common.model;

import java.util.Collection;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * The data read in one batch; the id matches the batch with its publication result.
 */
@Getter
@RequiredArgsConstructor
public class BatchData<T> {
    private final long id;
    /**
     * The generated constructor throws NullPointerException on null data; an empty collection is
     * accepted.
     */
    @NonNull
    private final Collection<T> data;
}
