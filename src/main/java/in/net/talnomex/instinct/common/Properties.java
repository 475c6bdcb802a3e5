/*
 * Constant property keys, grouped in nested classes; Common.Id is the key "instanceId".
 */
package in.net.talnomex.instinct.common;

public final class Properties {	
	
	public static final class Common {
		
		public static final String Id = "instanceId";
		
	}
}
