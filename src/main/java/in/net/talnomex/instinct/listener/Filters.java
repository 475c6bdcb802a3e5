/*
 * Empty class with no fields or methods.
 */
package in.net.talnomex.instinct.listener;

public class Filters {

}
