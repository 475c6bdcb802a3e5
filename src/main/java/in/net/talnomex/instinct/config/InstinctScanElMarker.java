/*
 * Empty marker that bounds the element type IScannerContext stores.
 */
package in.net.talnomex.instinct.config;

interface InstinctScanElMarker {

}
