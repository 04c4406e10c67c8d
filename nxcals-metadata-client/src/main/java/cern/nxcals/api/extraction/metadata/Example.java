/*
 * Runs a find-or-create sequence against the metadata service and prints what it finds. It needs
 * service.url and Kerberos settings, because each ServiceClientFactory call reaches createClient,
 * which throws IllegalStateException without an address. The variable and the node are only
 * created when their lookup is empty, so a second run reuses what the first run made.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.api.extraction.metadata.queries.Variables;

import java.util.Set;

/**
 * A short use of the metadata API (README.md tells how to run it): finds a system by name, creates a variable and
 * a hierarchy node (unless they exist), attaches the variable to the node and reads it back.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        SystemSpecService systems = ServiceClientFactory.createSystemSpecService();
        // orElseThrow() with no argument throws NoSuchElementException when no system has that
        // name.
        SystemSpec system = systems.findByName("CMW").orElseThrow();
        System.out.println("System " + system.getName() + " has id " + system.getId());

        VariableService variables = ServiceClientFactory.createVariableService();
        // The condition becomes RSQL text joining the systemId and variableName equalities.
        // orElseGet creates the variable only when findOne returns empty; findOne throws
        // IllegalStateException if several variables match.
        Variable variable = variables.findOne(Variables.suchThat().systemId().eq(system.getId()).and()
                .variableName().eq("EXAMPLE:CURRENT")).orElseGet(() -> variables.create(Variable.builder()
                .variableName("EXAMPLE:CURRENT").systemSpec(system).unit("A").description("An example").build()));

        HierarchyService hierarchies = ServiceClientFactory.createHierarchyService();
        Hierarchy node = hierarchies.findOne(Hierarchies.suchThat().systemId().eq(system.getId()).and().path()
                .eq("/example")).orElseGet(() -> hierarchies.create(Hierarchy.builder().name("example")
                .systemSpec(system).build()));
        hierarchies.setVariables(node.getId(), Set.of(variable));

        // caseInsensitive() makes the path comparison use =eqi=, so the service matches "/EXAMPLE"
        // ignoring case.
        Hierarchy readBack = hierarchies.findOne(Hierarchies.suchThat().systemId().eq(system.getId()).and().path()
                .caseInsensitive().eq("/EXAMPLE")).orElseThrow();
        for (Variable attached : hierarchies.getVariables(readBack.getId())) {
            System.out.println(readBack.getNodePath() + " holds " + attached.getVariableName() + " ["
                    + attached.getUnit() + "]");
        }
        // Lookups that find nothing print as Optional.empty, for example "Unknown system:
        // Optional.empty".
        System.out.println("Unknown system: " + systems.findByName("NO_SUCH_SYSTEM"));
        System.out.println("Unknown variable: " + variables.findOne(Variables.suchThat().systemId()
                .eq(system.getId()).and().variableName().eq("NO:SUCH:VARIABLE")));
    }
}
