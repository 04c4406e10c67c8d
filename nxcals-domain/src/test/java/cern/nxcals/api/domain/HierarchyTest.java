/*
 * Tests how Hierarchy builds a node: the name rules, the need for a parent that has an id, and the
 * path and level taken from that parent.
 */
package cern.nxcals.api.domain;

import cern.nxcals.common.utils.GlobalObjectMapperProvider;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class HierarchyTest {
    private static final SystemSpec SYSTEM = SystemSpec.builder().id(1).name("S").entityKeyDefinitions("e")
            .partitionKeyDefinitions("p").timeKeyDefinitions("t").build();

    /** A node as the service answers it: with an id. */
    private static HierarchyView stored(String name) throws Exception {
        ObjectMapper mapper = GlobalObjectMapperProvider.get();
        // Reads the node through the shared mapper as HierarchyView so that it carries id 7; a
        // node from the builder alone has none.
        return mapper.readValue("{\"id\":7,\"name\":\"" + name + "\",\"nodePath\":\"/" + name
                + "\",\"systemSpec\":" + mapper.writeValueAsString(SYSTEM) + "}", HierarchyView.class);
    }

    @Test
    void nameMustBeOneSegmentNotStartingWithWhitespace() {
        assertThat(Hierarchy.builder().name("a b").systemSpec(SYSTEM).build().getNodePath()).isEqualTo("/a b");
        // A leading space, a slash and the empty name are each refused, with the name quoted in
        // brackets in the message; an inner space is allowed, as "/a b" above shows.
        for (String name : new String[] { " a", "a/b", "" }) {
            assertThatThrownBy(() -> Hierarchy.builder().name(name).systemSpec(SYSTEM).build())
                    .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("[" + name + "]");
        }
    }

    @Test
    void parentMustBeStoredAndGivesPathAndLevel() throws Exception {
        Hierarchy unstored = Hierarchy.builder().name("root").systemSpec(SYSTEM).build();
        // A parent that was built but never stored has no id, so the child build fails.
        assertThatThrownBy(() -> Hierarchy.builder().name("child").systemSpec(SYSTEM).parent(unstored).build())
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("must have an id");
        // The stored parent "root" makes the path "/root/child" and the level 1, while the child
        // itself still has no id.
        Hierarchy child = Hierarchy.builder().name("child").systemSpec(SYSTEM).parent(stored("root")).build();
        assertThat(child.getNodePath()).isEqualTo("/root/child");
        assertThat(child.getLevel()).isEqualTo(1);
        assertThat(child.hasId()).isFalse();
        // toBuilder keeps the parent, so a new name recomputes the path as "/root/renamed".
        assertThat(child.toBuilder().name("renamed").build().getNodePath()).isEqualTo("/root/renamed");
    }
}
