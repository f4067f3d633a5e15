/*
 * Supports plan summary bills and the plan edit bills they aggregate. Audit and unaudit of a
 * summary move the status of lower-org summaries, adjust done/undone counters on the higher-org
 * summary, and, for a top-level summary only, write amounts back to edit bills while keeping a
 * change-history snapshot to restore on unaudit. Edit-bill audit, unaudit, discard and restore
 * adjust the counters of their summary bill. Amount field name lists and a ceiling check guard the
 * amount columns.
 */
package kd.tmc.ifp.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.common.enums.EditStatusEnum;
import kd.tmc.ifp.common.enums.SourceTypeEnum;
import kd.tmc.ifp.common.enums.SumStatusEnum;
import kd.tmc.ifp.common.helper.PlanEditCommonHelper;

public class PlanSumHelper {
    /**
     * Ceiling of 10^13 that isAmtBiggerThanMax compares entry amounts against.
     */
    public static final BigDecimal AMOUNT_DBMAX = BigDecimal.valueOf(Math.pow(10, 13));


    /**
     * Returns 28 names: amt_i and chgamt_i for months 1 to 13 in pairs, then the two totals.
     */
    public static List<String> getPlanEditAmtProps() {
        List<String> amtProps = new ArrayList<>(32);
        for (int i = 1; i <= 13; i++) {
            amtProps.add("amt_" + i);
            amtProps.add("chgamt_" + i);
        }

        amtProps.add("amttotal");
        amtProps.add("chgamttotal");
        return amtProps;
    }

    /**
     * Each name is "audit" plus the matching edit name, e.g. amt_3 → auditamt_3;
     * dealHistoryVersionByAudit builds the source field this way.
     */
    public static List<String> getPlanSumAmtProps() {
        List<String> amtProps = new ArrayList<>(32);
        for (int i = 1; i <= 13; i++) {
            amtProps.add("auditamt_" + i);
            amtProps.add("auditchgamt_" + i);
        }

        amtProps.add("auditamttotal");
        amtProps.add("auditchgamttotal");
        return amtProps;
    }

    /**
     * 处理下级汇总单业务状态
     * 审核(true): SUPERSUMING --> SUMED
     * 反审核(false): SUMED --> SUPERSUMING
     */
    public static void updateLowerOrg(DynamicObject currentBill, boolean isAudit) {
        // Lower summaries are the audited ones whose parentorg is this bill's company, for the
        // same template.
        long currentOrg = currentBill.getLong("company.id");
        QFilter qFilter = new QFilter("parentorg", "=", currentOrg);
        qFilter.and("plantpl", "=", currentBill.getLong("plantpl.id"));
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 防跨期影响
        qFilter.and("thisenddate", "=", currentBill.getDate("thisenddate"));
        // The current bill is excluded so its own status is never flipped.
        qFilter.and("id", "!=", currentBill.getPkValue());
        if (isAudit) {
            qFilter.and("bizstatus", "=", SumStatusEnum.SUPERSUMING.getValue());
        } else {
            qFilter.and("bizstatus", "=", SumStatusEnum.SUMED.getValue());
        }

        DynamicObject[] lowerBills = TmcDataServiceHelper.load("ifp_plansum", "bizstatus", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(lowerBills)) {
            return;
        }

        String updateStatus = isAudit ? SumStatusEnum.SUMED.getValue() : SumStatusEnum.SUPERSUMING.getValue();
        for (DynamicObject lowerBill : lowerBills) {
            lowerBill.set("bizstatus", updateStatus);
        }

        SaveServiceHelper.update(lowerBills);
    }

    /**
     * 更新上级组织状态
     * 1、审核，已汇总+1；2、反审核,已汇总-1
     */
    public static void updateHigherOrg(DynamicObject currentBill, boolean isAudit) {
        // The higher summary is the one whose company is this bill's parentorg, same template and
        // period.
        DynamicObject parentOrg = currentBill.getDynamicObject("parentorg");
        // 无上级组织, 直接返回
        if (EmptyUtil.isEmpty(parentOrg)) {
            return;
        }
        QFilter qFilter = new QFilter("company", "=", parentOrg.getPkValue());
        qFilter.and("plantpl", "=", currentBill.getLong("plantpl.id"));
        // 防跨期影响
        qFilter.and("thisenddate", "=", currentBill.getDate("thisenddate"));
        qFilter.and("id", "!=", currentBill.getPkValue());

        DynamicObject higherBill = TmcDataServiceHelper.loadSingle("ifp_plansum", "id,donenum,undonum", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(higherBill)) {
            return;
        }
        int doneNum = higherBill.getInt("donenum");
        int undoNum = higherBill.getInt("undonum");

        // Example: donenum 2 and undonum 3 become 3 and 2 on audit, and go back to 2 and 3 on
        // unaudit.
        if (isAudit) {
            doneNum++;
            undoNum--;
        } else {
            doneNum--;
            undoNum++;
        }

        higherBill.set("donenum", doneNum);
        higherBill.set("undonum", undoNum);
        SaveServiceHelper.update(higherBill);

    }

    /**
     * 回写编制单
     * 审核-生效; 反审核-汇总中并按历史版本恢复金额；未编制不回写
     */
    public static void writeBackEditPlan(DynamicObject planSum, boolean isAudit) {
        // Only a top-level summary, one with no parentorg, writes back to edit bills.
        DynamicObjectCollection entry = planSum.getDynamicObjectCollection("entryentity");
        // 有上级组织或无分录时, 不回写编制单
        if (EmptyUtil.isNoEmpty(planSum.getDynamicObject("parentorg")) || EmptyUtil.isEmpty(entry)) {
            return;
        }

        // 确保编制单只出现一行
        Map<String, DynamicObject> editId2RowMap
                = entry.stream().collect(Collectors.toMap(r -> r.getLong("planeditid") + "_" + r.getLong("planeditentryid"), r -> r));

        // Rows are keyed by "editId_entryId", e.g. "15_301"; a repeated key makes Collectors.toMap
        // throw IllegalStateException, stopping the write-back.
        Object[] editIds = entry.stream().map(r -> r.getLong("planeditid")).toArray();
        DynamicObject[] editTmpBills = TmcDataServiceHelper.load(editIds, MetadataServiceHelper.getDataEntityType("ifp_planedit"));

        // 审核-生效; 反审核-汇总
        String updateStatus = isAudit ? EditStatusEnum.EFFECT.getValue() : EditStatusEnum.SUMING.getValue();

        // Skipped NOPLAN bills still go to the update call below, unchanged.
        for (DynamicObject tmpBill : editTmpBills) {
            // 未编制 不进行反写
            if (EditStatusEnum.isNoplan(tmpBill.getString("bizstatus"))) {
                continue;
            }
            // 审核, 取汇总单 审核金额; 反审核, 取历史版本金额
            if (isAudit) {
                dealHistoryVersionByAudit(planSum, tmpBill, editId2RowMap);
            } else {
                dealHistoryVersionByUnAudit(tmpBill);
            }
            tmpBill.set("bizstatus", updateStatus);
        }

        SaveServiceHelper.update(editTmpBills);
    }

    /**
     * The history snapshot is taken before any amount is overwritten, so an unaudit can restore
     * the pre-audit amounts.
     */
    private static void dealHistoryVersionByAudit(DynamicObject planSum, DynamicObject editBill, Map<String, DynamicObject> editId2RowMap) {
        long planEditId = editBill.getLong("id");
        DynamicObjectCollection entry = editBill.getDynamicObjectCollection("entryentity");

        // 历史版本保存调整前数据
        BillChangeHistoryHelper.addChangeHistory(planSum.getLong("id"), planSum.getDataEntityType().getName(),
                planSum.getString("billno"), SourceTypeEnum.PLANSUM.getValue(),
                editBill.getString("billno"), editBill);


        // Edit rows with no matching summary row keep their amounts.
        for (DynamicObject editRow : entry) {
            String mapKey = planEditId + "_" + editRow.getLong("id");
            DynamicObject sumRow = editId2RowMap.get(mapKey);
            if (EmptyUtil.isEmpty(sumRow)) {
                continue;
            }
            for (String editProp : getPlanEditAmtProps()) {
                // 审核：编制金额等于 审核金额
                editRow.set(editProp, sumRow.getBigDecimal("audit" + editProp));
            }
        }
    }

    /**
     * 反审核: 删除历史版本并按其恢复编制金额
     */
    private static void dealHistoryVersionByUnAudit(DynamicObject editBill) {
        // Rows are matched to history rows by entry id; with no history bill the amounts stay as
        // they are and the caller still changes the status.
        DynamicObjectCollection entry = editBill.getDynamicObjectCollection("entryentity");
        DynamicObject historyBill = BillChangeHistoryHelper.genDelChangeHistory(editBill.getLong("id")
                , editBill.getDataEntityType().getName());
        if (EmptyUtil.isEmpty(historyBill)) {
            return;
        }
        DynamicObjectCollection histEntry = historyBill.getDynamicObjectCollection("entryentity");
        Map<Long, DynamicObject> histEntryMap = histEntry.stream().collect(Collectors.toMap(r -> r.getLong("id"), r -> r));
        for (DynamicObject editRow : entry) {
            DynamicObject histRow = histEntryMap.get(editRow.getLong("id"));
            if (EmptyUtil.isEmpty(histRow)) {
                continue;
            }

            for (String editProp : getPlanEditAmtProps()) {
                // 反审核：编制金额等于 历史版本
                editRow.set(editProp, histRow.getBigDecimal(editProp));
            }
        }
    }

    /**
     * 回写汇总单已汇总数和 回退汇总单分录中相关行
     * 审核(true) 已汇总数+1 | 反审核(false) 已汇总数-1 并删除对应编制单的行
     *
     * @param planEdits 关联计划编制单
     * @param isAudit   计划编制是否审批通过
     */
    public static void writeBackPlanSumUnDoOrgsNum(DynamicObject[] planEdits, boolean isAudit) {
        // sumMap holds one object per summary id, so several edits in one summary stack their
        // changes instead of overwriting each other.
        Map<Long, DynamicObject> sumMap = new HashMap<>(planEdits.length);

        for (DynamicObject planEdit : planEdits) {
            DynamicObject planSum = PlanEditCommonHelper.getSumPlanByPlanEdit(planEdit);
            if (null == planSum) {
                continue;
            }
            // 已经获取过的计划汇总单,用最新的来修改
            planSum = sumMap.getOrDefault(planSum.getLong("id"), planSum);
            // Example: two edits of the same summary with donenum 4 and undonum 2 end at 6 and 0
            // on audit.
            int doneNum = planSum.getInt("donenum");
            int undoNum = planSum.getInt("undonum");
            // 审批通过 +1, 反审核 -1
            planSum.set("donenum", isAudit ? doneNum + 1 : doneNum - 1);
            planSum.set("undonum", isAudit ? undoNum - 1 : undoNum + 1);

            // 反审核,删除汇总单中对应编制单的回写行
            sumMap.put(planSum.getLong("id"), planSum);
            if (isAudit) {
                continue;
            }

            DynamicObjectCollection entry = planSum.getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isEmpty(entry)) {
                continue;
            }

            String editNo = planEdit.getString("billno");
            // On unaudit, rows whose srcno is this edit's billno are dropped; other rows are kept.
            List<DynamicObject> filteredRows = entry.stream().filter(r -> !editNo.equals(r.getString("srcno")))
                    .collect(Collectors.toList());
            entry.clear();
            entry.addAll(filteredRows);
        }

        // Every touched summary is saved in one call, carrying both the counters and, on unaudit,
        // the trimmed entries.
        SaveServiceHelper.save(sumMap.values().toArray(new DynamicObject[0]));
    }


    /**
     * @param isDiscard 是否废弃计划编制
     */
    public static void writeBackPlanSumOrgNum(DynamicObject[] planEdits, boolean isDiscard) {
        // Discard moves one org from undone to no-need, e.g. undonum 3 and noneednum 1 become 2
        // and 2; restoring moves it back.
        Map<Long, DynamicObject> sumMap = new HashMap<>(planEdits.length);

        for (DynamicObject planEdit : planEdits) {
            DynamicObject planSum = PlanEditCommonHelper.getSumPlanByPlanEdit(planEdit);
            if (null == planSum) {
                continue;
            }
            // 已经获取过的计划汇总单,用最新的来修改
            planSum = sumMap.getOrDefault(planSum.getLong("id"), planSum);
            int undoNum = planSum.getInt("undonum");
            int noNeedNum = planSum.getInt("noneednum");
            // 废弃: 未汇总数 -1, 无需汇总数 +1; 否则相反
            planSum.set("undonum", isDiscard ? undoNum - 1 : undoNum + 1);
            planSum.set("noneednum", isDiscard ? noNeedNum + 1 : noNeedNum - 1);
            sumMap.put(planSum.getLong("id"), planSum);
        }
        SaveServiceHelper.update(sumMap.values().toArray(new DynamicObject[0]));
    }


    /**
     * Checks the bill's own entity type for any bill of the same template with a later period end,
     * whichever company it belongs to.
     */
    public static boolean isExistsNextPeriod(DynamicObject bizBill) {
        QFilter qFilter = new QFilter("plantpl", "=", bizBill.getLong("plantpl.id"));
        qFilter.and("thisenddate", ">", bizBill.getDate("thisenddate"));
        return QueryServiceHelper.exists(bizBill.getDynamicObjectType().getName(), new QFilter[]{qFilter});
    }


    /**
     * 判断分录中是否存在金额大于数据库允许的最大值
     *
     * @return {true: 存在分录金额大于最大值; false: 不存在}
     */
    public static boolean isAmtBiggerThanMax(DynamicObject bizBill, List<String> props) {
        DynamicObjectCollection entry = bizBill.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(entry)) {
            return false;
        }
        boolean flag = false;
        outer:
        for (DynamicObject row : entry) {
            for (String prop : props) {
                // A null amount counts as zero; only a value strictly above the ceiling fails, so
                // exactly 10^13 passes.
                BigDecimal amtPropVal = Optional.ofNullable(row.getBigDecimal(prop)).orElse(BigDecimal.ZERO);
                if (amtPropVal.compareTo(AMOUNT_DBMAX) > 0) {
                    flag = true;
                    // Stops both loops at the first offending amount.
                    break outer;
                }
            }
        }
        return flag;
    }
}
