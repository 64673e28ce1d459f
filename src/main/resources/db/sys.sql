-- Push links of the approval to its project: source bill id, target bill id.
create table t_bd_project_tc (fsbillid bigint, ftbillid bigint);
create table t_bd_project_lk (fsbillid bigint, ftbillid bigint);
