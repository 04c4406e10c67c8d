package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.common.model.BatchData;

import java.util.function.Function;

/**
 * Converts a batch of read data (T) into a batch of records to publish (R), keeping its id.
 */
interface BatchConverter<T, R> extends Function<BatchData<T>, BatchData<R>> {
}
