/*
 * Save-time checks on a business-entity mapping bill. Each bill needs a column set and a business
 * entity. The code collects the column set's required dimensions and reads the entity's runtime
 * metadata. It then walks the dimentry rows, checking for a missing bizprop on non-custom rows and
 * a missing defval on custom rows whose editdim is required. It also checks for a bizprop already
 * used by an earlier row and a bizprop whose field is not basedata, combo, checkbox or text. Row
 * errors use 1-based row numbers.
 */
package kd.tmc.ifp.business.validator.basedata;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务编制映射表保存时校验：
 * 1）计划维度、业务对象不可为空。
 * 2）非自定义行必须填写“对应业务对象属性”；自定义行对应必录编制维度时必须填写“固定枚举值”。
 * 3）确保“对应业务对象属性”不重复。
 * 4）若“对应业务对象属性”已填，则所选字段必须为基础资料、下拉、复选框或文本类型。
 *
 */
public class BizEntityMapSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sels = super.getSelector();
        sels.add("isdefine");
        sels.add("bizprop");
        sels.add("columnset");
        sels.add("editdim");
        sels.add("dimentry");
        sels.add("bizentity");
        sels.add("defval");
        return sels;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            
            DynamicObject columnSet = bill.getDynamicObject("columnset");
            // A missing column set or business entity adds one error and skips every row check for
            // that bill, since the required-dimension list and the metadata come from them.
            if(EmptyUtil.isEmpty(columnSet)){
                addErrorMessage(dataEntity, ResManager.loadKDString("计划维度不能为空。", "BizEntityMapSaveValidator_03", "tmc-ifp-business"));
                continue;
            }else{
                // Only column rows with mustinput true count: column rows (A, true) and (B, false)
                // give [A], so only custom rows with editdim A need a defval.
                DynamicObjectCollection columnEntrys = columnSet.getDynamicObjectCollection("dimentry");
                //必录编制维度
                List<String> mustInputDims = columnEntrys.stream().filter(o -> o.getBoolean("mustinput")).map(o -> o.getString("editdim")).collect(Collectors.toList());
                DynamicObjectCollection dimEntrys = bill.getDynamicObjectCollection("dimentry");
                DynamicObject bizEntity = bill.getDynamicObject("bizentity");
                if(EmptyUtil.isEmpty(bizEntity)){
                    addErrorMessage(dataEntity, ResManager.loadKDString("业务对象不能为空。", "BizEntityMapSaveValidator_05", "tmc-ifp-business"));
                    continue;
                }else{
                    String entityName = bizEntity.getString("number");
                    // Loaded once per bill and reused for every row's type check. The entity
                    // number must name an existing form, as getEntityMetadata dereferences the
                    // form metadata directly.
                    EntityMetadata entityMetadata = getEntityMetadata(entityName);
                    
                    // Holds the bizprop values seen so far in this bill. For rows with bizprop x,
                    // y, x, the third add returns false and one duplicate error, without a row
                    // number, is added.
                    Set<String> bizPropSet = new HashSet<>(dimEntrys.size());
                    for(int i = 0; i < dimEntrys.size(); i++){
                        DynamicObject dimEntry = dimEntrys.get(i);
                        boolean isDefine = dimEntry.getBoolean("isdefine");
                        String editDim = dimEntry.getString("editdim");
                        String propVal = dimEntry.getString("bizprop");
                        //1)先校验对应业务对象属性是否输入
                        if(!isDefine && EmptyUtil.isEmpty(propVal)){
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“编制对象属性分录”第%1$d行，“对应业务对象属性”字段不能为空。",
                                    "BizEntityMapSaveValidator_01", "tmc-ifp-business"), i + 1));
                            // Skipping here means this row adds nothing to the duplicate set and
                            // gets no type check.
                            continue;
                        }
                        
                        // Reached by custom rows, with or without a bizprop, and by non-custom
                        // rows that have one.
                        String defval = dimEntry.getString("defval");
                        //2)进行自定义属性必录校验
                        if(isDefine && mustInputDims.contains(editDim) && EmptyUtil.isEmpty(defval)){
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“编制对象属性分录”第%1$d行，“固定枚举值”不能为空。",
                                    "BizEntityMapSaveValidator_04", "tmc-ifp-business"), i + 1));
                            // A custom row failing here is also left out of the duplicate set, so
                            // a later row with the same bizprop is not reported as a repeat.
                            continue;
                        }
                        
                        //3)对应业务对象属性是否重复
                        if(EmptyUtil.isNoEmpty(propVal) && !bizPropSet.add(propVal)){
                            addErrorMessage(dataEntity, ResManager.loadKDString("分录中“对应业务对象属性”的值存在重复，请检查。",
                                    "BizEntityMapSaveValidator_02", "tmc-ifp-business"));
                        }
                        
                        //4)若“对应业务对象属性”已填，则校验所选字段的类型
                        if(EmptyUtil.isNoEmpty(propVal)){
                            // Matches the field by key among the entity's items. When no item has
                            // that key, the row passes without any error.
                            Optional<EntityItem<?>> first = entityMetadata.getItems().stream().filter(o -> propVal.equals(o.getKey())).findFirst();
                            if(first.isPresent()){
                                EntityItem<?> entityItem = first.get();
                                // 只允许基础资料、下拉、复选框、文本类型的字段
                                if(entityItem instanceof BasedataField || entityItem instanceof ComboField || entityItem instanceof CheckBoxField
											|| entityItem instanceof TextField) {
                                    //类型匹配，无需处理
                                	
                                }else{
                                	
                                	addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“编制对象属性分录”第%1$d行中“对应业务对象属性”字段所选字段的类型与“编制维度”不匹配。",
                                    "BizEntityMapSaveValidator_06", "tmc-ifp-business"), i + 1));
                                }
                            }
                        }
                        
                    }
                }
            }
        }    
            
    }
    
    /**
     * Resolves the form id from the entity number, reads that form's runtime metadata, then reads
     * the runtime entity metadata by the form's entity id.
     */
    private EntityMetadata getEntityMetadata(String entity) {
        MetadataReader reader = new MetadataReader();
        String formId = reader.loadIdByNumber(entity, MetaCategory.Form);
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        return (EntityMetadata) MetadataDao.readRuntimeMeta(formMetadata.getEntityId(), MetaCategory.Entity);
    }
}
