/*
 * Stand-in for the platform's data object: named values with no fixed schema, typed by the name of
 * its entity (for example pdm_mftbom, and pdm_mftbom.entry for its component rows).
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

	private final String entityName;

	private final Map<String, Object> values = new LinkedHashMap<>(16);

	public DynamicObject(String entityName) {
		this.entityName = entityName;
	}

	public String getDataEntityType() {
		return entityName;
	}

	/**
	 * The values in the order they were first set, for copying and for going over all of them.
	 */
	public Map<String, Object> getValues() {
		return values;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object getPkValue() {
		return get("id");
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(String name) {
		Object value = get(name);
		return value == null ? 0L : ((Number) value).longValue();
	}

	public int getInt(String name) {
		Object value = get(name);
		return value == null ? 0 : ((Number) value).intValue();
	}

	public boolean getBoolean(String name) {
		return Boolean.TRUE.equals(get(name));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	/**
	 * An empty collection of rows typed entity.name is made and kept on first use.
	 */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection(entityName + "." + k));
	}
}
