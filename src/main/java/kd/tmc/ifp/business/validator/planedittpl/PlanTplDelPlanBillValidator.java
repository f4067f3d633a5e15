/*
 * Blocks the delete-plan-bills operation on a plan template unless the current period has
 * something that can be deleted. For each template it works out the current cycle from the stored
 * next-cycle fields, then looks up plan edit bills for that template and that cycle's end date. If
 * there are none, the template passes only when a plan summary bill matches the same filter. If
 * there are some, it passes only when every one of them is still in the saved state.
 */
package kd.tmc.ifp.business.validator.planedittpl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.common.bean.PlanCycleBean;

/**
 * 计划模板-删除计划表数据校验器
 * @文件名称 PlanTplDelPlanBillValidator.java
 */

public class PlanTplDelPlanBillValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The cycle fields are added so the loaded entity carries everything validate passes to
        // getCurrentPeriodFromNextPeriod.
        List<String> selector = super.getSelector();
        selector.add("plancycle");
        selector.add("isroll");
        selector.add("rollnum");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("difdays");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject planTpl = extData.getDataEntity();

            // 根据下期周期推算当期周期
            PlanCycleBean currentCycle = PlanCycleBean.getCurrentPeriodFromNextPeriod(
                    planTpl.getString("plancycle"),
                    planTpl.getBoolean("isroll"),
                    planTpl.getInt("rollnum"),
                    planTpl.getDate("startdate"),
                    planTpl.getDate("enddate"),
                    planTpl.getInt("difdays"));


            // The same filter is reused for the summary lookup below, so both entities are matched
            // on plantpl and thisenddate.
            QFilter qFilter = new QFilter("plantpl", "=", planTpl.getPkValue());
            qFilter.and(new QFilter("thisenddate", "=", currentCycle.getThisenddate()));
            DynamicObjectCollection editBills = QueryServiceHelper.query("ifp_planedit", "billstatus",
                    new QFilter[]{qFilter});
            // With no edit bills, a summary bill alone is enough to allow deletion; with neither,
            // the period has no data and the template fails.
            if (EmptyUtil.isEmpty(editBills)) {
                boolean exists = QueryServiceHelper.exists("ifp_plansum", new QFilter[]{qFilter});
                if (exists) {
                    continue;
                }
                addErrorMessage(extData, ResManager.loadKDString("删除失败，当期无数据。", "PlanTplDelPlanBillValidator_2", "tmc-ifp-business"));
                continue;
            }

            // Keeps only statuses other than saved, so one submitted bill among three saved ones
            // is enough to fail the template.
            Set<String> statSet = editBills.stream()
                    .map(r -> r.getString("billstatus"))
                    .filter(r -> !BillStatusEnum.isSave(r))
                    .collect(Collectors.toSet());

            if (!statSet.isEmpty()) {
                addErrorMessage(extData, ResManager.loadKDString("当期已有非暂存的计划编制单，不能删除当期所有计划单据。", "PlanTplDelPlanBillValidator_1", "tmc-ifp-business"));
            }
        }
    }
}
