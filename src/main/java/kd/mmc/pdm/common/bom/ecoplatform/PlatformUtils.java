/*
 * Provides null-or-empty checks, a list add that skips objects already present by equals, and a
 * shift of a date by whole seconds.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 工程变更平台公共方法
 */
public class PlatformUtils {

	/**
	 * null或0
	 */
	public static boolean isNullLong(Long value) {
		return value == null || value == 0L;
	}

	public static boolean isNullCollection(Collection<?> coll) {
		return coll == null || coll.isEmpty();
	}

	public static boolean isNullList(List<?> list) {
		return list == null || list.isEmpty();
	}

	/**
	 * Adds the object unless that same object is already in the list.
	 */
	public static <T> void addList(List<T> list, T obj) {
		if(!list.contains(obj)){
			list.add(obj);
		}
	}

	public static Date addSecond(Date date, int seconds) {
		// 1000L makes the product long; for example, addSecond(d, -1) is one second before d.
		return new Date(date.getTime() + seconds * 1000L);
	}
}
