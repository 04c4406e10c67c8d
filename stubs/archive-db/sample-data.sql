-- Sample rows of the archive database stand-in (H2 in Oracle mode, see ArchiveDbLoader), loaded
-- after importer-app/src/main/resources/archive-schema.sql. Times are relative to the moment of
-- loading, in the local time of the loading JVM.
--
-- Transfer group 1, two data tables:
--   SAMPLE_ARCGROUP_A: variables checked until three hours ago (on the hour), values every minute
--                      over the last four hours; SAMPLE.A:PRESSURE has one NaN value.
--   SAMPLE_ARCGROUP_B: variables with null checked stamps, values every two minutes over the last
--                      two hours.
-- Metadata registration: the variables but SAMPLE.A:SPEED are REGISTERED_ENTITY (registered as
-- variables once their entities exist); the hierarchy nodes /SAMPLE, /SAMPLE/AREA_A and
-- /SAMPLE/AREA_B under the root / are unregistered, with unregistered variable links;
-- SAMPLE.A:TEMPERATURE is already linked to the registered node /OTHER, whose unregistered child
-- /OTHER/PUMPS (link: SAMPLE.A:LEVEL) makes the cycle flag /OTHER again while the metadata service
-- lacks it. Two locked renames: SAMPLE.A:LEVEL to the new name SAMPLE.A:LEVEL_NEW, and SAMPLE.A:SPEED
-- to SAMPLE.A:TEMPERATURE, a name that already exists.

create table sample_arcgroup_a (
    element_id    number(19) not null,
    ts            timestamp(6) not null,
    value_number  binary_double
);

create table sample_arcgroup_b (
    element_id    number(19) not null,
    ts            timestamp(6) not null,
    value_number  binary_double
);

insert into meta_variable_categories (data_category_id, data_transfer_group_id) values (1, 1);

insert into meta_variables (variable_id, variable_name, variable_status, data_category_id, element_id, rdb_source, owner, unit, description, logging_required, obsolete_since_utc, locked)
    values (1001, 'SAMPLE.A:TEMPERATURE', 'REGISTERED_ENTITY', 1, 101, 'SAMPLE_ARCGROUP_A', 'sample', 'degC', 'Water temperature', 'Y', null, 'N'),
           (1002, 'SAMPLE.A:PRESSURE', 'REGISTERED_ENTITY', 1, 102, 'SAMPLE_ARCGROUP_A', 'sample', 'bar', 'Line pressure', 'Y', null, 'N'),
           (1003, 'SAMPLE.A:FLOW', 'REGISTERED_ENTITY', 1, 103, 'SAMPLE_ARCGROUP_A', 'sample', 'l/s', 'Water flow', 'Y', null, 'N'),
           (1004, 'SAMPLE.A:LEVEL', 'REGISTERED_ENTITY', 1, 104, 'SAMPLE_ARCGROUP_A', 'sample', 'm', 'Tank level', 'Y', null, 'Y'),
           (1005, 'SAMPLE.A:SPEED', 'REGISTERED_VARIABLE', 1, 105, 'SAMPLE_ARCGROUP_A', 'sample', 'rpm', 'Pump speed', 'Y', null, 'Y'),
           (2001, 'SAMPLE.B:VOLTAGE', 'REGISTERED_ENTITY', 1, 201, 'SAMPLE_ARCGROUP_B', 'sample', 'V', 'Supply voltage', 'Y', null, 'N'),
           (2002, 'SAMPLE.B:CURRENT', 'REGISTERED_ENTITY', 1, 202, 'SAMPLE_ARCGROUP_B', 'sample', 'A', 'Supply current', 'Y', null, 'N');

insert into nxcals_transfer_var_statuses (variable_id, last_logged_utc_stamp, last_checked_utc_stamp, locked_due)
    select variable_id, date_trunc('HOUR', localtimestamp) - interval '3' hour, date_trunc('HOUR', localtimestamp) - interval '3' hour, null
      from meta_variables where rdb_source = 'SAMPLE_ARCGROUP_A';
insert into nxcals_transfer_var_statuses (variable_id, last_logged_utc_stamp, last_checked_utc_stamp, locked_due)
    select variable_id, null, null, null
      from meta_variables where rdb_source = 'SAMPLE_ARCGROUP_B';

-- values every minute over the last four hours for the elements 101 to 105, NaN for 102 once
insert into sample_arcgroup_a (element_id, ts, value_number)
    select e.x, localtimestamp - m.x * interval '1' minute,
           case when e.x = 102 and m.x = 30 then cast('NaN' as double precision)
                else e.x - 100 + 10 * sin(m.x / 20.0) end
      from system_range(101, 105) e, system_range(1, 240) m;

-- values every two minutes over the last two hours for the elements 201 and 202
insert into sample_arcgroup_b (element_id, ts, value_number)
    select e.x, localtimestamp - 2 * m.x * interval '1' minute, (e.x - 200) * 100 + cos(m.x / 10.0)
      from system_range(201, 202) e, system_range(1, 60) m;

insert into meta_hierarchies (hierarchy_id, parent_id, hierarchy_name, description, node_path, registered_for_logging)
    values (1, null, 'ROOT', 'Root of the hierarchy tree', '/', 'Y'),
           (2, 1, 'SAMPLE', 'Sample installation', '/SAMPLE', 'N'),
           (3, 2, 'AREA_A', 'Sample area A', '/SAMPLE/AREA_A', 'N'),
           (4, 2, 'AREA_B', 'Sample area B', '/SAMPLE/AREA_B', 'N'),
           (5, 1, 'OTHER', 'Registered node', '/OTHER', 'Y'),
           (6, 5, 'PUMPS', 'Unregistered node under /OTHER', '/OTHER/PUMPS', 'N');

insert into meta_hierarchy_variables (hierarchy_id, variable_id, registered_for_logging)
    values (3, 1001, 'N'), (3, 1002, 'N'), (3, 1003, 'N'), (4, 2001, 'N'), (4, 2002, 'N'), (5, 1001, 'Y'), (6, 1004, 'N');

insert into variable_changes (change_id, old_name, new_name, new_unit, new_description, status, error_msg, status_at_utc, group_id)
    values (1, 'SAMPLE.A:LEVEL', 'SAMPLE.A:LEVEL_NEW', 'm', 'Tank level, renamed', 'LOCKED', null, localtimestamp - interval '1' hour, 1),
           (2, 'SAMPLE.A:SPEED', 'SAMPLE.A:TEMPERATURE', 'rpm', 'Pump speed, renamed onto an existing name', 'LOCKED', null, localtimestamp - interval '1' hour, 1);
