/*
 * Exposes a GET endpoint under /api that logs the incoming query parameters and returns whatever
 * the variable data service produces for them, written by Spring as the response body.
 */
package cern.nxcals.ds.importer.hierarchy.query.rest;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class VariableDataController {
    private static final Logger log = LoggerFactory.getLogger(VariableDataController.class);
    private final VariableDataService variableDataService;

    @Autowired
    public VariableDataController(final VariableDataService variableDataService){
        this.variableDataService = variableDataService;
    }

    /**
     * Dates must match the 12-hour pattern with an AM/PM marker, e.g. 05/03/2021 02:30:00 PM.
     * hierarchyPath and fromDate are required, a missing variableName selects every variable, and
     * a missing toDate is filled in by the service.
     */
    @RequestMapping(path = "/getVariableData", method = RequestMethod.GET)
    public List<ResultData> getVariableData(@RequestParam("hierarchyPath") String hierarchyPath,
                                            @RequestParam(value = "variableName", required = false) String variableName,
                                            @RequestParam(value = "fromDate", required = true)
                                            @DateTimeFormat(pattern = "dd/MM/yyyy hh:mm:ss a") Date fromDate,
                                            @RequestParam(value = "toDate", required = false)
                                            @DateTimeFormat(pattern = "dd/MM/yyyy hh:mm:ss a") Date toDate) {
        log.info("Received request for : ");
        log.info("  Hierarchy: {}", hierarchyPath);
        log.info("  Variable : {}", variableName);
        log.info("  From     : {}", fromDate);
        log.info("  To       : {}", toDate);
        // Returns an empty list, not an error, when the hierarchy path is unknown or no variable
        // matches.
        return variableDataService.getVariableData(hierarchyPath, variableName, fromDate, toDate);

    }

}
