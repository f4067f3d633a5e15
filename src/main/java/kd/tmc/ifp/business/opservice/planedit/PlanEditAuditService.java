/*
 * Audits plan edit bills. Each bill's new business status comes from the gathering flag of the
 * edit-org setting reached through its plan template. The batch is then passed to PlanSumHelper
 * for the summary write-back. All the edit-org settings are loaded in one query up front and then
 * looked up by primary key for each bill, so the loop does no further reads. A bill whose template
 * has no edit-org setting takes effect, as without gathering.
 */
package kd.tmc.ifp.business.opservice.planedit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.business.helper.PlanSumHelper;
import kd.tmc.ifp.common.enums.EditStatusEnum;

public class PlanEditAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the template, status and period fields to the columns loaded on each bill before
        // process runs.
        List<String> selector = super.getSelector();
        selector.add("plantpl");
        selector.add("bizstatus");
        selector.add("parentorg");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("company");
        selector.add("thisenddate");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Bills whose template has no edit-org setting are filtered out. Ids repeat when bills
        // share a template, and the IN filter below still loads each setting only once.
        Object[] ids = Arrays.stream(dataEntities).map(v -> v.getDynamicObject("plantpl").getDynamicObject("editorgset"))
                .filter(EmptyUtil::isNoEmpty).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] orgSets = TmcDataServiceHelper.load("ifp_editorgset", "plangather",
                new QFilter[]{new QFilter("id", "in", ids)});
        Map<Object, DynamicObject> orgSetMap = Arrays.stream(orgSets).collect(Collectors
                .toMap(DataEntityBase::getPkValue, Function.identity()));
        for (DynamicObject planEdit : dataEntities) {
            DynamicObject editOrgSet = planEdit.getDynamicObject("plantpl").getDynamicObject("editorgset");
            DynamicObject orgSet = EmptyUtil.isEmpty(editOrgSet) ? null : orgSetMap.get(editOrgSet.getPkValue());
            // With gathering on, the bill moves to SUMING and waits for summarising; otherwise, or
            // with no setting, it goes straight to EFFECT.
            String bizStatus = orgSet != null && orgSet.getBoolean("plangather") ? EditStatusEnum.SUMING.getValue() : EditStatusEnum.EFFECT.getValue();
            planEdit.set("bizstatus", bizStatus);
        }
        // Runs only after every status in the batch has been set; the flag is true here and false
        // in the unaudit service.
        PlanSumHelper.writeBackPlanSumUnDoOrgsNum(dataEntities, true);
    }
}
