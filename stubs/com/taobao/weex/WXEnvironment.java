// Stand-in for the Weex SDK: the engine's debug settings.
package com.taobao.weex;

public class WXEnvironment {
    public static boolean sDebugServerConnectable;
    public static boolean sRemoteDebugMode;
    public static String sRemoteDebugProxyUrl = "";
}
