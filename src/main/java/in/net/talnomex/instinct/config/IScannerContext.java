package in.net.talnomex.instinct.config;

import java.util.Map;
import java.util.Set;

/**
 * context abstraction to scan for given type of annotations.
 */
interface IScannerContext<T extends InstinctScanElMarker> {
	/**
	 * @return all annotated type names
	 */
	Set<String> getTypeNames();

	/**
	 * @return scanning base package
	 */
	String[] getBasePackage();

	void put(String key, T value);

	/**
	 * Each key maps to a set, so one key can collect several elements.
	 */
	Map<String, Set<T>> getContext();

	String stripAllPrefix(String name);
}
