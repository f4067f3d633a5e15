/*
 * Save-time check on a plan dimension bill: every dimentry row not marked unvisible must have a
 * viewname, and each failing row adds its own error naming its 1-based row number.
 */
package kd.tmc.ifp.business.validator.basedata;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 计划维度保存时校验：
 * 非隐藏的字段配置行，“显示名称”不可为空。
 *
 */
public class EditColumnSetSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sels = super.getSelector();
        sels.add("dimentry");
        sels.add("viewname");
        sels.add("unvisible");
        return sels;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection dimEntrys = bill.getDynamicObjectCollection("dimentry");
            // There is no early exit, so blank names on rows 2 and 5 give two messages, for rows 2
            // and 5. Rows marked unvisible are never checked, whatever their name.
            for(int i = 0; i < dimEntrys.size(); i++){
                DynamicObject dimEntry = dimEntrys.get(i);
                //1）非隐藏，显示名称不能为空
                boolean unVisible = dimEntry.getBoolean("unvisible");
                if(!unVisible && EmptyUtil.isEmpty(dimEntry.getString("viewname"))){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("字段配置第%1$d行非隐藏，“显示名称”不能为空。",
                            "EditColumnSetSaveValidator_01", "tmc-ifp-business"), i+1));
                }
            }
        }
    }
}
