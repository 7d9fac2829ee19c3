/*
 * Stand-in for the platform's save service: writes copies into the in-memory DataStore.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

	public static void save(DynamicObject[] objs) {
		for(DynamicObject obj : objs){
			DataStore.put(obj);
		}
	}

	public static void update(DynamicObject obj) {
		DataStore.put(obj);
	}
}
