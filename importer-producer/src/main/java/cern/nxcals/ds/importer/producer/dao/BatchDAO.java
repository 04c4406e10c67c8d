package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import java.time.Duration;
import java.time.Instant;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Reads the data of the variables of a metadata in time windows and stores what was published.
 */
public interface BatchDAO {
    /**
     * The values logged in (from, to] for the variables of the metadata at its checked stamp.
     */
    Batch getBatchFor(Metadata md, Instant from, Instant to);

    /**
     * The same through the stored procedure, for the variables checked between the metadata's stamp and checkedTo.
     */
    Batch getBatchFor(Metadata md, Instant checkedTo, Instant from, Instant to);

    /**
     * Writes the last logged and last checked stamps of the status's variables.
     */
    void updateLastLoggedValues(PublicationStatus status);

    /**
     * Stores the new statuses of the published variables and the audit of the published batches.
     */
    void updateBatchInfo(PublicationStatus status);

    /**
     * The data read for a window, or the cause of the failed read.
     */
    @Getter
    @Builder
    class Batch {
        private final Metadata metadata;
        private final Instant from;
        private final BatchData<VariableData> batchData;
        private final PublicationTime publicationTime;
        private final Duration queryTime;
        /**
         * Set only for a failed read. In that case the batch data is empty and the publication
         * time is NONE.
         */
        private final Exception cause;
        /**
         * Volatile, so a log time set on one thread is seen by the others.
         */
        @Setter
        private volatile Instant logStartTime;
        @Setter
        private volatile Instant logEndTime;

        public boolean inError() {
            return cause != null;
        }
    }

    /**
     * The end of a batch's window, marked done when the batch is published; ordered and equal by the end only.
     */
    @ToString
    @EqualsAndHashCode(of = "until")
    class PublicationTime implements Comparable<PublicationTime> {
        /**
         * The publication time given to failed batches. The epoch sorts before any real window
         * end.
         */
        public static final PublicationTime NONE = new PublicationTime(Instant.EPOCH);
        @Getter
        private final Instant until;
        /**
         * Not part of equals, hashCode or ordering, so marking an entry done never moves it within
         * a sorted set.
         */
        private volatile boolean done;

        public PublicationTime(Instant until) {
            this.until = until;
        }

        public void done() {
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        @Override
        public int compareTo(PublicationTime other) {
            // Two times with the same end compare equal, so a sorted set holds only one of them.
            return until.compareTo(other.until);
        }
    }
}
