/*
 * Names the companion package and the action, extra keys and request code used to talk to it.
 */
package com.ss.smarttoggle;

public class TotalToolConstant {
    public static final String PACKAGE = "com.ss.totaltool";
    public static final String ACTION_REQUEST = PACKAGE+ ".action.REQUEST";
    public static final String EXTRA_CODE = PACKAGE + ".extra.CODE";

    public static final int CODE_WIFI_SETTING = 1;

    public static final String EXTRA_DATA = PACKAGE + ".extra.DATA";
}
