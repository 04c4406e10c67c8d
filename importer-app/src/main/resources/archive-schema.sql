-- Schema of the archive database objects that the importer's DAOs use (Oracle syntax), derived
-- from their SQL. The data tables themselves (one per archive group, named by
-- meta_variables.rdb_source) have the columns
--   element_id number(19), ts timestamp(6), value_number binary_double
-- and are not part of this schema.

create table meta_variable_categories (
    data_category_id        number(19) not null primary key,
    data_transfer_group_id  number(10)
);

create table meta_variables (
    variable_id         number(19) not null primary key,
    variable_name       varchar2(1000) not null unique,
    variable_status     varchar2(30),
    data_category_id    number(19) references meta_variable_categories (data_category_id),
    element_id          number(19),
    rdb_source          varchar2(128),
    owner               varchar2(100),
    unit                varchar2(100),
    description         varchar2(4000),
    logging_required    char(1) default 'Y' not null,
    obsolete_since_utc  timestamp(6),
    locked              char(1) default 'N' not null
);

create table nxcals_transfer_var_statuses (
    variable_id             number(19) not null primary key references meta_variables (variable_id),
    last_logged_utc_stamp   timestamp(6),
    last_checked_utc_stamp  timestamp(6),
    locked_due              varchar2(4000)
);

create table variable_changes (
    change_id        number(19) not null primary key,
    old_name         varchar2(1000) not null,
    new_name         varchar2(1000) not null,
    new_unit         varchar2(100),
    new_description  varchar2(4000),
    status           varchar2(30) default 'NEW' not null,
    error_msg        varchar2(4000),
    status_at_utc    timestamp(6),
    group_id         number(10)
);

create table meta_hierarchies (
    hierarchy_id            number(19) not null primary key,
    parent_id               number(19) references meta_hierarchies (hierarchy_id),
    hierarchy_name          varchar2(100) not null,
    description             varchar2(4000),
    node_path               varchar2(4000) not null unique,
    registered_for_logging  char(1) default 'N' not null
);

create table meta_hierarchy_variables (
    hierarchy_id            number(19) not null references meta_hierarchies (hierarchy_id),
    variable_id             number(19) not null references meta_variables (variable_id),
    registered_for_logging  char(1) default 'N' not null,
    primary key (hierarchy_id, variable_id)
);

create table nxcals_transfer_job_statuses (
    group_id              number(10) not null primary key,
    job_id                number(10),
    host_name             varchar2(255),
    enabled               char(1),
    state                 varchar2(30),
    last_start_utc_stamp  timestamp(6),
    next_start_utc_stamp  timestamp(6),
    last_run_duration     interval day(9) to second(6)
);

create sequence audit_session_id_seq start with 1 increment by 1;

create table audit_sessions (
    audit_session_id         number(19) not null primary key,
    audit_session_start_utc  timestamp(6),
    audit_session_end_utc    timestamp(6),
    audit_session_type       varchar2(200)
);

create table audit_nxcals_var_transfers (
    variable_id              number(19) not null,
    audit_session_id         number(19) not null references audit_sessions (audit_session_id),
    first_checked_utc_stamp  timestamp(6),
    last_logged_utc_stamp    timestamp(6),
    last_checked_utc_stamp   timestamp(6),
    no_recs_logged           number(19)
);

create table audit_operations (
    audit_session_id  number(19) not null references audit_sessions (audit_session_id),
    op_type           varchar2(100),
    time_in_s         number,
    no_of_recs        number(19)
);

-- The variables whose data is transferred: logged, not obsolete, not locked by a pending rename,
-- with their data table, transfer group and transfer status.
create or replace view v_nxcals_transfer_variables as
select mv.variable_id, mv.variable_name, mv.variable_status, mv.element_id,
       mv.rdb_source data_table_name, mvc.data_transfer_group_id,
       s.last_logged_utc_stamp, s.last_checked_utc_stamp, s.locked_due
  from meta_variables mv
  join meta_variable_categories mvc on mvc.data_category_id = mv.data_category_id
  join nxcals_transfer_var_statuses s on s.variable_id = mv.variable_id
 where mv.logging_required = 'Y'
   and mv.obsolete_since_utc is null
   and mv.locked = 'N';

-- The importer node (host and instance) that transfers each group (GroupToNodeConnectionDAO).
create table nxcals_transfer_group_nodes (
    group_id             number(10) not null primary key,
    node_name            varchar2(255),
    instance_id          number(10),
    connected_utc_stamp  timestamp(6)
);
