/*
 * Stand-in for the treasury base library's BillChangeHistoryHelper: copies of a bill kept in the
 * in-memory store under the bill's entity and id, newest first.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class BillChangeHistoryHelper {

    /**
     * Keeps a copy of the bill as it is now; the source bill and type are what caused the change.
     */
    public static void addChangeHistory(Long srcBillId, String srcEntity, String srcBillNo, String sourceType, String billNo, DynamicObject bill) {
        DataStore.addHistory(bill.getDataEntityType().getName(), bill.getPkValue(), bill);
    }

    /**
     * The newest copy kept for the bill, removed from the history; null when there is none.
     */
    public static DynamicObject genDelChangeHistory(Long billId, String entity) {
        return DataStore.takeHistory(entity, billId);
    }
}
