/*
 * Runs ServiceManager.process once over five local variables, with every collaborator mocked and a
 * batch size of two. It checks that the variables reach the DAO in batches and that one failed
 * registration leaves only that variable's status unchanged. The worker pool is a real two-thread
 * pool, stopped after each test.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.consistency.MetadataConsistencyChecker;
import cern.nxcals.ds.importer.metadata.consistency.MetadataStatsCollector;
import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;
import cern.nxcals.ds.importer.metadata.variable.VariableRegistrationService;
import cern.nxcals.ds.importer.metadata.variable.exception.VariableRegistrationException;
import cern.nxcals.ds.importer.metadata.variable.model.LocalVariable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class ServiceManagerBatchTest {
    private final ExecutorService workers = Executors.newFixedThreadPool(2);

    @AfterEach
    void tearDown() {
        workers.shutdownNow();
    }

    @Test
    void registersVariablesInBatchesAndFailsOnlyTheVariableThatFails() {
        MetadataDAO dao = mock(MetadataDAO.class);
        VariableRegistrationService registration = mock(VariableRegistrationService.class);
        MetadataStatsCollector stats = mock(MetadataStatsCollector.class);
        ServiceManager manager = new ServiceManager(dao, registration, mock(HierarchyRegistrationService.class),
                mock(ScheduledExecutorService.class), workers, mock(ProcessStatusListener.class),
                mock(MetadataConsistencyChecker.class), stats, Clock.systemUTC());
        // The batch size is set by reflection because no Spring context injects it here. With five
        // variables and size two, the batches are 2, 2 and 1.
        ReflectionTestUtils.setField(manager, "variableRegistrationBatchSize", 2);

        List<LocalVariable> local = IntStream.range(0, 5).mapToObj(i -> LocalVariable.builder().id(i).name("V" + i)
                .status(VariableStatus.REGISTERED_ENTITY).build()).collect(Collectors.toList());
        when(dao.getVariablesToRegister()).thenReturn(local);
        // Only the variable named V3 fails, with the exception that a missing entity raises. All
        // the others succeed.
        doThrow(new VariableRegistrationException("no entity")).when(registration)
                .registerVariable(argThat(v -> v.getName().equals("V3")));
        List<Integer> batches = new ArrayList<>();
        // Records the size of each collection passed to updateRegisteredVariables, so the split
        // into batches can be checked.
        doAnswer(call -> batches.add(call.<Collection<?>>getArgument(0).size())).when(dao)
                .updateRegisteredVariables(any());

        manager.process();

        assertThat(batches).containsExactly(2, 2, 1);
        // The statuses are read from the same LocalVariable objects the DAO mock returned, so this
        // shows that the manager sets REGISTERED_VARIABLE on them in place. Only V3 keeps
        // REGISTERED_ENTITY.
        assertThat(local).extracting(LocalVariable::getStatus).containsExactly(VariableStatus.REGISTERED_VARIABLE,
                VariableStatus.REGISTERED_VARIABLE, VariableStatus.REGISTERED_VARIABLE,
                VariableStatus.REGISTERED_ENTITY, VariableStatus.REGISTERED_VARIABLE);
        // One failure out of five is reported as one registration error.
        verify(stats).variableRegistrationErrors(1);
    }
}
