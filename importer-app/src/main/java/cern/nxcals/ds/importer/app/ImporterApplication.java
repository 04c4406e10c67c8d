package cern.nxcals.ds.importer.app;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.context.TypeExcludeFilter;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * The importer: transfers the archive's data of the configured groups (profile "local" publishes to a fake
 * publisher, "nxcals-testbed" and "nxcals-pro" to the service) and registers their metadata. The hierarchy query
 * service, under the same root package, is another program and is left out.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan(basePackages = "cern.nxcals.ds.importer", excludeFilters = {
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = TypeExcludeFilter.class),
        @ComponentScan.Filter(type = FilterType.CUSTOM, classes = AutoConfigurationExcludeFilter.class),
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = "cern\\.nxcals\\.ds\\.importer\\.hierarchy\\.query\\..*") })
public class ImporterApplication {
    // These three scan filters spell out the ones @SpringBootApplication would add; the regex one
    // keeps the hierarchy query package and its beans, such as QueryConfig, out of this context.
    public static void main(String[] args) {
        SpringApplication.run(ImporterApplication.class, args);
    }
}
