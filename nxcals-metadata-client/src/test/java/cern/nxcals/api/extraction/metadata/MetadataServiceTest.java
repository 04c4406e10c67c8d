/*
 * Runs the metadata client over HTTP against a local metadata server, with Kerberos tickets from
 * an in-process KDC. Setup starts both, puts the server URL and a temporary storage folder into
 * system properties, and logs the process in with KerberosRelogin. The tests share one server and
 * store, so each keeps to its own system or names: V1, V2 and TWICE under WINCCOA, and the D/P,
 * NEW and LOGGED items under CMW. The server reports each request's Authorization header into a
 * shared list, which the first test checks.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Entity;
import cern.nxcals.api.domain.EntityChangelog;
import cern.nxcals.api.domain.Hierarchy;
import cern.nxcals.api.domain.KeyValues;
import cern.nxcals.api.domain.OperationType;
import cern.nxcals.api.domain.SystemSpec;
import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.domain.VariableConfig;
import cern.nxcals.api.domain.VariableConfigChangelog;
import cern.nxcals.api.exceptions.FatalDataConflictRuntimeException;
import cern.nxcals.api.extraction.metadata.feign.CompactionClient;
import cern.nxcals.api.extraction.metadata.feign.EntityChangelogClient;
import cern.nxcals.api.extraction.metadata.feign.EntityClient;
import cern.nxcals.api.extraction.metadata.feign.EntitySchemaClient;
import cern.nxcals.api.extraction.metadata.feign.FeignBuilderProvider;
import cern.nxcals.api.extraction.metadata.feign.SystemSpecClient;
import cern.nxcals.api.extraction.metadata.feign.VariableChangelogClient;
import cern.nxcals.api.extraction.metadata.feign.VariableConfigChangelogClient;
import cern.nxcals.api.extraction.metadata.queries.Entities;
import cern.nxcals.api.extraction.metadata.queries.Hierarchies;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.api.extraction.metadata.security.PropertiesKeys;
import cern.nxcals.api.extraction.metadata.security.kerberos.KerberosLogin;
import cern.nxcals.api.security.KerberosRelogin;
import cern.nxcals.common.Schemas;
import cern.nxcals.common.domain.FindOrCreateEntityRequest;
import cern.nxcals.internal.extraction.metadata.InternalEntityService;
import cern.nxcals.stubs.kdc.StubKdc;
import cern.nxcals.stubs.metadata.MetadataServer;
import cern.nxcals.stubs.metadata.MetadataStore;
import cern.nxcals.stubs.metadata.RecordConsumer;
import cern.nxcals.stubs.metadata.Storage;

import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.Subject;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The metadata API and the Feign clients against the service stand-in, with tokens from an in-process KDC.
 */
class MetadataServiceTest {
    /**
     * Avro schema given to every entity the tests create. Its double field value is the field the
     * variable configs point at and the field the schema lookup checks for.
     */
    private static final String SCHEMA = "{\"type\":\"record\",\"name\":\"data\",\"fields\":["
            + "{\"name\":\"variable_name\",\"type\":\"string\"},{\"name\":\"value\",\"type\":\"double\"}]}";
    /**
     * The server's observer adds headers from the threads that answer requests while the test
     * thread reads, so a copy-on-write list is used. It is static because the observer is
     * registered once for the whole class.
     */
    private static final List<String> AUTHORIZATIONS = new CopyOnWriteArrayList<>();
    private static StubKdc kdc;
    private static MetadataServer server;
    private static String url;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        kdc = StubKdc.start(dir);
        System.setProperty(Storage.DIR_KEY, dir.resolve("storage").toString());
        server = new MetadataServer(new MetadataStore());
        server.observeAuthorization(AUTHORIZATIONS::add);
        // Port 0 lets the server pick a free port. The port that start returns is the one the URL
        // is built from.
        url = "http://localhost:" + server.start(0);
        // The factory-made clients get the server address only through this property; nothing else
        // in the test passes them the URL.
        System.setProperty(PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties(), url);
        // as the importer does: no principal in the library settings, the process logs in with KerberosRelogin
        new KerberosRelogin(kdc.getUserPrincipal(), kdc.getUserKeytab().toString(), true).start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Clearing the properties keeps them from leaking into later test classes that run in the
        // same JVM.
        System.clearProperty(PropertiesKeys.SERVICE_URL_CONFIG.getPathInProperties());
        System.clearProperty(Storage.DIR_KEY);
        server.stop();
        kdc.close();
    }

    @Test
    void metadataApiWorksThroughTheFactory() throws Exception {
        // The list is static and other tests may have run first, so clearing it makes the checks
        // at the end count only this test's requests.
        AUTHORIZATIONS.clear();
        SystemSpecService systems = ServiceClientFactory.createSystemSpecService();
        SystemSpec system = systems.findByName("WINCCOA").orElseThrow();
        assertThat(systems.findByName("NO_SUCH_SYSTEM")).isEmpty();

        InternalEntityService entities = InternalServiceClientFactory.createEntityService();
        // Creates the entity with entity key V1, partition key G1 and the schema at timestamp 100,
        // so its first history starts at 100 nanoseconds.
        Entity entity = entities.findOrCreateEntityFor(system.getId(), new KeyValues(Map.of("variable_name", "V1")),
                new KeyValues(Map.of("application_arcgroup", "G1")), SCHEMA, 100);
        assertThat(entity.getFirstEntityHistory().getValidity().getStartTimeNanos()).isEqualTo(100);
        // Asking again by id and partition at 200 with the same schema finds the entity and opens
        // no new history; there is still one entry.
        assertThat(entities.findOrCreateEntityFor(system.getId(), entity.getId(), entity.getPartition().getId(), SCHEMA,
                200).getEntityHistory()).hasSize(1);
        // Matches on the system and the exact key-value JSON; QueriesTest shows the RSQL text this
        // becomes.
        Condition<Entities> v1 = Entities.suchThat().systemId().eq(system.getId()).and().keyValues()
                .eq(system, Map.of("variable_name", "V1"));
        Entity found = entities.findOne(v1).orElseThrow();
        // Renaming the key to V2 makes the V1 condition match nothing, which shows the update was
        // stored.
        entities.updateEntities(Set.of(found.toBuilder().entityKeyValues(Map.of("variable_name", "V2")).build()));
        assertThat(entities.findOne(v1)).isEmpty();

        VariableService variables = ServiceClientFactory.createVariableService();
        Variable variable = variables.create(Variable.builder().variableName("V2").systemSpec(system)
                .configs(new TreeSet<>(Set.of(VariableConfig.builder().entityId(entity.getId()).fieldName("value")
                        .build()))).build());
        // The lower-case v2 finds V2 through the case-insensitive comparison, and it is the same
        // variable by id.
        assertThat(variables.findOne(Variables.suchThat().systemId().eq(system.getId()).and().variableName()
                .caseInsensitive().eq("v2")).orElseThrow().getId()).isEqualTo(variable.getId());

        HierarchyService hierarchies = ServiceClientFactory.createHierarchyService();
        Hierarchy area = hierarchies.create(Hierarchy.builder().name("area").systemSpec(system).build());
        Hierarchy node = hierarchies.create(Hierarchy.builder().name("node 1").parent(area).systemSpec(system).build());
        hierarchies.setVariables(node.getId(), Set.of(variable));
        // The path joins the names from the root, giving /area/node 1. The case-insensitive match
        // lets /AREA/Node 1 find it, and the read-back keeps the parent link and the variable set
        // above.
        Hierarchy readBack = hierarchies.findOne(Hierarchies.suchThat().systemId().eq(system.getId()).and().path()
                .caseInsensitive().eq("/AREA/Node 1")).orElseThrow();
        assertThat(readBack.getParent().getId()).isEqualTo(area.getId());
        assertThat(hierarchies.getVariables(readBack.getId())).extracting(Variable::getVariableName).containsExactly("V2");

        // Every request in this test, more than ten of them, carried a Negotiate header. A request
        // with no header at all would appear as null and fail the filter.
        assertThat(AUTHORIZATIONS).hasSizeGreaterThan(10)
                .filteredOn(header -> header == null || !header.startsWith("Negotiate ")).isEmpty();
        // The last token, accepted with the service keytab, names the user principal, so the
        // clients used the default login that setup created.
        assertThat(acceptedClient(AUTHORIZATIONS.get(AUTHORIZATIONS.size() - 1))).isEqualTo(kdc.getUserPrincipal());
    }

    @Test
    void schemaChangelogAndCompactionLookUpsAnswer() {
        // Gives the clients built in this test an explicit principal and keytab instead of the
        // default login. The finally block clears them so the other tests keep the default.
        System.setProperty(PropertiesKeys.KERBEROS_PRINCIPAL.getPathInProperties(), kdc.getUserPrincipal());
        System.setProperty(PropertiesKeys.KERBEROS_KEYTAB.getPathInProperties(), kdc.getUserKeytab().toString());
        try {
            SystemSpec system = ServiceClientFactory.createSystemSpecService().findByName("CMW").orElseThrow();
            InternalEntityService entities = InternalServiceClientFactory.createEntityService();
            Entity entity = entities.findOrCreateEntityFor(system.getId(), new KeyValues(Map.of("device", "D",
                    "property", "P")), new KeyValues(Map.of("class", "C", "property", "P")), SCHEMA, 10);
            EntityClient entityClient = InternalServiceClientFactory.createClient(EntityClient.class);
            // The window 0 to Long.MAX_VALUE covers the history that starts at 10, so that history
            // comes back. The window 0 to 5 ends before 10, so the entity comes back with no
            // history.
            assertThat(entityClient.findAll("id==" + entity.getId(), 0, Long.MAX_VALUE)).singleElement()
                    .satisfies(found -> assertThat(found.getEntityHistory()).hasSize(1));
            assertThat(entityClient.findAll("id==" + entity.getId(), 0, 5).iterator().next().getEntityHistory()).isEmpty();
            // Extending the first history to 5 moves its start from 10 back to 5.
            assertThat(entities.extendEntityFirstHistoryDataFor(entity.getId(), SCHEMA, 5).getFirstEntityHistory()
                    .getValidity().getStartTimeNanos()).isEqualTo(5);
            FindOrCreateEntityRequest request = FindOrCreateEntityRequest.builder().entityKeyValues(Map.of("device",
                    "NEW", "property", "P")).partitionKeyValues(Map.of("class", "C", "property", "P")).schema(SCHEMA).build();
            // The first create of NEW gives one history. Repeating the identical request is
            // refused with the conflict exception, the one the error decoder gives for status 409.
            assertThat(entityClient.createEntity(system.getId(), request).getEntityHistory()).hasSize(1);
            assertThatThrownBy(() -> entityClient.createEntity(system.getId(), request))
                    .isInstanceOf(FatalDataConflictRuntimeException.class);

            long schemaId = entity.getFirstEntityHistory().getEntitySchema().getId();
            assertThat(InternalServiceClientFactory.createClient(EntitySchemaClient.class).findAll("id==" + schemaId))
                    .singleElement().satisfies(schema -> assertThat(schema.getSchema().getField("value")).isNotNull());
            // The entity has a single changelog row, its INSERT; the history extension above added
            // none.
            assertThat(InternalServiceClientFactory.createClient(EntityChangelogClient.class)
                    .findAll("entityId==" + entity.getId())).extracting(EntityChangelog::getOpType)
                    .containsExactly(OperationType.INSERT);
            VariableService variables = ServiceClientFactory.createVariableService();
            Variable variable = variables.create(Variable.builder().variableName("LOGGED").systemSpec(system).build());
            // The variable is created without configs and then updated to add one. So the variable
            // changelog holds exactly one UPDATE, and the config changelog holds one row whose new
            // field is value.
            variables.update(variable.toBuilder().configs(new TreeSet<>(Set.of(VariableConfig.builder()
                    .entityId(entity.getId()).fieldName("value").build()))).build());
            assertThat(InternalServiceClientFactory.createClient(VariableChangelogClient.class)
                    .findAll("variableId==" + variable.getId() + ";opType==UPDATE")).hasSize(1);
            assertThat(InternalServiceClientFactory.createClient(VariableConfigChangelogClient.class)
                    .findAll("newVariableId==" + variable.getId())).extracting(VariableConfigChangelog::getNewFieldName)
                    .containsExactly("value");

            // A schema holding only the system, partition and schema id fields, filled below with
            // the ids of the entity created above.
            Schema stored = SchemaBuilder.record("stored").fields().requiredLong(Schemas.SYSTEM_ID.getFieldName())
                    .requiredLong(Schemas.PARTITION_ID.getFieldName()).requiredLong(Schemas.SCHEMA_ID.getFieldName())
                    .endRecord();
            GenericRecord record = new GenericRecordBuilder(stored).set(Schemas.SYSTEM_ID.getFieldName(), system.getId())
                    .set(Schemas.PARTITION_ID.getFieldName(), entity.getPartition().getId())
                    .set(Schemas.SCHEMA_ID.getFieldName(), schemaId).build();
            RecordConsumer writer = new RecordConsumer(server.getStore(), Storage.configured());
            // After the same record is written twice for this partition, the lookups find no
            // restage job and one compaction job for the partition. Asking again gives none, so a
            // job is handed out once.
            writer.write(stored, List.of(record));
            writer.write(stored, List.of(record));
            CompactionClient jobs = InternalServiceClientFactory.createClient(CompactionClient.class);
            assertThat(jobs.getRestageJobs(5)).isEmpty();
            assertThat(jobs.getCompactionJobs(5)).singleElement()
                    .satisfies(taken -> assertThat(taken.getPartitionId()).isEqualTo(entity.getPartition().getId()));
            assertThat(jobs.getCompactionJobs(5)).isEmpty();
        } finally {
            System.clearProperty(PropertiesKeys.KERBEROS_PRINCIPAL.getPathInProperties());
            System.clearProperty(PropertiesKeys.KERBEROS_KEYTAB.getPathInProperties());
        }
    }

    @Test
    void serviceErrorsDecodeToExceptionsAnd404ToEmpty() {
        SystemSpec system = ServiceClientFactory.createSystemSpecService().findByName("WINCCOA").orElseThrow();
        // A client aimed at a path the server does not serve gets an empty list back rather than
        // an exception.
        assertThat(FeignBuilderProvider.INSTANCE.get().target(SystemSpecClient.class, url + "/no-such-service")
                .findAll("")).isEmpty();
        // The server refuses the =gt= comparison. The client raises IllegalArgumentException with
        // the condition in its message, as the decoder does with a 400 body.
        assertThatThrownBy(() -> InternalServiceClientFactory.createClient(SystemSpecClient.class).findAll("name=gt=A"))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("name=gt=A");
        VariableService variables = ServiceClientFactory.createVariableService();
        Variable variable = Variable.builder().variableName("TWICE").systemSpec(system).build();
        variables.create(variable);
        // Creating the same variable name twice in one system is a conflict, and the message names
        // the variable.
        assertThatThrownBy(() -> variables.create(variable)).isInstanceOf(FatalDataConflictRuntimeException.class)
                .hasMessageContaining("TWICE exists");
    }

    /** The client principal of the token, as the HTTP service accepts it with its keytab. */
    private static String acceptedClient(String header) throws Exception {
        // Drops the Negotiate prefix and decodes the Base64 token carried in the header.
        byte[] token = Base64.getDecoder().decode(header.substring("Negotiate ".length()));
        // Logs in as the service principal from its keytab, with isInitiator set to false so that
        // the login only accepts tokens.
        Subject service = KerberosLogin.of(kdc.getServicePrincipal(), kdc.getServiceKeytab().toString(),
                Map.of("isInitiator", "false")).getSubject();
        return Subject.doAs(service, (PrivilegedExceptionAction<String>) () -> {
            // A null credential makes GSS use the acceptor credentials of the Subject that doAs
            // runs under, which is the service login.
            GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
            // Accepting checks the token with the service key and throws if that key cannot accept
            // it; after that the context knows the initiating client.
            context.acceptSecContext(token, 0, token.length);
            return context.getSrcName().toString();
        });
    }
}
