/*
 * Starts fluent data queries on one Spark session. Each of the three query methods wraps a fresh
 * QueryData in the stage sequence of its query kind and returns the first stage, where the system
 * is chosen. The session is the only state kept here, so queries started from the same builder
 * never share their criteria.
 */
package cern.nxcals.api.extraction.data.builders;

import cern.nxcals.api.extraction.data.builders.fluent.DeviceStage;
import cern.nxcals.api.extraction.data.builders.fluent.EntityAliasStage;
import cern.nxcals.api.extraction.data.builders.fluent.KeyValueStage;
import cern.nxcals.api.extraction.data.builders.fluent.QueryData;
import cern.nxcals.api.extraction.data.builders.fluent.StageSequenceDeviceProperty;
import cern.nxcals.api.extraction.data.builders.fluent.StageSequenceEntities;
import cern.nxcals.api.extraction.data.builders.fluent.StageSequenceVariables;
import cern.nxcals.api.extraction.data.builders.fluent.SystemStage;
import cern.nxcals.api.extraction.data.builders.fluent.TimeStartStage;
import cern.nxcals.api.extraction.data.builders.fluent.VariableAliasStage;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.spark.sql.SparkSession;

/**
 * Entry point of the data queries: each query kind starts a new QueryData on the given session.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class DataQuery {

    private final SparkSession session;

    /**
     * Lombok rejects a null session here, and the private constructor leaves this the only way to
     * get an instance.
     */
    public static DataQuery builder(@NonNull SparkSession session) {
        return new DataQuery(session);
    }

    public SystemStage<TimeStartStage<VariableAliasStage>> byVariables() {
        return StageSequenceVariables.sequence().apply(new QueryData(session));
    }

    public SystemStage<TimeStartStage<EntityAliasStage<KeyValueStage>>> byEntities() {
        return StageSequenceEntities.sequence().apply(new QueryData(session));
    }

    public SystemStage<TimeStartStage<EntityAliasStage<DeviceStage>>> byDeviceProperty() {
        return StageSequenceDeviceProperty.sequence().apply(new QueryData(session));
    }
}
