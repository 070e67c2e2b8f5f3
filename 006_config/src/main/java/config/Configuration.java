/*
 * Keeps application settings in two InstanceConfiguration objects and gives each setting a typed
 * getter that takes a fallback value from the caller. Most settings are read from and written to
 * instanceConfig. A group that includes the class path, base directory, EVT host and port, split,
 * table, upgrade and optional waiter id settings lives in defaultInstanceConfig instead. A getter
 * returns its fallback when the backing object reports the setting absent (a has check, or a null
 * result for many String settings) or when the read throws any Exception. A few getters derive
 * their result rather than pass it through: the card inactivity timeout is clamped, the
 * interfacing method is collapsed to 0 or 1, the response timer is fixed, and the gratuity setter
 * joins three values into one string.
 */
package config;

public class Configuration {

    
    /**
     * Per-instance settings, created at construction so it is non-null until setInstanceConfig
     * replaces it; if it is replaced with null, each getter that reads it falls back through its
     * catch block, but each setter that writes it throws NullPointerException.
     */
    protected InstanceConfiguration instanceConfig = new InstanceConfiguration();
    /**
     * Holds the settings shared across instances: class path, properties directory, EVT host and
     * port, delete-after minutes, remote table closure, cash at table, both split options, confirm
     * screen, both upgrade flags and the optional waiter id flag.
     */
    protected InstanceConfiguration defaultInstanceConfig = new InstanceConfiguration();

    /**
     * Holds the last comma-joined string built by setGratuityOption1, which also stores that same
     * string in instanceConfig; gratuityOption1 reads it back from instanceConfig, not from this
     * field.
     */
    private String gratuityOption;

    /**
     * Returns the live object rather than a copy, so changes a caller makes through it show up in
     * this class's getters.
     */
    public InstanceConfiguration getInstanceConfig() {
        return instanceConfig;
    }

    /**
     * Replaces the whole shared object; values written through setters such as setClassPath or
     * setEVTPort before this call stay on the old object and are no longer seen by the getters.
     */
    public void setDefaultInstanceConfig(InstanceConfiguration instanceConfig) {
        this.defaultInstanceConfig = instanceConfig;
    }

    public InstanceConfiguration getDefaultInstanceConfig() {
        return defaultInstanceConfig;
    }

    /**
     * Replaces the per-instance object wholesale; earlier setter calls on the old object are lost
     * to the getters, which from now on read the new one.
     */
    public void setInstanceConfig(InstanceConfiguration instanceConfig) {
        this.instanceConfig = instanceConfig;
    }

    /**
     * A null class path counts as unset, so getClassPath("lib") returns "lib" until setClassPath
     * stores a non-null value; any non-null value is returned unchanged.
     */
    public String getClassPath(String defaultValue) {
        // The catch takes any Exception, including a NullPointerException when
        // defaultInstanceConfig has been set to null, so callers receive the fallback instead of
        // an exception; every getter in this class wraps its read the same way.
        try {
            if (defaultInstanceConfig.getClassPath() == null) {
                return defaultValue;
            }
            return defaultInstanceConfig.getClassPath();
        } catch (Exception ex) {
            return defaultValue;
        }
    }
    
    /**
     * Reads the properties directory from the shared object; setBaseDirectory and setBaseDir both
     * write that same field, so either one sets what this returns.
     */
    public String getBaseDirectory(String defaultValue) {
        try {
            if (defaultInstanceConfig.getPropertiesDir() == null) {
                return defaultValue;
            }
            return defaultInstanceConfig.getPropertiesDir();
        } catch (Exception ex) {
            return defaultValue;
        }
    }
    
    /**
     * Same effect as setBaseDir; both store into the shared object's properties directory.
     */
    public void setBaseDirectory(String propertiesDir) {
        this.defaultInstanceConfig.setPropertiesDir(propertiesDir);
    }

    /**
     * Boolean and int settings are tested for presence through a has call before the value is
     * read, so a stored value is ignored whenever hasPrintReceiptFlag reports false.
     */
    public boolean getPrintReceiptFlag(boolean defaultValue) {
        try {
            if (!instanceConfig.hasPrintReceiptFlag()) {
                return defaultValue;
            }
            return instanceConfig.getPrintReceiptFlag();
        } catch (Exception e) {
            return defaultValue;
        }

    }
    
    /**
     * Reads instanceConfig with the same has-check-then-read pattern; the fallback covers both the
     * absent case and any exception thrown by either call.
     */
    public boolean getVx670printerFlag(boolean defaultValue) {
        try {
            if (!instanceConfig.hasVx670printerFlag()) {
                return defaultValue;
            }
            return instanceConfig.getVx670printerFlag();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * A null printer name counts as unset and yields the fallback.
     */
    public String getPrinter(String defaultValue) {
        try {
            if (instanceConfig.getPrinter() == null) {
                return defaultValue;
            }
            return instanceConfig.getPrinter();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * Read from the shared object, so every instance sharing defaultInstanceConfig sees the same
     * port; the presence test is hasEVTPort, not a zero check, so a stored 0 is returned as 0.
     */
    public int getEVTPort(int defaultValue) {
        try {
            if (!defaultInstanceConfig.hasEVTPort()) {
                return defaultValue;
            }
            return defaultInstanceConfig.getEVTPort();
        } catch (Exception e) {
            return defaultValue;
        }
    }

        /**
         * Also read from the shared object; setDeleteTransAfterMin writes the same field, and a
         * stored value is returned without any range check.
         */
        public int getDeleteTransAfterMin(int defaultValue) {
            try {
                if (!defaultInstanceConfig.hasDeleteTransAfterMin()) {
                    return defaultValue;
                }
                return defaultInstanceConfig.getDeleteTransAfterMin();
            } catch (Exception e) {
                return defaultValue;
            }
        }   
        

    /**
     * Null means unset; the host is stored on the shared object by setEVTHost.
     */
    public String getEVTHost(String defaultValue) {
        try {
            if (defaultInstanceConfig.getEVTHost() == null) {
                return defaultValue;
            }
            return defaultInstanceConfig.getEVTHost();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * An id is returned only when hasInstanceId reports one is present; otherwise the caller's
     * fallback stands.
     */
    public int getInstanceId(int defaultValue) {
        try {
            if (!instanceConfig.hasInstanceId()) {
                return defaultValue;
            }
            return instanceConfig.getInstanceId();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * A null name counts as unset and yields the fallback.
     */
    public String getInstanceName(String defaultValue) {
        try {
            if (instanceConfig.getInstanceName() == null) {
                return defaultValue;
            }
            return instanceConfig.getInstanceName();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * Returns the raw stored timeout; the same field is written by both setTimeout and
     * setCardInactivityTimeout and is also read, after clamping, by getCardInactivityTimeout.
     */
    public int getTimeout(int defaultValue) {
        try {
            if (!instanceConfig.hasTimeout()) {
                return defaultValue;
            }
            return instanceConfig.getTimeout();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Takes the stored timeout, or the fallback when none is present, and clamps it: 200 gives 90,
     * 121 gives 90, 120 gives 120, 60 gives 60, 5 gives 10. The fallback is clamped too, so
     * getCardInactivityTimeout(0) with no stored value returns 10.
     */
    public int getCardInactivityTimeout(int defaultValue) {
        try {
            int timeout;
            if (!instanceConfig.hasTimeout()) {
                timeout = defaultValue;
            } else {
                timeout = instanceConfig.getTimeout();
            }
            // The upper test is strictly greater than 120, so 120 itself passes through unchanged
            // while anything above it drops to 90.
            if (timeout > 120) {
                return 90;
            }
            // The lower bound is applied after the upper one; because 90 is already above 10, the
            // order of the two checks does not change any result.
            if (timeout < 10) {
                return 10;
            }
            return timeout;
        } catch (Exception e) {
            // On any exception the result is a fixed 30, not defaultValue, unlike the other
            // getters.
            return 30;
        }
    }

    // Fixed value; the argument is not used.
    public int getResponseTimerTimeout(int defaultValue) {
        return 120;
    }
    
    /**
     * A null language counts as unset; the value is returned exactly as stored.
     */
    public String getLanguage(String defaultValue) {
        try {
            if (instanceConfig.getLanguage() == null) {
                return defaultValue;
            }
            return instanceConfig.getLanguage();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Same null-as-unset rule as getLanguage; the two are stored and read independently.
     */
    public String getCountry(String defaultValue) {
        try {
            if (instanceConfig.getCountry() == null) {
                return defaultValue;
            }
            return instanceConfig.getCountry();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * Read from instanceConfig only; the shared object plays no part in the gratuity settings.
     */
    public boolean askGratuity(boolean defaultValue) {
        try {
            if (!instanceConfig.hasAskGratuity()) {
                return defaultValue;
            }
            return instanceConfig.getAskGratuity();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Same has-check pattern as askGratuity, backed by a separate stored flag.
     */
    public boolean preConfigGratuity(boolean defaultValue) {
        try {
            if (!instanceConfig.hasPreConfigGratuity()) {
                return defaultValue;
            }
            return instanceConfig.getPreConfigGratuity();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returns the joined string that setGratuityOption1 stored, for example "10,15,20", or the
     * fallback when hasGratuityOption1 reports nothing is stored; the string is not split here.
     */
    public String gratuityOption1(String defaultValue) {
        try {
            if (!instanceConfig.hasGratuityOption1()) {
                return defaultValue;
            }
            return instanceConfig.getGratuityOption1();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Read from the shared object, so one setting covers every instance that shares
     * defaultInstanceConfig.
     */
    public boolean getRemoteTableClosure(boolean defaultValue) {
        try {
            if (!defaultInstanceConfig.hasRemoteTableClosure()) {
                return defaultValue;
            }
            return defaultInstanceConfig.getRemoteTableClosure();
        } catch (Exception e) {
            return defaultValue;
        }

    }
    
    /**
     * Also a shared-object setting, written by setCashAtTable.
     */
    public boolean getCashAtTable(boolean defaultValue) {
        try {
            if (!defaultInstanceConfig.hasCashAtTable()) {
                return defaultValue;
            }
            return defaultInstanceConfig.getCashAtTable();
        } catch (Exception e) {
            return defaultValue;
        }

    }
    
    /**
     * A null logo file name yields the fallback; otherwise the stored name is returned.
     */
    public String getLogoFile(String defaultValue) {
        try {
        if (instanceConfig.getLogoFile() == null) {
            return defaultValue;
        }
        if (instanceConfig.getLogoFile()== null) {
            return defaultValue;
        }
        return instanceConfig.getLogoFile();
        } catch (Exception e) {
        return defaultValue;
        }
    }

    /**
     * Independent of getExtendedDebug; each flag has its own presence test and stored value.
     */
    public boolean getDebug(boolean defaultValue) {
        try {
            if (!instanceConfig.hasDebug()) {
                return defaultValue;
            }
            return instanceConfig.getDebug();
        } catch (Exception e) {
            return defaultValue;
        }

    }
    /**
     * Reads a flag separate from the one behind getDebug.
     */
    public boolean getExtendedDebug(boolean defaultValue) {
        try {
            if (!instanceConfig.hasExtendedDebug()) {
                return defaultValue;
            }
            return instanceConfig.getExtendedDebug();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * A null receipt directory yields the fallback; otherwise the stored path is returned
     * unchanged.
     */
    public String getReceiptDir(String defaultValue) {
        try {
            if (instanceConfig.getReceiptDir() == null) {
                return defaultValue;
            }
            if (instanceConfig.getReceiptDir()== null) {
                return defaultValue;
            }
            return instanceConfig.getReceiptDir();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The width is returned as stored, with no range check.
     */
    public int getReceiptWidth(int defaultValue) {
        try {
            if (!instanceConfig.hasReceiptWidth()) {
                return defaultValue;
            }
            return instanceConfig.getReceiptWidth();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * Same has-check pattern, read from instanceConfig.
     */
    public boolean getReferralWarning(boolean defaultValue) {
        try {
            if (!instanceConfig.hasReferralWarning()) {
                return defaultValue;
            }
            return instanceConfig.getReferralWarning();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * Read from instanceConfig; it has no dependency on getAvsDetailsMandatory or getAvsRuleIndex.
     */
    public boolean getUseAvsRules(boolean defaultValue) {
        try {
            if (!instanceConfig.hasUseAvsRules()) {
                return defaultValue;
            }
            return instanceConfig.getUseAvsRules();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Stored and read on its own, with its own presence test.
     */
    public boolean getAvsDetailsMandatory(boolean defaultValue) {
        try {
            if (!instanceConfig.hasAvsDetailsMandatory()) {
                return defaultValue;
            }
            return instanceConfig.getAvsDetailsMandatory();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Returned as stored, with no bounds check against any rule list.
     */
    public int getAvsRuleIndex(int defaultValue) {
        try {
            if (!instanceConfig.hasAvsRuleIndex()) {
                return defaultValue;
            }
            return instanceConfig.getAvsRuleIndex();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Has-check pattern over instanceConfig.
     */
    public boolean getSendReceipt(boolean defaultValue) {
        try {
            if (!instanceConfig.hasSendReceipt()) {
                return defaultValue;
            }
            return instanceConfig.getSendReceipt();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * The port is returned as stored, with no range validation.
     */
    public int getReceiptPort(int defaultValue) {
        try {
            if (!instanceConfig.hasReceiptPort()) {
                return defaultValue;
            }
            return instanceConfig.getReceiptPort();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
   /**
    * Has-check pattern, backed by the value setPinPadPort writes.
    */
   public int getPinPadPort(int defaultValue) {
        try {
            if (!instanceConfig.hasPinPadPort()) {
                return defaultValue;
            }
            return instanceConfig.getPinPadPort();
        } catch (Exception e) {
            return defaultValue;
        }
    }    

    /**
     * Has-check pattern over instanceConfig.
     */
    public int getWindowsSize(int defaultValue) {
        try {
            if (!instanceConfig.hasWindowsSize()) {
                return defaultValue;
            }
            return instanceConfig.getWindowsSize();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Reads the value written by setNextrecieptno through hasNextReceiptNumber and
     * getNextReceiptNumber; nothing here increments it.
     */
    public int getNextrecieptno(int defaultValue) {
        try {
            if (!instanceConfig.hasNextReceiptNumber()) {
                return defaultValue;
            }
            return instanceConfig.getNextReceiptNumber();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Has-check pattern; it is separate from the intra message port.
     */
    public int getMessagePort(int defaultValue) {
        try {
            if (!instanceConfig.hasMessagePort()) {
                return defaultValue;
            }
            return instanceConfig.getMessagePort();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * Has-check pattern over instanceConfig.
     */
    public boolean getFullScreen(boolean defaultValue) {
        try {
            if (!instanceConfig.hasFullScreen()) {
                return defaultValue;
            }
            return instanceConfig.getFullScreen();
        } catch (Exception e) {
            return defaultValue;
        }


    }

    /**
     * Has-check pattern over instanceConfig.
     */
    public boolean getAlwaysOnTop(boolean defaultValue) {
        try {
            if (!instanceConfig.hasAlwaysOnTop()) {
                return defaultValue;
            }
            return instanceConfig.getAlwaysOnTop();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The position is held and returned as a String; no numeric parsing happens here, and null
     * means unset.
     */
    public String getTop(String defaultValue) {
        try {
            if (instanceConfig.getTop() == null) {
                return defaultValue;
            }
            return instanceConfig.getTop();
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Same String handling as getTop.
     */
    public String getLeft(String defaultValue) {
        try {
            if (instanceConfig.getLeft() == null) {
                return defaultValue;
            }
            return instanceConfig.getLeft();
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Returned as the stored String; null means unset.
     */
    public String getBackGroundColor(String defaultValue) {
        try {
            if (instanceConfig.getBackGroundColor() == null) {
                return defaultValue;
            }
            return instanceConfig.getBackGroundColor();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Null means unset; the font name is returned as stored.
     */
    public String getFontName(String defaultValue) {
        try {
            if (instanceConfig.getFontName() == null) {
                return defaultValue;
            }
            return instanceConfig.getFontName();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Null means unset; the watermark value is returned as stored.
     */
    public String getWatermark(String defaultValue) {
        try {
            if (instanceConfig.getWatermark() == null) {
                return defaultValue;
            }
            return instanceConfig.getWatermark();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Collapses the stored value, or the fallback, to 0 or 1: 0 gives 0, while 2 and -1 both give
     * 1. An exception gives 1 no matter what defaultValue is.
     */
    public int getInterfacingMethod(int defaultValue) {
        try {
            int method;
            if (!instanceConfig.hasInterfaceMethod()) {
                method = defaultValue;
            } else {
                method = instanceConfig.getInterfaceMethod();
            }
            if (method != 0){
                return 1;
            }
            return 0;
        } catch (Exception e) {
            return 1;
        }

    }

    /**
     * This is the only getter that prints the stack trace before falling back, so a failure here
     * leaves output on the error stream.
     */
    public String getInputDir(String defaultValue) {
        try {
            if (instanceConfig.getInputDir() == null) {
                return defaultValue;
            }
            return instanceConfig.getInputDir();
        } catch (Exception ex) {
            ex.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Null means unset; no stack trace is printed on failure, unlike getInputDir.
     */
    public String getOutputDir(String defaultValue) {
        try {
            if (instanceConfig.getOutputDir() == null) {
                return defaultValue;
            }
            return instanceConfig.getOutputDir();
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Reads the value that setPort stores, through hasPort and getPort; the names differ but the
     * field is the same.
     */
    public int getRequestPort(int defaultValue) {
        try {
            if (!instanceConfig.hasPort()) {
                return defaultValue;
            }
            return instanceConfig.getPort();
        } catch (Exception e) {
            return defaultValue;
        }

    }

    /**
     * Read from the shared object; it is independent of getAllowEqualSplit.
     */
    public boolean getAllowSplit(boolean defaultValue) {
        try {
            if (!defaultInstanceConfig.hasAllowSplit()) {
                return defaultValue;
            }
            return defaultInstanceConfig.getAllowSplit();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    

    
    /**
     * Shared-object flag, written by setAllowEqualSplit.
     */
    public boolean getAllowEqualSplit(boolean defaultValue) {
        try {
            if (!defaultInstanceConfig.hasAllowEqualSplit()) {
                return defaultValue;
            }
            return defaultInstanceConfig.getAllowEqualSplit();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    /**
     * Writes instanceConfig, which getIntraMessagePort reads back; it is separate from
     * setIntraMessageFlag.
     */
    public void setIntraMessagePort(int intraMessagePort) {
        this.instanceConfig.setIntraMessagePort(intraMessagePort);
    }
    
    /**
     * Has-check pattern over instanceConfig.
     */
    public int getIntraMessagePort(int defaultValue) {
        try {
            if (!instanceConfig.hasIntraMessagePort()) {
                return defaultValue;
            }
            return instanceConfig.getIntraMessagePort();
        } catch (Exception e) {
            return defaultValue;
        }
    }

        
    /**
     * Read from the shared object.
     */
    public boolean getShowConfirmTxnScreen(boolean defaultValue) {
        try {
            if (!defaultInstanceConfig.hasShowConfirmTxnScreen()) {
                return defaultValue;
            }
            return defaultInstanceConfig.getShowConfirmTxnScreen();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    /**
     * Reads the stored field through hasExtendedPinMessage and getExtendedPinMessage.
     */
    public boolean getExtendPinMessage(boolean defaultValue) {
        try {
            if (!instanceConfig.hasExtendedPinMessage()) {
                return defaultValue;
            }
            return instanceConfig.getExtendedPinMessage();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    /**
     * Read from the shared object; it is stored separately from getCheckUpgrade.
     */
    public boolean getAutoUpgrade(boolean defaultValue) {
        try {
            if (!defaultInstanceConfig.hasAutoUpgrade()) {
                return defaultValue;
            }
            return defaultInstanceConfig.getAutoUpgrade();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    /**
     * Shared-object flag, written by setCheckUpgrade.
     */
    public boolean getCheckUpgrade(boolean defaultValue) {
        try {
            if (!defaultInstanceConfig.hasCheckUpgrade()) {
                return defaultValue;
            }
            return defaultInstanceConfig.getCheckUpgrade();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Writes the shared object, so the change shows through getClassPath for every holder of that
     * object.
     */
    public void setClassPath(String classPath) {
        this.defaultInstanceConfig.setClassPath(classPath);
    }
    
        /**
         * Writes the shared object read by getDeleteTransAfterMin; no range check is made.
         */
        public void setDeleteTransAfterMin(int deleteTransAfterMin) {
        this.defaultInstanceConfig.setDeleteTransAfterMin(deleteTransAfterMin);
    }     
    

    /**
     * Writes the shared object read by getEVTPort.
     */
    public void setEVTPort(int EVTPort) {
        this.defaultInstanceConfig.setEVTPort(EVTPort);
    }

    /**
     * Writes the shared object read by getEVTHost.
     */
    public void setEVTHost(String posIntegratorHost) {
        this.defaultInstanceConfig.setEVTHost(posIntegratorHost);
    }

    /**
     * Writes through to instanceConfig; this and the setters below store the argument unchanged.
     */
    public void setPrintReceiptFlag(boolean printReceiptFlag) {
        this.instanceConfig.setPrintReceiptFlag(printReceiptFlag);
    }
        
    public void setVx670printerFlag(boolean Vx670printerFlag) {
        this.instanceConfig.setVx670printerFlag(Vx670printerFlag);
    }    

    /**
     * Writes the same properties directory field as setBaseDirectory.
     */
    public void setBaseDir(String baseDir) {
        this.defaultInstanceConfig.setPropertiesDir(baseDir);

    }
    
    public void setPrinter(String Printer) {
        this.instanceConfig.setPrinter(Printer);

    }

    public void setInstanceId(int instanceId) {
        this.instanceConfig.setInstanceId(instanceId);

    }

    public void setInstanceName(String instanceName) {
        this.instanceConfig.setInstanceName(instanceName);

    }

    public void setCountry(String country) {
        this.instanceConfig.setCountry(country);

    }

    public void setLanguage(String language) {
        this.instanceConfig.setLanguage(language);

    }


    /**
     * Shares its stored field with setCardInactivityTimeout, so whichever of the two runs last
     * decides both getTimeout and getCardInactivityTimeout.
     */
    public void setTimeout(int timeout) {
        this.instanceConfig.setTimeout(timeout);

    }

    public void setAskGratuity(boolean askGratuity) {
        this.instanceConfig.setAskGratuity(askGratuity);

    }

    public void setPreConfigGratuity(boolean preConfigGratuity) {
        this.instanceConfig.setPreConfigGratuity(preConfigGratuity);

    }

    /**
     * Each option that is null or whitespace-only becomes "0", so ("10", null, " ") is stored as
     * "10,0,0". Non-blank options are kept untrimmed. The null test comes first in each condition,
     * and the || short-circuits, so trim is never called on null.
     */
    public void setGratuityOption1(String gratuityOption1, String gratuityOption2, String gratuityOption3) {
        if (gratuityOption1 == null || gratuityOption1.trim().equals("")) {
            gratuityOption1 = "0";
        }

        if (gratuityOption2 == null || gratuityOption2.trim().equals("")) {
            gratuityOption2 = "0";
        }

        if (gratuityOption3 == null || gratuityOption3.trim().equals("")) {
            gratuityOption3 = "0";
        }
        // Joins the three options in argument order, always as three comma-separated parts, and
        // keeps the result in the field before it is stored.
        gratuityOption = gratuityOption1 + "," + gratuityOption2 + "," + gratuityOption3;
        // Stores the joined string in instanceConfig, where gratuityOption1 reads it back.
        this.instanceConfig.setGratuityOption1(gratuityOption);
    }

    /**
     * Writes the shared object read by getRemoteTableClosure.
     */
    public void setRemoteTableClosure(boolean remoteTableClosure) {
        this.defaultInstanceConfig.setRemoteTableClosure(remoteTableClosure);
    }
    
     /**
      * Writes the shared object read by getCashAtTable.
      */
     public void setCashAtTable(boolean cashAtTable) {
        this.defaultInstanceConfig.setCashAtTable(cashAtTable);
    }
    
    public void setAlwaysOnTop(boolean alwaysOnTop) {
        this.instanceConfig.setAlwaysOnTop(alwaysOnTop);

    }

    public void setBackGroundColor(String backGroundColor) {
        this.instanceConfig.setBackGroundColor(backGroundColor);

    }

    public void setDebug(boolean debug) {
        this.instanceConfig.setDebug(debug);

    }
    public void setExtendedDebug(boolean extendedDebug) {
        this.instanceConfig.setExtendedDebug(extendedDebug);

    }

    public void setFontName(String fontName) {
        this.instanceConfig.setFontName(fontName);

    }

    public void setFullScreen(boolean fullScreen) {
        this.instanceConfig.setFullScreen(fullScreen);

    }

    public void setInputDir(String inputDir) {
        this.instanceConfig.setInputDir(inputDir);

    }

    /**
     * Stores the raw value; only getInterfacingMethod collapses it to 0 or 1, so other readers of
     * instanceConfig see the raw number.
     */
    public void setInterfaceMethod(int interfaceMethod) {
        this.instanceConfig.setInterfaceMethod(interfaceMethod);

    }

    /**
     * Stores the number that getNextrecieptno returns; no sequence logic happens here.
     */
    public void setNextrecieptno(int Nextrecieptno) {
        this.instanceConfig.setNextReceiptNumber(Nextrecieptno);
    }

    public void setLeft(String left) {
        this.instanceConfig.setLeft(left);

    }

    public void setLogoFile(String logoFile) {
        this.instanceConfig.setLogoFile(logoFile);

    }

    public void setOutputDir(String outputDir) {
        this.instanceConfig.setOutputDir(outputDir);

    }

    /**
     * The value stored here is read back by getRequestPort.
     */
    public void setPort(int port) {
        this.instanceConfig.setPort(port);

    }

    public void setMessagePort(int messagePort) {
        this.instanceConfig.setMessagePort(messagePort);

    }

    public void setReceiptDir(String receiptDir) {
        this.instanceConfig.setReceiptDir(receiptDir);

    }

    public void setReceiptPort(int receiptPort) {
        this.instanceConfig.setReceiptPort(receiptPort);

    }
    
    public void setPinPadPort(int pinpadPort) {
        this.instanceConfig.setPinPadPort(pinpadPort);

    }    

    public void setReceiptWidth(int receiptWidth) {
        this.instanceConfig.setReceiptWidth(receiptWidth);

    }

    public void setReferralWarning(boolean referralWarning) {
        this.instanceConfig.setReferralWarning(referralWarning);

    }

    public void setSendReceipt(boolean sendReceipt) {
        this.instanceConfig.setSendReceipt(sendReceipt);

    }

    public void setTop(String top) {
        this.instanceConfig.setTop(top);

    }


    public void setWatermark(String watermark) {
        this.instanceConfig.setWatermark(watermark);

    }

    /**
     * Writes the same timeout field as setTimeout, raw; clamping happens only on read, so storing
     * 200 gives getTimeout 200 but getCardInactivityTimeout 90.
     */
    public void setCardInactivityTimeout(int cardInactivityTimeout) {
        this.instanceConfig.setTimeout(cardInactivityTimeout);
    }

    public void setUseAvsRules(boolean UseAvsRules) {
        this.instanceConfig.setUseAvsRules(UseAvsRules);
    }
    
    public void setWindowsSize(int windowsSize) {
        this.instanceConfig.setWindowsSize(windowsSize);
    }

    public void setAvsDetailsMandatory(boolean AvsDetailsMandatory) {
        this.instanceConfig.setAvsDetailsMandatory(AvsDetailsMandatory);
    }

    public void setAvsRuleIndex(int AvsRuleIndex) {
        this.instanceConfig.setAvsRuleIndex(AvsRuleIndex);
    }

    /**
     * Writes the shared object read by getAllowSplit.
     */
    public void setAllowSplit(boolean allowSplit) {
        this.defaultInstanceConfig.setAllowSplit(allowSplit);
    }

    public void setAllowEqualSplit(boolean allowEqualSplit) {
        this.defaultInstanceConfig.setAllowEqualSplit(allowEqualSplit);
    }

    /**
     * Writes the shared object read by getShowConfirmTxnScreen.
     */
    public void setShowConfirmTxnScreen(boolean showConfirmTxnScreen) {
        this.defaultInstanceConfig.setShowConfirmTxnScreen(showConfirmTxnScreen);
    }
    
    public void setExtendPinMessage(boolean ExtendPinMessage) {
        this.instanceConfig.setExtendedPinMessage(ExtendPinMessage);
    }    
    /**
     * Writes the shared object read by getAutoUpgrade.
     */
    public void setAutoUpgrade(boolean AutoUpgrade) {
        this.defaultInstanceConfig.setAutoUpgrade(AutoUpgrade);
    }    
    public void setCheckUpgrade(boolean CheckUpgrade) {
        this.defaultInstanceConfig.setCheckUpgrade(CheckUpgrade);
    }
    public void setCreditOnly(boolean creditOnly) {
        this.instanceConfig.setCreditOnly(creditOnly);
    }
    /**
     * Has-check pattern over instanceConfig.
     */
    public boolean getCreditOnly(boolean defaultValue) {
        try {
            if (!instanceConfig.hasCreditOnly()) {
                return defaultValue;
            } 
            return instanceConfig.getCreditOnly();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    public void setAskCashBack(boolean askCashBack) {
        this.instanceConfig.setAskCashBack(askCashBack);
    }
    /**
     * Has-check pattern over instanceConfig.
     */
    public boolean getAskCashBack(boolean defaultValue) {
        try {
            if (!instanceConfig.hasAskCashBack()) {
                return defaultValue;
            }
            return instanceConfig.getAskCashBack();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    public void setAmountConfirmRequired(boolean amountConfirmRequired) {
        this.instanceConfig.setAmountConfirmRequired(amountConfirmRequired);
    }
    /**
     * Has-check pattern over instanceConfig.
     */
    public boolean getAmountConfirmRequired(boolean defaultValue) {
        try {
            if (!instanceConfig.hasAmountConfirmRequired()) {
                return defaultValue;
            }
            return instanceConfig.getAmountConfirmRequired();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    public void setPrintMerchantReceipt(boolean printMerchantReceipt) {
        this.instanceConfig.setPrintMerchantReceipt(printMerchantReceipt);
    }
    
    /**
     * It is separate from getPrintReceiptFlag and getPrintDuplicateReceipt; each has its own
     * stored flag.
     */
    public boolean getPrintMerchantReceipt(boolean defaultValue) {
        try {
            if (!instanceConfig.hasPrintMerchantReceipt()) {
                return defaultValue;
            }
            return instanceConfig.getPrintMerchantReceipt();
        } catch (Exception e) {
            return defaultValue;
        }
    } 
    
    public void setIntraMessageFlag(boolean intraMessageFlag) {
        this.instanceConfig.setIntraMessageFlag(intraMessageFlag);
    }
    
    /**
     * This flag is independent of the intra message port.
     */
    public boolean getIntraMessageFlag(boolean defaultValue) {
        try {
            if (!instanceConfig.hasIntraMessageFlag()) {
                return defaultValue;
            }
            return instanceConfig.getIntraMessageFlag();
        } catch (Exception e) {
            return defaultValue;
        }
    }    
    
    public void setCustRecepitPrompt(boolean custReceiptPrompt) {
        this.instanceConfig.setCustRecepitPrompt(custReceiptPrompt);
    }
    
    /**
     * Reads the value that setCustRecepitPrompt stores, through the matching has and get calls.
     */
    public boolean getCustRecepitPrompt(boolean defaultValue) {
        try {
            if (!instanceConfig.hasCustRecepitPrompt()) {
                return defaultValue;
            }
            return instanceConfig.getCustRecepitPrompt();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    public void setPrintDuplicateReceipt(boolean printDuplicateReceipt) {
        this.instanceConfig.setPrintDuplicateReceipt(printDuplicateReceipt);
    }
    
    /**
     * Has-check pattern over instanceConfig.
     */
    public boolean getPrintDuplicateReceipt(boolean defaultValue) {
        try {
            if (!instanceConfig.hasPrintDuplicateReceipt()) {
                return defaultValue;
            }
            return instanceConfig.getPrintDuplicateReceipt();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    public void setPresetNoFlag(boolean PresetNoFlag) {
        this.instanceConfig.setPresetNoFlag(PresetNoFlag);
    }
     
    /**
     * Has-check pattern over instanceConfig.
     */
    public boolean getPresetNoFlag(boolean defaultValue) {
        try {
            if (!instanceConfig.hasPresetNoFlag()) {
                return defaultValue;
            }
            return instanceConfig.getPresetNoFlag();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    public void setEposReceiptTimeOut(int eposReceiptTimeOut) {
        this.instanceConfig.setEposReceiptTimeOut(eposReceiptTimeOut);
    }
    /**
     * Returned as stored with no clamping, unlike getCardInactivityTimeout.
     */
    public int getEposReceiptTimeOut(int defaultValue) {
        try {
            if (!instanceConfig.hasEposReceiptTimeOut()) {
                return defaultValue;
            }
            return instanceConfig.getEposReceiptTimeOut();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    public void setCheckReadReceipt(boolean checkReadReceipt) {
        this.instanceConfig.setCheckReadReceipt(checkReadReceipt);
    }
    /**
     * Has-check pattern; it is independent of getReadReceipt.
     */
    public boolean getCheckReadReceipt(boolean defaultValue) {
        try {
            if (!instanceConfig.hasCheckReadReceipt()) {
                return defaultValue;
            }
            return instanceConfig.getCheckReadReceipt();
        } catch (Exception e) {
            return defaultValue;
        }
    }
    public void setReadReceiptPort(int readReceiptPort) {
        this.instanceConfig.setReadReceiptPort(readReceiptPort);
    }
    /**
     * Has-check pattern over instanceConfig.
     */
    public int getReadReceiptPort(int defaultValue) {
        try {
            if (!instanceConfig.hasReadReceiptPort()) {
                return defaultValue;
            }
            return instanceConfig.getReadReceiptPort();
        } catch (Exception e) {
            return defaultValue;
        }
    }    
    public void setReadReceiptFile(String readReceiptFile) {
        this.instanceConfig.setReadReceiptFile(readReceiptFile);
    }
    /**
     * Unlike most String getters here, presence is tested with hasReadReceiptFile rather than a
     * null check, so whether a stored null counts as present depends on that call.
     */
    public String getReadReceiptFile(String defaultValue) {
        try {
            if (!instanceConfig.hasReadReceiptFile()) {
                return defaultValue;
            }
            return instanceConfig.getReadReceiptFile();
        } catch (Exception e) {
            return defaultValue;
        }
    }    
    public void setReadReceipt(boolean readReceipt) {
        this.instanceConfig.setReadReceipt(readReceipt);
    }
    /**
     * Has-check pattern over instanceConfig.
     */
    public boolean getReadReceipt(boolean defaultValue) {
        try {
            if (!instanceConfig.hasReadReceipt()) {
                return defaultValue;
            }
            return instanceConfig.getReadReceipt();
        } catch (Exception e) {
            return defaultValue;
        }
    }   
    public void setNumberOfLogFiles(int numberOfLogFiles) {
        this.instanceConfig.setNumberOfLogFiles(numberOfLogFiles);
    }
    /**
     * The count is returned as stored, with no range check.
     */
    public int getNumberOfLogFiles(int defaultValue) {
        try {
            if (!instanceConfig.hasNumberOfLogFiles()) {
                return defaultValue;
            }
            return instanceConfig.getNumberOfLogFiles();
        } catch (Exception e) {
            return defaultValue;
        }
    }
 
     /**
      * Read from the shared object, whereas getWaiterId reads instanceConfig.
      */
     public boolean getOptWaiterId(boolean defaultValue) {
        try {
            if (!defaultInstanceConfig.hasOptWaiterId()) {
                return defaultValue;
            }
            return defaultInstanceConfig.getOptWaiterId();
        } catch (Exception e) {
            return defaultValue;
        }

    }
 
    /**
     * Writes the shared object read by getOptWaiterId.
     */
    public void setOptWaiterId(boolean optWaiterIdFlag) {
        this.defaultInstanceConfig.setOptWaiterId(optWaiterIdFlag);
    }
    
      /**
       * There is no presence check, so the stored value is always returned when the read succeeds;
       * the fallback is used only when the read throws, for example when instanceConfig is null.
       */
      public boolean getWaiterId(boolean defaultValue) {
        try {
             return instanceConfig.getWaiterId();
        } catch (Exception e) {
            return defaultValue;
        }

    }
 
    /**
     * Writes instanceConfig, which getWaiterId reads back with no presence check.
     */
    public void setWaiterId(boolean waiterId) {
        this.instanceConfig.setWaiterId(waiterId);
    }    

    /**
     * Presence is tested with hasComport rather than a null check.
     */
    public String getComport(String defaultValue) {
    try {
            if(!instanceConfig.hasComport()){
                return defaultValue;
            }
            return instanceConfig.getComport();
        } catch (Exception ex) {
            return defaultValue;
        }

    }

    public void setComport(String comport) {
    this.instanceConfig.setComport(comport);
    
}  
    
   /**
    * Presence is tested with hasIPAddress; the address is returned as the stored String, unparsed.
    */
   public String getIPAddress(String defaultValue) {
    try {
            if(!instanceConfig.hasIPAddress()){
                return defaultValue;
            }
            return instanceConfig.getIPAddress();
        } catch (Exception ex) {
            return defaultValue;
        }

    } 
   
   public void setIPAddress(String ip) {
    this.instanceConfig.setIPAddress(ip);
    }  
   
    /**
     * Presence is tested with has_PresetValue before the value is read.
     */
    public String getPresetValue(String defaultValue) {
    try {
            if(!instanceConfig.has_PresetValue()){
                return defaultValue;
            }
            return instanceConfig.getPresetValue();
        } catch (Exception ex) {
            return defaultValue;
        }

    }   

   public void setPresetValue(String presetValue) {
    this.instanceConfig.setPresetValue(presetValue);
    }             

   /**
    * Presence is tested with has_MerchantID.
    */
   public String getMerchantID(String defaultValue) {
    try {
            if(!instanceConfig.has_MerchantID()){
                return defaultValue;
            }
            return instanceConfig.getMerchantID();
        } catch (Exception ex) {
            return defaultValue;
        }

    }    

   public void setMerchantID(String merchantID) {
    this.instanceConfig.setMerchantID(merchantID);
    }   
    
    /**
     * Presence is tested with has_TerminalID.
     */
    public String getTerminalID(String defaultValue) {
    try {
            if(!instanceConfig.has_TerminalID()){
                return defaultValue;
            }
            return instanceConfig.getTerminalID();
        } catch (Exception ex) {
            return defaultValue;
        }

   }    

   public void setTerminalID(String terminalID) {
    this.instanceConfig.setTerminalID(terminalID);
    } 
   
    /**
     * Presence is tested with has_PinpadName.
     */
    public String getPinpadName(String defaultValue) {
    try {
            if(!instanceConfig.has_PinpadName()){
                return defaultValue;
            }
            return instanceConfig.getPinpadName();
        } catch (Exception ex) {
            return defaultValue;
        }

   }    

   public void setPinpadName(String pinpadName) {
    this.instanceConfig.setPinpadName(pinpadName);
    }     
   
    


}
