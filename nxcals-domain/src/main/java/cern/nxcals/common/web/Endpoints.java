/*
 * Defines the URL paths for the web endpoints and the names of the job parameters, all as string
 * constants. Composite paths are built by joining a resource base to an action suffix, so
 * VARIABLES + FIND_ALL gives "/variables/findAll". Every concatenated value is a compile-time
 * constant.
 */
package cern.nxcals.common.web;

public final class Endpoints {

    public static final String ENTITIES = "/entities";
    public static final String ENTITY_EXTEND_FIRST_HISTORY = "/entities/extendFirstHistoryData";
    public static final String ENTITY_UPDATE = "/entities/update";
    //Compaction
    private static final String COMPACTION = "/compaction";
    /**
     * COMPACTION is private, so it is exposed only through this joined path, "/compaction/jobs".
     */
    public static final String COMPACTION_JOBS = COMPACTION + "/jobs";

    //Config related end points
    public static final String RESOURCES = "/resources";
    public static final String GROUPS = "/groups";
    public static final String PARTITIONS = "/partitions";
    /**
     * SCHEMAS is private, so it is reachable only through SCHEMAS_FIND_ALL.
     */
    private static final String SCHEMAS = "/schemas";
    public static final String SYSTEMS = "/systems";
    public static final String VARIABLES = "/variables";
    public static final String HIERARCHIES = "/hierarchies";


    /**
     * Each suffix carries its own leading slash, so it is appended straight onto a base path
     * without adding a separator.
     */
    public static final String FIND_ALL = "/findAll";
    public static final String FIND_ALL_WITH_HISTORY = "/findAllWithHistory";
    public static final String FIND_ALL_CHANGELOGS = "/findAllChangelogs";
    public static final String FIND_ALL_CONFIG_CHANGELOGS = "/findAllConfigChangelogs";

    //Config Findall related end points
    public static final String VARIABLES_FIND_ALL = VARIABLES + FIND_ALL;
    public static final String VARIABLE_CHANGELOGS_FIND_ALL = VARIABLES + FIND_ALL_CHANGELOGS;
    public static final String VARIABLE_CONFIG_CHANGELOGS_FIND_ALL = VARIABLES + FIND_ALL_CONFIG_CHANGELOGS;

    public static final String SYSTEMS_FIND_ALL = SYSTEMS + FIND_ALL;
    public static final String SCHEMAS_FIND_ALL = SCHEMAS + FIND_ALL;
    public static final String PARTITIONS_FIND_ALL = PARTITIONS + FIND_ALL;
    public static final String HIERARCHIES_FIND_ALL = HIERARCHIES + FIND_ALL;

    //Data related end points
    public static final String ENTITIES_FIND_ALL = ENTITIES + FIND_ALL;
    public static final String GROUPS_FIND_ALL = GROUPS + FIND_ALL;
    /**
     * Resolves to "/entities/findAllWithHistory".
     */
    public static final String ENTITIES_FIND_ALL_WITH_HISTORY = ENTITIES + FIND_ALL_WITH_HISTORY;
    public static final String ENTITY_CHANGELOGS_FIND_ALL = ENTITIES + FIND_ALL_CHANGELOGS;

    /**
     * These values have no leading slash, unlike the path constants above.
     */
    public static final String COMPACT_JOB_PARAMETER =  "COMPACT" ;
    public static final String RESTAGE_JOB_PARAMETER =  "RESTAGE" ;
    public static final String MERGE_COMPACT_JOB_PARAMETER =  "MERGE_COMPACT" ;

    private Endpoints() {
        // Throwing means that even a reflective call to this constructor fails.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
