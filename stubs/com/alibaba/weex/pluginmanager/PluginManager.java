// Stand-in for the Weex plug-in manager, which loads the Weex plug-ins that an app's config names.
// This build names none: the plug-ins that it uses are registered by WXApplication itself.
package com.alibaba.weex.pluginmanager;

import android.content.Context;

public class PluginManager {
    public static void init(Context context) {
    }
}
