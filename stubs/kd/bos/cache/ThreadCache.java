/*
 * Stand-in for the platform's thread cache: one map per thread.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

	private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

	/**
	 * Computes and keeps the value when the key is absent.
	 */
	public static Object get(String key, Supplier<?> supplier) {
		return CACHE.get().computeIfAbsent(key, k -> supplier.get());
	}

	public static void put(String key, Object value) {
		CACHE.get().put(key, value);
	}

	public static void remove(String key) {
		CACHE.get().remove(key);
	}
}
