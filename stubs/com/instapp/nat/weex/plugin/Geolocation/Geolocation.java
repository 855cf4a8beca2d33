// Stand-in for the Nat geolocation Weex plug-in: a module that the app only registers; no page
// method of it is called by this app's code.
package com.instapp.nat.weex.plugin.Geolocation;

import com.taobao.weex.common.WXModule;

public class Geolocation extends WXModule {
}
