/*
 * Stand-in for the platform's string utilities.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isNotBlank(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
