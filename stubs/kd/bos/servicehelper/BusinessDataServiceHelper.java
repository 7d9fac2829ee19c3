/*
 * Stand-in for the platform's business data service, over the in-memory DataStore.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(entity);
	}

	/**
	 * The stored objects of those ids, as copies; ids with nothing stored are left out.
	 */
	public static DynamicObject[] load(Object[] pks, String entity) {
		List<DynamicObject> objs = new ArrayList<>(pks.length);
		for(Object pk : pks){
			DynamicObject obj = DataStore.get(entity, pk);
			if(obj != null){
				objs.add(obj);
			}
		}
		return objs.toArray(new DynamicObject[objs.size()]);
	}
}
