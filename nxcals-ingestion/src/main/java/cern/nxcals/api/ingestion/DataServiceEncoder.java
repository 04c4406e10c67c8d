package cern.nxcals.api.ingestion;

import cern.cmw.datax.ImmutableData;

/**
 * Reads from a record what the service needs to store it: its entity, partition and time keys and
 * the definitions of its fields.
 *
 * @param <K> the entity key values
 * @param <P> the partition key values
 * @param <S> the field definitions
 * @param <T> the time key value
 */
interface DataServiceEncoder<K, P, S, T> {
    K encodeEntityKeyValues(ImmutableData record);

    P encodePartitionKeyValues(ImmutableData record);

    /**
     * In DefaultDataServiceEncoder this is the Avro schema text, one per distinct set of entries
     * and types.
     */
    S encodeRecordFieldDefinitions(ImmutableData record);

    /**
     * Null when the record has no time key.
     */
    T encodeTimeKeyValues(ImmutableData record);
}
