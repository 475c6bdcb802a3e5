/*
 * Threading modes with nested wait behaviors; the pools here act only on PARK_WAIT and treat the
 * other values alike.
 */
package in.net.talnomex.instinct.common;

import in.net.talnomex.instinct.annotation.TODO;

public enum InstinctThreadBehavior{
	SYNCHRONOUS,
	SPC,
	SPMC,
	MPSC,
	MPC,
	MPCS;
	
	public enum InstinctWaitBehavior{
		BUSY_WAIT,
		@Deprecated
		@TODO(todo="to implement.")
		SLEEP_WAIT,
		PARK_WAIT
	}
}
