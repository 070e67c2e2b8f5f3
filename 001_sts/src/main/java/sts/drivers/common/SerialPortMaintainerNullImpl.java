/*
 * Each maintainer call is an empty method, so nothing is started, checked or closed.
 */
package sts.drivers.common;

/**
 * Does nothing.
 */
class SerialPortMaintainerNullImpl implements SerialPortMaintainer {
	public void start() {
	}
	public void close() {
	}
	public void portOK() {
	}
}
