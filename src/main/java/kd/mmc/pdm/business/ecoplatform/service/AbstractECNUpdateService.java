/*
 * Holds helpers shared by the services that apply a change notice: reading a row's change mode,
 * loading records and finding rows by primary key, choosing numbers and default control
 * strategies, and copying a BOM under new keys. A copy needs its steps in order.
 * cacheOldEntryIdMap records each row's id by position while the rows still hold their old ids,
 * setPrimaryKey then replaces every id, and reSetNewEntryIdByRef repoints change rows to the rows
 * now at the same positions. saveEcoDynamicObject stores the repointed change BOMs, and
 * submitAndAuditData submits and then audits new records.
 */
package kd.mmc.pdm.business.ecoplatform.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 变更执行公共方法。分录变更方式：A 新增，B 变更前，C 变更后，D 失效
 */
public abstract class AbstractECNUpdateService {

	/**
	 * A null or unknown mode code is not "A"; the C and D checks below behave the same way, and no
	 * helper exists for B rows.
	 */
	protected boolean isAddMode(DynamicObject entry, String modeField) {
		return "A".equals(entry.getString(modeField));
	}

	protected boolean isChangeAfterMode(DynamicObject entry, String modeField) {
		return "C".equals(entry.getString(modeField));
	}

	protected boolean isDisableMode(DynamicObject entry, String modeField) {
		return "D".equals(entry.getString(modeField));
	}

	/**
	 * 按主键查询数据，返回主键与数据的对应关系
	 */
	protected Map<Long, DynamicObject> queryDynamicObjectMap(Set<Long> ids, String entity) {
		Map<Long, DynamicObject> objMap = new HashMap<>(16);
		for(DynamicObject obj : BusinessDataServiceHelper.load(ids.toArray(), entity)){
			// The cast needs Long primary keys; any other key type throws ClassCastException.
			objMap.put((Long) obj.getPkValue(), obj);
		}
		return objMap;
	}

	/**
	 * 按主键查找，找不到时返回null
	 */
	protected DynamicObject findFromList(List<DynamicObject> list, Long id) {
		for(DynamicObject obj : list){
			// id must not be null, and Long.equals matches only Long keys, so an Integer key with
			// the same value is never found.
			if(id.equals(obj.getPkValue())){
				return obj;
			}
		}
		return null;
	}

	protected DynamicObject getEntryById(DynamicObjectCollection entryColl, Long entryId) {
		return findFromList(entryColl, entryId);
	}

	/**
	 * 编码规则未生成编号时，以前缀加主键作为编号
	 */
	protected String getNewNumber(String[] newNumbers, int index, Long id, String prefix) {
		// Example: newNumbers {"X", ""} with index 1, id 55 and prefix "P-" gives "P-55"; a null
		// array or an index past the end falls back the same way.
		if(newNumbers != null && index < newNumbers.length && !StringUtils.isEmpty(newNumbers[index])){
			return newNumbers[index];
		}
		return prefix + id;
	}

	protected String getDefaultCt(String entity, String orgId) {
		return BaseDataServiceHelper.getDefaultCtrlStrategy(entity, orgId);
	}

	/**
	 * 复制前记录组件、副产品分录的主键，key为分录标识_下标
	 */
	protected Map<String, Long> cacheOldEntryIdMap(DynamicObject bom) {
		Map<String, Long> oldEntryIdMap = new HashMap<>(16);
		// Keys look like entry_0 or copentry_1 and tie each old id to a row position, so the copy
		// must keep both collections in the same order.
		for(String entryName : new String[]{"entry", "copentry"}){
			DynamicObjectCollection entryColl = bom.getDynamicObjectCollection(entryName);
			for(int i = 0; i < entryColl.size(); i++){
				oldEntryIdMap.put(entryName + "_" + i, entryColl.get(i).getLong("id"));
			}
		}
		return oldEntryIdMap;
	}

	/**
	 * 为复制出的数据及其分录生成新主键
	 */
	protected void setPrimaryKey(DynamicObject bom) {
		ORM orm = ORM.create();
		// The header and every row of both collections get fresh ids, so nothing in the copy
		// shares a key with its source.
		bom.set("id", orm.genLongId(bom.getDataEntityType()));
		for(String entryName : new String[]{"entry", "copentry"}){
			for(DynamicObject entry : bom.getDynamicObjectCollection(entryName)){
				entry.set("id", orm.genLongId(entry.getDataEntityType()));
			}
		}
	}

	/**
	 * 变更BOM中指向原分录的组件分录(bomentry)、副产品分录(newcopentryid)，改为指向新BOM同一位置的分录
	 */
	protected void reSetNewEntryIdByRef(DynamicObject ecoBom, Map<String, Long> oldEntryIdMap, DynamicObject newBom) {
		reSetNewEntryIdByRef(ecoBom.getDynamicObjectCollection("entry"), "bomentry", oldEntryIdMap, newBom, "entry");
		reSetNewEntryIdByRef(ecoBom.getDynamicObjectCollection("copentry"), "newcopentryid", oldEntryIdMap, newBom, "copentry");
	}

	private void reSetNewEntryIdByRef(DynamicObjectCollection ecoEntryColl, String refField, Map<String, Long> oldEntryIdMap, DynamicObject newBom, String entryName) {
		DynamicObjectCollection newEntryColl = newBom.getDynamicObjectCollection(entryName);
		for(int i = 0; i < newEntryColl.size(); i++){
			// Example: if row 2 of entry had old id 103, every change row whose bomentry is 103
			// now holds the id of the new BOM's row 2.
			Long oldEntryId = oldEntryIdMap.get(entryName + "_" + i);
			for(DynamicObject ecoEntry : ecoEntryColl){
				// The null check must come first because unboxing a null Long for the comparison
				// would throw; once it is non-null, == compares values.
				if(oldEntryId != null && oldEntryId == ecoEntry.getLong(refField)){
					ecoEntry.set(refField, newEntryColl.get(i).getPkValue());
				}
			}
		}
	}

	protected void saveEcoDynamicObject(Map<Long, DynamicObject> ecoMap) {
		SaveServiceHelper.save(ecoMap.values().toArray(new DynamicObject[ecoMap.size()]));
	}

	/**
	 * 提交并审核，任一操作失败时抛出异常
	 */
	protected void submitAndAuditData(List<DynamicObject> dataList, String entity, String ecnBillNo) {
		DynamicObject[] datas = dataList.toArray(new DynamicObject[dataList.size()]);
		// Audit runs only after submit succeeds on the whole array; the first failure throws with
		// the notice number, the operation key and the result message.
		for(String operationKey : new String[]{"submit", "audit"}){
			OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, datas);
			if(!result.isSuccess()){
				String msg = String.format(ResManager.loadKDString("工程变更单%1$s生成的数据执行%2$s失败：%3$s", "AbstractECNUpdateService_1",
						"mmc-pdm-business", new Object[]{}), ecnBillNo, operationKey, result.getMessage());
				throw new KDBizException(new ErrorCode("submitAndAuditData", msg));
			}
		}
	}
}
