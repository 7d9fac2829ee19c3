/*
 * Stand-in for the platform's database: one in-memory store of deep copies keyed by entity and id.
 * Whatever is handed out is a copy, so nothing changed in memory reaches the store until it is saved.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;

public class DataStore {

	private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>(16);

	public static synchronized void put(DynamicObject obj) {
		DATA.computeIfAbsent(obj.getDataEntityType(), k -> new LinkedHashMap<>(16)).put(obj.getPkValue(), copy(obj));
	}

	/**
	 * The stored object of that entity and id, or null when there is none.
	 */
	public static synchronized DynamicObject get(String entity, Object id) {
		DynamicObject obj = DATA.getOrDefault(entity, Map.of()).get(id);
		return obj == null ? null : copy(obj);
	}

	public static synchronized List<DynamicObject> list(String entity) {
		List<DynamicObject> objs = new ArrayList<>(16);
		for(DynamicObject obj : DATA.getOrDefault(entity, Map.of()).values()){
			objs.add(copy(obj));
		}
		return objs;
	}

	private static DynamicObject copy(DynamicObject obj) {
		return (DynamicObject) OrmUtils.clone(obj, obj.getDataEntityType(), false, false);
	}
}
