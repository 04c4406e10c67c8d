/*
 * Bundles the per-system pieces that BufferWriter reads through getters. The converter turns a
 * value into ImmutableData, the encoder extracts the time and the keys, and the entity service
 * resolves the entity.
 */
package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;

import java.util.function.Function;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@Builder(builderClassName = "Builder")
class PublisherHelper<V> {
    long systemId;
    @NonNull
    Function<V, ImmutableData> converter;
    @NonNull
    InternalEntityService entityService;
    @NonNull
    DataServiceEncoder<KeyValues, KeyValues, String, Long> encoder;
    @NonNull
    DataSink<RecordData, DefaultCallback> dataSink;
}
