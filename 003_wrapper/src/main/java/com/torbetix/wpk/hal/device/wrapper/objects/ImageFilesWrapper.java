/*
 * Empty class: it declares no fields, constructors or methods.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

public class ImageFilesWrapper {
}
