/*
 * At startup, registers one cron-driven collect-and-process job per configured group on the
 * injected scheduler, and at shutdown stops the parallel producer for each group. For each group
 * it refreshes the group's node connection, works out the first cron fire time and reports it to
 * the chosen producer, then schedules the job. A property chooses between the sequential and
 * parallel producers, with one choice applied to every group.
 */
package cern.nxcals.ds.importer.app.scheduler;

import cern.nxcals.ds.importer.app.dao.GroupToNodeConnectionDAO;
import cern.nxcals.ds.importer.producer.DataProducer;
import cern.nxcals.ds.importer.producer.IDataProducer;
import cern.nxcals.ds.importer.producer.ParallelDataProducer;
import cern.nxcals.ds.importer.producer.SequentialDataProducer;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTask {
    private static final Logger log = LoggerFactory.getLogger(ScheduledTask.class);
    private final ThreadPoolTaskScheduler executor;
    private final DataProducer parallelDataProducer;
    private final SequentialDataProducer sequentialDataProducer;
    private final List<SchedulerConfig> schedulerConfigs;
    private final GroupToNodeConnectionDAO groupToNodeConnectionDAO;
    @Value("${winccoa.producer.use.sequential.processing:false}")
    private boolean useSequentialProcessing;

    @Autowired
    public ScheduledTask(
            @Qualifier("dataCheckExecutor") ThreadPoolTaskScheduler executor,
            ParallelDataProducer parallelDataProducer, SequentialDataProducer sequentialDataProducer,
            List<SchedulerConfig> schedulerConfigs, GroupToNodeConnectionDAO groupToNodeConnectionDAO) {
        this.executor = Objects.requireNonNull(executor);
        this.parallelDataProducer = Objects.requireNonNull(parallelDataProducer);
        this.sequentialDataProducer = Objects.requireNonNull(sequentialDataProducer);
        this.schedulerConfigs = schedulerConfigs;
        this.groupToNodeConnectionDAO = groupToNodeConnectionDAO;
    }

    @PostConstruct
    public void run() {
        for (SchedulerConfig config : schedulerConfigs) {
            // The group's node connection is updated before its job is scheduled, so this call has
            // already finished when the job is handed to the scheduler.
            groupToNodeConnectionDAO.updateNodeConnection(config.getGroupId());
            CronTrigger trigger = new CronTrigger(config.getScheduledAtCron());
            // A new SimpleTriggerContext has no previous run, so this gives the first fire time
            // after now. For example, cron "0 0 * * * *" evaluated at 10:15 gives 11:00.
            Instant runAt = trigger.nextExecutionTime(new SimpleTriggerContext()).toInstant();

            log.info("Using sequential data producer: {} ", useSequentialProcessing);
            IDataProducer producer = useSequentialProcessing ? sequentialDataProducer : parallelDataProducer;
            producer.initialDataProcessingScheduled(config.getGroupId(), runAt);

            log.info("Scheduling work for {} group to start at {}", config.getGroupId(), runAt);
            // Exceptions from a run are caught and logged here, so they never reach the scheduler.
            executor.schedule(() -> {
                try {
                    producer.collectAndProcess(config.getGroupId());
                } catch (Exception e) {
                    log.error("Error while collecting and processing data", e);
                }
            }, trigger);
        }
    }

    @PreDestroy
    public void shutdown() {
        // Only the parallel producer receives shutdown calls, one per configured group.
        schedulerConfigs.forEach(config -> {
            parallelDataProducer.shutdown(config.getGroupId());
        });
    }
}
