/*
 * Builds the producer's JDBC beans: a DataSource resolved from a tnsnames file and a schema name,
 * a JdbcTemplate tuned with fetch size and query timeout, a named-parameter template over it, and
 * the stored-procedure DAO. The two property beans are bound from the spring.datasource prefixes
 * and read by dataSource. The other beans call each other's @Bean methods, which in a
 * @Configuration class return the shared singletons rather than new instances.
 */
package cern.nxcals.ds.importer.producer.config;

import cern.accsoft.commons.dbaccess.jdbc.DataSourceManager;
import cern.accsoft.commons.dbaccess.jdbc.DataSourceProperties;
import cern.accsoft.commons.dbaccess.jdbc.DefaultDataSourceProperties;
import cern.nxcals.ds.importer.producer.dao.StoredProcedureBatchDAO;
import cern.nxcals.ds.importer.producer.dao.StoredProcedureBatchDAOImpl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

@Configuration
public class DataSourceContext {

    private static final Logger log = LoggerFactory.getLogger(DataSourceContext.class);

    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Rows fetched per round trip for queries run through jdbcTemplate; 100 when the property is
     * unset.
     */
    @Value("${winccoa.producer.jdbc.fetch.size:100}")
    private int dataFetchSize;

    /**
     * Passed to setQueryTimeout, which counts seconds, so by default each statement may run for
     * 120 seconds.
     */
    @Value("${winccoa.producer.jdbc.query.timeout.sec:120}")
    private int queryTimeout;

    @Bean
    public DataSource dataSource() throws SQLException {
        DBProperties dbProperties = dbProperties();
        // The tnsnames path is loaded through the ResourceLoader, so it may be a classpath or file
        // location.
        DataSourceManager manager = new DataSourceManager(
                resourceLoader.getResource(dbProperties.getTnsnamesOraPath()));
        DataSourceProperties dsProperties = dsProperties();
        // The schema property is turned into the identifier by name with valueOf, so it must spell
        // one of the identifier's names exactly.
        return manager.getDataSourceFor(DataSourceManager.DataSourceIdentifier.valueOf(dbProperties.getSchema()), dsProperties);
    }

    @Bean
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate() throws SQLException {
        return new NamedParameterJdbcTemplate(jdbcTemplate());
    }

    @Bean
    public JdbcTemplate jdbcTemplate() throws SQLException {
        JdbcTemplate template = new JdbcTemplate(dataSource());

        log.info("Setting jdbc fetch size to {} for winccoa data source", dataFetchSize);
        template.setFetchSize(dataFetchSize);
        template.setQueryTimeout(queryTimeout);

        // manual commit: the @Transactional DAO methods commit through Spring's transaction manager; the connection
        // taken here goes back to the pool, which gives every connection out in auto-commit
        try (Connection connection = template.getDataSource().getConnection()) {
            connection.setAutoCommit(false);
        }
        return template;
    }
    
    @Bean
    public StoredProcedureBatchDAO storedProcedure() throws SQLException {
    	StoredProcedureBatchDAOImpl procedure = new StoredProcedureBatchDAOImpl(dataSource());
    	// Replaces the template that StoredProcedure built from the data source, so procedure
    	// calls use the fetch size and query timeout set above.
    	procedure.setJdbcTemplate(jdbcTemplate());
    	return procedure;
    }

    @ConfigurationProperties(prefix = "spring.datasource.data-source-properties")
    @Bean
    public DataSourceProperties dsProperties() {
        return new DefaultDataSourceProperties();
    }

    @ConfigurationProperties(prefix = "spring.datasource.db-properties")
    @Bean
    public DBProperties dbProperties() {
        return new DBProperties();
    }

    static class DBProperties {
        /**
         * Location of the tnsnames file, handed to the ResourceLoader.
         */
        private String tnsnamesOraPath;
        /**
         * Name of the database identifier that the data source is looked up for.
         */
        private String schema;

        /**
         * @return the tnsnamesOraPath
         */
        public String getTnsnamesOraPath() {
            return tnsnamesOraPath;
        }

        /**
         * @param tnsnamesOraPath
         *            the tnsnamesOraPath to set
         */
        public void setTnsnamesOraPath(String tnsnamesOraPath) {
            this.tnsnamesOraPath = tnsnamesOraPath;
        }

        /**
         * @return the schema
         */
        public String getSchema() {
            return schema;
        }

        /**
         * @param schema
         *            the schema to set
         */
        public void setSchema(String schema) {
            this.schema = schema;
        }

    }
}
