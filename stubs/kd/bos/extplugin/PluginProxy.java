/*
 * Stand-in for the platform's extension plugin proxy. The registry of customers' extensions is not
 * rebuilt: calls go to the default plugin that the proxy was created with.
 */
package kd.bos.extplugin;

import java.util.function.Function;

public class PluginProxy<T> {

	private final T defaultPlugin;

	private PluginProxy(T defaultPlugin) {
		this.defaultPlugin = defaultPlugin;
	}

	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String number, Object filter) {
		return new PluginProxy<>(defaultPlugin);
	}

	public <R> R callReplace(Function<T, R> function) {
		return function.apply(defaultPlugin);
	}
}
