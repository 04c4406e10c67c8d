package cern.nxcals.ds.importer.hierarchy.query.rest;

import lombok.Data;

/**
 * One value of a variable as the REST call returns it.
 */
@Data
public class ResultData {
    private long entityId;
    private String timestamp;
    private double value;
    /**
     * The variable's name; the test expects the node's variable, AREA:TEMP.
     */
    private String name;
}
