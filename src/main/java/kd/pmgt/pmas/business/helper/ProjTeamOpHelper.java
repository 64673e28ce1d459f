/*
 * Checks and applies project-team bills of two kinds, a new team and an adjustment, told apart by
 * the type field. The two before-methods run during submit and unaudit. They cancel the operation
 * with a localized message that names the bill number, and they stop at the first bill that fails.
 * The doBegin methods rebuild the project's stored internal (pmas_nowteam) and external
 * (pmas_outnowteam) team rows from the bill's entries. They also collect the members flagged as in
 * charge and write them into the promanager field of the matching project approval through
 * setProManagerField. All saves run once, after every bill has been processed.
 */
package kd.pmgt.pmas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.AuditStatusEnum;
import kd.pmgt.pmbs.common.enums.BillTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 项目团队业务操作辅助类.
 */
public class ProjTeamOpHelper {

	/**
	 * 提交前校验.
	 * @param e 操作参数
	 */
	public static void beforeDoSubmitOp(BeforeOperationArgs e) {
		// 获取单据数据包
		DynamicObject[] dataEntities = e.getDataEntities();
		
		// Each bill is checked by its type. A bill whose type is neither new nor adjust passes
		// without any check.
		for(DynamicObject obj : dataEntities) {
			// 新建
			if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
				DynamicObjectCollection entries = obj.getDynamicObjectCollection("teamentry");

				// A new-team bill needs at least one teamentry row. The first empty bill cancels
				// the whole operation, and the return skips the remaining bills.
				if (entries.isEmpty()) {
					e.setCancel(true);
					e.setCancelMessage(String.format(
							ResManager.loadKDString("单据编号：%s。团队无成员，无法提交。", "ProjTeamOpHelper_0",
									"pmgt-pmas-business", new Object[0]),
							obj.getString("billno")));
					return;
				}
			// 调整
			} else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
				// 标识，实体数据状态是否存在于数据库
				boolean fromDatabase = obj.getDataEntityState().getFromDatabase();
				// 已存在于数据库则重新加载调整单数据
				if (fromDatabase && (long)obj.getPkValue() != 0) {
					// A bill that is already saved is reloaded, so the checks see its stored
					// entries instead of the data package that was passed in. An unsaved bill, or
					// one whose key is zero, is checked as passed in.
					obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "pmas_teamadjust");
				}

				DynamicObjectCollection chdEntries = obj.getDynamicObjectCollection("chdteamentry");
				DynamicObjectCollection outChdEntries = obj.getDynamicObjectCollection("outchdteamentry");
				DynamicObjectCollection chEntries = obj.getDynamicObjectCollection("chteamentry");
				DynamicObjectCollection outChEntries = obj.getDynamicObjectCollection("chteamouterentry");
				
				// If both the internal and the external change-detail entries are empty, nothing
				// was adjusted.
				if (chEntries.isEmpty() && outChEntries.isEmpty()) {
					e.setCancel(true);
					e.setCancelMessage(String.format(
							ResManager.loadKDString("单据编号：%s。“团队调整明细”为空，无法提交。", "ProjTeamOpHelper_1",
									"pmgt-pmas-business", new Object[0]),
							obj.getString("billno")));
					
					return;
				}
				
				// The chd entries hold the team as it stands after the adjustment. If both are
				// empty, the project would be left with no members.
				if (chdEntries.isEmpty() && outChdEntries.isEmpty()) {
					e.setCancel(true);
					e.setCancelMessage(String.format(
							ResManager.loadKDString("单据编号：%s。团队调整后无成员，无法提交。", "ProjTeamOpHelper_2",
									"pmgt-pmas-business", new Object[0]),
							obj.getString("billno")));
					return;
				}
			}
		}
	}
	
	/**
	 * 反审核前校验.
	 * 
	 * @param e 操作参数
	 */
	public static void beforeDoUnaudit(BeforeOperationArgs e) {
		// 获取单据数据包
		DynamicObject[] dataEntities = e.getDataEntities();
		
		for(DynamicObject obj : dataEntities) {
			// Every bill is expected to carry a project. Its id is used again by the add-member
			// check at the end of the loop.
			Object projectId = obj.getDynamicObject("project").getPkValue();
			// A new-team bill cannot be unaudited once any adjustment-type bill exists for the
			// same project, whatever that bill's status.
			if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
				// 过滤条件
				QFilter proFilter = new QFilter("project", "=", projectId);
				QFilter typeFilter = new QFilter("type", "=", BillTypeEnum.ADJUST.getValue());
				// 获取满足条件的已保存调整单数据
				DynamicObjectCollection query = QueryServiceHelper.query("pmas_teamadjust", "id,billname,billno,billstatus", new QFilter[] { proFilter, typeFilter });
				
				if (!query.isEmpty()) {
					e.setCancel(true);
					e.setCancelMessage(String.format(
							ResManager.loadKDString("单据编号：%s。调整单已存在，无法反审核。", "ProjTeamOpHelper_3",
									"pmgt-pmas-business", new Object[0]),
							obj.getString("billno")));
					return;
				}
				
			} else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
				// 重新加载调整单对象
				obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "pmas_teamadjust");
				
				DynamicObject proObj = obj.getDynamicObject("project");
				// 过滤条件
				QFilter proFilter = new QFilter("project", "=", proObj.getPkValue());
				// An adjustment cannot be unaudited if another bill for the project was created
				// after this one's audit date. For example, an adjustment audited on day 5 is
				// blocked by an adjustment created on day 6.
				QFilter dateFilter = new QFilter("createtime", ">", obj.get("auditdate"));
				// 获取满足条件的已保存调整单数据
				DynamicObjectCollection query = QueryServiceHelper.query("pmas_teamadjust", "id,billname,billno,billstatus", new QFilter[] { proFilter, dateFilter });
				
				if (!query.isEmpty()) {
					e.setCancel(true);
					e.setCancelMessage(String.format(
							ResManager.loadKDString("单据编号：%s。调整单已存在，无法反审核。", "ProjTeamOpHelper_3",
									"pmgt-pmas-business", new Object[0]),
							obj.getString("billno")));
					return;
				}
			}
			
			// 项目已存在审核同意的添加团队成员单时，不能反审核
			
			// 根据项目id，查询已审核的添加团队成员单数据
			QFilter filter = new QFilter("project", "=", projectId);
			// This check applies to both bill types: any checked and audited pmas_addtmemberbill
			// for the project blocks the unaudit.
			filter.and("billstatus", "=", StatusEnum.CHECKED.getValue());
			filter.and("auditstatus", "=", AuditStatusEnum.AUDITED.getValue());
			DynamicObjectCollection query = QueryServiceHelper.query("pmas_addtmemberbill", "", new QFilter[] {filter});
			// This check leaves the loop with break instead of return. The effect is the same:
			// checking stops at the first blocked bill.
			if (!query.isEmpty()) {
				e.setCancel(true);
				e.setCancelMessage(String.format(
						ResManager.loadKDString("单据编号：%s。项目已存在审核同意的添加团队成员单，无法反审核。请直接调整团队。", "ProjTeamOpHelper_5",
								"pmgt-pmas-business", new Object[0]),
						obj.getString("billno")));
				// 发现一条这样的数据即可终止校验
				break;
			}
		}
	}
	
	/**
	 * 反审核后团队调整.
	 * 
	 * @param dataEntities 单据数据包
	 */
	public static void doBeginUnAudit(DynamicObject[] dataEntities) {
		// The rows for all bills are gathered in these lists and saved together after the loop.
		List<DynamicObject> teamMembers = new ArrayList<DynamicObject>();
		List<DynamicObject> outTeamMembers = new ArrayList<>();
		List<DynamicObject> proApproveList = new ArrayList<>(10);
		for(DynamicObject obj : dataEntities) {
			// Holds the primary keys of members flagged as in charge for this bill. It stays empty
			// for a new-team bill, so unauditing one clears the approval's manager field.
			List managerIdList = new ArrayList<>();
			
			DynamicObject project = obj.getDynamicObject("project");
			Object projectId = project.getPkValue();
			
			// 新建则清空所有原有团队
			if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
				// Unauditing a new-team bill deletes the project's internal and external current
				// team and rebuilds nothing.
				DeleteServiceHelper.delete("pmas_nowteam", new QFilter[] { new QFilter("project", "=", projectId) });
				DeleteServiceHelper.delete("pmas_outnowteam", new QFilter[] { new QFilter("project", "=", projectId) });
				
			// 调整的话，清空原有团队，按调整单中的当前团队重新保存
			} else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
				// 重新加载调整单对象
				obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "pmas_teamadjust");
			
				// 清除项目原先当前团队
				DeleteServiceHelper.delete("pmas_nowteam", new QFilter[] { new QFilter("project", "=", projectId) });
				// 获取调整单中的当前团队
				DynamicObjectCollection members = obj.getDynamicObjectCollection("nowteamentry");
				// Rebuilds the internal rows from the adjustment's nowteamentry, using its
				// ischargepre flag for the in-charge mark. The delete above removes the project's
				// existing rows before these are saved in the batch.
				for (DynamicObject member : members) {
					// 新生成一条当前团队实体
					DynamicObject nowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
					// 填入项目
					nowteam.set("project", projectId);
					
					DynamicObject memberObj = member.getDynamicObject("member");
					// 填入成员、角色，是否项目经理，电话，备注
					nowteam.set("member", memberObj);
					nowteam.set("role", member.get("role"));
					boolean isChargePre = member.getBoolean("ischargepre");
					nowteam.set("ischarge", isChargePre);
					nowteam.set("telno", member.get("telno"));
					nowteam.set("description", member.get("note"));
					// 组织、财务组织
					nowteam.set("org", member.get("entryorg"));
					nowteam.set("company", member.get("entrycompany"));
					
					// The member's key is collected so the approval's manager list matches the
					// rebuilt team.
					if(isChargePre) {
						managerIdList.add(memberObj.getPkValue());
					}
					
					teamMembers.add(nowteam);
				}
				
				// 清除外部当前团队
				DeleteServiceHelper.delete("pmas_outnowteam", new QFilter[] { new QFilter("project", "=", projectId) });
				// 获取调整单中的外部当前团队
				DynamicObjectCollection outMembers = obj.getDynamicObjectCollection("outnowteamentry");
				// External rows come from outnowteamentry. This path sets the partner and the role
				// object but not the business partner.
				for (DynamicObject outMember : outMembers) {
					// 新生成一条外部当前团队实体
					DynamicObject outNowteam= new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
					// 填入项目
					outNowteam.set("project", projectId);
					// 填入成员、角色，电话，备注
					outNowteam.set("member", outMember.get("outmember"));
					outNowteam.set("role", outMember.get("outrole"));
					outNowteam.set("telno", outMember.get("outtelno"));
					outNowteam.set("description", outMember.get("outnote"));
					// 角色对象、合作伙伴
					outNowteam.set("outpartner", outMember.get("outpartner"));
					outNowteam.set("roleobj", outMember.get("outroleobj"));
					
					outTeamMembers.add(outNowteam);
				}
			}
			
			// 对应项目：单据编号一致或项目相同
			QFilter billFilter = new QFilter("billno", "=", project.get("number"));
			// An approval matches when its bill number equals the project's number or its pro
			// field equals the project id. Only id and promanager are loaded, which is all that
			// setProManagerField and the save need.
			QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
			billFilter.or(proFilter);
			DynamicObject proApprove = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", 
				    "id, promanager"/* 项目经理 */, new QFilter[] { billFilter });
			
			if(proApprove != null) {
				// Replaces the approval's manager list with this bill's in-charge members.
				// Approvals are saved even when that list is empty.
				setProManagerField(proApprove, managerIdList);
				proApproveList.add(proApprove);
			}
		}
		
		// 保存项目立项的项目经理字段
		SaveServiceHelper.save(proApproveList.toArray(new DynamicObject[proApproveList.size()]));
		// 若无当前内部团队数据，勿动
		if (!CollectionUtils.isEmpty(teamMembers)) {
			// 保存当前团队
			SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_nowteam"),
					teamMembers.toArray(new DynamicObject[teamMembers.size()]));
		}
		
		// 若无当前外部团队数据，勿动
		if (!CollectionUtils.isEmpty(outTeamMembers)) {
			// 保存外部当前团队
			SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_outnowteam"),
					outTeamMembers.toArray(new DynamicObject[outTeamMembers.size()]));
		}
	}

	/**
	 * 设置当前项目对应立项等单据的项目经理字段.
	 * @param dataEntity  立项等实体数据包
	 * @param managerList  负责人主键
	 */
	public static void setProManagerField(DynamicObject dataEntity, List managerList) {
        // Rebuilds the multi-select basedata field promanager in place. Each row holds a
        // fbasedataid reference, so every key is loaded from cache as that property's referenced
        // type. The existing rows are cleared first, so the result reflects only managerList.
        MainEntityType mainType = (MainEntityType) dataEntity.getDataEntityType();
        // 字段的“所有属性”
        MulBasedataProp mulBasedataProp = ((MulBasedataProp) mainType.findProperty("promanager"));

        // 获取基础属性的集合属性类型，拿到的就是一个集合属性中每一行的动态object类型
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        // 从一行中获取到对应指定字段的属性, 
        BasedataProp basedataProp = (BasedataProp)subEntityType.getProperties().get("fbasedataid");  
        
        // 获取字段值：拿到的就是多选基础资料的集合字段storage值
        DynamicObjectCollection managerCols = (DynamicObjectCollection)mulBasedataProp.getValue(dataEntity);
        // 这边要先清空旧的行
        managerCols.clear();
               
		// A null or empty list leaves the field with no rows. Duplicate keys produce duplicate
		// rows.
		if (managerList != null) {
			for (Object obj : managerList) {
				DynamicObject newBasedataObj = BusinessDataServiceHelper
						.loadSingleFromCache(obj, basedataProp.getDynamicComplexPropertyType()); 
	
				// Each key becomes one new row. For example, keys [11, 12] give two rows that
				// reference those two records.
				DynamicObject newRow = new DynamicObject(subEntityType);
				// 新增一行数据后，设置新的基础资料
				managerCols.add(newRow);
				basedataProp.setValue(newRow, newBasedataObj); 
			}
		}
	}
	
	/**
	 * 审核同意后团队调整.
	 * @param dataEntities 单据数据包
	 */
	public static void doBeginAudit(DynamicObject[] dataEntities) {
		// Same three lists as the unaudit path, filled for every bill and saved after the loop.
		List<DynamicObject> teamMembers = new ArrayList<DynamicObject>();
		List<DynamicObject> outTeamMembers = new ArrayList<>();
		List<DynamicObject> proApproveList = new ArrayList<>(10);
		for (DynamicObject obj : dataEntities) {
			List managerIdList = new ArrayList<>();
			
			DynamicObject project = obj.getDynamicObject("project");
			Object projectId = project.getPkValue();
			// 若选择新建，根据团队成员构建
			if (BillTypeEnum.NEW.getValue().equals(obj.getString("type"))) {
				// 获取项目的团队
				DynamicObjectCollection members = obj.getDynamicObjectCollection("teamentry");
				// A new-team bill only adds rows, built from teamentry with the ischarge flag. No
				// existing team rows for the project are deleted on this path.
				for (DynamicObject member : members) {
					// 新生成一条当前团队实体
					DynamicObject nowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
					// 填入项目
					nowteam.set("project", projectId);
					
					DynamicObject memberObj = member.getDynamicObject("member");
					// 填入成员、角色，是否项目经理，电话，备注
					nowteam.set("member", memberObj);
					nowteam.set("role", member.get("role"));
					nowteam.set("telno", member.get("telno"));
					boolean isCharge = member.getBoolean("ischarge");
					nowteam.set("ischarge", isCharge);
					nowteam.set("description", member.get("note"));
					
					if(isCharge) {
						managerIdList.add(memberObj.getPkValue());
					}
					
					teamMembers.add(nowteam);
				}
				
				// 获取外部团队
				DynamicObjectCollection outMembers = obj.getDynamicObjectCollection("outerteamentry");
				// External rows come from outerteamentry. Unlike the unaudit path, this one also
				// copies outbizpartner into the outbizparter field.
				for (DynamicObject outMember : outMembers) {
					// 新生成一条外部当前团队实体
					DynamicObject outNowteam= new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
					// 填入项目
					outNowteam.set("project", projectId);
					// 成员、角色、电话、备注
					outNowteam.set("member", outMember.get("outerteamuser"));
					outNowteam.set("role", outMember.get("outteamrole"));
					outNowteam.set("telno", outMember.get("outerteamtelno"));
					outNowteam.set("description", outMember.get("outerteamdescription"));
					// 角色对象、合作伙伴、外部合作单位
					outNowteam.set("outpartner", outMember.get("outpartner"));
					outNowteam.set("roleobj", outMember.get("outroleobj"));
					outNowteam.set("outbizparter", outMember.get("outbizpartner"));
					
					outTeamMembers.add(outNowteam);
				}
					
			} else if (BillTypeEnum.ADJUST.getValue().equals(obj.getString("type"))) {
				// 重新加载调整单对象
				obj = BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "pmas_teamadjust");
				
				// 清除项目原先当前团队
				DeleteServiceHelper.delete("pmas_nowteam", new QFilter[] { new QFilter("project", "=", projectId) });
				// 获取项目对应最新的团队
				DynamicObjectCollection members = obj.getDynamicObjectCollection("chdteamentry");
				// Auditing an adjustment replaces the team with its after-change chdteamentry
				// rows. The unaudit path restores nowteamentry instead.
				for (DynamicObject member : members) {
					// 新生成一条当前团队实体
					DynamicObject nowteam = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_nowteam"));
					// 填入项目
					nowteam.set("project", projectId);
					
					// The member is read as an object so its key can be collected when ischargechd
					// marks the member as in charge.
					DynamicObject chdMemberObj = member.getDynamicObject("chdmember");
					// 填入成员、角色，是否项目经理，电话，备注
					nowteam.set("member", member.get("chdmember"));
					nowteam.set("role", member.get("chdrole"));
					nowteam.set("telno", member.get("chdtelno"));
					boolean ischargechd = member.getBoolean("ischargechd");
					nowteam.set("ischarge", ischargechd);
					nowteam.set("description", member.get("chdnote"));
					
					if(ischargechd) {
						managerIdList.add(chdMemberObj.getPkValue());
					}
					
					teamMembers.add(nowteam);
				}
				
                // 清除外部当前团队
				DeleteServiceHelper.delete("pmas_outnowteam", new QFilter[] { new QFilter("project", "=", projectId) });
				// 获取调整后的外部团队
				DynamicObjectCollection outmembers = obj.getDynamicObjectCollection("outchdteamentry");
				// The external team is rebuilt from the outchd entries, including the partner, the
				// role object and the business partner.
				for (DynamicObject outmember : outmembers) {
					// 新生成一条外部当前团队实体
					DynamicObject outnowteam= new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_outnowteam"));
					// 填入项目
					outnowteam.set("project", projectId);
					// 填入成员、角色，电话，备注
					outnowteam.set("member", outmember.get("outchdmember"));
					outnowteam.set("role", outmember.get("outchdrole"));
					outnowteam.set("telno", outmember.get("outchdtelno"));
					outnowteam.set("description", outmember.get("outchdnote"));
		            // 角色对象、合作伙伴、外部合作单位
					outnowteam.set("outpartner", outmember.get("outchdpartner"));
					outnowteam.set("roleobj", outmember.get("outchdroleobj"));
					outnowteam.set("outbizparter", outmember.get("outchdbizpartner"));
					
					outTeamMembers.add(outnowteam);
				}
			}
			
			// 对应项目：单据编号一致或项目相同
			QFilter billFilter = new QFilter("billno", "=", project.get("number"));
			// The approval is matched the same way as in the unaudit path: by equal bill number or
			// by the pro field.
			QFilter proFilter = new QFilter("pro", "=", project.getPkValue());
			billFilter.or(proFilter);
			DynamicObject proApprove = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", 
				    "id, promanager"/* 项目经理 */, new QFilter[] { billFilter });
			
			// Unlike the unaudit path, the team saves that follow run even when the collected
			// lists are empty.
			if(proApprove != null) {
				setProManagerField(proApprove, managerIdList);
				proApproveList.add(proApprove);
			}
		}

		// 保存项目立项更新在团队成员审核后的项目经理字段
		SaveServiceHelper.save(proApproveList.toArray(new DynamicObject[proApproveList.size()]));
		
		// 保存当前团队
		SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_nowteam"),
				teamMembers.toArray(new DynamicObject[teamMembers.size()]));
		// 保存外部当前团队
		SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("pmas_outnowteam"),
				outTeamMembers.toArray(new DynamicObject[outTeamMembers.size()]));
	}
}
