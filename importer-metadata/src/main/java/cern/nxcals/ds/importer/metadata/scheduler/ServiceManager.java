/*
 * Runs a periodic metadata synchronisation cycle: a scheduled task calls process(), which wraps
 * one pass in listener start and finish callbacks and then, in a fixed order, optionally
 * re-verifies registered variables, registers pending variables, hierarchies and hierarchy
 * variables, applies variable changes and counts inconsistencies. Each step reads pending items
 * from the DAO, hands them to a registration service, writes outcomes back through the DAO and
 * reports error counts to the stats collector. Variable and hierarchy-variable work is spread over
 * a worker executor and joined by waitUntilCompleted. Hierarchies and variable changes are
 * processed one by one on the scheduler thread.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.consistency.MetadataConsistencyChecker;
import cern.nxcals.ds.importer.metadata.consistency.MetadataStatsCollector;
import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
import cern.nxcals.ds.importer.metadata.hierarchy.exception.UnregisteredHierarchyParentException;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.hierarchy.model.LocalHierarchy;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;
import cern.nxcals.ds.importer.metadata.variable.VariableRegistrationService;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ServiceManager {
    private static final Logger log = LoggerFactory.getLogger(ServiceManager.class);

    private final MetadataDAO metadataDAO;
    private final VariableRegistrationService variableService;
    private final HierarchyRegistrationService hierarchyService;
    /**
     * Drives the periodic cycle; the worker executor below runs the parallel registration tasks
     * whose futures this cycle blocks on.
     */
    private final ScheduledExecutorService executor;
    private final ExecutorService workerExecutor;
    private final ProcessStatusListener processStatusListener;
    private final MetadataConsistencyChecker consistencyChecker;
    private final MetadataStatsCollector statsCollector;
    /**
     * Injected so tests can fix the timestamp stamped on every variable update of a pass.
     */
    private final Clock clock;

    /**
     * Period in seconds between cycle starts. With scheduleAtFixedRate a cycle that overruns
     * delays the next start rather than overlapping it, so cycles never run concurrently.
     */
    @Value("${winccoa.metadata.service.check.seconds:120}")
    private int schedulerDelay;
    /**
     * Number of variables submitted to the workers before joining them and writing back; must be
     * positive, since each batch advances fromIndex by at most this amount.
     */
    @Value("${winccoa.metadata.service.variable.registration.batch.size:10000}")
    private int variableRegistrationBatchSize;
    /**
     * When true, every cycle re-checks variables already marked registered before registering new
     * ones.
     */
    @Value("${winccoa.metadata.service.variable.reigstration.verify:false}")
    private boolean verifyRegisteredVariables;

    /**
     * Spring entry point; delegates with the system default-zone clock.
     */
    @Autowired
    public ServiceManager(MetadataDAO metadataDAO, VariableRegistrationService variableService,
            HierarchyRegistrationService hierarchyService,
            @Qualifier("metadataExecutor") ScheduledExecutorService executor,
            ExecutorService workerExecutor,
            ProcessStatusListener processStatusListener,
            MetadataConsistencyChecker consistencyChecker,
            MetadataStatsCollector statsCollector) {
        this(metadataDAO, variableService, hierarchyService, executor, workerExecutor, processStatusListener, consistencyChecker, statsCollector, Clock.systemDefaultZone());
    }

    /**
     * A null dependency fails here with NullPointerException rather than later inside a scheduled
     * run.
     */
    @VisibleForTesting
    ServiceManager(MetadataDAO metadataDAO, VariableRegistrationService variableService,
            HierarchyRegistrationService hierarchyService, ScheduledExecutorService executor,
            ExecutorService workerExecutor, ProcessStatusListener processStatusListener,
            MetadataConsistencyChecker consistencyChecker,
            MetadataStatsCollector statsCollector,
            Clock clock) {
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.variableService = Objects.requireNonNull(variableService);
        this.hierarchyService = Objects.requireNonNull(hierarchyService);
        this.executor = Objects.requireNonNull(executor);
        this.workerExecutor = Objects.requireNonNull(workerExecutor);
        this.processStatusListener = Objects.requireNonNull(processStatusListener);
        this.consistencyChecker = Objects.requireNonNull(consistencyChecker);
        this.statsCollector = Objects.requireNonNull(statsCollector);
        this.clock = Objects.requireNonNull(clock);
    }

    @PostConstruct
    public void run() {
        // Initial delay 0 runs the first cycle immediately at startup. Every exception is caught
        // because one escaping the task would cancel all later runs of a fixed-rate schedule.
        executor.scheduleAtFixedRate(() -> {
            try {
                // process() logs a failing step and throws it on, so this catch sees it as well as
                // failures from the listener callbacks or the stats collector.
                process();
                // The general-error gauge is set to 0 after a clean cycle and 1 after a failed
                // one, so it reflects only the latest cycle.
                statsCollector.processGeneralError(0);
            } catch (Exception e) {
                log.error("Error while processing metadata", e);
                statsCollector.processGeneralError(1);
            }
        }, 0, schedulerDelay, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void shutdown() {
        if (processStatusListener != null) {
            processStatusListener.onShutdown();
        }
    }

    @VisibleForTesting
    void process() {
        try {
            // The finally block pairs every onProcessingStart with onProcessingFinish, even when a
            // step throws.
            processStatusListener.onProcessingStart();

            if (verifyRegisteredVariables) {
                verifyRegisteredVariables();
            }

            // If any step throws, the remaining steps are skipped for this cycle and run again on
            // the next tick.
            registerVariables();
            registerHierarchies();
            registerHierarchyVariables();

            processVariableChanges();
            processMetadataInconsistencies();

        } catch (Exception e) {
            log.error("Exception processing metadata", e);
            throw e;
        } finally {
            processStatusListener.onProcessingFinish();
        }
    }

    private void registerVariables() {
        // Batching example: 25000 variables with batch size 10000 give ranges [0,10000),
        // [10000,20000) and [20000,25000); the loop ends when fromIndex reaches 25000.
        List<LocalVariable> variables = metadataDAO.getVariablesToRegister();
        if (CollectionUtils.isEmpty(variables)) {
            log.debug("No variables to register detected");
            return;
        }

        int fromIndex = 0;
        int registrationErrors = 0;
        do {
            // Clamps the batch end to the list size so the last, shorter batch stays in range.
            int toIndex = fromIndex + variableRegistrationBatchSize > variables.size() ? variables.size() : fromIndex + variableRegistrationBatchSize;
            List<LocalVariable> sublist = variables.subList(fromIndex, toIndex);
            log.info("Registering variables {} - {} / {}", fromIndex, toIndex, variables.size());
            // Each batch is fully joined and written back before the next is submitted, so at most
            // one batch of futures is outstanding.
            registrationErrors += registerVariables(sublist);
            fromIndex = toIndex;
        } while (fromIndex < variables.size());

        // Errors are summed over all batches and reported once per cycle.
        statsCollector.variableRegistrationErrors(registrationErrors);
    }

    /**
     * Each task returns 0 on success or 1 on failure, and only a successful registration changes
     * the variable's status to REGISTERED_VARIABLE; failed variables keep their earlier status.
     * The items are elements of the DAO's list, viewed through subList, so the workers mutate the
     * same objects that are written back.
     */
    private int registerVariables(List<LocalVariable> variables) {
        List<Future<Integer>> futures = new ArrayList<>();
        for (LocalVariable variable : variables) {
            futures.add(workerExecutor.submit(() -> {
                log.info("Registering variable: {}", variable);
                try {
                    variableService.registerVariable(variable);
                    variable.setStatus(VariableStatus.REGISTERED_VARIABLE);
                    return 0;
                } catch (Exception e) {
                    log.error("Exception registering variable {}", variable.getName(), e);
                    return 1;
                }
            }));
        }

        // Joining every future first means all status changes made on worker threads are complete
        // and visible before the batch, failures included, goes to the DAO.
        int registrationErrors = waitUntilCompleted(futures);
        metadataDAO.updateRegisteredVariables(variables);
        return registrationErrors;
    }

    private void verifyRegisteredVariables() {
        List<LocalVariable> variables = metadataDAO.getRegisteredVariables();
        if (CollectionUtils.isEmpty(variables)) {
            return;
        }

        int fromIndex = 0;
        int misconfiguredVariables = 0;
        do {
            int toIndex = fromIndex + variableRegistrationBatchSize > variables.size() ? variables.size() : fromIndex + variableRegistrationBatchSize;
            List<LocalVariable> sublist = variables.subList(fromIndex, toIndex);
            log.info("Verifying registered variables {} - {} / {}", fromIndex, toIndex, variables.size());
            misconfiguredVariables += verifyRegisteredVariables(sublist);
            fromIndex = toIndex;
        } while (fromIndex < variables.size());

        statsCollector.misconfiguredVariables(misconfiguredVariables);
    }

    /**
     * A variable whose check returns false is demoted to REGISTERED_ENTITY and counted. One whose
     * check throws is also counted, but its status is left unchanged.
     */
    private int verifyRegisteredVariables(List<LocalVariable> variables) {
        List<Future<Integer>> futures = new ArrayList<>();
        for (LocalVariable variable : variables) {
            futures.add(workerExecutor.submit(() -> {
                try {
                    if (!variableService.verifyRegisteredVariable(variable)) {
                        log.info("The variable was set as registered but the verification failed: {}", variable);
                        variable.setStatus(VariableStatus.REGISTERED_ENTITY);
                        return 1;
                    }
                    return 0;
                } catch (Exception e) {
                    log.error("Exception registering variable {}", variable.getName(), e);
                    return 1;
                }
            }));
        }

        int registrationErrors = waitUntilCompleted(futures);
        // The whole batch is passed back, including variables whose status was not changed.
        metadataDAO.updateRegisteredVariablesAsRegisteredEntities(variables);
        return registrationErrors;
    }

    /**
     * Sums task results in submission order. A task that itself throws, is cancelled or is
     * interrupted counts as one error. get has no timeout, so a stuck task blocks the cycle.
     */
    private int waitUntilCompleted(List<Future<Integer>> futures) {
        int errors = 0;
        for (Future<Integer> future : futures) {
            try {
                errors += future.get();
            } catch (Exception e) {
                errors++;
                log.error("Exception waiting for futures to complete: ", e);
            }
        }
        return errors;
    }

    /**
     * Hierarchies are registered sequentially on the scheduler thread, with no worker executor.
     */
    private void registerHierarchies() {
        Collection<LocalHierarchy> hierarchies = metadataDAO.getHierarchiesToRegister();
        if (CollectionUtils.isEmpty(hierarchies)) {
            log.debug("No hierarchies to register detected");
            return;
        }

        int registrationErrors = 0;
        Map<String, LocalHierarchy> hierarchiesWithUnregisteredParent = new HashMap<>();
        for (LocalHierarchy hierarchy : hierarchies) {
            log.info("Registering hierarchy {}", hierarchy);
            try {
                hierarchyService.registerHierarchy(hierarchy);
            } catch (UnregisteredHierarchyParentException e) {
                log.warn(e.getMessage(), e);
                log.info("Setting parent node as unregistered in NXCALS: {}", hierarchy.getParentNodePath());
                // putIfAbsent keeps the first child seen for each parent path, so a parent is
                // flagged once however many children fail. For example, failures of A/x and A/y
                // leave one entry keyed A.
                hierarchiesWithUnregisteredParent.putIfAbsent(hierarchy.getParentNodePath(), hierarchy);
                registrationErrors++;
            } catch (Exception e) {
                log.error("Exception registering hierarchy {}", hierarchy.getName(), e);
                registrationErrors++;
            }
        }
        log.info("Total hierarchy registration errors: {}", registrationErrors);
        // Parents are flagged before the whole collection, failures included, is written back as
        // registered hierarchies.
        metadataDAO.setParentHierarchiesAsUnregistered(hierarchiesWithUnregisteredParent.values());
        metadataDAO.updateRegisteredHierarchies(hierarchies);
        statsCollector.hierarchyRegistrationErrors(registrationErrors);
    }

    private void registerHierarchyVariables() {
        Collection<HierarchyVariable> hierVars = metadataDAO.getHierarchyVariablesToRegister();
        if (CollectionUtils.isEmpty(hierVars)) {
            log.debug("No hierarchy variables to register detected");
            return;
        }

        // Example: variables with hierarchy ids 1, 1, 2, 3, 3 form three groups of sizes 2, 1 and
        // 2. Each group becomes one task, so variables of one hierarchy register sequentially
        // while different hierarchies run in parallel.
        Map<Long, List<HierarchyVariable>> byHierarchyId = hierVars.stream()
                .collect(Collectors.groupingBy(HierarchyVariable::getHierarchyId));

        List<Future<Integer>> futures = new ArrayList<>();
        for (Map.Entry<Long, List<HierarchyVariable>> entry : byHierarchyId.entrySet()) {
            futures.add(workerExecutor.submit(() -> {
                log.info("Registering {} hierarchy variables for hierarchy {}", entry.getValue().size(), entry.getKey());
                int errors = 0;
                for (HierarchyVariable var : entry.getValue()) {
                    try {
                        log.info("Registering hierarchy variable {}", var);
                        hierarchyService.registerHierarchyVariable(var);
                    } catch (Exception e) {
                        log.error("Exception registering hierarchy variable (varId: {}, hierId: {})", var.getVariableId(), var.getHierarchyId(), e);
                        errors++;
                    }
                }
                // Unlike plain variables, write-back happens inside each worker task, so this DAO
                // method may be called from several threads at once.
                metadataDAO.updateRegisteredHierarchyVariables(entry.getValue());
                log.info("Finished registration of {} hierarchy variables for hierarchy {}", entry.getValue().size(), entry.getKey());
                // Counts failed variables in the group. If the DAO update above throws, the future
                // fails and waitUntilCompleted counts the whole group as a single error.
                return errors;
            }));
        }

        int registrationErrors = waitUntilCompleted(futures);
        log.info("Total hierarchyVariable registration errors: {}", registrationErrors);
        statsCollector.hierarchyVariableRegistrationErrors(registrationErrors);
    }

    private void processVariableChanges() {
        Collection<VariableChange> changes = metadataDAO.getVariableChanges();
        if (CollectionUtils.isEmpty(changes)) {
            log.debug("No variable changes detected");
            return;
        }

        log.info("Detected {} variable changes to be made", changes.size());
        // One instant is taken per pass and shared by every update built from it.
        Instant at = clock.instant();
        // Changes are applied sequentially. Each failure is captured as an error message instead
        // of aborting, so all updates are written back in one call.
        List<VariableUpdate> updates = changes.stream()
                .map(u -> updateVariable(u, at))
                .collect(Collectors.toCollection(LinkedList::new));

        metadataDAO.updateVariableChanges(updates);
    }

    /**
     * A RenameVariableException message is stored as is. Other messages are abbreviated by
     * StringUtils.abbreviate to at most 4000 characters, ending in "..." when cut. A null message
     * stays null.
     */
    private VariableUpdate updateVariable(VariableChange change, Instant at) {
        VariableUpdate.VariableUpdateBuilder builder = VariableUpdate.builder()
                .change(change)
                .at(Timestamp.from(at));

        try {
            variableService.changeVariable(change);
        } catch (RenameVariableException e) {
            log.error("Error while changing variable definition {}", e);
            builder.errorMsg(e.getMessage());
        } catch (Exception e) {
            log.error("Error while changing variable definition {}", e);
            builder.errorMsg(StringUtils.abbreviate(e.getMessage(), 4000));
        }

        return builder.build();
    }

    private void processMetadataInconsistencies() {
        log.info("Checking metadata inconsistencies between CALS and NXCALS");
        // The checker returns a count. Only a positive count is logged, and it is not passed to
        // the stats collector here.
        int inconsistencies = consistencyChecker.check();
        if (inconsistencies > 0) {
            log.warn("Metadata inconsistencies between CALS and NXCALS: {}", inconsistencies);
        }
    }
}
