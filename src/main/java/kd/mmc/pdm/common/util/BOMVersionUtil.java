package kd.mmc.pdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * BOM版本
 */
public class BOMVersionUtil {

	/**
	 * A BOM made from the product entry must carry a version when the entry's product material
	 * keeps BOM versions.
	 */
	public static boolean isNeedVersion(boolean isEcn, DynamicObject bill, DynamicObject entry) {
		DynamicObject material = entry.getDynamicObject("proentrymaterialid");
		return material != null && material.getBoolean("enablebomversion");
	}
}
