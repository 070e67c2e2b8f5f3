/*
 * An empty class that declares no fields, methods or constructors.
 */
package com.torbetix.wpk.hal.device.driver.objects;

public class ImageFilesDriver {
}
