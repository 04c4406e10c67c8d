/*
 * Boots the Spring application with the SparkContext configuration imported alongside the
 * auto-configured beans; main passes its arguments straight to SpringApplication.run.
 */
package cern.nxcals.ds.importer.hierarchy.query;

import cern.nxcals.common.config.SparkContext;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import(value = { SparkContext.class })
public class HierarchyQuery {

    public static void main(String[] args) {
        SpringApplication.run(HierarchyQuery.class, args);
    }
}
