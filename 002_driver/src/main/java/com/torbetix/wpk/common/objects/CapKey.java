/*
 * Holds one certification authority public key as plain data; the full constructor sets all seven
 * fields at once, and Lombok adds a getter and setter for each.
 */
package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * A certification authority public key, named by RID and key index.
 */
@Getter
@Setter
public class CapKey {

    private String rKeyIndex;
    private String name;
    private int modulusLength;
    private byte[] modulus;
    private int exponent;
    private int algorithm;
    private byte[] checksum;

    public CapKey() {
    }

    /**
     * Keeps the given array references, so later changes to the caller's modulus or checksum
     * arrays show through this key.
     */
    public CapKey(String rKeyIndex, String name, int modulusLength, byte[] modulus, int exponent, int algorithm, byte[] checksum) {
        this.rKeyIndex = rKeyIndex;
        this.name = name;
        this.modulusLength = modulusLength;
        this.modulus = modulus;
        this.exponent = exponent;
        this.algorithm = algorithm;
        this.checksum = checksum;
    }
}
