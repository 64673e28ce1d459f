-- Push links of the approval to its supervision: source bill id, target bill id.
create table t_pmas_prosupervision_tc (fsbillid bigint, ftbillid bigint);
create table t_pmas_prosupervision_lk (fsbillid bigint, ftbillid bigint);
create table t_pmas_supervision_lk (fsbillid bigint, ftbillid bigint);
