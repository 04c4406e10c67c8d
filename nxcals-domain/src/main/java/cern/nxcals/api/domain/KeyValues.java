package cern.nxcals.api.domain;

import java.util.Map;

import lombok.NonNull;
import lombok.Value;

/**
 * Key values (entity, partition) read from a record, by field name.
 */
@Value
public class KeyValues {
    /**
     * A null map is rejected with NullPointerException when the object is made.
     */
    @NonNull
    Map<String, Object> keyValues;
}
