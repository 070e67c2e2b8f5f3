package com.torbetix.wpk.common.objects;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

/**
 * Language files of one language for the device, and whether they were loaded.
 */
@Getter
@Setter
public class MultiLanguageFileParam {

    private String languageCode;
    private String languageName;
    private File cardAppLanguageFile;
    private File mappLanguageFile;
    private File contlHintsFile;
    /**
     * False by default; set once the files have been loaded to the device.
     */
    private boolean languageFileInjected;
}
