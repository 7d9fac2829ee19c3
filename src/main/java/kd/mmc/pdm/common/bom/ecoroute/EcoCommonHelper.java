/*
 * Copies each value of src into dest under the same key, skipping keys named in unIncludeFieldSet.
 * When withEntry is false, values that are entry collections are skipped too, so only header
 * fields move.
 */
package kd.mmc.pdm.common.bom.ecoroute;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 变更数据复制
 */
public class EcoCommonHelper {

	/**
	 * 复制表头字段，不复制分录
	 */
	public static void putHeadProperties(DynamicObject src, DynamicObject dest, Set<String> unIncludeFieldSet) {
		putProperties(src, dest, unIncludeFieldSet, false);
	}

	/**
	 * 复制全部字段
	 */
	public static void putAllProperties(DynamicObject src, DynamicObject dest, Set<String> unIncludeFieldSet) {
		putProperties(src, dest, unIncludeFieldSet, true);
	}

	private static void putProperties(DynamicObject src, DynamicObject dest, Set<String> unIncludeFieldSet, boolean withEntry) {
		for(Map.Entry<String, Object> value : src.getValues().entrySet()){
			// unIncludeFieldSet must not be null; pass an empty set to exclude nothing.
			if(unIncludeFieldSet.contains(value.getKey()) || (!withEntry && value.getValue() instanceof DynamicObjectCollection)){
				continue;
			}
			dest.set(value.getKey(), value.getValue());
		}
	}
}
