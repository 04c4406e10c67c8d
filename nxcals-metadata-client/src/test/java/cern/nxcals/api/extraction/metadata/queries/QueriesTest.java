/*
 * Checks the RSQL text that the entity, variable, hierarchy and system query builders produce,
 * read through BaseBuilder.toRSQL.
 */
package cern.nxcals.api.extraction.metadata.queries;

import cern.nxcals.api.domain.SystemSpec;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class QueriesTest {
    /**
     * A system whose entity keys are device and property; its partition and time key definitions
     * are empty.
     */
    private static final SystemSpec SYSTEM = SystemSpec.builder().id(1).name("S")
            .entityKeyDefinitions("{\"type\":\"record\",\"name\":\"k\",\"fields\":[{\"name\":\"device\",\"type\":\"string\"},"
                    + "{\"name\":\"property\",\"type\":\"string\"}]}")
            .partitionKeyDefinitions("{}").timeKeyDefinitions("{}").build();

    @Test
    void entityKeyValuesAreSortedJsonOfTheSystemKeys() {
        // Key values become JSON with the keys in sorted order, device before property, inside
        // single quotes. The quote in the device value comes out escaped, and the id is quoted as
        // "7".
        assertThat(BaseBuilder.toRSQL(Entities.suchThat().systemId().eq(7L).and().keyValues()
                .eq(SYSTEM, Map.of("property", "Acq", "device", "D\"1"))))
                .isEqualTo("systemId==\"7\";keyValues=='{\"device\":\"D\\\\\"1\",\"property\":\"Acq\"}'");
        // A map that lacks one of the system's keys, here property, is rejected with
        // IllegalArgumentException.
        assertThatThrownBy(() -> Entities.suchThat().keyValues().eq(SYSTEM, Map.of("device", "D")))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("[device]");
    }

    @Test
    void namesAndPathsCompareExactlyOrIgnoringCase() {
        assertThat(BaseBuilder.toRSQL(Variables.suchThat().systemId().eq(1L).and().variableName().eq("V.a")))
                .isEqualTo("systemId==\"1\";variableName==\"V.a\"");
        assertThat(BaseBuilder.toRSQL(Variables.suchThat().variableName().caseInsensitive().eq("v")))
                .isEqualTo("variableName=eqi=\"v\"");
        // caseInsensitive turns == into =eqi=, and or joins the terms with a comma where and uses
        // a semicolon.
        assertThat(BaseBuilder.toRSQL(Hierarchies.suchThat().path().caseInsensitive().eq("/a b").or().path().eq("/c")))
                .isEqualTo("path=eqi=\"/a b\",path==\"/c\"");
        assertThat(BaseBuilder.toRSQL(SystemSpecs.suchThat().name().eq("CMW"))).isEqualTo("name==\"CMW\"");
    }
}
