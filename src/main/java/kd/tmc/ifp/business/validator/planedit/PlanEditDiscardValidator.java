/*
 * Checks plan edit bills before the discard operation and records errors against each bill instead
 * of throwing. validate runs two independent checks per bill, so a bill can collect both messages.
 * The first requires the saved status. The second scans entry rows for a missing currency
 * alongside a filled amount. getSelector loads the status, the entry, the row currency and the
 * same amount columns that the row scan reads.
 */
package kd.tmc.ifp.business.validator.planedit;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* 计划编制单-废弃
*/
public class PlanEditDiscardValidator extends AbstractTmcBizOppValidator {
    /**
     * Comma-separated names of 24 entry amount columns, an amt_n and chgamt_n pair for n from 2 to
     * 13. getSelector and validateEntryCurrency both split this one string, so the columns loaded
     * and the columns checked always stay the same.
     */
    private static final String PLANEDIT_ENTRY_AMTPROP = "amt_2,chgamt_2,amt_3,chgamt_3,amt_4,chgamt_4,amt_5,chgamt_5,amt_6,"
            + "chgamt_6,amt_7,chgamt_7,amt_8,chgamt_8,amt_9,chgamt_9,amt_10,chgamt_10,amt_11,chgamt_11,amt_12,chgamt_12,amt_13,chgamt_13";

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("entryentity");
        selector.add("ecurrency");
        String[] amtPropArr = PLANEDIT_ENTRY_AMTPROP.split(",");
        selector.addAll(Arrays.asList(amtPropArr));
        return selector;
    }

    /**
     * Errors go through addErrorMessage, so the loop continues to the next bill, and the currency
     * check still runs on a bill whose status was already rejected.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject planEdit = extendedDataEntity.getDataEntity();
            // 状态
            String billStatus = planEdit.getString("billstatus");
            if (!BillStatusEnum.isSave(billStatus)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString(
                        		"只有暂存状态的计划编制单才允许执行此操作。",
                                "PlanEditAbandonValidator_1", "tmc-ifp-business",
                                new Object[0]));
            }

            validateEntryCurrency(extendedDataEntity, planEdit);
        }
    }

    /**
     * 数据集合中币种为空并且存在金额，就报错
     * @param extData
     * @param planEdit
     */
    private void validateEntryCurrency(ExtendedDataEntity extData, DynamicObject planEdit) {
        // A bill with no entry rows has nothing to check and passes.
        DynamicObjectCollection entry = planEdit.getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isEmpty(entry)) {
            return;
        }
        // Rows that have a currency are skipped. The first amount column that is non-empty on a
        // row without a currency sets flag, and both loops stop. A row with no currency, empty
        // amt_2 and chgamt_5 of 100 therefore yields exactly one message for the bill.
        boolean flag = false;
        String[] amtPropArr = PLANEDIT_ENTRY_AMTPROP.split(",");
        for (DynamicObject row : entry) {
            DynamicObject ecurrency = row.getDynamicObject("ecurrency");
            if (EmptyUtil.isNoEmpty(ecurrency)) {
                continue;
            }
            for (String prop : amtPropArr) {
                if (EmptyUtil.isNoEmpty(row.getBigDecimal(prop))) {
                    flag = true;
                    break;
                }
            }
            if (flag) {
                break;
            }
        }
        if (flag) {
            this.addErrorMessage(extData,
                    ResManager.loadKDString("请录入分录币种或清空未来期计划数金额。",
                            "PlanEditAbandonValidator_2", "tmc-ifp-business",
                            new Object[0]));
        }
    }

}
