package cern.nxcals.common.utils;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.HierarchyView;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Set;

/**
 * The one JSON mapper for domain objects. The links that point back (an entity history's entity,
 * a hierarchy's parent and children) are written without their own links, so nothing recurses.
 */
public final class GlobalObjectMapperProvider {
    /**
     * java.time values are written as ISO text, not numbers. Unknown JSON fields are skipped
     * rather than failing the read. All callers share this mapper, so configure it only here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .addMixIn(EntityHistory.class, EntityHistoryMixIn.class)
            .addMixIn(Hierarchy.class, HierarchyMixIn.class)
            .addMixIn(HierarchyView.class, HierarchyViewMixIn.class);

    private GlobalObjectMapperProvider() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static ObjectMapper get() {
        return MAPPER;
    }

    /**
     * JSON text with map entries in key order, so that equal maps give equal text.
     */
    public static String toSortedJson(Object value) throws JsonProcessingException {
        // writer() gives a separate writer, so the key ordering does not reach MAPPER's other
        // users.
        return MAPPER.writer().with(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS).writeValueAsString(value);
    }

    private abstract static class EntityHistoryMixIn {
        /**
         * The entity is written without its entityHistory, which would lead back to this history.
         */
        @JsonIgnoreProperties("entityHistory")
        abstract Entity getEntity();
    }

    private abstract static class HierarchyMixIn {
        @JsonIgnoreProperties({ "parent", "children" })
        abstract HierarchyView getParent();

        @JsonIgnoreProperties({ "parent", "children" })
        abstract Set<HierarchyView> getChildren();
    }

    /**
     * Makes Jackson build a Hierarchy wherever a HierarchyView is read, since an interface cannot
     * be instantiated.
     */
    @JsonDeserialize(as = Hierarchy.class)
    private abstract static class HierarchyViewMixIn {
    }
}
