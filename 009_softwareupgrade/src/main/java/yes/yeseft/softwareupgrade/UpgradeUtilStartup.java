package yes.yeseft.softwareupgrade;

public class UpgradeUtilStartup {
}
