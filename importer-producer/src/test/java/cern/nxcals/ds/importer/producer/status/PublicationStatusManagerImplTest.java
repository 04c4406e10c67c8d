/*
 * Publishes three batches of one metadata, ending 300, 600 and 900 s after T, and checks the
 * status of those ending by 600 s. The check covers the latest logged and checked stamps of each
 * variable, the set of checked stamps, the most common checked stamp and the NEW variables turned
 * into registered entities. It then checks that removing the returned batches leaves only the 900
 * s batch.
 */
package cern.nxcals.ds.importer.producer.status;

import cern.nxcals.ds.importer.common.model.BatchData;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.producer.dao.BatchDAO;
import cern.nxcals.ds.importer.producer.model.Metadata;
import cern.nxcals.ds.importer.producer.model.VariableData;
import cern.nxcals.ds.importer.producer.model.VariableValue;
import cern.nxcals.ds.importer.producer.status.PublicationStatusManagerImpl.PublicationStatus;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static cern.nxcals.ds.importer.common.model.VariableStatus.NEW;
import static cern.nxcals.ds.importer.common.model.VariableStatus.REGISTERED_VARIABLE;
import static org.assertj.core.api.Assertions.assertThat;

class PublicationStatusManagerImplTest {
    private static final Instant T = Instant.parse("2024-05-01T10:00:00Z");
    private static final Metadata MD = new Metadata(1, "A", T, false);
    private final PublicationStatusManagerImpl manager = new PublicationStatusManagerImpl();

    @Test
    void statusHasTheLatestStampPerVariableAndTheMostCommonCheckedStamp() {
        // Variable 1 is NEW with values at 30 and 200 s, and variables 2 and 3 are already
        // registered.
        manager.addPublishedBatch(MD, batch(300, variable(1, NEW, 30, 200), variable(2, REGISTERED_VARIABLE, 250),
                variable(3, REGISTERED_VARIABLE, 260)));
        manager.addPublishedBatch(MD, batch(600, variable(1, NEW, 400)));
        manager.addPublishedBatch(MD, batch(900, variable(2, REGISTERED_VARIABLE, 700)));

        // The 900 s batch ends after the 600 s limit, so only the first two batches are counted.
        PublicationStatus status = manager.getPublicationStatus(MD, T.plusSeconds(600));

        assertThat(status.getPublishedBatches()).hasSize(2);
        // Variable 2's value at 700 s lies in the uncounted batch, so its stamps stay those of the
        // first batch: 250 s logged and 300 s checked.
        assertThat(status.getLastLoggedValues()).containsExactlyInAnyOrder(
                new VariableAndStamp(1, stamp(400), stamp(420)),
                new VariableAndStamp(2, stamp(250), stamp(300)),
                new VariableAndStamp(3, stamp(260), stamp(300)));
        // Variables 2 and 3 share 300 s while only variable 1 has 420 s, so 300 s is the most
        // common checked stamp.
        assertThat(status.getLastCheckedStamp()).isEqualTo(stamp(300));
        assertThat(status.getLastCheckedStamps()).containsExactlyInAnyOrder(stamp(300), stamp(420));
        // Variable 1 is NEW in both counted batches, yet only one registration is expected.
        assertThat(status.getRegisteredEntities())
                .containsExactly(new VariableAndStatus(1, VariableStatus.REGISTERED_ENTITY.name()));

        // Removing the two counted batches must leave the 900 s batch for the next status.
        manager.removePublishedBatches(MD, status.getPublishedBatches());
        assertThat(manager.getPublicationStatus(MD, T.plusSeconds(900)).getPublishedBatches()).hasSize(1);
    }

    private static BatchDAO.Batch batch(int untilSeconds, VariableData... data) {
        Instant until = T.plusSeconds(untilSeconds);
        // Each helper batch covers the 300 s before its end and has zero query time.
        BatchDAO.Batch batch = BatchDAO.Batch.builder().metadata(MD).from(until.minusSeconds(300))
                .batchData(new BatchData<>(untilSeconds, List.of(data)))
                .publicationTime(new BatchDAO.PublicationTime(until)).queryTime(Duration.ZERO).build();
        // Both log times are set to the batch end so that BatchInfo gets a zero log duration
        // rather than a null.
        batch.setLogStartTime(until);
        batch.setLogEndTime(until);
        return batch;
    }

    private static VariableData variable(long id, VariableStatus status, int... stampSeconds) {
        List<VariableValue> values = IntStream.of(stampSeconds)
                .mapToObj(s -> new VariableValue(1.0, T.plusSeconds(s))).collect(Collectors.toList());
        return VariableData.builder().variableId(id).name("V" + id).group("A").status(status).values(values).build();
    }

    /**
     * Expected values are java.sql.Timestamp because VariableAndStamp holds that type and its
     * equality compares it.
     */
    private static Timestamp stamp(int seconds) {
        return Timestamp.from(T.plusSeconds(seconds));
    }
}
