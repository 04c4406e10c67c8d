/*
 * Part of the metadata service stand-in written for this project: variables and their changelogs.
 */
package cern.nxcals.stubs.metadata;

import cern.nxcals.api.domain.Variable;
import cern.nxcals.common.web.Endpoints;

public class VariableEndpoints implements Router.Endpoint {
    private final MetadataStore store;

    public VariableEndpoints(MetadataStore store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.on("POST", Endpoints.VARIABLES_FIND_ALL, call -> store.findVariables(call.body()))
                .on("POST", Endpoints.VARIABLES, call -> store.createVariable(call.body(Variable.class)))
                .on("PUT", Endpoints.VARIABLES, call -> store.updateVariable(call.body(Variable.class)))
                .on("POST", Endpoints.VARIABLE_CHANGELOGS_FIND_ALL, call -> store.findVariableChangelogs(call.body()))
                .on("POST", Endpoints.VARIABLE_CONFIG_CHANGELOGS_FIND_ALL,
                        call -> store.findVariableConfigChangelogs(call.body()));
    }
}
