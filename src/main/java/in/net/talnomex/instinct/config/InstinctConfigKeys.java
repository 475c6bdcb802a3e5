/*
 * Configuration keys, each tagged with the Java type its value should have, which type() returns.
 */
package in.net.talnomex.instinct.config;

public enum InstinctConfigKeys {
	SCAN_BASE_PACKAGE_KEY(String.class),
	CONTINUE_IF_BASE_PACKAGE_SCAN_FAIL(Boolean.class),
	DEMON_THREADS(Boolean.class)
	;
	private Class<? extends Object> type;

	private InstinctConfigKeys(Class<? extends Object> type){
		this.type = type;
	}
	public Class<? extends Object> type(){
		return this.type;
	}
	
}
