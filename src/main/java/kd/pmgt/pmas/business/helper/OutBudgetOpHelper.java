/*
 * Helpers for the budget ledger records ("pmco_budgetrecord") that follow an outside budget bill
 * ("pmas_outbudget") through its operations. setBudgetRecordFieldValue copies a bill and its
 * "realbudgetentry" rows onto a ledger record. doUnsubmit returns occupied amounts through
 * BudgetCtrlHelper, resets the ledger record and may roll the project stage back. On the occupy
 * path it first calls getLastBillObj to find the earlier bill whose occupation is taken again.
 * Ledger records are always found by "relatebillid", the bill's primary key as a string.
 * generateAdjustForm works on a clone, filters out child rows and merges rows by budget item
 * before calling the adjust interface.
 */
package kd.pmgt.pmas.business.helper;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.MajorTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

public class OutBudgetOpHelper {

	/**
	 * Field key of the control mode on both the bill and the ledger record; its value picks
	 * between the not-control, control-and-occupy and control-and-adjust paths below.
	 */
	public final static String BUDGET_CONTROL_MODE = "budgetcontrolmode";

	public final static String PROJECT_COST_CONTROL = "projectcostcontrol";

	/**
	 * Key of the entry collection that is copied row by row from the bill into the ledger record.
	 */
	public final static String REALBUDGETENTRY = "realbudgetentry";

	/**
	 * Entity name of the outside budget bill, used both for queries and as the ledger record's
	 * "billsource".
	 */
	public final static String OUTBUDGET_FORMID = "pmas_outbudget";
	private static final Log logger = LogFactory.getLog(OutBudgetOpHelper.class);

	/**
	 * Fills budgetRecord from dataEntity; isExistRecord set to true keeps the record's existing
	 * createtime, while modifytime is always refreshed. Existing ledger rows are cleared and
	 * rebuilt, so calling this again never leaves duplicate rows.
	 */
	public static void setBudgetRecordFieldValue(DynamicObject dataEntity, DynamicObject budgetRecord,
			boolean isExistRecord) {
		String budgetControlMode = dataEntity.getString("budgetcontrolmode");
		budgetRecord.set("billno", dataEntity.get("billno"));
		budgetRecord.set("billstatus", StatusEnum.UNCHECKED.getValue());
		budgetRecord.set("org", dataEntity.get("org"));
		budgetRecord.set("year", dataEntity.getDate("year"));
		budgetRecord.set("billsource", OUTBUDGET_FORMID);
		Long pk = (Long) dataEntity.getPkValue();
		// A zero key leaves relatebillid as it was, so the record cannot yet be found by the
		// relatebillid lookups in the other methods.
		if (pk.longValue() != 0) {
			budgetRecord.set("relatebillid", pk.toString());
		}
		budgetRecord.set("budgetstage", dataEntity.get("budgetstage"));
		budgetRecord.set("totalamount", dataEntity.get("totalamount"));
		budgetRecord.set("group", dataEntity.get("group"));
		budgetRecord.set("currency", dataEntity.get("currency"));
		budgetRecord.set("projectapplydate", dataEntity.get("projectapplydate"));
		budgetRecord.set("project", dataEntity.get("project"));
		budgetRecord.set("budgetcontrolmode", budgetControlMode);
		budgetRecord.set("projectcostcontrol", dataEntity.get(PROJECT_COST_CONTROL));
		if (!isExistRecord) {
			budgetRecord.set("createtime", new Date());
		}
		budgetRecord.set("modifytime", new Date());
		DynamicObjectCollection realBudgetEntryCol = dataEntity.getDynamicObjectCollection(REALBUDGETENTRY);
		// 传入预算控制信息分录
		DynamicObjectCollection outBudgetControlInfoEntry = budgetRecord
				.getDynamicObjectCollection(REALBUDGETENTRY);
		// The row type is taken from the target collection because new rows must match the ledger
		// entry schema, not the bill's.
		DynamicObjectType type = outBudgetControlInfoEntry.getDynamicObjectType();
		outBudgetControlInfoEntry.clear();
		BigDecimal realdifferenceamt;
		for (DynamicObject realBudgetEntry : realBudgetEntryCol) {
			DynamicObject outBudgetControlInfo = new DynamicObject(type);
			outBudgetControlInfo.set("seq", realBudgetEntry.get("seq"));
			outBudgetControlInfo.set("realprobudgetname", realBudgetEntry.get("realprobudgetname"));
			outBudgetControlInfo.set("realbudgetitem", realBudgetEntry.get("realbudgetitem"));
			outBudgetControlInfo.set("realundertakeorg", realBudgetEntry.get("realundertakeorg"));
			outBudgetControlInfo.set("realundertakeperiod", realBudgetEntry.get("realundertakeperiod"));
			outBudgetControlInfo.set("realproname", realBudgetEntry.get("realproname"));
			outBudgetControlInfo.set("realpronumber", realBudgetEntry.get("realpronumber"));
			outBudgetControlInfo.set("realproid", realBudgetEntry.get("realproid"));
			// Occupy mode keeps before, undertaken and difference amounts; a zero difference is
			// derived from the others, e.g. undertaken 150 and before 100 give 50.
			if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
				outBudgetControlInfo.set("realbeforeamt", realBudgetEntry.get("realbeforeamt"));
				outBudgetControlInfo.set("realundertakeamt", realBudgetEntry.get("realundertakeamt"));
				realdifferenceamt = realBudgetEntry.getBigDecimal("realdifferenceamt");
				if (realdifferenceamt.compareTo(BigDecimal.ZERO) == 0) {
					realdifferenceamt = realBudgetEntry.getBigDecimal("realundertakeamt")
							.subtract(realBudgetEntry.getBigDecimal("realbeforeamt"));
				}
				outBudgetControlInfo.set("realdifferenceamt", realdifferenceamt);
			} else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
				// Adjust mode stores only a change amount, into realundertakeamt. A positive
				// difference such as 25 is kept as 25. Any other difference counts as zero and is
				// then recomputed, e.g. undertaken 130 minus before 100 gives 30.
				realdifferenceamt = realBudgetEntry.getBigDecimal("realdifferenceamt")
						.compareTo(BigDecimal.ZERO) > 0 ? realBudgetEntry.getBigDecimal("realdifferenceamt")
								: BigDecimal.ZERO;
				if (realdifferenceamt.compareTo(BigDecimal.ZERO) == 0) {
					realdifferenceamt = realBudgetEntry.getBigDecimal("realundertakeamt")
							.subtract(realBudgetEntry.getBigDecimal("realbeforeamt"));
				}
				outBudgetControlInfo.set("realundertakeamt", realdifferenceamt);

			}
			outBudgetControlInfoEntry.add(outBudgetControlInfo);
		}
	}

	/**
	 * Runs per bill on unsubmit: first reverses the ledger side of the budget control, then checks
	 * whether the project stage must go back.
	 */
	public static void doUnsubmit(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			String budgetControlMode = obj.getString("budgetcontrolmode");
			String splitType = obj.getString("splittype");
			// Total-amount split bills skip the ledger reversal entirely but still reach the stage
			// check below.
			if (!SplitTypeEnum.TOTALAMTSPLIT.getValue().equals(splitType)) {
				if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
					DynamicObject project = obj.getDynamicObject("project");
					QFilter proFilter = new QFilter("project", "=", project.getPkValue());
					QFilter validFilter = new QFilter("isvalid", "=", "1");
					QFilter outFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
					// Latest valid outside bill of the project by year, limited to one row; if
					// none is found, occupy mode does nothing for this bill.
					DynamicObject[] lastBillObjs = QueryDataServiceUtils.loadDyn(OUTBUDGET_FORMID, "id,year",
							new QFilter[] { proFilter, validFilter, outFilter }, "year desc", 1);
					if (lastBillObjs.length > 0) {
						DynamicObject lastBillObj = lastBillObjs[0];
						Date preBudgetDate = lastBillObj.getDate("year");
						Date budgetDate = obj.getDate("year");
						// Years are compared in the server's default time zone.
						int curYear = budgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
						int preYear = preBudgetDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().getYear();
						// A different year means only this bill's own occupation is returned. In
						// the same year the earlier bill's occupation is returned to it as well.
						if (preYear != curYear) {
							// 归还当前年度金额
							OutBudgetOpHelper.returnOccupyChangeAmount(obj, "unsubmit");
							OutBudgetOpHelper.updateBudgetRecordField(obj, null, "unsubmit");
						} else {
							// Looked up again so the earlier bill may also be an amount-modify or
							// project-approval bill when fewer than two checked bills exist.
							lastBillObj = OutBudgetOpHelper.getLastBillObj(project, "unsubmit");
							OutBudgetOpHelper.returnOccupyAmount(obj, lastBillObj, "unsubmit");
							OutBudgetOpHelper.updateBudgetRecordField(obj, lastBillObj, "unsubmit");

						}
					}
				} else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
					OutBudgetOpHelper.returnOccupyChangeAmount(obj, "unsubmit");
					OutBudgetOpHelper.updateBudgetRecordField(obj, null, "unsubmit");

				}
			}

			// The stage rollback applies only to a first-version bill (version exactly 1.0) in the
			// PREINSTALL_2 budget stage.
			BigDecimal version = obj.getBigDecimal("version");
			DynamicObject budgetstage = obj.getDynamicObject("budgetstage");
			DynamicObject project = obj.getDynamicObject("project");
			if (budgetstage != null && (BigDecimal.valueOf(1.0).compareTo(version) == 0) && (StringUtils
					.equals(budgetstage.getString("number"), BudgetStageEnum.PREINSTALL_2.getValue()))) {

				boolean exist = false;
				QFilter proFilter = new QFilter("project", "=", project.getPkValue());
				String appFields = "assigner,projectstatus,number,name,status,creator,modifier,enable,createtime,modifytime,"
						+ "masterid,longnumber,level,fullname,isleaf, parent, controllevel, majortype, tasktype, achievementnode, pretask, logical, relativeduration, absoluteduration, "
						+ "planstarttime, planendtime, aimfinishtime, comptimedeviation, responsibleperson, responsibledept, cooperationperson, cooperationdept, "
						+ "comment, realendtime, resultdoc, prechangetask, version, realtimedeviation, belongplantype, sourcetask, completionstatus, "
						+ "percent, sharer, project, relationtask, islatest, taskseq, planid, riskcolor, "
						+ "responsiblepost, associatepost, templatetask, tasksource, expecttime, multicooperationperson, multicooperationdept, completedescription,taskresultdocentry,billstatus,meettask";
				// Loads all tasks of the project so that only feasibility-study tasks are checked
				// for reports below.
				DynamicObject[] proTask = QueryDataServiceUtils.loadDyn("pmpm_task", appFields, new QFilter[] { proFilter });
				if (proTask != null && proTask.length > 0) {
					for (DynamicObject task : proTask) {
						DynamicObject majortype = task.getDynamicObject("majortype");
						if (StringUtils.equals(majortype.getString("number"),
								MajorTypeEnum.FEASIBILITYSTUDY_S.getValue())) {
							QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
							statusFilter.or(new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue()));
							QFilter taskFilter = new QFilter("task", "=", task.getPkValue());
							String fields = "id,billno,billstatus,persontype,creator,modifier,auditor,auditdate,modifytime,createtime,"
									+ "chengguoentity.id,chengguoentity.attachmentfield,chengguoentity.resultname,chengguoentity.desc,chengguoentity.force,chengguoentity.resultid,chengguoentity.frequency,"
									+ "iscomplete,completetime,tips,reportdesc,huibaojlentity.id,huibaojlentity.completeprocess,huibaojlentity.resultdate,huibaojlentity.reportperson,"
									+ "huibaojlentity.completedesc,huibaojlentity.taskreport,huibaojlentity.historytask,huibaojlentity.resultstatus,task,percent,huibaoperson";

							DynamicObject[] taskReport = QueryDataServiceUtils.loadReadOnly("pmpm_taskreport", fields,
									new QFilter[] { statusFilter, taskFilter });
							// One checked or unchecked report on any feasibility-study task is
							// enough to keep the project's current stage, so the loop stops early.
							if (taskReport != null && taskReport.length > 0) {
								exist = true;
								break;
							}
						}
					}
				}
				if (!exist) {
					StageStatusHelper.changeStatus(project, ProjectStageEnum.FEASIBILITYSTUDYSTAGE_S, null);
				}
			}
		}

	}

	/**
	 * Returns the amount occupied by curObj's ledger record. When no record carries this bill's
	 * key, nothing is called.
	 */
	public static void returnOccupyChangeAmount(DynamicObject curObj, String curOperate) {
		String billNo = curObj.getString("billno");
		try {
			// The message carries the bill number, the operation passed in and the fixed return
			// operation "unsubmitoccupy", matching the operation passed to returnBudget.
			String msg1 = String
					.format(ResManager.loadKDString(
							"支出预算编制单“%1$s”“%2$s”操作，调用企业绩效云“预算返还接口（BgControlService.returnBudget）”，返还操作：%3$s。",
							"OutBudgetOpHelper_0", "pmgt-pmas-business", new Object[0]), billNo, curOperate,
							"unsubmitoccupy");
			// 再次去调用预算返还接口
			QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
			DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno",
					new QFilter[] { qFilter });
			if (newBudgetRecord != null) {
				BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord",
						"unsubmitoccupy", msg1);
			}
		} catch (Exception e) {
			// Every failure, including one raised by returnBudget, is logged and rethrown as
			// KDBizException holding only e.toString(), so callers see a single exception type.
			logger.error(e);
			throw new KDBizException(e.toString());
		}

	}

	/**
	 * Sets the status and valid flag of dataEntity's ledger record for "audit" or "unsubmit"; any
	 * other operation changes nothing. lastBillObj is read only on the occupy-mode audit path.
	 */
	public static void updateBudgetRecordField(DynamicObject dataEntity, DynamicObject lastBillObj, String operate) {
		QFilter qFilter = new QFilter("relatebillid", "=", dataEntity.getPkValue().toString());
		DynamicObject curBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
				"billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, "
						+ "relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, "
						+ "projectcostcontrol, isvalid, description,year",
				new QFilter[] { qFilter });
		String budgetControlMode = dataEntity.getString("budgetcontrolmode");
		if (curBudgetRecord == null) {
			return;
		}
		if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.NOTCONTROL.getValue())) {
			// 不受控模式下没有预算台账
			return;
		}

		else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
			// In occupy mode, audit without an earlier bill changes nothing, not even the current
			// record.
			if (StringUtils.equals(operate, "audit") && (lastBillObj != null)) {
				curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
				curBudgetRecord.set("isvalid", Boolean.TRUE);
				curBudgetRecord.set("modifytime", new Date());
				curBudgetRecord.set("auditdate", new Date());
				SaveServiceHelper.save(new DynamicObject[] { curBudgetRecord });
				// 上一张单的预算台账
				qFilter = new QFilter("relatebillid", "=", lastBillObj.getPkValue().toString());
				DynamicObject lastBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
						"billno, billstatus, creator, auditor, org, auditdate, createtime, modifytime, modifier, project, "
								+ "relatebillid, billsource, budgetstage, totalamount, group, currency, projectapplydate, budgetcontrolmode, "
								+ "projectcostcontrol, isvalid, description,year",
						new QFilter[] { qFilter });
				// The earlier record loses isvalid only when it falls in the same year as the
				// current one, so one valid record per project and year remains. It is saved in
				// both cases.
				if (lastBudgetRecord != null) {
					// 年度对不上的情况下不需要修改
					int curRecordYear = curBudgetRecord.getDate("year").toInstant().atZone(ZoneId.systemDefault())
							.toLocalDate().getYear();
					int lastRecordYear = lastBudgetRecord.getDate("year").toInstant().atZone(ZoneId.systemDefault())
							.toLocalDate().getYear();
					if (curRecordYear == lastRecordYear) {
						lastBudgetRecord.set("isvalid", Boolean.FALSE);
					}
					SaveServiceHelper.save(new DynamicObject[] { lastBudgetRecord });
				}
			} else if (StringUtils.equals(operate, "unsubmit")) {
				// Unsubmit puts the record back to temporary-save and invalid, in every control
				// mode except not-controlled.
				curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
				curBudgetRecord.set("isvalid", Boolean.FALSE);
				curBudgetRecord.set("modifytime", new Date());
				SaveServiceHelper.save(new DynamicObject[] { curBudgetRecord });
			}
		} else {
			// Adjust mode and any other mode audit and unsubmit the record with no link to an
			// earlier bill.
			if (StringUtils.equals(operate, "audit")) {
				curBudgetRecord.set("billstatus", StatusEnum.CHECKED.getValue());
				curBudgetRecord.set("isvalid", Boolean.TRUE);
				curBudgetRecord.set("modifytime", new Date());
				curBudgetRecord.set("auditdate", new Date());
				SaveServiceHelper.save(new DynamicObject[] { curBudgetRecord });
			} else if (StringUtils.equals(operate, "unsubmit")) {
				curBudgetRecord.set("billstatus", StatusEnum.TEMPSAVE.getValue());
				curBudgetRecord.set("isvalid", Boolean.FALSE);
				curBudgetRecord.set("modifytime", new Date());
				SaveServiceHelper.save(new DynamicObject[] { curBudgetRecord });
			}
		}

	}

	/**
	 * Finds the bill whose ledger record precedes the current one. The result may be an outside
	 * budget bill, an approved amount-modify bill or a project approval; callers use only its
	 * primary key. May return null.
	 */
	public static DynamicObject getLastBillObj(DynamicObject project, String operationKey) {
		DynamicObject[] proBudgets;
		QFilter proFilter = new QFilter("project", "=", project.getPkValue());
		QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.UNCHECKED.getValue());
		QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
		// On submit, any submitted but unaudited outside bill of the project blocks the operation
		// with its bill number in the message.
		if (StringUtils.equals("submit", operationKey)) {
			// 提交时，判断是否存在已提交未审核的记录
			proBudgets = QueryDataServiceUtils.loadDyn(OUTBUDGET_FORMID, "id, billno",
					new QFilter[] { proFilter, statusFilter, sourceTypeFilter });
			if (proBudgets.length > 0) {
				DynamicObject proBudget = proBudgets[0];
				throw new KDBizException(String.format(ResManager.loadKDString("请先审核通过已提交状态的支出预算单据“%s”，再提交。",
						"OutBudgetOpHelper_1", "pmgt-pmas-business", new Object[0]), proBudget.getString("billno")));
			}

		}
		// 查询已审核通过的记录
		statusFilter = new QFilter("billstatus", "=", "C");
		proBudgets = QueryDataServiceUtils.loadDyn(OUTBUDGET_FORMID, "id",
				new QFilter[] { proFilter, statusFilter, sourceTypeFilter });
		// With at most one checked outside bill, this is the project's first one. The reference
		// then becomes the most recently audited amount-modify bill, or else the project approval
		// found through field "pro".
		if (proBudgets.length <= 1) {
			// 第一张已审核的外部预算单
			QFilter modifyStatusFilter = new QFilter("billstatus", "=", "C");
			QFilter modifyProFilter = new QFilter("project", "=", project.getPkValue());
			DynamicObject[] modifyBills = QueryDataServiceUtils.loadDyn("pmas_approval_amtmodify", "id",
					new QFilter[] { modifyStatusFilter, modifyProFilter }, "auditdate desc");
			if (modifyBills.length > 0) {
				return modifyBills[0];
			}
			proFilter = new QFilter("pro", "=", project.getPkValue());
			return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id,projectapplydate",
					new QFilter[] { proFilter });

		}
		// Otherwise the latest valid outside bill by year is taken, one row only.
		QFilter validFilter = new QFilter("isvalid", "=", "1");
		DynamicObject[] lastBillObj = QueryDataServiceUtils.loadDyn(OUTBUDGET_FORMID, "id,year",
				new QFilter[] { proFilter, validFilter, sourceTypeFilter }, "year desc", 1);
		if (lastBillObj.length > 0) {
			return lastBillObj[0];
		}

		return null;
	}

	/**
	 * Returns the occupation of curObj's ledger record, then, if lastObj has a ledger record,
	 * requests "submitoccupy" for that record again. The return always runs before the request.
	 */
	public static void returnOccupyAmount(DynamicObject curObj, DynamicObject lastObj, String curOperate) {
		String billNo = curObj.getString("billno");
		// Declared outside the try so the catch block can name the earlier bill when the request
		// step fails.
		DynamicObject lastBudgetRecord = null;
		try {
			String msg1 = String
					.format(ResManager.loadKDString(
							"支出预算编制单“%1$s”“%2$s”操作，调用企业绩效云“预算返还接口（BgControlService.returnBudget）”，返还操作：%3$s。",
							"OutBudgetOpHelper_0", "pmgt-pmas-business", new Object[0]), billNo, curOperate,
							"unsubmitoccupy");
			// 再次去调用预算返还接口
			QFilter qFilter = new QFilter("relatebillid", "=", curObj.getPkValue().toString());
			DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno",
					new QFilter[] { qFilter });
			BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord",
					"unsubmitoccupy", msg1);

			if (lastObj != null) {
				// 对上一张单调用占用接口
				qFilter = new QFilter("relatebillid", "=", lastObj.getPkValue().toString());
				lastBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno",
						new QFilter[] { qFilter });

				if (lastBudgetRecord != null) {
					String lastBillNo = lastBudgetRecord.getString("billno");
					String msg2 = String
							.format(ResManager.loadKDString(
									"支出预算编制单“%1$s”“%2$s”操作，对上一张单“%3$s”调用企业绩效云“预算扣减接口（BgControlService.requestBudget）”，占用操作：%4$s。",
									"OutBudgetOpHelper_2", "pmgt-pmas-business", new Object[0]), billNo, curOperate,
									lastBillNo, "submitoccupy");
					BudgetCtrlHelper.requestBudget(lastBudgetRecord, "pmco_budgetrecord",
							"submitoccupy", true, msg2);

				}
			}
		} catch (Exception e) {
			// The extra log line naming the earlier bill is written only if its record had already
			// been loaded. The exception is then logged and rethrown like in
			// returnOccupyChangeAmount.
			if (lastBudgetRecord != null) {
				String lastBillNo = lastBudgetRecord.getString("billno");
				String msg3 = String
						.format(ResManager.loadKDString(
								"支出预算编制单“%1$s”“%2$s”操作，对上一张单“%3$s”调用企业绩效云“预算扣减接口（BgControlService.requestBudget）”，占用操作发生异常：%4$s。",
								"OutBudgetOpHelper_3", "pmgt-pmas-business", new Object[0]), billNo, curOperate,
								lastBillNo, "submitoccupy");
				logger.error(msg3);
			}
			logger.error(e);
			throw new KDBizException(e.toString());
		}
	}

	/**
	 * 生成预算调整申请单，并调用预算调整接口
	 * 
	 * @param dataEntity
	 */
	public static void generateAdjustForm(DynamicObject dataEntity, BudgetCtrlEnum type) {
		// 克隆，防止修改原数据
		CloneUtils cloneUtils = new CloneUtils(false, false);
		// Every later step removes, merges and sums rows, so they all work on this clone and leave
		// dataEntity itself untouched.
		DynamicObject obj = (DynamicObject) cloneUtils.clone(dataEntity);

		// 1.过滤出独立预算项
		filterOutBudgetEntry(obj);

		// 2.合并预算项相同的预算
		// 判断本项目是否存在外部预算, 确定使用预算金额还是差异金额
		String changeAmountProp = getAdjustMoneyProp(obj);
		// 合并预算项相同的预算
		mergeBudgetItem(obj, changeAmountProp);

		// 3.调用接口
		BudgetCtrlHelper.invokeAdjustInterface(obj, type);
	}

	/**
	 * 合并预算项相同的预算，调整金额取合并预算项相同的预算调整金额之和
	 * 
	 * @param dataEntity
	 */
	@Deprecated
	public static void mergeBudgetItem(DynamicObject dataEntity, String changeAmountProp) {
		// Rows are keyed by their budget item object. HashMap accepts a null key, so all rows
		// without a budget item merge into one.
		DynamicObjectCollection outBudgetEntries = dataEntity.getDynamicObjectCollection("treeentryentity");

		Map<Object, DynamicObject> budgetItemMap = new HashMap<>(outBudgetEntries.size());
		for (DynamicObject item : outBudgetEntries) {
			Object budgetItemKey = item.getDynamicObject("budgetitem");
			DynamicObject budgetItem = budgetItemMap.get(budgetItemKey);
			// A later row with the same item takes the running sum and replaces the earlier row,
			// so only the last row per item survives. E.g. A 100, B 50, A -100 leaves A 0 and B
			// 50.
			if (budgetItem != null) {
				BigDecimal amount = budgetItem.getBigDecimal(changeAmountProp)
						.add(item.getBigDecimal(changeAmountProp));
				item.set(changeAmountProp, amount);
			}

			budgetItemMap.put(budgetItemKey, item);
		}

		if (!budgetItemMap.isEmpty()) {
			// Rows are rebuilt from the map, in HashMap iteration order, not the original order.
			// Rows with a zero or null amount are dropped, so in the example only B 50 remains.
			outBudgetEntries.clear();

			for (Map.Entry<Object, DynamicObject> entry : budgetItemMap.entrySet()) {
				DynamicObject budgetItem = entry.getValue();
				BigDecimal changeAmount = budgetItem.getBigDecimal(changeAmountProp);

				if (changeAmount != null && changeAmount.compareTo(BigDecimal.ZERO) != 0) {
					outBudgetEntries.add(budgetItem);
				}
			}
		}
	}

	/**
	 * 根据项目的状态判断是否存在外部预算, 确定使用预算金额还是差异金额
	 * 
	 * @param dataEntity
	 * @return
	 */
	@Deprecated
	public static String getAdjustMoneyProp(DynamicObject dataEntity) {
		// "ADJUST" bills use vichangeamount. Other bills use budgetamount when the project has no
		// valid outside budget yet, and sichangeamount when it has one.
		DynamicObject project = dataEntity.getDynamicObject("project");
		String type = dataEntity.getString("type");
		String changeAmountProp;
		if (StringUtils.equals(type, "ADJUST")) {
			changeAmountProp = "vichangeamount";
		} else {
			boolean isExistedProBudgets = isExistBudgetCurProject(project);
			if (!isExistedProBudgets) {
				// 不存在外部预算
				changeAmountProp = "budgetamount";
			} else {
				// 存在外部预算
				changeAmountProp = "sichangeamount";
			}
		}
		return changeAmountProp;
	}

	/**
	 * Only forwards to generateAdjustForm with SUBMIT; queryBalance is not read.
	 */
	public static void validateBudgetBalance(DynamicObject dataEntity, String queryBalance) {

		generateAdjustForm(dataEntity, BudgetCtrlEnum.SUBMIT);

	}

	/**
	 * True when the project has at least one valid "pmas_budget" row of the outside source type;
	 * the query stops after one row.
	 */
	public static boolean isExistBudgetCurProject(DynamicObject project) {
		QFilter proFilter = new QFilter("project", "=", project.getPkValue());
		QFilter typeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
		QFilter validFilter = new QFilter("isvalid", "=", "1");
		DynamicObject[] existedProBudgets = QueryDataServiceUtils.loadDyn("pmas_budget", "id",
				new QFilter[] { proFilter, typeFilter, validFilter }, "budgetstage.seqno", 1);
		if (existedProBudgets != null && existedProBudgets.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 过滤出独立预算项
	 * 
	 * @param outBudgetEntryCol
	 */
	public static void filterOutBudgetEntry(DynamicObjectCollection outBudgetEntryCol) {
		// Rows to remove are gathered first and removed after the loop, because removing rows
		// while iterating over the same collection would disturb the iteration.
		DynamicObjectCollection removeEntries = new DynamicObjectCollection();
		for (DynamicObject item : outBudgetEntryCol) {
			// A nonzero pid marks a child row. E.g. rows with pid 0, 7 and 0 keep the two
			// top-level rows.
			if (item.getLong("pid") != 0) {
				removeEntries.add(item);
			}
		}
		if (!removeEntries.isEmpty()) {
			outBudgetEntryCol.removeAll(removeEntries);
		}
	}

	/**
	 * 过滤出独立预算项
	 * 
	 * @param dataEntity
	 */
	@Deprecated
	public static void filterOutBudgetEntry(DynamicObject dataEntity) {
		// Same rule as the collection overload, applied to the entity's "treeentryentity" rows in
		// place.
		DynamicObjectCollection outBudgetEntries = dataEntity.getDynamicObjectCollection("treeentryentity");
		DynamicObjectCollection removeEntries = new DynamicObjectCollection();
		for (DynamicObject item : outBudgetEntries) {
			if (item.getLong("pid") != 0) {
				removeEntries.add(item);
			}
		}
		if (!removeEntries.isEmpty()) {
			outBudgetEntries.removeAll(removeEntries);
		}
	}

}
