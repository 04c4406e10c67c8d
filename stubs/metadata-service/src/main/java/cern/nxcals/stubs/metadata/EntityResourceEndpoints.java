/*
 * Part of the metadata service stand-in written for this project: the entity resources of a data query, i.e.
 * for each entity history (of the entities asked for, or of the variables' entities) valid in the query window,
 * where its data lies (Storage), for which part of the window, and through which variable config.
 */
package cern.nxcals.stubs.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.common.domain.EntityKeyValues;
import cern.nxcals.common.domain.EntityResource;
import cern.nxcals.common.domain.QueryDataCriteria;
import cern.nxcals.common.web.Endpoints;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class EntityResourceEndpoints implements Router.Endpoint {
    private final MetadataStore store;
    private final Storage storage;

    public EntityResourceEndpoints(MetadataStore store, Storage storage) {
        this.store = store;
        this.storage = storage;
    }

    @Override
    public void register(Router router) {
        router.on("POST", Endpoints.RESOURCES, call -> findBy(call.body(QueryDataCriteria.class)));
    }

    private Set<EntityResource> findBy(QueryDataCriteria criteria) {
        SystemSpec system = store.getSystems().stream().filter(s -> s.getName().equals(criteria.getSystemName()))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No system " + criteria.getSystemName()));
        Map<Long, Entity> entities = store.getEntities().stream()
                .filter(e -> e.getSystemSpec().getId() == system.getId())
                .collect(Collectors.toMap(Entity::getId, Function.identity()));
        TimeWindow window = criteria.getTimeWindow();
        Set<EntityResource> resources = new LinkedHashSet<>();
        List<EntityKeyValues> wanted = criteria.getEntities() == null ? List.of() : criteria.getEntities();
        entities.values().stream().filter(e -> wanted.stream().anyMatch(keys -> matches(e, keys)))
                .forEach(e -> addResources(resources, e, window, null));
        Map<String, Boolean> variables = criteria.getVariables() == null ? Map.of() : criteria.getVariables();
        for (Variable variable : store.getVariables()) {
            if (variable.getSystemSpec().getId() != system.getId() || variables.entrySet().stream()
                    .noneMatch(v -> matches(variable.getVariableName(), v.getKey(), v.getValue()))) {
                continue;
            }
            for (VariableConfig config : variable.getConfigs()) {
                if (config.getValidity().intersects(window)) {
                    addResources(resources, entities.get(config.getEntityId()), window.intersect(config.getValidity()),
                            config);
                }
            }
        }
        return resources;
    }

    /** A resource for each history of the entity valid in the window, for the part of the window it covers. */
    private void addResources(Set<EntityResource> resources, Entity entity, TimeWindow window, VariableConfig config) {
        for (EntityHistory history : entity.getEntityHistory()) {
            if (history.getValidity().intersects(window)) {
                resources.add(EntityResource.builder().entityHistory(history).resource(storage.resourceOf(history))
                        .timeWindow(window.intersect(history.getValidity())).variableConfig(config).build());
            }
        }
    }

    private static boolean matches(Entity entity, EntityKeyValues keys) {
        return keys.getKeyValues().stream().allMatch(key -> entity.getEntityKeyValues().containsKey(key.getKey())
                && matches(String.valueOf(entity.getEntityKeyValues().get(key.getKey())),
                String.valueOf(key.getValue()), key.isWildcard()));
    }

    /** With like, the pattern's % stands for any text and _ for any one character. */
    private static boolean matches(String value, String pattern, boolean like) {
        if (!like) {
            return value.equals(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return value.matches(regex.toString());
    }
}
