/*
 * Returns the product version string through Versioned; the field is public and static, so every
 * instance reports its current value.
 */
package sts.businesslogic;

import sts.common.Versioned;

public class STSEmvelinkVersion implements Versioned {
	 public static String version = "Emvelink 2.80 29/09/2009";
	 
	 public String getVersion(){
	   return version;
	 }
}
