/*
 * Turns each life-cycle event of a group's transfer into a read-modify-write of its status row.
 * update fetches the row through ProcessStatusDAO, which creates it when there is none, applies
 * the event's change and writes the row back. Start records the clock's time, and finish derives
 * the run duration from that time.
 */
package cern.nxcals.ds.importer.producer.listener;

import cern.nxcals.ds.importer.common.model.ProcessState;
import cern.nxcals.ds.importer.producer.dao.ProcessStatusDAO;
import cern.nxcals.ds.importer.producer.model.ProcessStatus;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

/**
 * Keeps the group's job status row: its state, when it last started and how long the last run took.
 */
@Component
public class DataProducerListenerImpl implements DataProducerListener {
    private final ProcessStatusDAO processStatusDAO;
    /**
     * Every stamp comes from this UTC clock, so the start stamp and the finish instant can be
     * subtracted directly.
     */
    private final Clock clock = Clock.systemUTC();

    public DataProducerListenerImpl(ProcessStatusDAO processStatusDAO) {
        this.processStatusDAO = processStatusDAO;
    }

    @Override
    public void onInitialProcessingScheduled(ProcessInfo processInfo, Instant at) {
        update(processInfo, status -> {
            status.setState(ProcessState.SCHEDULED);
            status.setNextStartUtcStamp(at);
        });
    }

    @Override
    public void onProcessingStart(ProcessInfo processInfo) {
        update(processInfo, status -> {
            status.setState(ProcessState.RUNNING);
            status.setLastStartUtcStamp(clock.instant());
        });
    }

    @Override
    public void onProcessingFinish(ProcessInfo processInfo) {
        update(processInfo, status -> {
            status.setState(ProcessState.SCHEDULED);
            // A row with no recorded start has nothing to measure from, so its last duration is
            // kept; Duration.between would throw on the null stamp. For example, a start at
            // 10:00:00.000 and a finish at 10:01:30.500 give 90500 ms / 1000.0 = 90.5 seconds.
            if (status.getLastStartUtcStamp() != null) {
                status.setLastRunDuration(
                        Duration.between(status.getLastStartUtcStamp(), clock.instant()).toMillis() / 1000.0);
            }
        });
    }

    @Override
    public void onShutdown(ProcessInfo processInfo) {
        update(processInfo, status -> status.setState(ProcessState.STOPPED));
    }

    /**
     * Synchronized on this bean, so two events for one group cannot both read the row before
     * either writes it; otherwise the later write would drop the earlier event's change.
     */
    private synchronized void update(ProcessInfo processInfo, Consumer<ProcessStatus> change) {
        ProcessStatus status = processStatusDAO.getProcessStatus(processInfo.getInstanceId(), processInfo.getGroupId());
        change.accept(status);
        processStatusDAO.updateProcessStatus(status);
    }
}
