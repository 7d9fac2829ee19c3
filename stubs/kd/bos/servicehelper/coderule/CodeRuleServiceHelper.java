/*
 * Stand-in for the platform's code rules: numbers from a counter per entity.
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Numbers come from a counter per entity, ignoring obj and orgId, unlike the platform's configured
 * code rules.
 */
public class CodeRuleServiceHelper {

	private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>(16);

	public static String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
		AtomicLong counter = COUNTERS.computeIfAbsent(entity, k -> new AtomicLong());
		String[] numbers = new String[count];
		for(int i = 0; i < count; i++){
			numbers[i] = String.format("%s-%06d", entity.toUpperCase(), counter.incrementAndGet());
		}
		return numbers;
	}
}
