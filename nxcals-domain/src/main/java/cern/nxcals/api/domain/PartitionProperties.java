/*
 * A mutable bean for a partition's storage settings, with Lombok accessors, equality and both
 * constructors.
 */
package cern.nxcals.api.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Storage properties of a partition.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PartitionProperties {
    private boolean updatable;
}
