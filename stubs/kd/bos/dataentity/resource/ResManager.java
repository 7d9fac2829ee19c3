/*
 * Stand-in for the platform's multi-language resources: every text is returned as it is given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
