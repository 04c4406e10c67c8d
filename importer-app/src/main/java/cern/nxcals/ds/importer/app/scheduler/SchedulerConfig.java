package cern.nxcals.ds.importer.app.scheduler;

import lombok.Data;

/**
 * A group whose data is transferred, and when: a Spring cron expression (second, minute, hour, day, month,
 * weekday).
 */
@Data
public class SchedulerConfig {
    private int groupId;
    /**
     * E.g. "0 0 0 1 1 *" fires at midnight on 1 January only.
     */
    private String scheduledAtCron;
}
