/*
 * Returns a new DeviceDriver for a driver name: VIPA gives a DeviceDriverVipaImpl bound to the
 * given connection and terminal info on each call, and any other name throws
 * UnsupportedOperationException.
 */
package com.torbetix.wpk.hal.device.driver.factories;

import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.hal.device.driver.DeviceDreiverName;
import com.torbetix.wpk.hal.device.driver.DeviceDriver;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.DeviceDriverVipaImpl;
import com.torbetix.wpk.physical.comm.PedConnection;

public class DeviceDriverFactory {

	public DeviceDriver getDeviceDriver(PedConnection pedConnection, DeviceDreiverName deviceDriverName,
			TerminalInfo terminalInfo) {

		// A null driver name makes this enum switch throw NullPointerException before any case is
		// reached.
		switch (deviceDriverName) {

		case VIPA:
			return new DeviceDriverVipaImpl(pedConnection, terminalInfo);

		default:
			throw new UnsupportedOperationException("Operation not permitted");
		}
	}
}
