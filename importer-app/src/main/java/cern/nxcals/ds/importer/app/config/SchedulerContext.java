/*
 * The bound SchedulerConfig list is the source for both the group-id set and the size of the
 * data-check scheduler. The producer and state-updater pools take their sizes from properties with
 * defaults of 10 and 2.
 */
package cern.nxcals.ds.importer.app.config;

import cern.nxcals.ds.importer.app.scheduler.SchedulerConfig;
import cern.nxcals.ds.importer.common.Utils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The groups to transfer, from winccoa.scheduler.groups[i].group-id and .scheduled-at-cron, and the executors
 * of the transfer: the runs' scheduler, the readers of the data and the updaters of the published state.
 */
@Configuration
public class SchedulerContext {
    private static final String GROUPS = "winccoa.scheduler.groups";

    @Value("${winccoa.producer.threads.count:10}")
    private int producerThreads;

    @Value("${winccoa.producer.state.updater.threads.count:2}")
    private int stateUpdaterThreads;

    @Bean
    public List<SchedulerConfig> schedulerConfigs(Environment environment) {
        // Relaxed binding maps group-id and scheduled-at-cron onto groupId and scheduledAtCron.
        // With nothing under the prefix, startup fails instead of running with no groups.
        return Binder.get(environment).bind(GROUPS, Bindable.listOf(SchedulerConfig.class))
                .orElseThrow(() -> new IllegalStateException("No groups configured under " + GROUPS));
    }

    @Bean
    public Set<Integer> groupIds(List<SchedulerConfig> schedulerConfigs) {
        // Duplicate group ids collapse into one entry, whereas the list keeps every entry.
        return schedulerConfigs.stream().map(SchedulerConfig::getGroupId).collect(Collectors.toSet());
    }

    @Bean
    public ThreadPoolTaskScheduler dataCheckExecutor(List<SchedulerConfig> schedulerConfigs) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // One thread per configured group, e.g. three groups give three data-check threads, so one
        // group's run need not wait for another's.
        scheduler.setPoolSize(schedulerConfigs.size());
        scheduler.setThreadNamePrefix("data-check-");
        return scheduler;
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService producerExecutor() {
        // Threads are named producer-0, producer-1 and so on; Spring calls shutdown when the
        // context closes.
        return Executors.newFixedThreadPool(producerThreads, Utils.createThreadFactory("producer-%d"));
    }

    @Bean(destroyMethod = "shutdown")
    public ExecutorService stateUpdater() {
        return Executors.newFixedThreadPool(stateUpdaterThreads, Utils.createThreadFactory("state-updater-%d"));
    }
}
