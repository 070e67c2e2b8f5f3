package com.torbetix.wpk.common.objects;

import java.io.File;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Images of the device screensaver, when it starts and how long each is shown.
 */
@Getter
@Setter
public class ScreensaverSetting {

    private List<File> images;
    /**
     * Both times are plain ints; their unit is not fixed here.
     */
    private int startTime;
    private int intervalTime;
}
