/*
 * Variable operations. Condition lookups come from AbstractProvider; create sends a POST and
 * update a PUT through VariableClient. Each returns the variable as the service sends it back, not
 * the argument passed in.
 */
package cern.nxcals.api.extraction.metadata;

import cern.nxcals.api.domain.Variable;
import cern.nxcals.api.extraction.metadata.feign.VariableClient;
import cern.nxcals.api.extraction.metadata.queries.Variables;
import cern.nxcals.internal.extraction.metadata.InternalVariableService;

class VariableProvider extends AbstractProvider<Variable, Variables, VariableClient>
        implements InternalVariableService {
    VariableProvider(VariableClient client) {
        super(client);
    }

    @Override
    public Variable create(Variable variable) {
        return client.create(variable);
    }

    @Override
    public Variable update(Variable variable) {
        return client.update(variable);
    }
}
