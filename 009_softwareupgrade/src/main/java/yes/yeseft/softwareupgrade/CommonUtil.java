package yes.yeseft.softwareupgrade;

/**
 * The upgrade's name for the file and system helpers of yes.yeseft.util.CommonUtil (getFile,
 * getOsName).
 */
public class CommonUtil extends yes.yeseft.util.CommonUtil {
}
