/*
 * Stand-in for the phone's system framework class miui.os.Build, which only the phone's firmware
 * provides. It holds just the build flags that the app reads. The defaults describe a MI 3 phone of
 * the China channel; the fields are not final, so that a run or a test can describe another phone.
 */
package miui.os;

public class Build extends android.os.Build {
    public static boolean IS_XIAOMI = true;
    public static boolean IS_MITHREE = true;
    public static boolean IS_HONGMI = false;
    public static boolean IS_INTERNATIONAL_BUILD = false;
    public static boolean IS_TW_BUILD = false;
    public static boolean IS_HK_BUILD = false;
    public static boolean IS_SG_BUILD = false;
    public static boolean IS_MY_BUILD = false;
    public static boolean IS_PH_BUILD = false;
    public static boolean IS_ID_BUILD = false;
    public static boolean IS_IN_BUILD = false;
    public static boolean IS_TH_BUILD = false;
}
