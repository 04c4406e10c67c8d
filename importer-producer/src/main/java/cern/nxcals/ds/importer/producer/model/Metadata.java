package cern.nxcals.ds.importer.producer.model;

import java.time.Instant;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The variables of a group read from one data table that share a last checked stamp. It is a map key, so the
 * lock reason, which is set later, takes no part in equality.
 */
@Getter
@ToString(exclude = "lockedDue")
@EqualsAndHashCode(exclude = "lockedDue")
public class Metadata {
    private final int groupId;
    private final String dataTableName;
    private final Instant lastCheckedUtcStamp;
    /**
     * The variables have no checked stamp in the database; lastCheckedUtcStamp is a default put in its place.
     */
    private final boolean nullableLastCheckedUtcStamp;
    /**
     * Volatile so a lock set by one thread is seen by others. It is left out of equality so
     * setting it does not move the key in a hash map.
     */
    @Setter
    private volatile Throwable lockedDue;

    public Metadata(int groupId, String dataTableName, Instant lastCheckedUtcStamp,
            boolean nullableLastCheckedUtcStamp) {
        this.groupId = groupId;
        this.dataTableName = Objects.requireNonNull(dataTableName);
        this.lastCheckedUtcStamp = lastCheckedUtcStamp;
        this.nullableLastCheckedUtcStamp = nullableLastCheckedUtcStamp;
    }

    /**
     * The same variables checked at the given stamp; they stay without stamp in the database only as long as
     * the stamp is still the default one.
     */
    public Metadata checkedAt(Instant stamp) {
        // A default-stamped metadata checked at that same default stays without stamp. Checked at
        // any other stamp, it no longer is.
        return new Metadata(groupId, dataTableName, stamp,
                nullableLastCheckedUtcStamp && Objects.equals(stamp, lastCheckedUtcStamp));
    }
}
