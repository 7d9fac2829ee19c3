package kd.mmc.pdm.business.ecoplatform;

import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工程变更平台工具
 */
public class EcoUtils {

	/**
	 * Has the platform refresh its base data cache of the entity in the org, so that later reads
	 * see the saved data.
	 */
	public static void refreshBaseDataCache(String entity, Long orgId) {
		BaseDataServiceHelper.clearCache(entity, orgId);
	}
}
