/*
 * Declares a class with no members, so an instance carries no state or behaviour.
 */
package com.torbetix.wpk.logic.ped.configuration.objects;

public class ImageFiles {

}
