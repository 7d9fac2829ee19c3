/*
 * Stand-in for the platform's ORM id generator: ids that never repeat in one process.
 */
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {

	private static final AtomicLong LAST_ID = new AtomicLong(1_000_000_000L);

	public static ORM create() {
		return new ORM();
	}

	public long genLongId(String entity) {
		return LAST_ID.incrementAndGet();
	}

	public long[] genLongIds(String entity, int count) {
		long[] ids = new long[count];
		for(int i = 0; i < count; i++){
			ids[i] = genLongId(entity);
		}
		return ids;
	}
}
