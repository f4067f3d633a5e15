/*
 * Generates plan edit bills, and plan summary bills where summarising is on, for each selected
 * plan template, then marks the template audited. loadPreData must run first, because it fills the
 * shared maps the rest of the class reads: allMap holds the period each template will generate,
 * while dbHasMap and tplDateMap cover only templates that already have edit bills. process then
 * takes one of two paths per template. It either back-fills edit bills for organisations newly
 * added to the edit scope, or generates a full period from the org tree and moves the template's
 * dates forward. New bills collect in newPlanEdits and newPlanSums, are saved after the templates,
 * and their counts feed the message in onReturnOperation.
 */
package kd.tmc.ifp.business.opservice.planedittpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifp.business.helper.PlanEditHelper;
import kd.tmc.ifp.common.bean.PlanCycleBean;
import kd.tmc.ifp.common.enums.EditStatusEnum;
import kd.tmc.ifp.common.enums.GatherControlEnum;
import kd.tmc.ifp.common.enums.PlanEditAdjustStatusEnum;
import kd.tmc.ifp.common.enums.SumStatusEnum;
import kd.tmc.ifp.common.helper.PlanEditCommonHelper;

/**
 * Fields are instance state that accumulates across every template passed to one process call, so
 * they assume one instance per operation run.
 */
public class PlanTplGenPlanEditService extends AbstractTmcBizOppService {

    /**
     * Cycle settings are read through the plantpl reference so that each edit bill row carries its
     * template's settings for grouping.
     */
    private static final String PLANEDIT_PROPS = "plantpl,plantpl.plancycle as plancycle,plantpl.isroll as isroll,plantpl.rollnum as rollnum,thisenddate,plantpl.difdays as difdays";

    /**
     * Every column of PLANEDIT_PROPS except thisenddate, so grouping gives one row per template
     * and cycle setting, with the latest thisenddate as the aggregate.
     */
    private static final String[] GROUPBY_ARRAY = new String[]{"plantpl","plancycle","isroll","rollnum","difdays"};

    /**
     * Unsaved edit bills built by genPlanEdit; process saves them in one batch at the end.
     */
    private List<DynamicObject> newPlanEdits = new ArrayList<>(32);

    /**
     * Unsaved summary bills built by genPlanSum; they stay empty when no processed org set has
     * plangather on.
     */
    private List<DynamicObject> newPlanSums = new ArrayList<>(32);

    /**
     * Org sets keyed by primary key, loaded in loadPreData and read by process through each
     * template's editorgset.
     */
    private Map<Object, DynamicObject> orgSetMap = new HashMap<>(32);

    /**
     * Template id to the period being generated. It is filled for every template in loadPreData,
     * and process overwrites it with the current period on the back-fill path.
     */
    private Map<Long, PlanCycleBean> allMap = new HashMap<>(32);

    /**
     * Only templates that already have edit bills; getLatestBill returns an empty map for
     * templates absent here.
     */
    private Map<Long, PlanCycleBean> dbHasMap = new HashMap<>(32);

    /**
     * Template id to the latest thisenddate among its existing edit bills, used to find the
     * previous period's bills.
     */
    private Map<Long, Date> tplDateMap = new HashMap<>(32);

    @Override
    public List<String> getSelector(){
        // These template fields must be loaded for process, isAllAudit and the period calculations
        // to read them.
        List<String> selector = super.getSelector();
        selector.add("editorgset");
        selector.add("effectdate");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("plancycle");
        selector.add("isroll");
        selector.add("rollnum");
        selector.add("currency");
        selector.add("difdays");
        selector.add("status");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 预先加载上一周期的计划编制单数据
        loadPreData(dataEntities);
        for(DynamicObject planTpl : dataEntities){
            // Status is set before the branch, so every processed template is saved as audited at
            // the end whichever path it takes.
            planTpl.set("status", BillStatusEnum.AUDIT.getValue());
            // 获取本次生成对象所属周期
            PlanCycleBean currentCycle = PlanCycleBean.getCurrentPeriodFromNextPeriod(
                    planTpl.getString("plancycle"),planTpl.getBoolean("isroll"),
                    planTpl.getInt("rollnum"),planTpl.getDate("startdate"),
                    planTpl.getDate("enddate"),planTpl.getInt("difdays")
            );
            // 创建编报单
            Set<Long> appendOrgSet = getAppendOrgSet(planTpl);
            // True when no summary bill for the current period is left unaudited, and also when
            // that period has no summary bills at all.
            boolean allAudit = isAllAudit(planTpl);
            // Back-fill only applies when the scope gained organisations after the current
            // period's bills were made and summarising for that period is still open; otherwise a
            // new period is generated.
            if(EmptyUtil.isNoEmpty(appendOrgSet) && !allAudit){
                //说明编制范围被修改且修改时有上期编报单据,需要补生成这部分的编报单
                allMap.put(planTpl.getLong("id"), currentCycle);
                DynamicObject orgSet = orgSetMap.get(planTpl.getDynamicObject("editorgset").getPkValue());
                DynamicObjectCollection treeEntry = orgSet.getDynamicObjectCollection("treeentry");
                // Keeps only tree rows whose organisation has no edit bill in the current period.
                List<DynamicObject> appendRows = treeEntry.stream().filter(r -> appendOrgSet.contains(r.getLong("eorg.id")))
                        .collect(Collectors.toList());
                Map<Long, DynamicObject> sumMap = new HashMap<>(appendRows.size());
                for(DynamicObject appendRow : appendRows){
                    DynamicObject parentOrg = getParentOrg(appendRow, orgSet);
                    // An empty map means back-filled bills start with no entry rows copied from an
                    // earlier bill.
                    Map<String,DynamicObject> latestMap = new HashMap<>(8);
                    genPlanEdit(orgSet.getDynamicObject("exratetable"),planTpl, appendRow, parentOrg, latestMap);
                    // 编报且汇总的节点以自身作为汇总组织
                    if (appendRow.getBoolean("eisgather") && GatherControlEnum.isEditSum(appendRow.getString("egathercontrol"))) {
                        parentOrg = appendRow.getDynamicObject("eorg");
                    }
                    // Null when the org set has plangather off, in which case no summary count is
                    // touched.
                    if(null != parentOrg){
                        QFilter qFilter = new QFilter("plantpl", "=", planTpl.getPkValue());
                        qFilter.and("company", "=", parentOrg.getPkValue());
                        qFilter.and("thisenddate", "=", currentCycle.getThisenddate());
                        // Loads the existing summary bill of the parent for the current period,
                        // with only the fields needed to update its pending count.
                        DynamicObject planSum = TmcDataServiceHelper.loadSingle("ifp_plansum", "id,undonum", new QFilter[]{qFilter});
                        // Reuses the object already counted for this parent. Example: two new
                        // organisations under a parent whose undonum is 1 give 2, then 3, and one
                        // update.
                        DynamicObject dbPlanSum = sumMap.getOrDefault(parentOrg.getLong("id"), planSum);
                        // A gather node new to the scope has no summary of its own yet, so it has
                        // no pending count to raise.
                        if (null == dbPlanSum) {
                            continue;
                        }
                        dbPlanSum.set("undonum", dbPlanSum.getInt("undonum") + 1);
                        sumMap.put(parentOrg.getLong("id"), dbPlanSum);
                    }
                }
                // 待汇总编报单数量+1
                if(!sumMap.isEmpty()){
                    // Saves only the changed pending counts, once per template after all appended
                    // rows are counted.
                    SaveServiceHelper.update(sumMap.values().toArray(new DynamicObject[0]));
                }
            }else{
                // Normal path: the previous period's bills become the source of copied entry rows.
                Map<String,DynamicObject> latestMap = getLatestBill(planTpl);
                DynamicObject orgSet = orgSetMap.get(planTpl.getDynamicObject("editorgset").getPkValue());
                // Built once per org set and shared by every summary bill created for this
                // template.
                Map<Long,Integer> orgCountMap = getNotReportedOrgCount(orgSet);
                DynamicObjectCollection treeEntry = orgSet.getDynamicObjectCollection("treeentry");
                treeEntry.forEach(treeRow -> generatePlan(treeRow, planTpl, orgSet, latestMap, orgCountMap));
                PlanCycleBean cycleBean = allMap.get(planTpl.getLong("id"));
                // After generating, the template's start and end dates move to the period after
                // the one just generated, so the next run produces the following period.
                PlanCycleBean nextCycleBean = PlanCycleBean.getNextPeriodAfterGenPlan(cycleBean);
                planTpl.set("startdate", nextCycleBean.getStartDate());
                planTpl.set("enddate", nextCycleBean.getEndDate());
            }
        }
        // Templates are saved before the new bills, which go through the save operation only when
        // at least one was built.
        SaveServiceHelper.update(dataEntities);
        if(EmptyUtil.isNoEmpty(newPlanEdits)){
            TmcOperateServiceHelper.execOperate("save", "ifp_planedit",  newPlanEdits.toArray(new DynamicObject[0]), OperateOption.create());
        }
        if(EmptyUtil.isNoEmpty(newPlanSums)){
            TmcOperateServiceHelper.execOperate("save", "ifp_plansum",  newPlanSums.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }

    @Override
    public void onReturnOperation(final IOperationResult result) throws KDException {
        super.onReturnOperation(result);
        // The count message is shown only on success and reflects the lists filled during process.
        if(result.isSuccess()){
            String message;
            // Without summary bills only the edit bill count is reported; otherwise both counts
            // are formatted into the second resource string.
            if(EmptyUtil.isEmpty(newPlanSums)){
                message = ResManager.loadKDString("生成计划编制单数量：%1$d。","PlanTplGenPlanEditService_1", "tmc-ifp-business",
                        new Object[]{newPlanEdits.size()});
            }else{
                message = String.format(ResManager.loadKDString("生成计划编制单数量：%1$d；生成汇总编报处理单数量：%2$d。","PlanTplGenPlanEditService_2", "tmc-ifp-business",
                        new Object[]{}),newPlanEdits.size(),newPlanSums.size());
            }
            result.setShowMessage(true);
            result.setMessage(message);
        }
    }

    /**
     * 获取计划编制单模板下上期最新的编报单
     * @param planTpl 计划编制单模板
     * @return 最新的编报单
     */
    private Map<String,DynamicObject> getLatestBill(DynamicObject planTpl){
        // Templates with no earlier edit bills have nothing to copy, so an empty map is returned
        // without querying.
        PlanCycleBean cycleBean = dbHasMap.get(planTpl.getLong("id"));
        if(EmptyUtil.isEmpty(cycleBean)){
           return new HashMap<>(8);
        }
        QFilter qFilter = new QFilter("plantpl", "=", planTpl.getPkValue());
        // Matches bills whose thisenddate equals the latest recorded one, that is, the bills of
        // the most recent period generated.
        qFilter.and(new QFilter("thisenddate","=",tplDateMap.get(planTpl.getPkValue())));
        List<Object> latestIdList = QueryServiceHelper.queryPrimaryKeys("ifp_planedit", new QFilter[]{qFilter}, "", -1);
        DynamicObject[] latestBills = TmcDataServiceHelper.load(latestIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("ifp_planedit"));
        String mainOrg = EntityMetadataCache.getDataEntityType("ifp_planedit").getMainOrg();
        // Key is the main org id and company id joined by an underscore, for example "101_205".
        // Collectors.toMap throws IllegalStateException if two loaded bills share a key.
        return Arrays.stream(latestBills).collect(Collectors.toMap(r -> r.getLong(mainOrg + ".id") + "_" + r.getLong("company.id"),r->r));
    }

    /**
     * 统计下级直属未填报组织数量
     * @param orgSet 组织关系
     * @return 未填报组织数量
     */
    private Map<Long,Integer> getNotReportedOrgCount(DynamicObject orgSet){
        // Maps each gather organisation to how many edit bills its summary waits for.
        Map<Long,Integer> resMap = new HashMap<>(32);
        DynamicObjectCollection entry = orgSet.getDynamicObjectCollection("treeentry");
        TreeNode orgTree = PlanEditCommonHelper.getOrgTree(entry);
        for(DynamicObject row : entry){
            // Only gather rows get an entry, which is why genPlanSum can read a count for every
            // row it is called with.
            if(!row.getBoolean("eisgather")){
                continue;
            }
            TreeNode currentNode = orgTree.getTreeNode(row.getString("id"));
            // Counts direct children in the org tree. Example: three children under an
            // edit-and-sum node give 4, and under a sum-only node give 3, since only the former
            // also files its own bill.
            int childNum = Optional.ofNullable(currentNode).map(r -> r.getChildren()).map(r -> r.size()).orElse(0);
            if(!GatherControlEnum.isSumOnly(row.getString("egathercontrol"))){
                childNum += 1;
            }
            resMap.put(row.getLong("eorg.id"),childNum);
        }
        return resMap;
    }

    /**
     * 加载计划编制单数据
     * @param dataEntities 计划编制单数据
     */
    private void loadPreData(DynamicObject[] dataEntities){
        // Templates without an edit org set are skipped here, so orgSetMap holds no entry for
        // them.
        Object[] orgSetIdArr = Arrays.stream(dataEntities).map(v -> v.getDynamicObject("editorgset")).filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue).toArray();
        orgSetMap = TmcDataServiceHelper.loadFromCache(orgSetIdArr, "ifp_editorgset");
        Object[] planTplIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        // 取所有编报单分组最大值
        DataSet editDs = QueryServiceHelper.queryDataSet("QueryPlanEditFromDb", "ifp_planedit", PLANEDIT_PROPS,
                new QFilter[]{new QFilter("plantpl", "in", planTplIds)}, "");
        // One row per template holding the latest thisenddate among all its edit bills.
        DataSet groupDs = editDs.groupBy(GROUPBY_ARRAY).max("thisenddate").finish();
        Iterator<Row> iterator = groupDs.iterator();
        while(iterator.hasNext()){
            Row row = iterator.next();
            Long tplId = row.getLong("plantpl");
            // The period to generate is the one following the latest existing period.
            PlanCycleBean cycleBean = PlanCycleBean.getNextPeriodFromCurrent(row.getString("plancycle"),row.getBoolean("isroll"),
                    row.getInteger("rollnum"),row.getDate("thisenddate"),row.getInteger("difdays"));
            allMap.put(tplId, cycleBean);
            dbHasMap.put(tplId, cycleBean);
            tplDateMap.put(tplId,row.getDate("thisenddate"));
        }
        // 获取首次生成单的模板
        Set<Long> dbTplSet = dbHasMap.keySet();
        // Templates that never produced an edit bill take their first period from their effective
        // date instead.
        Set<Object> firstTplIdSet = Arrays.stream(planTplIds).filter(r -> !dbTplSet.contains(r)).collect(Collectors.toSet());
        if(EmptyUtil.isNoEmpty(firstTplIdSet)){
           DynamicObjectCollection tplCols =  QueryServiceHelper.query("ifp_planedittpl","id,plancycle,isroll,rollnum,effectdate,difdays",
                   new QFilter[]{new QFilter("id","in", firstTplIdSet)});
            for(DynamicObject tpl : tplCols){
                // Only templates on this first-time path are queried, so allMap gets exactly one
                // period per template.
                PlanCycleBean cycleBean = PlanCycleBean.getNextPeriodFromSpecialDate(tpl.getString("plancycle"),tpl.getBoolean("isroll"),
                        tpl.getInt("rollnum"),tpl.getDate("effectdate"),tpl.getInt("difdays"));
                allMap.put(tpl.getLong("id"), cycleBean);
            }
        }
    }

    /**
     * 获取组织的上级组织
     * @param row 组织
     * @param orgSet 组织关系
     * @return 上级组织
     */
    private DynamicObject getParentOrg(DynamicObject row, DynamicObject orgSet){
        // When summarising is off, bills carry no parent organisation.
        boolean planGather = orgSet.getBoolean("plangather");
        // 编制范围未启用汇总编报
        if(!planGather){
            return null;
        }
        DynamicObjectCollection treeEntry = orgSet.getDynamicObjectCollection("treeentry");
       // The parent is resolved from the row's pid through
       // PlanEditCommonHelper.getParentOrgInLoop.
       return PlanEditCommonHelper.getParentOrgInLoop(treeEntry,row.getLong("pid"));
    }

    /**
     * 生成计划编报单
     * @param row 编制范围
     * @param planTpl 计划编制单模板
     * @param orgSet 组织范围
     * @param latestMap 获取最新的编报单数据
     * @param orgCountMap 组织未填报数量
     */
    private void generatePlan(DynamicObject row, DynamicObject planTpl, DynamicObject orgSet,
                              Map<String,DynamicObject> latestMap,Map<Long,Integer> orgCountMap){
        // Disabled tree rows produce no bills of either kind.
        if(!row.getBoolean("eisenable")){
            return ;
        }
        DynamicObject parentOrg = getParentOrg(row, orgSet);
        boolean isSumPlan = orgSet.getBoolean("plangather");
        DynamicObject exRateTable = orgSet.getDynamicObject("exratetable");
        String sumControl = row.getString("egathercontrol");
        // Sum-only nodes get no edit bill of their own, only a summary bill below.
        if(!GatherControlEnum.isSumOnly(sumControl)){
            genPlanEdit(exRateTable,planTpl,row,parentOrg,latestMap);
        }
        boolean isSumNode = row.getBoolean("eisgather");
        // A summary bill is made only when the org set enables summarising and the row is a gather
        // node.
        if(isSumPlan && isSumNode){
            genPlanSum(planTpl,row,parentOrg,orgCountMap);
        }
    }

    /**
     * 创建计划编报单
     * @param exRateTable 汇率表
     * @param planTpl 计划模板
     * @param row 编制范围
     * @param parentOrg 上级组织
     * @param latestMap 获取最新的编报单数据
     */
    private void genPlanEdit(DynamicObject exRateTable, DynamicObject planTpl, DynamicObject row, DynamicObject parentOrg,
                             Map<String,DynamicObject> latestMap){
        DynamicObject org = row.getDynamicObject("eorg");
        // 判断是否为汇总单
        DynamicObject planEdit = TmcDataServiceHelper.newDynamicObject("ifp_planedit");
        planEdit.set("company", org);
        // An edit-and-sum gather node is its own summary organisation, so its edit bill points at
        // itself as parent.
        if (row.getBoolean("eisgather") && GatherControlEnum.isEditSum(row.getString("egathercontrol"))) {
            planEdit.set("parentorg", org);
        } else {
            planEdit.set("parentorg", parentOrg);
        }
        planEdit.set("plantpl", planTpl);
        planEdit.set("bizdate", DateUtils.getCurrentDate());
        planEdit.set("billstatus", BillStatusEnum.SAVE.getValue());
        planEdit.set("currency", planTpl.getDynamicObject("currency"));
        planEdit.set("exratetable", exRateTable);
        planEdit.set("creator", RequestContext.get().getCurrUserId());
        planEdit.set("createtime", DateUtils.getCurrentTime());
        planEdit.set("bizstatus", EditStatusEnum.EDITING.getValue());
        planEdit.set("adjuststatus", PlanEditAdjustStatusEnum.NOADJUST.getValue());
        // Period fields come from allMap, so they depend on which branch in process last set this
        // template's entry.
        setPlanPeriod(planTpl, planEdit);
        String mainOrg = EntityMetadataCache.getDataEntityType("ifp_planedit").getMainOrg();
        // Builds the same key as getLatestBill to find the previous bill of the same main org and
        // company.
        DynamicObject latestBill = latestMap.get(planEdit.getLong(mainOrg + ".id")  + "_" + planEdit.getLong("company.id") );
        if(EmptyUtil.isNoEmpty(latestBill)){
           // The entry row property list is read from the bill's metadata, so every entry field,
           // including sub-entries, is visited during copying.
           EntryProp entryProp = (EntryProp) EntityMetadataCache.getDataEntityType("ifp_planedit").getProperty("entryentity");
           DataEntityPropertyCollection properties = entryProp._collectionItemPropertyType.getProperties();
           DynamicObjectCollection newPlanEditEntry = planEdit.getDynamicObjectCollection("entryentity");
           for(DynamicObject latestRow : latestBill.getDynamicObjectCollection("entryentity")){
              DynamicObject newRow = newPlanEditEntry.addNew();
              addEntryData(latestRow,newRow, properties);
           }
        }
        newPlanEdits.add(planEdit);
    }

    private void genPlanSum(DynamicObject planTpl, DynamicObject row, DynamicObject parentOrg,Map<Long,Integer> orgCountMap){
        DynamicObject org = row.getDynamicObject("eorg");
        DynamicObject planSum = TmcDataServiceHelper.newDynamicObject("ifp_plansum");
        planSum.set("billstatus", BillStatusEnum.SAVE.getValue());
        planSum.set("company", org);
        planSum.set("parentorg", parentOrg);
        planSum.set("bizdate", DateUtils.getCurrentDate());
        planSum.set("plantpl", planTpl);
        planSum.set("currency", planTpl.getDynamicObject("currency"));
        planSum.set("bizstatus", SumStatusEnum.SUMING.getValue());
        planSum.set("creator", RequestContext.get().getCurrUserId());
        planSum.set("createtime", DateUtils.getCurrentTime());
        // Summary bills use the period in allMap, which on this path is the next period from
        // loadPreData.
        PlanCycleBean cycleBean = allMap.get(planTpl.getLong("id"));
        planSum.set("startdate",cycleBean.getStartDate());
        planSum.set("enddate",cycleBean.getEndDate());
        planSum.set("thisenddate",cycleBean.getThisenddate());
        // Pending count from getNotReportedOrgCount, keyed by the row's organisation id.
        planSum.set("undonum", orgCountMap.get(org.getLong("id")));
        newPlanSums.add(planSum);
    }

    /**
     * 设置编报单、汇总单的周期信息
     * @param planTpl 计划编制单模板
     * @param plan 计划编制单或编报单
     */
    private void setPlanPeriod(DynamicObject planTpl, DynamicObject plan){
        PlanCycleBean cycleBean = allMap.get(planTpl.getLong("id"));
        // Only the start date goes through DateUtils.getDataFormat; end and this-period end dates
        // are stored as they are.
        plan.set("startdate", DateUtils.getDataFormat(cycleBean.getStartDate(),true));
        plan.set("enddate", cycleBean.getEndDate());
        plan.set("thisenddate", cycleBean.getThisenddate());
        plan.set("thisperiodyear", PlanCycleBean.getThisPeriodYear(cycleBean));
        plan.set("thisperiod", PlanCycleBean.getThisPeriod(cycleBean));
    }

    /**
     * 为最新计划编报单添加entry数据
     * @param row 最新计划编报单上期数据
     * @param newRow 待生成的计划编报单数据
     * @param properties entry行字段
     */
    private void addEntryData(DynamicObject row,DynamicObject newRow, DataEntityPropertyCollection properties) {
        // These totals are local to each call, so a sub-entry level recomputes its own values.
        BigDecimal prePeriodAmt = Constants.ZERO;
        BigDecimal prePeriodChgAmt = Constants.ZERO;
        for (IDataEntityProperty property : properties) {
            String propName = property.getName().toLowerCase();
            // Sub-entry rows are copied by recursing with the sub-entry's own property list into
            // newly added rows.
            if (property instanceof SubEntryProp) {
                DynamicObjectCollection newSubEntry = newRow.getDynamicObjectCollection(propName);
                for (DynamicObject subRow : row.getDynamicObjectCollection(propName)) {
                    addEntryData(subRow, newSubEntry.addNew(), ((SubEntryProp) property)._collectionItemPropertyType.getProperties());
                }
            } else {
                // The first period column is dropped rather than copied, and its value is kept to
                // reduce the totals below.
                if (propName.equals("amt_1")) {
                    // 取上一期的amt_1
                    prePeriodAmt = row.getBigDecimal("amt_1");
                    continue;
                } else if (propName.equals("chgamt_1")) {
                    // 取上一期的chgamt_1
                    prePeriodChgAmt = row.getBigDecimal("chgamt_1");
                    continue;
                }
                // Shifts period columns back one place. Example: the previous amt_2 of 50 becomes
                // amt_1 of the new row, and chgamt_3 becomes chgamt_2.
                if (propName.startsWith("amt_") || propName.startsWith("chgamt_")) {
                    String[] arr = propName.split("_");
                    int index = Integer.parseInt(arr[1]) - 1;
                    newRow.set(arr[0] + "_" + index, row.get(propName));
                } else if (propName.equals("amttotal")) {
                    // Example: a previous total of 300 with amt_1 of 100 gives 200. This relies on
                    // amt_1 being visited before amttotal in property order; otherwise zero is
                    // subtracted.
                    newRow.set(propName, row.getBigDecimal(propName).subtract(prePeriodAmt));
                } else if (propName.equals("chgamttotal")) {
                    newRow.set(propName, row.getBigDecimal(propName).subtract(prePeriodChgAmt));
                } else if (!(property instanceof DynamicLocaleProperty) && !propName.equals("id")) {
                    newRow.set(propName, row.get(propName));
                }
            }
        }
    }

    /**
     * 获取本次新增编制单对应组织
     * @param planTpl 计划编制模板
     * @return 补生成计划编报单组织集合
     */
    private Set<Long> getAppendOrgSet(DynamicObject planTpl){
        // Edit bills already existing for the template's current period, as returned by
        // PlanEditHelper.
        DynamicObjectCollection editBills = PlanEditHelper.getCurrentPeriodPlanEditBills(planTpl);
        //找出本期计划编制单对应的组织集合
        if(EmptyUtil.isEmpty(editBills)){
            // No current-period bills means nothing can be missing, so process takes the normal
            // path for this template.
            return new HashSet<>(8);
        }
        Set<Long> dbEditIdSet = editBills.stream().map(r -> r.getLong("company")).collect(Collectors.toSet());
        long orgSetId = planTpl.getLong("editorgset.id");
        DynamicObject orgSetDyn = TmcDataServiceHelper.loadSingleFromCache(orgSetId, "ifp_editorgset");
        DynamicObjectCollection entry = orgSetDyn.getDynamicObjectCollection("treeentry");
        // Organisations that should file an edit bill: enabled rows that are not sum-only.
        Set<Long> orgEditIdSet = entry.stream().filter(r -> r.getBoolean("eisenable")).
                filter(r -> !GatherControlEnum.isSumOnly(r.getString("egathercontrol"))).map(r -> r.getLong("eorg.id")).collect(Collectors.toSet());
        // 之前有上一期数据
        orgEditIdSet.removeAll(dbEditIdSet);
        return orgEditIdSet;
    }

    /**
     * 判断上期计划编制单核批是否已全部完成
     * @param planTpl 计划编制单模板
     * @return 上期计划编制单核批是否已全部完成
     */
    private boolean isAllAudit(DynamicObject planTpl){
        // The template's start and end dates already hold the next period, so the current one is
        // derived backwards from them.
        PlanCycleBean currentCycle = PlanCycleBean.getCurrentPeriodFromNextPeriod(
                planTpl.getString("plancycle"),planTpl.getBoolean("isroll"),
                planTpl.getInt("rollnum"),planTpl.getDate("startdate"),
                planTpl.getDate("enddate"),planTpl.getInt("difdays")
        );
        QFilter qFilter = new QFilter("plantpl", "=", planTpl.getPkValue());
        qFilter.and(new QFilter("thisenddate","=",currentCycle.getThisenddate()));
        // Looks only for summary bills of the current period that are not audited.
        qFilter.and(new QFilter("billstatus","!=",BillStatusEnum.AUDIT.getValue()));
        boolean exists = QueryServiceHelper.exists("ifp_plansum", new QFilter[]{qFilter});
        //存在不为核准状态的为false，所有都为核准状态的才为true
        return !exists;
    }
}
