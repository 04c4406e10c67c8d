/*
 * Checks that the aligner rounds instants to whole minutes and picks each metadata's window ends,
 * against a base time T that lies on a whole minute.
 */
package cern.nxcals.ds.importer.producer;

import cern.nxcals.ds.importer.producer.model.Metadata;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

import static cern.nxcals.ds.importer.producer.MetaDataQueryToTimeAligner.alignTime;
import static org.assertj.core.api.Assertions.assertThat;

class MetaDataQueryToTimeAlignerTest {
    private static final Instant T = Instant.parse("2024-05-01T10:00:00Z");

    @Test
    void alignsToWholeMinutes() {
        // T plus 75 s rounds up to 120 s or down to 60 s, and T itself, already on a minute, stays
        // unchanged.
        assertThat(alignTime(T.plusSeconds(75), true)).isEqualTo(T.plusSeconds(120));
        assertThat(alignTime(T.plusSeconds(75), false)).isEqualTo(T.plusSeconds(60));
        assertThat(alignTime(T, true)).isEqualTo(T);
    }

    @Test
    void windowsEndOnWholeMinutesAndALaggingMetadataCatchesUpWithTheOthersOfItsTable() {
        Metadata lagging = new Metadata(1, "A", T.plusSeconds(10), false);
        Metadata leading = new Metadata(1, "A", T.plusSeconds(130), false);
        Metadata otherTable = new Metadata(1, "B", T.plusSeconds(30), false);
        MetaDataQueryToTimeAligner aligner = new MetaDataQueryToTimeAligner(List.of(lagging, leading, otherTable), 300);

        // The lagging metadata of table A ends its first window at the checked stamp of the
        // leading metadata of A.
        assertThat(aligner.getInitialToTime(lagging)).isEqualTo(leading.getLastCheckedUtcStamp());
        // Table A's leader (checked at 130 s) is expected to end at 420 s, and table B alone
        // (checked at 30 s) at 300 s, both on whole minutes.
        assertThat(aligner.getInitialToTime(leading)).isEqualTo(T.plusSeconds(420));
        assertThat(aligner.getInitialToTime(otherTable)).isEqualTo(T.plusSeconds(300));
        assertThat(aligner.getNextToTime(T.plusSeconds(300))).isEqualTo(T.plusSeconds(600));
        // Even a 10 s step yields a next end of 60 s, a whole minute after T.
        assertThat(new MetaDataQueryToTimeAligner(List.of(otherTable), 10).getNextToTime(T)).isEqualTo(T.plusSeconds(60));
    }
}
