/*
 * Plain stand-in for the platform's base-data services. The stand-in platform keeps no base-data
 * cache, since every load reads the DataStore, and knows one default control strategy.
 */
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {

	private static final String DEFAULT_CTRL_STRATEGY = "5";

	public static void clearCache(String entity, Long orgId) {
	}

	public static String getDefaultCtrlStrategy(String entity, String orgId) {
		return DEFAULT_CTRL_STRATEGY;
	}
}
