/*
 * Part of the metadata service stand-in written for this project: the in-memory store of systems, partitions,
 * schemas, entities with their histories, variables, hierarchies, changelogs and queued storage jobs, with the
 * rules the service applies when they are created or changed.
 */
package cern.nxcals.stubs.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityChangelog;
import cern.nxcals.api.domain.EntityHistory;
import cern.nxcals.api.domain.EntitySchema;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.OperationType;
import cern.nxcals.api.domain.Partition;
import cern.nxcals.api.domain.PartitionProperties;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.TimeWindow;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableChangelog;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.domain.VariableConfigChangelog;
import cern.nxcals.api.exceptions.FatalDataConflictRuntimeException;
import cern.nxcals.api.utils.TimeUtils;
import cern.nxcals.common.domain.CompactionJob;
import cern.nxcals.common.domain.DataProcessingJob;
import cern.nxcals.common.utils.GlobalObjectMapperProvider;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.avro.Schema;

/**
 * Ids come from one sequence. Every change of an entity or variable raises its recVersion; a change sent with
 * another recVersion than the stored one is a conflict.
 */
public class MetadataStore {
    private static final ObjectMapper MAPPER = GlobalObjectMapperProvider.get();
    private static final String SYSTEMS_RESOURCE = "/metadata-systems.json";

    /**
     * Every kind of object takes its id from this one counter, so the first id handed out is 1001.
     * All state is held only in memory and is lost when the process stops.
     */
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<Long, SystemSpec> systems = new LinkedHashMap<>();
    private final Map<Long, Partition> partitions = new LinkedHashMap<>();
    private final Map<Long, EntitySchema> schemas = new LinkedHashMap<>();
    private final Map<Long, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, Variable> variables = new LinkedHashMap<>();
    private final Map<Long, Node> hierarchies = new LinkedHashMap<>();
    private final List<EntityChangelog> entityChangelogs = new ArrayList<>();
    private final List<VariableChangelog> variableChangelogs = new ArrayList<>();
    private final List<VariableConfigChangelog> variableConfigChangelogs = new ArrayList<>();
    private final Deque<DataProcessingJob> jobs = new ArrayDeque<>();

    /** A store holding the systems of metadata-systems.json. */
    public MetadataStore() {
        try (InputStream in = MetadataStore.class.getResourceAsStream(SYSTEMS_RESOURCE)) {
            MAPPER.readerFor(new TypeReference<List<SystemSpec>>() {
            }).with(JsonReadFeature.ALLOW_JAVA_COMMENTS).<List<SystemSpec>>readValue(in).forEach(system -> systems.put(system.getId(), system));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + SYSTEMS_RESOURCE, e);
        }
    }

    // ---- systems, partitions, schemas

    public synchronized List<SystemSpec> getSystems() {
        return new ArrayList<>(systems.values());
    }

    public synchronized SystemSpec getSystem(long systemId) {
        return found(systems.get(systemId), "system", systemId);
    }

    public synchronized Partition getPartition(long partitionId) {
        return found(partitions.get(partitionId), "partition", partitionId);
    }

    public synchronized List<EntitySchema> getSchemas() {
        return new ArrayList<>(schemas.values());
    }

    private Partition partitionFor(SystemSpec system, Map<String, Object> keyValues) {
        checkKeys(system.getPartitionKeyDefinitions(), keyValues, "partition", system);
        String keys = RsqlFilter.sortedJson(keyValues);
        return partitions.values().stream().filter(p -> p.getSystemSpec().getId() == system.getId()
                && keys.equals(RsqlFilter.sortedJson(p.getKeyValues()))).findFirst().orElseGet(() -> {
            Partition partition = withId(Partition.builder().systemSpec(system).keyValues(keyValues)
                    .properties(new PartitionProperties(false)).build(), ids.incrementAndGet(), 0);
            partitions.put(partition.getId(), partition);
            return partition;
        });
    }

    private EntitySchema schemaFor(String schemaJson) {
        String json = normalized(schemaJson);
        return schemas.values().stream().filter(s -> s.getSchemaJson().equals(json)).findFirst().orElseGet(() -> {
            EntitySchema schema = EntitySchema.builder().id(ids.incrementAndGet()).schemaJson(json).build();
            schemas.put(schema.getId(), schema);
            return schema;
        });
    }

    private static String normalized(String schemaJson) {
        try {
            return new Schema.Parser().parse(schemaJson).toString();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Not an Avro schema: " + schemaJson, e);
        }
    }

    private static void checkKeys(String definitions, Map<String, Object> keyValues, String kind, SystemSpec system) {
        Set<String> keys = new Schema.Parser().parse(definitions).getFields().stream().map(Schema.Field::name)
                .collect(Collectors.toSet());
        if (keyValues == null || !keys.equals(keyValues.keySet())) {
            throw new IllegalArgumentException("The " + kind + " keys of system " + system.getName() + " are " + keys
                    + ", not " + (keyValues == null ? null : keyValues.keySet()));
        }
    }

    // ---- entities

    /** The entities with their full history. */
    public synchronized List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    public synchronized Entity getEntity(long entityId) {
        return found(entities.get(entityId), "entity", entityId);
    }

    /** The entities matching the condition, without history. */
    public synchronized Set<Entity> findEntities(String condition) {
        return RsqlFilter.filter(entities.values().stream().map(MetadataStore::bare).collect(Collectors.toList()),
                condition, Map.of("systemId", "systemSpec.id", "keyValues", "entityKeyValues"));
    }

    /** The entities matching the condition, with the histories valid between the two times (nanos). */
    public synchronized Set<Entity> findEntitiesWithHistory(String condition, long startTime, long endTime) {
        return findEntities(condition).stream().map(e -> entities.get(e.getId())).map(entity -> entity.toBuilder()
                .entityHistory(entity.getEntityHistory().stream().filter(h -> h.getValidity().getStartTimeNanos()
                        <= endTime && h.getValidity().getEndTimeNanos() > startTime)
                        .collect(Collectors.toCollection(TreeSet::new))).build())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * The entity with these key values (created, with its partition, when new) and a history for the schema and
     * partition at the record timestamp.
     */
    public synchronized Entity findOrCreateEntity(long systemId, Map<String, Object> entityKeyValues,
            Map<String, Object> partitionKeyValues, String schemaJson, long recordTimestamp) {
        SystemSpec system = getSystem(systemId);
        Partition partition = partitionFor(system, partitionKeyValues);
        Entity entity = findEntity(system, entityKeyValues).orElseGet(() -> newEntity(system, entityKeyValues,
                partition));
        return historyAt(withHistory(entity, partition, schemaFor(schemaJson), recordTimestamp), recordTimestamp);
    }

    /** As above, for an entity and partition known by id. */
    public synchronized Entity findOrCreateEntity(long systemId, long entityId, long partitionId, String schemaJson,
            long recordTimestamp) {
        Entity entity = getEntity(entityId);
        Partition partition = getPartition(partitionId);
        if (entity.getSystemSpec().getId() != systemId || partition.getSystemSpec().getId() != systemId) {
            throw new IllegalArgumentException("Entity " + entityId + " or partition " + partitionId
                    + " is not of system " + systemId);
        }
        return historyAt(withHistory(entity, partition, schemaFor(schemaJson), recordTimestamp), recordTimestamp);
    }

    /** A new entity (a conflict if it exists) with its partition and a first history for the schema from now. */
    public synchronized Entity createEntity(long systemId, Map<String, Object> entityKeyValues,
            Map<String, Object> partitionKeyValues, String schemaJson) {
        SystemSpec system = getSystem(systemId);
        if (findEntity(system, entityKeyValues).isPresent()) {
            throw new FatalDataConflictRuntimeException("Entity " + entityKeyValues + " exists in " + system.getName());
        }
        return findOrCreateEntity(systemId, entityKeyValues, partitionKeyValues, schemaJson,
                TimeUtils.getNanosFromInstant(Instant.now()));
    }

    /** Moves the start of the entity's first history back to from; the schema must be that history's. */
    public synchronized Entity extendFirstHistory(long entityId, String schemaJson, long from) {
        Entity entity = getEntity(entityId);
        if (entity.getEntityHistory().isEmpty()) {
            throw new IllegalArgumentException("Entity " + entityId + " has no history");
        }
        EntityHistory first = entity.getFirstEntityHistory();
        if (!first.getEntitySchema().getSchemaJson().equals(normalized(schemaJson))) {
            throw new FatalDataConflictRuntimeException("Entity " + entityId + " first history has another schema");
        }
        if (from >= first.getValidity().getStartTimeNanos()) {
            return entity;
        }
        return save(replace(entity, first, first.toBuilder()
                .validity(TimeWindow.between(from, first.getValidity().getEndTimeNanos())).build()));
    }

    /** Changes key values, system, partition and lock of stored entities; each change is logged. */
    public synchronized Set<Entity> updateEntities(Collection<Entity> updates) {
        Set<Entity> result = new LinkedHashSet<>();
        for (Entity update : updates) {
            Entity stored = getEntity(update.getId());
            checkVersion(stored.getRecVersion(), update.getRecVersion(), "entity", stored.getId());
            SystemSpec system = getSystem(update.getSystemSpec().getId());
            checkKeys(system.getEntityKeyDefinitions(), update.getEntityKeyValues(), "entity", system);
            findEntity(system, update.getEntityKeyValues()).filter(e -> e.getId() != stored.getId()).ifPresent(e -> {
                throw new FatalDataConflictRuntimeException("Entity " + update.getEntityKeyValues() + " exists");
            });
            Partition partition = update.getPartition().hasId() ? getPartition(update.getPartition().getId())
                    : partitionFor(system, update.getPartition().getKeyValues());
            Entity changed = withId(stored.toBuilder().entityKeyValues(update.getEntityKeyValues())
                    .systemSpec(system).partition(partition).lockedUntilStamp(update.getLockedUntilStamp())
                    .build(), stored.getId(), stored.getRecVersion() + 1);
            entityChangelogs.add(withId(EntityChangelog.builder().entityId(stored.getId())
                    .oldKeyValues(stored.getEntityKeyValues()).newKeyValues(changed.getEntityKeyValues())
                    .oldPartitionId(stored.getPartition().getId()).newPartitionId(partition.getId())
                    .oldSystemId(stored.getSystemSpec().getId()).newSystemId(system.getId())
                    .oldLockedUntilStamp(stored.getLockedUntilStamp())
                    .newLockedUntilStamp(changed.getLockedUntilStamp()).createTimeUtc(Instant.now())
                    .opType(OperationType.UPDATE).build(), ids.incrementAndGet(), 0));
            result.add(save(changed));
        }
        return result;
    }

    public synchronized Set<EntityChangelog> findEntityChangelogs(String condition) {
        return RsqlFilter.filter(entityChangelogs, condition, Map.of());
    }

    private Optional<Entity> findEntity(SystemSpec system, Map<String, Object> keyValues) {
        checkKeys(system.getEntityKeyDefinitions(), keyValues, "entity", system);
        String keys = RsqlFilter.sortedJson(keyValues);
        return entities.values().stream().filter(e -> e.getSystemSpec().getId() == system.getId()
                && keys.equals(RsqlFilter.sortedJson(e.getEntityKeyValues()))).findFirst();
    }

    private Entity newEntity(SystemSpec system, Map<String, Object> keyValues, Partition partition) {
        Entity entity = save(withId(Entity.builder().systemSpec(system).entityKeyValues(keyValues)
                .partition(partition).build(), ids.incrementAndGet(), 0));
        entityChangelogs.add(withId(EntityChangelog.builder().entityId(entity.getId()).newKeyValues(keyValues)
                .newPartitionId(partition.getId()).newSystemId(system.getId()).createTimeUtc(Instant.now())
                .opType(OperationType.INSERT).build(), ids.incrementAndGet(), 0));
        return entity;
    }

    /**
     * A history covering the timestamp with the same schema and partition is kept. Past the start of the newest
     * history, that one ends at the timestamp and a new one begins; before the first, the first is extended back
     * (same schema and partition) or a new one is put before it. Other changes of the past are conflicts.
     */
    private Entity withHistory(Entity entity, Partition partition, EntitySchema schema, long timestamp) {
        SortedSet<EntityHistory> histories = entity.getEntityHistory();
        EntityHistory newHistory = EntityHistory.builder().entity(bare(entity)).partition(partition)
                .entitySchema(schema).validity(TimeWindow.between(timestamp, Long.MAX_VALUE)).build();
        if (histories.isEmpty()) {
            return save(add(entity, newHistory, partition));
        }
        for (EntityHistory history : histories) {
            TimeWindow validity = history.getValidity();
            boolean same = history.getEntitySchema().getId() == schema.getId()
                    && history.getPartition().getId() == partition.getId();
            if (validity.getStartTimeNanos() <= timestamp && timestamp < validity.getEndTimeNanos()) {
                if (same) {
                    return entity;
                }
                if (history == histories.first() && validity.getStartTimeNanos() < timestamp) {
                    Entity closed = replace(entity, history, history.toBuilder()
                            .validity(TimeWindow.between(validity.getStartTimeNanos(), timestamp)).build());
                    return save(add(closed, newHistory, partition));
                }
                throw new FatalDataConflictRuntimeException("Entity " + entity.getId() + " has another schema or "
                        + "partition at " + timestamp);
            }
        }
        EntityHistory first = histories.last();
        if (timestamp > first.getValidity().getStartTimeNanos()) {
            throw new FatalDataConflictRuntimeException("Entity " + entity.getId() + " has no history at " + timestamp);
        }
        if (first.getEntitySchema().getId() == schema.getId() && first.getPartition().getId() == partition.getId()) {
            return save(replace(entity, first, first.toBuilder()
                    .validity(TimeWindow.between(timestamp, first.getValidity().getEndTimeNanos())).build()));
        }
        return save(add(entity, newHistory.toBuilder()
                .validity(TimeWindow.between(timestamp, first.getValidity().getStartTimeNanos())).build(),
                entity.getPartition()));
    }

    private Entity add(Entity entity, EntityHistory history, Partition currentPartition) {
        SortedSet<EntityHistory> histories = new TreeSet<>(entity.getEntityHistory());
        histories.add(withId(history, ids.incrementAndGet(), 0));
        return entity.toBuilder().partition(currentPartition).entityHistory(histories).build();
    }

    private static Entity replace(Entity entity, EntityHistory old, EntityHistory changed) {
        SortedSet<EntityHistory> histories = new TreeSet<>(entity.getEntityHistory());
        histories.remove(old);
        histories.add(changed);
        return entity.toBuilder().entityHistory(histories).build();
    }

    /** Stores the entity, its histories pointing at it as it is now. */
    private Entity save(Entity entity) {
        Entity bare = bare(entity);
        Entity stored = entity.toBuilder().entityHistory(entity.getEntityHistory().stream()
                .map(h -> h.toBuilder().entity(bare).build()).collect(Collectors.toCollection(TreeSet::new))).build();
        entities.put(stored.getId(), stored);
        return stored;
    }

    /** The entity with only the history that the timestamp falls into, as find-or-create answers it. */
    private static Entity historyAt(Entity entity, long timestamp) {
        return entity.toBuilder().entityHistory(entity.getEntityHistory().stream()
                .filter(h -> h.getValidity().getStartTimeNanos() <= timestamp
                        && timestamp < h.getValidity().getEndTimeNanos())
                .collect(Collectors.toCollection(TreeSet::new))).build();
    }

    private static Entity bare(Entity entity) {
        return entity.toBuilder().entityHistory(null).build();
    }

    // ---- variables

    public synchronized List<Variable> getVariables() {
        return new ArrayList<>(variables.values());
    }

    public synchronized Set<Variable> findVariables(String condition) {
        return RsqlFilter.filter(variables.values(), condition, Map.of("systemId", "systemSpec.id"));
    }

    public synchronized Variable createVariable(Variable variable) {
        return saveVariable(null, variable);
    }

    public synchronized Variable updateVariable(Variable variable) {
        Variable stored = found(variables.get(variable.getId()), "variable", variable.getId());
        checkVersion(stored.getRecVersion(), variable.getRecVersion(), "variable", stored.getId());
        return saveVariable(stored, variable);
    }

    /** Stores a new (old is null) or changed variable; its configs get ids; the changes are logged. */
    private Variable saveVariable(Variable old, Variable variable) {
        SystemSpec system = getSystem(variable.getSystemSpec().getId());
        variables.values().stream().filter(v -> v.getSystemSpec().getId() == system.getId()
                && v.getVariableName().equals(variable.getVariableName()) && (old == null || v.getId() != old.getId()))
                .findFirst().ifPresent(v -> {
                    throw new FatalDataConflictRuntimeException("Variable " + v.getVariableName() + " exists");
                });
        long id = old == null ? ids.incrementAndGet() : old.getId();
        Map<Long, VariableConfig> oldConfigs = old == null ? Map.of() : old.getConfigs().stream()
                .collect(Collectors.toMap(VariableConfig::getId, c -> c));
        SortedSet<VariableConfig> configs = new TreeSet<>();
        for (VariableConfig config : variable.getConfigs()) {
            getEntity(config.getEntityId());
            VariableConfig previous = config.hasId() ? oldConfigs.get(config.getId()) : null;
            VariableConfig saved = withId(config.toBuilder().variableName(variable.getVariableName()).build(),
                    previous == null ? ids.incrementAndGet() : previous.getId(),
                    previous == null ? 0 : previous.getRecVersion() + 1);
            configs.add(saved);
            if (previous == null || !saved.equals(previous)) {
                logConfig(previous, saved, id, system, previous == null ? OperationType.INSERT : OperationType.UPDATE);
            }
        }
        Set<Long> kept = configs.stream().map(VariableConfig::getId).collect(Collectors.toSet());
        oldConfigs.values().stream().filter(c -> !kept.contains(c.getId()))
                .forEach(c -> logConfig(c, null, id, system, OperationType.DELETE));
        Variable saved = withId(variable.toBuilder().systemSpec(system).configs(configs).build(), id,
                old == null ? 0 : old.getRecVersion() + 1);
        variables.put(id, saved);
        variableChangelogs.add(withId(VariableChangelog.builder().variableId(id)
                .oldVariableName(old == null ? null : old.getVariableName()).newVariableName(saved.getVariableName())
                .oldDescription(old == null ? null : old.getDescription()).newDescription(saved.getDescription())
                .oldUnit(old == null ? null : old.getUnit()).newUnit(saved.getUnit())
                .oldSystemId(old == null ? null : old.getSystemSpec().getId()).newSystemId(system.getId())
                .oldDeclaredType(old == null ? null : old.getDeclaredType()).newDeclaredType(saved.getDeclaredType())
                .createTimeUtc(Instant.now()).opType(old == null ? OperationType.INSERT : OperationType.UPDATE)
                .build(), ids.incrementAndGet(), 0));
        return saved;
    }

    private void logConfig(VariableConfig old, VariableConfig changed, long variableId, SystemSpec system,
            OperationType type) {
        VariableConfig any = changed != null ? changed : old;
        variableConfigChangelogs.add(withId(VariableConfigChangelog.builder()
                .variableConfigId(String.valueOf(any.getId()))
                .oldVariableId(old == null ? null : variableId).newVariableId(changed == null ? null : variableId)
                .oldFieldName(old == null ? null : old.getFieldName())
                .newFieldName(changed == null ? null : changed.getFieldName())
                .oldValidFromStamp(old == null ? null : old.getValidity().getStartTime())
                .oldValidToStamp(old == null ? null : old.getValidity().getEndTime())
                .newValidFromStamp(changed == null ? null : changed.getValidity().getStartTime())
                .newValidToStamp(changed == null ? null : changed.getValidity().getEndTime())
                .oldSystemId(old == null ? null : system.getId()).newSystemId(changed == null ? null : system.getId())
                .createTimeUtc(Instant.now()).opType(type).build(), ids.incrementAndGet(), 0));
    }

    public synchronized Set<VariableChangelog> findVariableChangelogs(String condition) {
        return RsqlFilter.filter(variableChangelogs, condition, Map.of());
    }

    public synchronized Set<VariableConfigChangelog> findVariableConfigChangelogs(String condition) {
        return RsqlFilter.filter(variableConfigChangelogs, condition, Map.of());
    }

    // ---- hierarchies

    public synchronized Set<Hierarchy> findHierarchies(String condition) {
        return RsqlFilter.filter(hierarchies.values().stream().map(n -> view(n, true)).collect(Collectors.toList()),
                condition, Map.of("systemId", "systemSpec.id", "path", "nodePath"));
    }

    /** A new node under an existing parent of its system; its path must be new. */
    public synchronized Hierarchy createHierarchy(Hierarchy hierarchy) {
        Node node = new Node(ids.incrementAndGet(), 0);
        return saveHierarchy(node, hierarchy);
    }

    /** Renames, redescribes or moves a node (with its subtree). */
    public synchronized Hierarchy updateHierarchy(Hierarchy hierarchy) {
        Node stored = found(hierarchies.get(hierarchy.getId()), "hierarchy", hierarchy.getId());
        checkVersion(stored.recVersion, hierarchy.getRecVersion(), "hierarchy", stored.id);
        return saveHierarchy(new Node(stored.id, stored.recVersion + 1), hierarchy);
    }

    private Hierarchy saveHierarchy(Node node, Hierarchy hierarchy) {
        node.name = hierarchy.getName();
        node.description = hierarchy.getDescription();
        node.systemId = getSystem(hierarchy.getSystemSpec().getId()).getId();
        if (hierarchy.getParent() != null) {
            Node parent = found(hierarchies.get(hierarchy.getParent().getId()), "hierarchy parent",
                    hierarchy.getParent().getId());
            if (parent.systemId != node.systemId) {
                throw new IllegalArgumentException("Hierarchy parent " + parent.id + " is of another system");
            }
            for (Node up = parent; up != null; up = up.parentId == null ? null : hierarchies.get(up.parentId)) {
                if (up.id == node.id) {
                    throw new IllegalArgumentException("Hierarchy " + node.id + " cannot move under itself");
                }
            }
            node.parentId = parent.id;
        }
        String path = path(node);
        hierarchies.values().stream().filter(n -> n.id != node.id && n.systemId == node.systemId
                && path(n).equals(path)).findFirst().ifPresent(n -> {
                    throw new FatalDataConflictRuntimeException("Hierarchy " + path + " exists");
                });
        Node old = hierarchies.put(node.id, node);
        if (old != null) {
            node.variableIds.addAll(old.variableIds);
            node.entityIds.addAll(old.entityIds);
        }
        return view(node, true);
    }

    public synchronized Set<Variable> getHierarchyVariables(long hierarchyId) {
        return hierarchy(hierarchyId).variableIds.stream().map(variables::get).filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public synchronized Hierarchy setHierarchyVariables(long hierarchyId, Collection<Variable> attached) {
        Node node = hierarchy(hierarchyId);
        node.variableIds.clear();
        attached.forEach(v -> node.variableIds.add(found(variables.get(v.getId()), "variable", v.getId()).getId()));
        return view(node, true);
    }

    public synchronized Set<Entity> getHierarchyEntities(long hierarchyId) {
        return hierarchy(hierarchyId).entityIds.stream().map(entities::get).filter(Objects::nonNull)
                .map(MetadataStore::bare).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public synchronized Hierarchy setHierarchyEntities(long hierarchyId, Collection<Entity> attached) {
        Node node = hierarchy(hierarchyId);
        node.entityIds.clear();
        attached.forEach(e -> node.entityIds.add(getEntity(e.getId()).getId()));
        return view(node, true);
    }

    private Node hierarchy(long id) {
        return found(hierarchies.get(id), "hierarchy", id);
    }

    private String path(Node node) {
        return (node.parentId == null ? "" : path(hierarchies.get(node.parentId))) + "/" + node.name;
    }

    private int level(Node node) {
        return node.parentId == null ? 0 : level(hierarchies.get(node.parentId)) + 1;
    }

    /** The node as the service answers it: with its parent and children (without theirs) when full. */
    private Hierarchy view(Node node, boolean full) {
        List<Node> children = hierarchies.values().stream().filter(n -> Objects.equals(n.parentId, node.id))
                .collect(Collectors.toList());
        ObjectNode json = MAPPER.createObjectNode().put("id", node.id).put("name", node.name)
                .put("description", node.description).put("nodePath", path(node)).put("leaf", children.isEmpty())
                .put("level", level(node)).put("recVersion", node.recVersion);
        json.set("systemSpec", MAPPER.valueToTree(systems.get(node.systemId)));
        if (full) {
            if (node.parentId != null) {
                json.set("parent", MAPPER.valueToTree(view(hierarchies.get(node.parentId), false)));
            }
            json.set("children", MAPPER.valueToTree(children.stream().map(c -> view(c, false))
                    .collect(Collectors.toList())));
        }
        return convert(json, Hierarchy.class);
    }

    private static final class Node {
        final long id;
        final long recVersion;
        String name;
        String description;
        long systemId;
        Long parentId;
        final Set<Long> variableIds = new LinkedHashSet<>();
        final Set<Long> entityIds = new LinkedHashSet<>();

        Node(long id, long recVersion) {
            this.id = id;
            this.recVersion = recVersion;
        }
    }

    // ---- storage jobs

    /** Queues a COMPACT job for the partition, unless one is queued and not yet taken. */
    public synchronized void queueCompaction(long partitionId) {
        if (jobs.stream().noneMatch(job -> job instanceof CompactionJob && job.getPartitionId() == partitionId)) {
            CompactionJob job = new CompactionJob();
            job.setPartitionId(partitionId);
            jobs.add(job);
        }
    }

    /** Takes up to max queued jobs of the type, oldest first. */
    public synchronized List<DataProcessingJob> takeJobs(DataProcessingJob.JobType type, int max) {
        List<DataProcessingJob> taken = new ArrayList<>();
        for (Iterator<DataProcessingJob> it = jobs.iterator(); it.hasNext() && taken.size() < max; ) {
            DataProcessingJob job = it.next();
            if (job.getType() == type) {
                taken.add(job);
                it.remove();
            }
        }
        return taken;
    }

    // ---- helpers

    private static <T> T found(T value, String kind, long id) {
        if (value == null) {
            throw new IllegalArgumentException("No " + kind + " with id " + id);
        }
        return value;
    }

    private static void checkVersion(long stored, long sent, String kind, long id) {
        if (stored != sent) {
            throw new FatalDataConflictRuntimeException("The " + kind + " " + id + " was changed meanwhile (version "
                    + stored + ", not " + sent + ")");
        }
    }

    /** A copy with the id and recVersion that only the service assigns. */
    @SuppressWarnings("unchecked")
    private static <T> T withId(T object, long id, long recVersion) {
        ObjectNode json = MAPPER.valueToTree(object);
        json.put("id", id).put("recVersion", recVersion);
        return convert(json, (Class<T>) object.getClass());
    }

    private static <T> T convert(ObjectNode json, Class<T> type) {
        try {
            return MAPPER.treeToValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
