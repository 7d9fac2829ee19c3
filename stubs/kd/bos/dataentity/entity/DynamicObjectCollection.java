/*
 * Stand-in for the platform's collection of rows: a list of DynamicObject of one row type.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final String rowType;

	public DynamicObjectCollection(String rowType) {
		this.rowType = rowType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		return row;
	}
}
