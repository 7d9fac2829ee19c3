/*
 * Stand-in for the material app's query of manufacturing records (bd_materialmftinfo), read from
 * the in-memory DataStore.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class MaterialMftQueryHelper {

	/**
	 * The records of those materials (masterid) in that org (createorg), keyed by material id.
	 */
	public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIds, Long orgId) {
		Map<Object, DynamicObject> mftMap = new HashMap<>(16);
		for(DynamicObject mft : DataStore.list("bd_materialmftinfo")){
			DynamicObject material = mft.getDynamicObject("masterid");
			DynamicObject org = mft.getDynamicObject("createorg");
			if(material != null && org != null && materialIds.contains(material.getLong("id")) && orgId.equals(org.getLong("id"))){
				mftMap.put(material.getLong("id"), mft);
			}
		}
		return mftMap;
	}
}
