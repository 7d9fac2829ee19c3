/*
 * Applies an engineering change notice to manufacturing BOMs (pdm_mftbom) by replaying the
 * component and co-product rows of each product entry's change BOM (pdm_ecobom). Each change row
 * becomes one of three things on the BOM: an appended row, a copy inserted after an old row that
 * it closes off, or an invalid date set on an existing row. BOMs changed in place are saved
 * through one list, while BOMs that must exist as new records get fresh ids and numbers and are
 * then submitted and audited. Every BOM passes the replacement-group checks before it is
 * persisted, and extension plugins run before and after each persistence step. Replacement group
 * numbers are tracked per BOM in a thread cache for the length of one run, and that cache is
 * cleared at the end.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.business.bom.BomSyncCostUtils;
import kd.mmc.pdm.business.ecoplatform.ext.ECNUpdateBomExtPlugin;
import kd.mmc.pdm.business.ecoplatform.ext.IECNUpdateBomExt;
import kd.mmc.pdm.business.ecoplatform.service.AbstractECNUpdateService;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.bom.ecoroute.EcoCommonHelper;
import kd.mmc.pdm.common.util.BOMVersionUtil;

/**
 * BOM变更
 */
public class ECNUpdateBomBusiness extends AbstractECNUpdateService {

	private static final Log log = LogFactory.getLog(ECNUpdateBomBusiness.class);
	
	/**
	 * Extension number under which genExtPluginProxy looks up IECNUpdateBomExt plugins.
	 */
	public static final String EXT_PLGUIN_NUMBER = "PDM_ECN_UPDATEBOM_EXT";
	
	private static ECNUpdateBomBusiness impl = null;
	
	/**
	 * Created lazily on the first call and returned on every later call; the class keeps no
	 * instance fields, so all callers share one stateless object.
	 */
	public static ECNUpdateBomBusiness getInstance(){
		if(impl == null){
			impl = new ECNUpdateBomBusiness();
		}
		return impl;
	}
	
	/**
	 * Makes two passes over the product entries. The first pass validates every entry before
	 * anything is changed and collects ids, so that change BOMs and base BOMs are each loaded with
	 * one batch query. The second pass builds the BOM changes in memory. Persistence happens only
	 * after both passes, so a KDBizException from any entry aborts the run before anything is
	 * written. The return value is whatever removeDisabledEntryForNewBom reports for the new BOMs.
	 */
	public String execUpdate(DynamicObject ecnBill) {

		DynamicObjectCollection pentryColl = ecnBill.getDynamicObjectCollection("pentry");

		int psize = pentryColl.size();
              
		Set<Long> ecoBomIdSet = new HashSet<>(16);
		Set<Long> bomIdSet = new HashSet<>(16);

		for(int i = 0 ; i < psize; i ++){
			DynamicObject pentry = pentryColl.get(i);

			// checkData returns an empty string when the entry is acceptable and the first failing
			// message otherwise.
			String chkMsg = checkData(ecnBill, pentry);
			if(!StringUtils.isEmpty(chkMsg)) {
				//产品分录数据校验不通过
				throw new KDBizException(new ErrorCode("checkDataError", chkMsg));
			}

			Long ecnBomid = pentry.getLong("ecobomid");
			ecoBomIdSet.add(ecnBomid);
			
			DynamicObject pentryBom = pentry.getDynamicObject("pentrybom");
			// Entries without a BOM yield 0 here, so that the id check below can keep them out of
			// the query set.
			Long bomId = pentryBom == null ? 0 : pentryBom.getLong("id");
			if(!PlatformUtils.isNullLong(bomId)){
				bomIdSet.add(bomId);
			}

		}

		// Both maps are keyed by primary key, which the second pass and the add phase rely on when
		// they look up by ecobomid and by BOM id.
		Map<Long,DynamicObject> ecoBomMap = queryDynamicObjectMap(ecoBomIdSet, "pdm_ecobom");
		Map<Long,DynamicObject> bomMap = queryDynamicObjectMap(bomIdSet,"pdm_mftbom");
		
		// updateBomList holds existing BOMs to be saved as they are, and addBomList holds BOMs to
		// be created as new records; one BOM object may receive many rows before it lands in
		// either list.
		List<DynamicObject> updateBomList = new ArrayList<>(16);
		List<DynamicObject> addBomList = new ArrayList<>(16);
		
		for(int i = 0 ; i < psize; i++){

			DynamicObject pentry = pentryColl.get(i);
			DynamicObject pentryBom = pentry.getDynamicObject("pentrybom");	

			String entryversioncontrol = pentry.getString("entryversioncontrol");
			Long ecoBomId = pentry.getLong("ecobomid");
			DynamicObject newVersion = pentry.getDynamicObject("pentrynewversion");
			DynamicObject ecoBom = ecoBomMap.get(ecoBomId);

			// A product entry whose change BOM was not loaded is skipped silently rather than
			// failing the run.
			if(ecoBom == null) {
				continue;
			}

			DynamicObjectCollection ecoBomEntryColl = ecoBom.getDynamicObjectCollection("entry");
			DynamicObjectCollection ecoBomCopEntryColl = ecoBom.getDynamicObjectCollection("copentry");

			//也可能只有副产品
			if(PlatformUtils.isNullCollection(ecoBomEntryColl) && PlatformUtils.isNullCollection(ecoBomCopEntryColl)){
				continue;
			}

			//先处理组件分录， 在处理副产品分录
			for(DynamicObject ecoBomEntry : ecoBomEntryColl){

				//新增或变更后的组件分录
				if(isAddMode(ecoBomEntry, "entrymode") || isChangeAfterMode(ecoBomEntry, "entrymode")){

					//版本管理为A或B时，基于原BOM处理
					if("A".equals(entryversioncontrol) || "B".equals(entryversioncontrol)){
						// The same BOM object from bomMap is reused for every row of this product
						// entry, so all rows accumulate on one in-memory BOM.
						DynamicObject bom = bomMap.get(pentryBom.getPkValue());
						
						if("B".equals(entryversioncontrol)){
							bom.set("version", newVersion);
							// Re-keying the BOM to the change BOM's primary key lets the add phase
							// map it back to its change BOM through addBom.getLong("id").
							bom.set("id",ecoBom.getPkValue());
							//没有编号时以ECO主键作为编号
							String bomNumber = bom.getString("number");
							if(StringUtils.isEmpty(bomNumber)){
								// Because the number is never left empty here, the add phase
								// always takes the clone path for version B BOMs rather than the
								// initial-version path.
								bom.set("number",ecoBom.getPkValue() + "");
							}
							addMftBomEntry(bom, ecnBill, ecoBom, ecoBomEntry);
							PlatformUtils.addList(addBomList, bom);
							continue;
						}
						
						//更新数据
						addMftBomEntry(bom, ecnBill, ecoBom, ecoBomEntry);
						PlatformUtils.addList(updateBomList, bom);						
						continue;
					}
					
					// With any other version control there is no base BOM to copy from, so only
					// added rows are applied and changed-after rows are dropped.
					if(!isAddMode(ecoBomEntry, "entrymode")){
						continue;
					}
					
					// findFromList matches on the change BOM primary key, which addBomHead stores
					// as the temporary id, so every added row of one change BOM lands on the same
					// new head.
					DynamicObject bom = findFromList(addBomList , (Long) ecoBom.getPkValue());
					if(bom == null){
						// addBomHead leaves the number empty, which marks this BOM for the
						// initial-version path in the add phase.
						bom = addBomHead(ecnBill, pentry, ecoBom);						
					}
					
					addMftBomEntry(bom, ecnBill, ecoBom, ecoBomEntry);
					
					PlatformUtils.addList(addBomList, bom);

				}else if(isDisableMode(ecoBomEntry, "entrymode")){
					//需要更新对应行的时间
					DynamicObject bom = bomMap.get(pentryBom.getPkValue());
					// The BOM row named by entrybomentryid gets an invalid date one second before
					// acttime; if the row is missing, the whole run fails.
					disableBomEntry(bom, ecnBill, ecoBom, ecoBomEntry);
					
					if("B".equals(entryversioncontrol)){									
						//更新数据
						bom.set("version", newVersion);
						bom.set("id",ecoBom.getPkValue());
						//没有编号时以ECO主键作为编号
						String bomNumber = bom.getString("number");
						if(StringUtils.isEmpty(bomNumber)){
							bom.set("number",ecoBom.getPkValue() + "");
						}
						PlatformUtils.addList(addBomList, bom);						
					}else{
						PlatformUtils.addList(updateBomList, bom);												
					}
				}else{
					//其他模式直接关联原BOM分录ID
					ecoBomEntry.set("bomentry", ecoBomEntry.get("entrybomentryid"));
				}


			}

			//修改副产品分录
			for(DynamicObject ecoBomCopEntry : ecoBomCopEntryColl){

				// Co-product rows with copentrytype "10740" are neither applied to the BOM nor
				// linked back to a BOM row.
				if("10740".equals(ecoBomCopEntry.getString("copentrytype"))) {
					continue;
				}

				if(isAddMode(ecoBomCopEntry, "copentrymode") || isChangeAfterMode(ecoBomCopEntry, "copentrymode")){

					// This mirrors the component branch. The row is applied before the version and
					// id are replaced; addMftBomCopEntry reads the BOM's number only for error
					// messages.
					if("A".equals(entryversioncontrol) || "B".equals(entryversioncontrol)){
						DynamicObject bom = bomMap.get(pentryBom.getPkValue());
						//更新数据
						addMftBomCopEntry(bom, ecnBill, ecoBom, ecoBomCopEntry);
						if("B".equals(entryversioncontrol)){
							bom.set("version", newVersion);
							bom.set("id",ecoBom.getPkValue());
							//没有编号时以ECO主键作为编号
							String bomNumber = bom.getString("number");
							if(StringUtils.isEmpty(bomNumber)){
								bom.set("number",ecoBom.getPkValue() + "");
							}
							PlatformUtils.addList(addBomList, bom);
							continue;
						}
						PlatformUtils.addList(updateBomList, bom);
						continue;
					}

					if(!isAddMode(ecoBomCopEntry, "copentrymode")){
						continue; 
					}
					
					DynamicObject bom = findFromList(addBomList, (Long) ecoBom.getPkValue());
					if(bom == null){
						bom = addBomHead(ecnBill, pentry, ecoBom);						
					}
					addMftBomCopEntry(bom, ecnBill, ecoBom, ecoBomCopEntry);
					
					PlatformUtils.addList(addBomList, bom);

				}else if(isDisableMode(ecoBomCopEntry, "copentrymode")){
					//需要更新对应行的时间
					DynamicObject bom = bomMap.get(pentryBom.getPkValue());
					disableBomCopEntry(bom, ecnBill, ecoBom, ecoBomCopEntry);
					
					if("B".equals(entryversioncontrol)){
						bom.set("version", newVersion);
						bom.set("id",ecoBom.getPkValue());
						//没有编号时以ECO主键作为编号
						String bomNumber = bom.getString("number");
						if(StringUtils.isEmpty(bomNumber)){
							bom.set("number",ecoBom.getPkValue() + "");
						}
						PlatformUtils.addList(addBomList, bom);
					}else{
						PlatformUtils.addList(updateBomList, bom);												
					}
				}else{					
					// Unapplied co-product rows keep their old row id as the resulting row id.
					ecoBomCopEntry.set("newcopentryid", ecoBomCopEntry.get("oldcopentryid"));
				}

			}
		}

		// One proxy is built per run and shared by all four hook helpers, each of which does
		// nothing when it is null.
		PluginProxy<IECNUpdateBomExt> extPlugin = genExtPluginProxy();
		
		//新BOM与产品分录的对应关系
        Map<Long, DynamicObject> newBomIdToPentryMap = new HashMap<>(16);
        
		// This flag becomes true only when a product entry's pentrybom is pointed at a freshly
		// created BOM, which obliges the notice itself to be saved at the end.
		boolean isUpdateEcnBill = false;
		
		String disabledWarnMsg = "";
		//替代数据校验，需在新建BOM提交审核之前
		for(DynamicObject bom : updateBomList){
			checkBomReplaceData(ecnBill, bom);
		}
		//需要新建的BOM
		if(!PlatformUtils.isNullList(addBomList)){
			int addSize = addBomList.size();
			// Ids are generated in one batch of addSize and used index-aligned with the new
			// numbers, so id addIds[i] and number newNumbers[i] belong to the same BOM.
			long[] addIds = ORM.create().genLongIds("pdm_mftbom", addSize);
			
			//创建新编号
			DynamicObject bomA = addBomList.get(0);
			// The first BOM's create org and the BOM itself serve as the code-rule context for
			// numbering the entire batch.
			String orgId = String.valueOf(bomA.getDynamicObject("createorg").getPkValue());
			String[] newNumbers = CodeRuleServiceHelper.getBatchNumber("pdm_mftbom", bomA, orgId, addSize);

			List<DynamicObject> newAddBomList = new ArrayList<>(addSize);

			long userId = RequestContext.get().getCurrUserId();
			Date currentDate = new Date();
			for(int i = 0 ; i < addSize; i ++){
                DynamicObject addBom = addBomList.get(i);
                // At this point the id is still the change BOM primary key, set by addBomHead or
                // by the version B branch.
                Long ecoBomId = addBom.getLong("id");
                String oldNumber = addBom.getString("number");
                boolean isInitVersion = true;
                // A non-empty number means the BOM came from an existing BOM (version B) and must
                // be copied into a new record. An empty number means a head built by addBomHead,
                // which is an initial version.
                if(!StringUtils.isEmpty(oldNumber)) {
                	//复制出变更后BOM
                	Map<String, Long> cacheOldEntryIdMap = cacheOldEntryIdMap(addBom);
                	addBom = (DynamicObject) OrmUtils.clone(addBom, addBom.getDataEntityType(), false, true);
                	isInitVersion = false;
                	//更新变更后BOM主键、分录主键
                	setPrimaryKey(addBom);
                	DynamicObject ecoBom = ecoBomMap.get(ecoBomId);
                	//更新新变更后BOM的组件分录ID
                	reSetNewEntryIdByRef(ecoBom, cacheOldEntryIdMap,addBom);
                }
                // The temporary id is dropped here, and the BOM is given its batch-generated id
                // and the code-rule number at the same index.
                Long newBomid = addIds[i];
                String newNumber = getNewNumber(newNumbers, i, newBomid, "ECN_");
                addBom.set("id", newBomid);
                // masterid equals id, so each new BOM is the master of itself.
                addBom.set("masterid", newBomid);
                addBom.set("number", newNumber);
                addBom.set("enable", "1");
                addBom.set("status", "A");
                addBom.set("creator", userId);
                addBom.set("modifier", userId);
                addBom.set("auditor", userId);
                addBom.set("createtime", currentDate);
                addBom.set("modifytime", currentDate);
                addBom.set("ctrlstrategy", getDefaultCt("pdm_mftbom", orgId));
                DynamicObjectCollection addColl = addBom.getDynamicObjectCollection("entry");
				// Every component row is stamped with this notice, including rows carried over
				// unchanged from the base BOM, not only the changed ones.
				for(DynamicObject addEntry : addColl) {
					addEntry.set("entryecnid", ecnBill.getPkValue());
					addEntry.set("entryecnno", ecnBill.getString("billno"));
				}
				DynamicObjectCollection addCopColl = addBom.getDynamicObjectCollection("copentry");
				for(DynamicObject addEntry : addCopColl) {
					addEntry.set("copentryecnno", ecnBill.getString("billno"));
				}
                // Rows that share a replacement group still share one after regeneration, but the
                // group number is new, so the new BOM does not reuse the base BOM's group numbers.
                reSetReplaceGroup(addBom);
                setIsCoprouct(addBom);
                newAddBomList.add(addBom);
                //记录新BOM对应的产品分录
                for (int pi = 0; pi < psize; pi++) {
					DynamicObject tempPentry = pentryColl.get(pi);
					if (ecoBomId.equals(tempPentry.getLong("ecobomid"))) {
						newBomIdToPentryMap.put(newBomid, tempPentry);
						break;
					}
				}
                //如果是初始，更新变更分录的默认变更后BOM
                if(isInitVersion) {
                	//更新单据上的number为自动生成的单据号
                    DynamicObject ecoBom = ecoBomMap.get(ecoBomId);
                    ecoBom.set("bomid", newBomid);
                    ecoBom.set("number", newNumber);
                    for(int j = 0; j < psize; j++) {
                    	DynamicObject pentry = pentryColl.get(j);
                    	Long ecnBomid = pentry.getLong("ecobomid");
                    	if(ecnBomid.equals(ecoBom.getLong("id"))) {
                    		pentry.set("pentrybom", addBom);
                    		isUpdateEcnBill = true;
                    	}
                    }                	
                }
                //替代数据校验
                checkBomReplaceData(ecnBill, addBom);
            }
			
			//在提交之前，如果有禁用物料的组件，那则删除
			disabledWarnMsg = removeDisabledEntryForNewBom(newAddBomList, newBomIdToPentryMap);
			
			beforeSubmitByAddBom(ecnBill, newAddBomList, extPlugin);
			
			submitAndAuditBom(newAddBomList, ecnBill.getString("billno"));
			
			//重新维护下ecoBomMap的数据
			for(DynamicObject newBom : newAddBomList) {
				Long newPkId = newBom.getLong("id");
				for(Map.Entry<Long, DynamicObject> entrys : ecoBomMap.entrySet()) {
					DynamicObject ecoBom = entrys.getValue();
					if(newPkId.equals(ecoBom.getLong("bomid"))) {
						ecoBom.set("number", newBom.getString("number"));
					}
				}
			}
			
			afterAuditByAddBom(ecnBill, newAddBomList, extPlugin);
		}

		//已经存在的bom可以直接更新的
		if(!PlatformUtils.isNullList(updateBomList)){
			long userId = RequestContext.get().getCurrUserId();
			Date currentDate = new Date();
			for(DynamicObject bom : updateBomList){
				//重新设置分录序号
				reSetSeq(bom);
				//更新BOM,对父项数据的处理
				setIsCoprouct(bom);
				bom.set("modifier", userId);
				bom.set("modifytime", currentDate);
			}
			
			DynamicObject[] updateDatas = updateBomList.toArray(new DynamicObject[updateBomList.size()]);
		
			beforeUpdateByEditBom(ecnBill, updateDatas, extPlugin);
			
			// The before-hook receives the same array that is saved here, so a plugin can still
			// alter the BOMs before they are written.
			SaveServiceHelper.save(updateDatas);
			
			afterUpdateByEditBom(ecnBill, updateDatas, extPlugin);
			
			//清理缓存
			Long orgId = ecnBill.getDynamicObject("org").getLong("id");
			// The base data cache for pdm_mftbom is refreshed for the notice's org, so that later
			// reads see the saved BOMs.
			EcoUtils.refreshBaseDataCache("pdm_mftbom", orgId);
			//同步成本
			BomSyncCostUtils.syncCost(updateDatas, ecnBill.getString("billno"), (Long) ecnBill.getPkValue());	
			
		}

		// Change BOMs are saved last because the steps above wrote links back into them: bomentry,
		// newcopentryid, entryreplacegroup, bomid and number.
		saveEcoDynamicObject(ecoBomMap);
		
		if(isUpdateEcnBill) {
			SaveServiceHelper.update(ecnBill);			
		}
		
		// Clears the replacement-group cache so that a later run on the same thread starts from
		// the stored group numbers.
		clearBomReplaceInfoCache();
		return disabledWarnMsg;

	}

	/**
	 * The map lives in ThreadCache under "bomReplaceInfoMap" and is created empty on the first
	 * access in a thread.
	 */
	private Map<Long, BomReplaceInfo> getBomReplaceInfoCache() {
		return (Map<Long, BomReplaceInfo>) ThreadCache.get("bomReplaceInfoMap", () -> new HashMap<>(16));
	}

	/**
	 * The first request for a BOM scans its component rows once for the highest group number and
	 * the set of existing group numbers; later requests for the same primary key return the same
	 * object, so numbering keeps increasing across rows.
	 */
	private BomReplaceInfo getBomReplaceInfo(Map<Long, BomReplaceInfo> bomReplaceInfoMap,DynamicObject bom) {
		return bomReplaceInfoMap.computeIfAbsent((Long) bom.getPkValue(), k -> {
			BomReplaceInfo bomReplaceInfo = new BomReplaceInfo();
			DynamicObjectCollection entryEntities = bom.getDynamicObjectCollection("entry");
			bomReplaceInfo.setMaxReplacementGroupNo(BomReplaceUtils.getMaxReplacementGroupNo(entryEntities));
			bomReplaceInfo.setReplacementGroupNoSet(BomReplaceUtils.getAllReplacementGroupNo(entryEntities));
			return bomReplaceInfo;
		});
	}

	private void clearBomReplaceInfoCache() {
		ThreadCache.remove("bomReplaceInfoMap");
	}

	/**
	 * Holds per-BOM replacement-group state: the highest numeric group, the groups already on the
	 * BOM, and the mapping from each incoming group to the group it was renumbered to.
	 */
	private static class BomReplaceInfo {

		private int maxReplacementGroupNo = 0;

		private Set<String> replacementGroupNoSet = null;

		private final Map<String, String> replacementNoMap = new HashMap<>(16);

		/**
		 * Pre-increments, so a BOM whose highest group is 3 yields 4 on the first call and 5 on
		 * the next.
		 */
		public int incrementAndGet() {
			return ++maxReplacementGroupNo;
		}

		public void setMaxReplacementGroupNo(int maxReplacementGroupNo) {
			this.maxReplacementGroupNo = maxReplacementGroupNo;
		}

		public void setReplacementGroupNoSet(Set<String> replacementGroupNoSet) {
			this.replacementGroupNoSet = replacementGroupNoSet;
		}

		public Map<String, String> getReplacementNoMap() {
			return replacementNoMap;
		}

		public Set<String> getReplacementGroupNoSet() {
			return replacementGroupNoSet;
		}
	}

	/**
	 * 删除新BOM中组件物料在BOM创建组织下已禁用或查不到生产信息的组件分录
	 * @param newAddBomList
	 * @param newBomIdToPentryMap
	 */
	private String removeDisabledEntryForNewBom(List<DynamicObject> newAddBomList,Map<Long, DynamicObject> newBomIdToPentryMap) {
		// Returns an empty string when there are no new BOMs.
		if (PlatformUtils.isNullList(newAddBomList)) {
			return "";
		}
		StringBuilder warnMsg = new StringBuilder();
		for (DynamicObject addBom : newAddBomList) {
			DynamicObjectCollection entryColl = addBom.getDynamicObjectCollection("entry");
			if (entryColl == null || entryColl.isEmpty()) {
				continue;
			}
			//获取本次创建的bom的创建组织，来判断每个组件物料在该组织下是否禁用
			DynamicObject createOrgObj = addBom.getDynamicObject("createorg");
			// A BOM without a create org is left as it is, because enablement is judged per org.
			Long bomCreateOrgId = createOrgObj != null ? createOrgObj.getLong("id") : null;
			if (bomCreateOrgId == null) {
				continue;
			}
			
			//批量查询所有组件物料在本次创建的bom的创建组织中的启用禁用情况
			Set<Long> masterIdSet = new HashSet<>(16);
			for(DynamicObject entryObj : entryColl) {
				DynamicObject masterMat = entryObj.getDynamicObject("entrymaterialid");
				if(masterMat != null) {
					Long masterId = masterMat.getLong("id");
					if(masterId != null && masterId != 0L) {
						masterIdSet.add(masterId);
					}
				}
			}
			
			if(masterIdSet.isEmpty()) {
				continue;
			}
			// One lookup per BOM covers all of its component materials in the create org.
			Map<Object, DynamicObject>  mftMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(masterIdSet, bomCreateOrgId);
			//查不到或登记为禁用的物料id
			Set<Long> disabledMasterIdSet = new HashSet<>(16);
			for(Long masterId : masterIdSet) {
				// A material with no manufacturing record in the org is removed just like one
				// whose enable flag is "0".
				if(mftMap == null || !mftMap.containsKey(masterId)) {
					disabledMasterIdSet.add(masterId);
				}else {
					DynamicObject mft = mftMap.get(masterId);
					if(mft != null && "0".equals(mft.getString("enable"))) {
						disabledMasterIdSet .add(masterId);
					}
				}
			}
			if(disabledMasterIdSet.isEmpty()) {
				continue;
			}
			// Rows are removed from the end backwards so that earlier indexes stay valid; removing
			// row 2 of 5 does not shift rows 0 and 1, which are still to be visited.
			Set<String> removedNumberSet = new HashSet<>(16);
			for (int j = entryColl.size() - 1; j >= 0; j--) {
	            DynamicObject entryObj = entryColl.get(j);
	            DynamicObject masterMat = entryObj.getDynamicObject("entrymaterialid");
	            if (masterMat != null && disabledMasterIdSet.contains(masterMat.getLong("id"))) {
	                entryColl.remove(j);
	                removedNumberSet.add(masterMat.getString("number"));
	            }
	        }
			//提示删除了哪个产品分录生成的新BOM中的哪些组件
			DynamicObject pentry = newBomIdToPentryMap.get(addBom.getLong("id"));
			warnMsg.append(String.format(ResManager.loadKDString("第%1$s行产品分录生成的新BOM中，组件“%2$s”在BOM创建组织下已禁用或无生产信息，已删除。", "ECNUpdateBomBusiness_13",
					"mmc-pdm-business", new Object[]{}), pentry.getInt("seq") + 1, String.join(",", removedNumberSet)));
		}
		return warnMsg.toString();

	}

	/**
	 * Stores the map back under the same ThreadCache key that getBomReplaceInfoCache reads.
	 */
	private void setBomReplaceInfoCache(Map<Long, BomReplaceInfo> bomReplaceInfoMap) {
		ThreadCache.put("bomReplaceInfoMap", bomReplaceInfoMap);
	}

	/**
	 * Delegates to submitAndAuditData with the pdm_mftbom form and the notice number.
	 */
	public void submitAndAuditBom(List<DynamicObject> addBomList, String ecnBillNo) {
		  submitAndAuditData(addBomList, "pdm_mftbom", ecnBillNo);
	}

	/**
	 * Sets seq and entryseq to the row's position starting at 1, in the current order, and does
	 * the same with seq and copentryseq for co-product rows.
	 */
	private void reSetSeq(DynamicObject obj) {
		DynamicObjectCollection objCol = obj.getDynamicObjectCollection("entry");

		for(int i = 0 ; i < objCol.size(); i ++){
			objCol.get(i).set("seq", (i + 1));
			objCol.get(i).set("entryseq", (i + 1));
		}

		DynamicObjectCollection objCopCol = obj.getDynamicObjectCollection("copentry");

		for(int i = 0 ; i < objCopCol.size(); i ++){
			objCopCol.get(i).set("seq", (i + 1));
			objCopCol.get(i).set("copentryseq", (i + 1));
		}

	}

	/**
	 * Builds an unsaved BOM head from the change BOM's head fields, excluding the fields in
	 * getUnIncludeHeadFieldSet. Its id temporarily holds the change BOM primary key, and its number
	 * is set empty.
	 */
	private DynamicObject addBomHead(DynamicObject ecnBill, DynamicObject pentry, DynamicObject ecoBom) {
		DynamicObject newBom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
		
		EcoCommonHelper.putHeadProperties(ecoBom, newBom,getUnIncludeHeadFieldSet());
		newBom.set("id", ecoBom.getPkValue());
		newBom.set("number","");

		//设置版本字段
		if(newBom.getDynamicObject("version") == null){
			newBom.set("version",pentry.get("pentrynewversion"));
		}

		return newBom;

	}

	/**
	 * 根据分录ID查找其在集合中的下标
	 * @param coll
	 * @param entryId
	 * @return 下标，找不到时返回-1
	 */
	private int findSeqIndex(DynamicObjectCollection coll , Long entryId){
		// Rows without a primary key compare as 0.
		int size = coll.size();
		for(int i = 0 ; i < size ; i ++){
			DynamicObject entry = coll.get(i);
			Long currentId = 0L;
			if(null != entry.getPkValue()){
				currentId = (Long) entry.getPkValue();
			}
			if(currentId.equals(entryId)){
				return i;
			}
		}
		//传入id不存在时，由调用方以添加方式执行
		return -1;
	}

	/**
	 * For changed-after rows, the old BOM row is copied and inserted directly after the original,
	 * then overwritten with the change row's fields except those in getUnIncludeEntryFieldSet; added
	 * rows are appended instead. The new row gets a fresh id, which is written back to the change
	 * row's bomentry so that the change BOM points at it.
	 */
	private void addMftBomEntry(DynamicObject bom,DynamicObject ecnBill, DynamicObject ecoBom, DynamicObject ecoBomEntry){

		DynamicObjectCollection bomEntryColl = bom.getDynamicObjectCollection("entry");
		
		Set<String> unUpdateFieldSet = getUnIncludeEntryFieldSet();

		boolean isChangeAfterMode = isChangeAfterMode(ecoBomEntry, "entrymode");

		DynamicObject changeBeforeEntry = null;
		DynamicObject addEntry = null;
		
		// Replacement info is fetched before the row is added, so that the existing group numbers
		// reflect the BOM without this row.
		Map<Long, BomReplaceInfo> bomReplaceInfoMap = getBomReplaceInfoCache();
		BomReplaceInfo bomReplaceInfo = getBomReplaceInfo(bomReplaceInfoMap, bom);
		//需要变更后先失效当前行，再新增	
		if(isChangeAfterMode){
			//需要重新复制一行并放到原行的下一行

			Long oldBomEntryId = ecoBomEntry.getLong("entrybomentryid");

			changeBeforeEntry = getEntryById(bomEntryColl, oldBomEntryId);
			if(changeBeforeEntry == null){
				//抛出异常： 数据异常
				String msg = String.format(ResManager.loadKDString("BOM“%1$s”：无法找到对应的组件分录ID“%2$s”，对应的组件编码为“%3$s”，可能已经被删除，请检查数据。", "ECNUpdateBomBusiness_8",
						"mmc-pdm-business", new Object[]{}), bom.getString("number"),oldBomEntryId,getMaterialMsg(ecoBomEntry));
				throw new KDBizException(new ErrorCode("validateBomEntryData", msg));
			}

			// getEntryById has already found the row, so this index is expected to be
			// non-negative; if it is -1, the method falls through to appending a new row.
			int oldSeq = findSeqIndex(bomEntryColl, oldBomEntryId);

			if(oldSeq >= 0){
				//则需要在后面添加一个
				addEntry  = (DynamicObject) OrmUtils.clone(changeBeforeEntry, changeBeforeEntry.getDataEntityType() , false, true);
				bomEntryColl.add(oldSeq + 1 , addEntry);
			}

		}

		if(addEntry == null){
			addEntry = bomEntryColl.addNew();
		}

		EcoCommonHelper.putAllProperties(ecoBomEntry, addEntry,unUpdateFieldSet);
		String entrymode = ecoBomEntry.getString("entrymode");
		// Only rows whose mode is "A" have their replacement group renumbered; changed copies keep
		// the group they were given.
		if ("A".equals(entrymode)) {
			resetReplacementGroupNo(addEntry,ecoBomEntry, bomReplaceInfo);
		}
		
		Long id = ORM.create().genLongId("pdm_mftbom.entry" );
		addEntry.set("id", id);
		ecoBomEntry.set("bomentry", id);
		
		Date acttime = ecoBomEntry.getDate("acttime");

		addEntry.set("entryvaliddate", acttime);
		addEntry.set("entryecnid", ecnBill.getPkValue());
		addEntry.set("entryecnno", ecnBill.getString("billno"));
				
		//校验生效日期不晚于失效日期
		validateBomEntryDate(bom,addEntry);
		
		if(isChangeAfterMode && changeBeforeEntry != null){
			// The old row ends one second before acttime. Since isDateRangeOverlap treats touching
			// bounds as overlapping, this keeps the old and new rows from overlapping.
			changeBeforeEntry.set("entryinvaliddate", PlatformUtils.addSecond(acttime, -1));
			changeBeforeEntry.set("entryecnid", ecnBill.getPkValue());
			changeBeforeEntry.set("entryecnno", ecnBill.getString("billno"));
			validateBomEntryDate(bom,changeBeforeEntry);
		}
		// Stores the map back into ThreadCache so that the renumbering state survives into the
		// next addMftBomEntry call.
		setBomReplaceInfoCache(bomReplaceInfoMap);
	}

	/**
	 * A blank group, or one not yet used on the BOM, is kept as it is. A colliding group is mapped
	 * to the BOM's next free number. For example, with existing groups up to 3, an incoming group
	 * that matches an existing one becomes the transformed value of 4, and any further incoming
	 * row with that same group also becomes 4. The result is written to both the BOM row and the
	 * change row, so the two stay aligned.
	 */
	private void resetReplacementGroupNo(DynamicObject newEcoEntry, DynamicObject ecoBomEntry, BomReplaceInfo bomReplaceInfo) {

		String rawReplacementGroupNo = newEcoEntry.getString("entryreplacegroup");
		String replacementGroupNo = rawReplacementGroupNo;

		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(rawReplacementGroupNo) && bomReplaceInfo.getReplacementGroupNoSet().contains(rawReplacementGroupNo)) {
			Map<String, String> replacementNoMap = bomReplaceInfo.getReplacementNoMap();
			replacementGroupNo = replacementNoMap.get(rawReplacementGroupNo);
			if (replacementGroupNo == null) {
				int maxReplacementGroupNo = bomReplaceInfo.incrementAndGet();
				replacementGroupNo = BomReplaceUtils.transformReplacementNo(maxReplacementGroupNo);
				replacementNoMap.put(rawReplacementGroupNo, replacementGroupNo);
			}
		}
		newEcoEntry.set("entryreplacegroup", replacementGroupNo);
		ecoBomEntry.set("entryreplacegroup", replacementGroupNo);
	}

	/**
	 * Closes an existing BOM row at one second before the change row's acttime, stamps the notice
	 * on it, and links the change row to it; if the row cannot be found, a KDBizException is
	 * thrown.
	 */
	private void disableBomEntry(DynamicObject bom,DynamicObject ecnBill, DynamicObject ecoBom, DynamicObject ecoBomEntry){
		DynamicObjectCollection mftBomEntryColl = bom.getDynamicObjectCollection("entry");

		Long oldBomEntryId = ecoBomEntry.getLong("entrybomentryid");
		
		DynamicObject disableEntry = getEntryById(mftBomEntryColl, oldBomEntryId);
		if(disableEntry != null){
			Date acttime = ecoBomEntry.getDate("acttime");
			//更新失效日期
			disableEntry.set("entryinvaliddate", PlatformUtils.addSecond(acttime, -1));
			disableEntry.set("entryecnid", ecnBill.getPkValue());
			disableEntry.set("entryecnno", ecnBill.getString("billno"));
			
			ecoBomEntry.set("bomentry", disableEntry.getPkValue());
			
			//校验生效日期不晚于失效日期
			validateBomEntryDate(bom,disableEntry);
		}else{
			//抛出异常： 数据异常
			String msg = String.format(ResManager.loadKDString("BOM“%1$s”：无法找到对应的组件分录ID“%2$s”，对应的组件编码为“%3$s”，可能已经被删除，请检查数据。", "ECNUpdateBomBusiness_8",
					"mmc-pdm-business", new Object[]{}), bom.getString("number"),oldBomEntryId,getMaterialMsg(ecoBomEntry));
			throw new KDBizException(new ErrorCode("validateBomEntryData", msg));					
		}		
	}
	
	
	/**
	 * Reports the material number, falls back to the feature type number, and returns an empty
	 * string when neither is set.
	 */
	private String getMaterialMsg(DynamicObject ecoBomEntry){
		DynamicObject material =  ecoBomEntry.getDynamicObject("entrymaterialid");
		DynamicObject featureType =  ecoBomEntry.getDynamicObject("featuretype");
		return material != null ? material.getString("number") : (featureType != null ? featureType.getString("number") : "");
	}
	
	private String getCopMaterialMsg(DynamicObject ecoBomCopEntry){
		DynamicObject material =  ecoBomCopEntry.getDynamicObject("copentrymaterialid");
		return material != null ? material.getString("number") : "";
	}

	/**
	 * Works like addMftBomEntry for co-product rows, but uses the exclusions from
	 * getUnIncludeCopEntryFieldSet and the dates from copacttime. Only the notice number is stamped, and
	 * replacement groups are not renumbered.
	 */
	private void addMftBomCopEntry(DynamicObject bom,DynamicObject ecnBill, DynamicObject ecoBom, DynamicObject ecoBomCopEntry){
		DynamicObjectCollection bomCopEntryColl = bom.getDynamicObjectCollection("copentry");
		Set<String> unUpdateFieldSet = getUnIncludeCopEntryFieldSet();

		boolean isChangeAfterMode = isChangeAfterMode(ecoBomCopEntry, "copentrymode");

		DynamicObject changeBeforeEntry = null;
		DynamicObject addEntry = null;
		//编辑后模式----即失效当前分录后新增分录
		if(isChangeAfterMode){
			//需要重新复制一行并放到原行的下一行
			Long oldBomCopEntryId = ecoBomCopEntry.getLong("oldcopentryid");
			changeBeforeEntry = getEntryById(bomCopEntryColl, oldBomCopEntryId);

			if(changeBeforeEntry == null){
				//抛出异常： 数据异常
				String msg = String.format(ResManager.loadKDString("BOM“%1$s”：无法找到对应的联副产品分录ID“%2$s”，对应的联副产品编码为“%3$s”，可能已经被删除，请检查数据。", "ECNUpdateBomBusiness_9",
						"mmc-pdm-business", new Object[]{}), bom.getString("number"),oldBomCopEntryId,getCopMaterialMsg(ecoBomCopEntry));
				throw new KDBizException(new ErrorCode("validateBomEntryData", msg));		
			}

			int oldSeq = findSeqIndex(bomCopEntryColl, oldBomCopEntryId);
			if(oldSeq >= 0){
				//则需要在后面添加一个
				addEntry  = (DynamicObject) OrmUtils.clone(changeBeforeEntry, changeBeforeEntry.getDataEntityType() , false, true) ;

				bomCopEntryColl.add(oldSeq + 1, addEntry);
			}

		}

		if(addEntry == null){
			addEntry = bomCopEntryColl.addNew();
		}
		EcoCommonHelper.putAllProperties(ecoBomCopEntry, addEntry,unUpdateFieldSet);
		
		Long id = ORM.create().genLongId("pdm_mftbom.copentry");
		addEntry.set("id", id);
		ecoBomCopEntry.set("newcopentryid", id);
		
		Date acttime = ecoBomCopEntry.getDate("copacttime");

		addEntry.set("copentryvaliddate", acttime);
		addEntry.set("copentryecnno", ecnBill.getString("billno"));
		validateBomCopEntryDate(bom,addEntry);
		
		if(isChangeAfterMode && changeBeforeEntry != null){
			changeBeforeEntry.set("copentryinvaliddate", PlatformUtils.addSecond(acttime,-1));
			changeBeforeEntry.set("copentryecnno", ecnBill.getString("billno"));
			validateBomCopEntryDate(bom,changeBeforeEntry);
		} 
	}

	/**
	 * Mirrors disableBomEntry for co-product rows, keyed by oldcopentryid and linking the row
	 * through newcopentryid.
	 */
	private void disableBomCopEntry(DynamicObject bom,DynamicObject ecnBill, DynamicObject ecoBom, DynamicObject ecoBomCopEntry){
		DynamicObjectCollection mftBomCopEntryColl = bom.getDynamicObjectCollection("copentry");

		Long oldBomCopEntryId = ecoBomCopEntry.getLong("oldcopentryid");
		
		DynamicObject disableEntry = getEntryById(mftBomCopEntryColl, oldBomCopEntryId);

		if(disableEntry != null){
			Date acttime = ecoBomCopEntry.getDate("copacttime");
			//更新失效日期
			disableEntry.set("copentryinvaliddate", PlatformUtils.addSecond(acttime, -1));
			disableEntry.set("copentryecnno", ecnBill.getString("billno"));
			ecoBomCopEntry.set("newcopentryid", disableEntry.getPkValue());
			validateBomCopEntryDate(bom,disableEntry);
		}else{
			//抛出异常： 数据异常
			String msg = String.format(ResManager.loadKDString("BOM“%1$s”：无法找到对应的联副产品分录ID“%2$s”，对应的联副产品编码为“%3$s”，可能已经被删除，请检查数据。", "ECNUpdateBomBusiness_9",
					"mmc-pdm-business", new Object[]{}), bom.getString("number"),oldBomCopEntryId,getCopMaterialMsg(ecoBomCopEntry));
			throw new KDBizException(new ErrorCode("validateBomEntryData", msg));		
		}

	}
	
	/**
	 * 组件分录的生效日期不能晚于失效日期
	 * @param bom
	 * @param bomEntry
	 */
	private void validateBomEntryDate(DynamicObject bom,DynamicObject bomEntry){

		// Equal dates pass, and only a valid date strictly after the invalid date fails; the row
		// number in the message is the row's seq value.
		Date valideDate = bomEntry.getDate("entryvaliddate");
		Date inValideDate = bomEntry.getDate("entryinvaliddate");
		
		if (valideDate.compareTo(inValideDate) > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String msg =  String.format(ResManager.loadKDString("BOM“%1$s”：第%2$s行组件分录的生效日期“%3$s”大于失效日期“%4$s”。", "ECNUpdateBomBusiness_5",
					"mmc-pdm-business", new Object[]{}),bom.getString("number"),bomEntry.getString("seq"),sdf.format(valideDate),sdf.format(inValideDate));
			throw new KDBizException(new ErrorCode("validateBomEntryDate", msg));
		}
	}
	
	/**
	 * 联副产品的日期是否合理
	 * @param bomCopEntry
	 */
	private void validateBomCopEntryDate(DynamicObject bom, DynamicObject bomCopEntry){
		// This uses the same rule as validateBomEntryDate, applied to the co-product date fields.
		Date valideDate = bomCopEntry.getDate("copentryvaliddate");
		Date inValideDate = bomCopEntry.getDate("copentryinvaliddate");
		if (valideDate.compareTo(inValideDate) > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String msg =  String.format(ResManager.loadKDString("BOM“%1$s”:第“%2$s”行联副产品分录的生效日期“%3$s”大于失效日期“%4$s”。", "ECNUpdateBomBusiness_6",
					"mmc-pdm-business", new Object[]{}),bom.getString("number"),bomCopEntry.getString("seq"),sdf.format(valideDate),sdf.format(inValideDate));
			throw new KDBizException(new ErrorCode("validateBomEntryDate", msg));
		}
	}

	/**
	 * 组件分录不需要更新的字段
	 * @return
	 */
	private Set<String> getUnIncludeEntryFieldSet(){

		// These fields describe the change row itself or the target's identity, so
		// putAllProperties must not copy them over a BOM row.
		Set<String> fieldSet = new HashSet<>(16);
		fieldSet.add("id");
		fieldSet.add("seq");
		fieldSet.add("entryecnno");
		fieldSet.add("entryecnid");
		fieldSet.add("entrybomentryid");
		fieldSet.add("bomentry");
		fieldSet.add("entrymode");
		fieldSet.add("acttime");
		fieldSet.add("minacttime");
		fieldSet.add("estimatestatus");
		fieldSet.add("esremark");
		fieldSet.add("groupkey");
		fieldSet.add("refkey");
		fieldSet.add("usedqty");
		fieldSet.add("iscanestimate");
		fieldSet.add("continuouspoint");
		fieldSet.add("entrygroupno");
		fieldSet.add("entryrefno");
		fieldSet.add("hasbom");		
		return fieldSet;
	}

	private Set<String> getUnIncludeCopEntryFieldSet(){
		// These are the co-product counterparts: ids, mode, links and estimate fields that stay
		// out of the copied BOM row.
		Set<String> fieldSet = new HashSet<>(16);
		fieldSet.add("id");
		fieldSet.add("seq");
		fieldSet.add("copentryecnno");
		fieldSet.add("copentrymode");
		fieldSet.add("oldcopentryid");
		fieldSet.add("newcopentryid");
		fieldSet.add("copacttime");
		fieldSet.add("copestimatestatus");
		fieldSet.add("copesremark");
		return fieldSet;
	}

	private Set<String> getUnIncludeHeadFieldSet(){
		// These head fields are excluded when a new BOM head is built, so the id and number are
		// set by the code rather than copied from the change BOM.
		Set<String> fieldSet = new HashSet<>(16);
		fieldSet.add("id");
		fieldSet.add("masterid");
		fieldSet.add("number");
		fieldSet.add("pentryvaliddate");
		fieldSet.add("productno");
		fieldSet.add("bomid");
		fieldSet.add("sourcedata");
		fieldSet.add("bitindex");
		fieldSet.add("srcindex");
		return fieldSet;
	}


	/**
	 * The checks run in order and the first failing message is returned; an empty string means the
	 * entry passes.
	 */
	private String checkData(DynamicObject ecnBill, DynamicObject pentry){
		DynamicObject pentryBom = pentry.getDynamicObject("pentrybom");
		String entryversioncontrol = pentry.getString("entryversioncontrol");
		DynamicObject materialMaster = pentry.getDynamicObject("proentrymaterialid");
		int seq = pentry.getInt("seq");
		String billno = ecnBill.getString("billno");

		// The notice's changetype must be "A", or the notice is rejected outright.
		if(!"A".equals(ecnBill.getString("changetype"))){
			return String.format(ResManager.loadKDString("变更单%1$s的变更对象不为BOM，不允许执行变更操作。", "ECNUpdateBomBusiness_1", "mmc-pdm-business", new Object[]{}), billno,seq + 1);
		}
		
		// With version control D, a product material is required.
		if("D".equals(entryversioncontrol) && materialMaster == null){
			return String.format(ResManager.loadKDString("变更单%1$s的第%2$s行产品分录数据中，初始版本但未录入产品编码。", "ECNUpdateBomBusiness_2", "mmc-pdm-business", new Object[]{}),billno, seq + 1);
		}

		// With version control A or B, a base BOM is required, since the second pass reads it from
		// bomMap.
		if(("A".equals(entryversioncontrol) || "B".equals(entryversioncontrol))&& pentryBom == null){
			return String.format(ResManager.loadKDString("变更单%1$s的第%2$s行产品分录数据中，未录入BOM。",
					"ECNUpdateBomBusiness_3", "mmc-pdm-business", new Object[]{}),billno, seq + 1);
		}

		// A new version is always required for B, but for D only when BOMVersionUtil.isNeedVersion
		// says so.
		if(pentry.getDynamicObject("pentrynewversion") == null 
				&& (("D".equals(entryversioncontrol) && BOMVersionUtil.isNeedVersion(true, ecnBill, pentry) ) 
						|| "B".equals(entryversioncontrol))){
			return String.format(ResManager.loadKDString("变更单%1$s的第%2$s行产品分录数据中，未录入新BOM版本。",
					"ECNUpdateBomBusiness_4", "mmc-pdm-business", new Object[]{}),billno, seq + 1);
		}

		return "";
	}
	

	/**
	 * 新BOM提交审核之前的扩展
	 * @param ecnBill
	 * @param addBomList
	 */
	private void beforeSubmitByAddBom(DynamicObject ecnBill,List<DynamicObject> addBomList,PluginProxy<IECNUpdateBomExt> pluginProxy) {
		// The four hook helpers share one pattern: each one skips when there is no proxy, and
		// otherwise calls the matching IECNUpdateBomExt method through callReplace, ignoring the
		// return value.
		if(pluginProxy != null) {
			pluginProxy.callReplace(ext->{
				ext.beforeSubmitByAddBom(ecnBill, addBomList);
				return null;
			});
		}
	}
	
	
	/**
	 * 新BOM提交审核之后的后置扩展
	 * @param ecnBill
	 * @param addBomList
	 */
	private void afterAuditByAddBom(DynamicObject ecnBill,List<DynamicObject> addBomList,PluginProxy<IECNUpdateBomExt> pluginProxy) {
		if(pluginProxy != null) {
			pluginProxy.callReplace(ext->{
				ext.afterAuditByAddBom(ecnBill, addBomList);
				return null;
			});
		}

	}

	/**
	 * 更新已有BOM之前的扩展
	 * @param ecnBill
	 * @param editBoms
	 */
	private void beforeUpdateByEditBom(DynamicObject ecnBill,DynamicObject[] editBoms,PluginProxy<IECNUpdateBomExt> pluginProxy) {
		if(pluginProxy != null) {
			pluginProxy.callReplace(ext->{
				ext.beforeUpdateByEditBom(ecnBill, editBoms);
				return null;
			});
		}

	}
	
	/**
	 * 更改之后的后置扩展
	 * @param ecnBill
	 * @param editBoms
	 */
	private void afterUpdateByEditBom(DynamicObject ecnBill,DynamicObject[] editBoms,PluginProxy<IECNUpdateBomExt> pluginProxy) {
		if(pluginProxy != null) {
			pluginProxy.callReplace(ext->{
				ext.afterUpdateByEditBom(ecnBill, editBoms);
				return null;
			});
		}

	}
	
	/**
	 * Joins a freshly generated id with the row's seq, for example "<new id>_3", so each call
	 * yields a group number that does not repeat.
	 */
	private String genReplaceGroup(DynamicObject bomEntry) {
		String seq = bomEntry.getString("seq");
		return ORM.create().genLongId("mpdm_replaceplan") + "_" + seq;
	}
	
	/**
	 * Only rows that have both a group and a replacement plan are renumbered. For example, two
	 * rows sharing group "G1" both receive the one new value generated for G1, while a third row
	 * in "G2" gets its own value.
	 */
	private void reSetReplaceGroup(DynamicObject bom) {
		DynamicObjectCollection entrys = bom.getDynamicObjectCollection("entry");
		//替代组，有可能一个BOM的两个替代对象在一个替代组里，需要判断哪些需要生成新的编号。
		Map<String, String> replaceGroupMap = new HashMap<String, String>(16);
		
		for(DynamicObject entry : entrys) {
			String oldReplaceGroup = entry.getString("entryreplacegroup");
			if(StringUtils.isEmpty(oldReplaceGroup)) {
				continue;
			}
			
			DynamicObject replacePlan =  entry.getDynamicObject("entryreplaceplan");
			if(replacePlan == null) {
				continue;
			}
			
			String newReplaceGroup = replaceGroupMap.get(oldReplaceGroup);
			
			//否则需要生成新的编号
			if(StringUtils.isEmpty(newReplaceGroup)) {
				//生成新的号
				newReplaceGroup = genReplaceGroup(entry);
				replaceGroupMap.put(oldReplaceGroup, newReplaceGroup);
			}
			
			//设置新的编号
			entry.set("entryreplacegroup", newReplaceGroup);
		}
	}

	/**
	 * Uses ECNUpdateBomExtPlugin as the default implementation behind the extensions registered
	 * under EXT_PLGUIN_NUMBER.
	 */
	private PluginProxy<IECNUpdateBomExt> genExtPluginProxy() {
		return PluginProxy.create(new ECNUpdateBomExtPlugin(), IECNUpdateBomExt.class, EXT_PLGUIN_NUMBER, null);
	}

	/**
	 * Runs four replacement rules in order, and the first rule that fails throws.
	 */
	private void checkBomReplaceData(DynamicObject ecnBill,DynamicObject mftBom){
		DynamicObjectCollection entrys = mftBom.getDynamicObjectCollection("entry");
		checkReplaceGroupDuplicate(ecnBill, mftBom, entrys);
		checkReplacePriorityDuplicate(ecnBill, mftBom, entrys);
		checkCrossPriorityDuplicate(ecnBill, mftBom, entrys);
		checkMainMaterialUnique(ecnBill, mftBom, entrys);
	}

	/**
	 * 1、替代组：1个变更后组件，只能属于1个替代组；同1个BOM下所有BOM分录中，同1个替代组下不允许存在相同的组件
	 */
	private void checkReplaceGroupDuplicate(DynamicObject ecnBill, DynamicObject mftBom,DynamicObjectCollection entrys){
		// A false result from Set.add means that this material already appears in the same
		// replacement group, which is rejected.
		Map<String, Set<Long>> repMaterialMap = new HashMap<>(16);
		for(DynamicObject entry : entrys){
			String replaceGroupNo = entry.getString("entryreplacegroup");
			if(StringUtils.isEmpty(replaceGroupNo) || entry.get("entryreplaceplan") == null){
				continue;
			}
			DynamicObject material = entry.getDynamicObject("entrymaterialid");
			if(material == null){
				continue;
			}
			Set<Long> materialIdSet = repMaterialMap.get(replaceGroupNo);
			if(materialIdSet == null){
				materialIdSet = new HashSet<>(16);
				repMaterialMap.put(replaceGroupNo, materialIdSet);
			}
			if(!materialIdSet.add(material.getLong("id"))){
                String msg = String.format(ResManager.loadKDString("工程变更单“%1$s”对应的BOM“%2$s”组件分录中:存在相同替代组号且组件编码“%3$s”一致的替代数据，不允许操作。",
                        "ECNUpdateBomBusiness_7", "mmc-pdm-business", new Object[]{}), ecnBill.getString("billno"), mftBom.getString("number"),
                        material.getString("number"));
                throw new KDBizException(new ErrorCode("checkBomReplaceData", msg));
            }

		}

	}

	/**
	 * 2、优先级：同1个替代组下1个变更后组件，同一个优先级+生效区间，组件编码+版本号+辅助属性，只能有1行数据；已失效的数据不参与校验
	 */
	private void checkReplacePriorityDuplicate(DynamicObject ecnBill, DynamicObject mftBom,DynamicObjectCollection entrys){
		// Rows already past their invalid date are ignored, the remaining rows are grouped by
		// replacement group and then by priority, and every pair within one priority is compared.
		Map<String, Map<Integer, List<DynamicObject>>> groupPriorityMap = new HashMap<>(16);
		for(DynamicObject entry : entrys){
			String replaceGroupNo = entry.getString("entryreplacegroup");
			if(StringUtils.isEmpty(replaceGroupNo)){
				continue;
			}
			DynamicObject material = entry.getDynamicObject("entrymaterialid");
			if(material == null){
				continue;
			}
			Date invalidDate = entry.getDate("entryinvaliddate");
			// Expiry is judged against the current time, so the same BOM can pass or fail
			// depending on when it is checked.
			if(invalidDate!=null && new Date().after(invalidDate)){
				continue;
			}
			int priority = entry.getInt("reppriority");
			groupPriorityMap.computeIfAbsent(replaceGroupNo, k -> new HashMap<>(16))
							.computeIfAbsent(priority, k -> new ArrayList<>())
							.add(entry);
		}

		for(Map.Entry<String, Map<Integer, List<DynamicObject>>> groupEntry : groupPriorityMap.entrySet()){
			for(Map.Entry<Integer, List<DynamicObject>> priorityEntry : groupEntry.getValue().entrySet()){
				List<DynamicObject> list = priorityEntry.getValue();
				for(int i = 0; i < list.size(); i++){
					DynamicObject entryA = list.get(i);
					for(int j = i + 1; j < list.size(); j++){
						DynamicObject entryB = list.get(j);
						if(isSameMaterialVerAux(entryA, entryB) &&
								isDateRangeOverlap(entryA.getDate("entryvaliddate"), entryA.getDate("entryinvaliddate"),
												   entryB.getDate("entryvaliddate"), entryB.getDate("entryinvaliddate"))){
							DynamicObject material = entryA.getDynamicObject("entrymaterialid");
							String msg = String.format(ResManager.loadKDString("工程变更单“%1$s”对应的BOM“%2$s”组件分录中:同一优先级“%3$s”+生效区间，组件编码“%4$s”、版本号、辅助属性组合重复，不允许操作。",
							"ECNUpdateBomBusiness_10", "mmc-pdm-business", new Object[]{}),
							ecnBill.getString("billno"), mftBom.getString("number"), priorityEntry.getKey(), material != null ? material.getString("number") : "");
							throw new KDBizException(new ErrorCode("checkReplacePriorityDuplicate", msg));
						}
					}
				}
			}
		}
	}

	/**
	 * 3、一个替代组内，不同替代优先级下，组件编码+版本号+辅助属性不能重复
	 */
	private void checkCrossPriorityDuplicate(DynamicObject ecnBill, DynamicObject mftBom,DynamicObjectCollection entrys){

		// Compares the whole set of material-version-aux combinations between priorities of one
		// group. For example, priority 1 {m1,m2} against priority 2 {m1,m2} fails, while {m1}
		// against {m1,m2} passes, because only identical sets count.
		Map<String, List<DynamicObject>> groupMap = new HashMap<>(16);
		for(DynamicObject entry : entrys){
			String replaceGroupNo = entry.getString("entryreplacegroup");
			if(StringUtils.isEmpty(replaceGroupNo)){
				continue;
			}
			DynamicObject material = entry.getDynamicObject("entrymaterialid");
			if(material == null){
				continue;
			}
			Date invalidDate = entry.getDate("entryinvaliddate");
			if(invalidDate!=null && new Date().after(invalidDate)){
				continue;
			}
			groupMap.computeIfAbsent(replaceGroupNo, k -> new ArrayList<>()).add(entry);
		}

		for(Map.Entry<String, List<DynamicObject>> groupEntry : groupMap.entrySet()){
			List<DynamicObject> group = groupEntry.getValue();
			Map<Integer, Set<String>> priorityComboMap = new HashMap<>(16);
			for(DynamicObject entry : group){
				int priority = entry.getInt("reppriority");
				priorityComboMap.computeIfAbsent(priority, k -> new HashSet<>())
								.add(buildComboKey(entry));
			}

			// A group with a single priority has nothing to compare.
			if(priorityComboMap.size() < 2){
				continue;
			}

			List<Integer> priorities = new ArrayList<>(priorityComboMap.keySet());
			boolean foundDuplicate = false;
			for(int i = 0; i < priorities.size() && !foundDuplicate; i++){
				for(int j = i + 1; j < priorities.size(); j++){
					Set<String> setI = priorityComboMap.get(priorities.get(i));
					Set<String> setJ = priorityComboMap.get(priorities.get(j));
					if(setI.equals(setJ)){
						foundDuplicate = true;
						break;
					}
				}
			}

			if(foundDuplicate){
				String msg = String.format(ResManager.loadKDString(
						"工程变更单“%1$s”对应的BOM“%2$s”组件分录中:同一替代组号不同优先级之间，组件编码、版本号、辅助属性组合重复，不允许操作。",
						"ECNUpdateBomBusiness_11",
						"mmc-pdm-business",
						new Object[]{}),
										   ecnBill.getString("billno"),
										   mftBom.getString("number"));
				throw new KDBizException(new ErrorCode("checkCrossPriorityDuplicate", msg));
			}
		}
	}

	/**
	 * Any missing part counts as 0, so a material of id 101 with no version and no auxiliary
	 * property gives "101_0_0".
	 */
	private String buildComboKey(DynamicObject entry){
		long materialId = entry.getDynamicObject("entrymaterialid") != null ?
						entry.getDynamicObject("entrymaterialid").getLong("id") : 0;
		DynamicObject versionObj = entry.getDynamicObject("entryversion");
		long versionId = versionObj != null ? versionObj.getLong("id") : 0;
		DynamicObject auxObj = entry.getDynamicObject("entryauxproperty");
		long auxId = auxObj != null ? auxObj.getLong("id") : 0;
		return materialId + "_" + versionId + "_" + auxId;
	}

	private boolean isSameMaterialVerAux(DynamicObject entryA, DynamicObject entryB){
		return buildComboKey(entryA).equals(buildComboKey(entryB));
	}

	/**
	 * A null start is treated as unbounded below and a null end as unbounded above. Bounds are
	 * inclusive, so a range ending at time T and another starting at T do overlap.
	 */
	private boolean isDateRangeOverlap(Date s1, Date e1, Date s2, Date e2){
		long start1 = s1 != null ? s1.getTime() : Long.MIN_VALUE;
		long end1 = e1 != null ? e1.getTime() : Long.MAX_VALUE;
		long start2 = s2 != null ? s2.getTime() : Long.MIN_VALUE;
		long end2 = e2 != null ? e2.getTime() : Long.MAX_VALUE;
		return start1 <= end2 && start2 <= end1;
	}

	/**
	 * 4、同1个优先级+生效区间，必须存在1条是否替代主料=是的数据，且只能有1条
	 * <br/>
	 * 组替代类型为B、C的分录及已失效的分录不参与校验；同一优先级下存在多个替代主料时，只要其中两条生效区间重叠即校验不通过
	 */
	private void checkMainMaterialUnique(DynamicObject ecnBill, DynamicObject mftBom, DynamicObjectCollection entrys){
		// 替代组 [优先级 [组件]]
		Map<String, Map<Integer, List<DynamicObject>>> groupPriorityMap = new HashMap<>(16);
		// Rows are grouped by replacement group and priority after skipping rows with no group, no
		// material, an expired invalid date, or group replacement class B or C.
		for(DynamicObject entry : entrys){
			// 跳过替代组号为空、组件为空或已失效的分录
			String replaceGroupNo = entry.getString("entryreplacegroup");
			if(StringUtils.isEmpty(replaceGroupNo)){
				continue;
			}
			DynamicObject material = entry.getDynamicObject("entrymaterialid");
			if(material == null){
				continue;
			}
			Date invalidDate = entry.getDate("entryinvaliddate");
			if(invalidDate!=null && new Date().after(invalidDate)){
				continue;
			}
			String groupRepClass = entry.getString("entrygrouprepclass");
			if( "B".equals(groupRepClass) || "C".equals(groupRepClass) ){
				continue;
			}
			int priority = entry.getInt("reppriority");
			groupPriorityMap.computeIfAbsent(replaceGroupNo, k -> new HashMap<>(16)).computeIfAbsent(priority, k -> new ArrayList<>()).add(entry);
		}

		for(Map.Entry<String, Map<Integer, List<DynamicObject>>> groupEntry : groupPriorityMap.entrySet()){
			for(Map.Entry<Integer, List<DynamicObject>> priorityEntry : groupEntry.getValue().entrySet()){
				// 组件替代主件校验
				int priority = priorityEntry.getKey();
				List<DynamicObject> allEntries = priorityEntry.getValue();
				List<DynamicObject> mainMaterials = new ArrayList<>(allEntries.size());
				for(DynamicObject entry : allEntries){
					if(entry.getBoolean("entryisreplaceplanmm")){
						mainMaterials.add(entry);
					}
				}

				// Exactly one main material passes. None falls through to the error, and several
				// fail only when at least two of their date ranges overlap.
				if(mainMaterials.size() == 1){
					continue;
				}
				// 情况1：主料为空，校验不通过
				// 情况2：大于1，且有生效区间交集，校验不通过
				if(mainMaterials.size() > 1){
					boolean hasOverlap = false;
					for(int i = 0; i < mainMaterials.size(); i++){
						DynamicObject entryA = mainMaterials.get(i);
						for(int j = i + 1; j < mainMaterials.size(); j++){
							DynamicObject entryB = mainMaterials.get(j);
							if(isDateRangeOverlap(entryA.getDate("entryvaliddate"), entryA.getDate("entryinvaliddate"),
												entryB.getDate("entryvaliddate"), entryB.getDate("entryinvaliddate"))){
								hasOverlap = true;
								break;
							}
						}
						if(hasOverlap){
							break;
						}
					}
					if(!hasOverlap){
						continue;
					}
				}
				String msg = String.format(
					ResManager.loadKDString(
						"工程变更单“%1$s”对应的BOM“%2$s”组件分录中:同一优先级“%3$s”+生效区间，必须存在且只能存在一个替代主料，不允许操作。",
						"ECNUpdateBomBusiness_12",
						"mmc-pdm-business",
						new Object[]{}),
					ecnBill.getString("billno"),
					mftBom.getString("number"),
					priority);
				throw new KDBizException(new ErrorCode("checkMainMaterialUnique", msg));
			}
		}
	}

	/**
	 * 设置是否联产品
	 * @param bom
	 */
	private void setIsCoprouct(DynamicObject bom){
		// The flag is only ever set to true here, never cleared, so a BOM that loses all
		// co-product rows keeps its existing value.
		DynamicObjectCollection bomcopentry = bom.getDynamicObjectCollection("copentry");
		if(!bomcopentry.isEmpty()) {
			bom.set("iscoproduct", true);
		}
	}
}
