package com.torbetix.wpk.physical.comm.impl;

/**
 * The enum Ped connection os name type.
 */
public enum PedConnectionOsNameType {
    /**
     * Has no constants, so no value of this type can exist apart from null.
     */
    ;
}
