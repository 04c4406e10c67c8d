/*
 * Round-trips domain objects through the shared mapper to show that its mix-ins cut the back
 * links. An entity's histories come back pointing at an entity with no histories, and a hierarchy
 * keeps its parent and children as nodes without their own links.
 */
package cern.nxcals.common.utils;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.HierarchyView;
import cern.nxcals.api.domain.Partition;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class GlobalObjectMapperProviderTest {
    private static final ObjectMapper MAPPER = GlobalObjectMapperProvider.get();
    private static final SystemSpec SYSTEM = SystemSpec.builder().id(1).name("S").entityKeyDefinitions("e")
            .partitionKeyDefinitions("p").timeKeyDefinitions("t").build();

    /**
     * Writes and reads with the same mapper, so both directions apply its mix-ins.
     */
    private static <T> T roundTrip(T value, Class<T> type) throws Exception {
        return MAPPER.readValue(MAPPER.writeValueAsString(value), type);
    }

    @Test
    void entityAndItsHistoriesRoundTrip() throws Exception {
        Partition partition = Partition.builder().systemSpec(SYSTEM).keyValues(Map.of("p", "1")).build();
        Entity bare = Entity.builder().systemSpec(SYSTEM).entityKeyValues(Map.of("e", "x")).partition(partition).build();
        EntityHistory history = EntityHistory.builder().entity(bare).partition(partition)
                .entitySchema(EntitySchema.builder().schemaJson("\"long\"").build())
                .validity(TimeWindow.between(5, Long.MAX_VALUE)).build();
        // The history already points at the bare entity, and the entity now holds that history;
        // this is the cycle the mapper must cut.
        Entity entity = bare.toBuilder().entityHistory(new TreeSet<>(Set.of(history))).build();

        Entity read = roundTrip(entity, Entity.class);
        assertThat(read).isEqualTo(entity);
        // An end of Long.MAX_VALUE survives, so an open-ended validity reads back as open.
        assertThat(read.getFirstEntityHistory().getValidity()).isEqualTo(TimeWindow.between(5, Long.MAX_VALUE));
        assertThat(read.getFirstEntityHistory().getEntity().getEntityKeyValues()).isEqualTo(Map.of("e", "x"));
        // The history's entity was written without its entityHistory property, so it comes back
        // with an empty set rather than recursing.
        assertThat(read.getFirstEntityHistory().getEntity().getEntityHistory()).isEmpty();
    }

    @Test
    void hierarchyWithParentAndChildrenRoundTrips() throws Exception {
        // Read from JSON rather than built, so the parent has id 1, which the builder requires of
        // a parent; the cast holds because the mix-in reads HierarchyView as Hierarchy.
        Hierarchy parent = (Hierarchy) MAPPER.readValue("{\"id\":1,\"name\":\"a\",\"nodePath\":\"/a\",\"systemSpec\":"
                + MAPPER.writeValueAsString(SYSTEM) + "}", HierarchyView.class);
        Hierarchy node = Hierarchy.builder().name("b").systemSpec(SYSTEM).parent(parent).build();
        // The parent is also added as a child, so the same node sits on both back links, each
        // written without its own parent and children.
        Hierarchy withChild = ((Hierarchy.InnerBuilder) node.toBuilder()).child(parent).build();

        Hierarchy read = roundTrip(withChild, Hierarchy.class);
        // The path "/a/b" and the nested "/a" paths survive the trip even though the nested nodes
        // lose their links.
        assertThat(read.getNodePath()).isEqualTo("/a/b");
        assertThat(read.getParent().getNodePath()).isEqualTo("/a");
        assertThat(read.getChildren()).extracting(HierarchyView::getNodePath).containsExactly("/a");
    }
}
