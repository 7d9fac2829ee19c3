/*
 * Stand-in for the platform's ORM utilities: a deep copy of a data object.
 */
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

	/**
	 * Row collections are copied row by row, while referenced objects (material, org, version) are
	 * shared. With clearPrimaryKey the copy and all of its rows have no id.
	 */
	public static Object clone(DynamicObject obj, String type, boolean onlyDbProperty, boolean clearPrimaryKey) {
		DynamicObject copy = new DynamicObject(type);
		for(Map.Entry<String, Object> value : obj.getValues().entrySet()){
			if(value.getValue() instanceof DynamicObjectCollection){
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(value.getKey());
				for(DynamicObject row : (DynamicObjectCollection) value.getValue()){
					rows.add((DynamicObject) clone(row, row.getDataEntityType(), onlyDbProperty, clearPrimaryKey));
				}
			}else{
				copy.set(value.getKey(), value.getValue());
			}
		}
		if(clearPrimaryKey){
			copy.set("id", null);
		}
		return copy;
	}
}
