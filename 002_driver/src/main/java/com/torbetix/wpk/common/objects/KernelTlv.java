package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * One kernel data element: tag, name, value and its format and length limits.
 */
@Getter
@Setter
public class KernelTlv {

    private String tag;
    private String name;
    /**
     * The constructor keeps this array itself; nothing here checks its length against lengthMin
     * and lengthMax.
     */
    private byte[] value;
    private int format;
    private int lengthMin;
    private int lengthMax;

    public KernelTlv() {
    }

    public KernelTlv(String tag, String name, byte[] value, int format, int lengthMin, int lengthMax) {
        this.tag = tag;
        this.name = name;
        this.value = value;
        this.format = format;
        this.lengthMin = lengthMin;
        this.lengthMax = lengthMax;
    }
}
