/*
 * No fields or methods; HalWrapper.getDeviceInfo returns this type.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

public class DeviceInfo {
}
