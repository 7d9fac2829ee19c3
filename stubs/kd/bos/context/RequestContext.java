/*
 * Stand-in for the platform's request context, one per thread; the caller that plays the
 * platform's part sets the current user.
 */
package kd.bos.context;

public class RequestContext {

	private static final ThreadLocal<RequestContext> CONTEXT = ThreadLocal.withInitial(RequestContext::new);

	private long currUserId;

	public static RequestContext get() {
		return CONTEXT.get();
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
