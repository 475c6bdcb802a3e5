/*
 * Enum with two constants, SYNCHROUNOUS and ASYNCHRONOUS.
 */
package in.net.talnomex.instinct.listener;

public enum Invoke {
    SYNCHROUNOUS,ASYNCHRONOUS
}
