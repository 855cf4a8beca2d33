// Stand-in for the Weex SDK's engine, a JavaScript runtime and renderer that is not served here. It
// keeps what the app gives it: its options, its config and the modules and components by name.
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.util.HashMap;
import java.util.Map;

public class WXSDKEngine {
    static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();
    static final Map<String, Class<? extends WXComponent>> components = new HashMap<>();
    static final Map<String, String> customOptions = new HashMap<>();
    private static InitConfig config;

    public static void addCustomOptions(String key, String value) {
        customOptions.put(key, value);
    }

    public static void initialize(Application app, InitConfig initConfig) {
        // Only keeps the config: the app is ignored and no JavaScript runtime starts, unlike Weex.
        config = initConfig;
    }

    public static InitConfig getConfig() {
        return config;
    }

    public static void registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        if (name == null || moduleClass == null) {
            throw new WXException("module without name or class");
        }
        modules.put(name, moduleClass);
    }

    public static void registerComponent(String type, Class<? extends WXComponent> componentClass) throws WXException {
        if (type == null || componentClass == null) {
            throw new WXException("component without type or class");
        }
        components.put(type, componentClass);
    }

    public static Map<String, Class<? extends WXModule>> getModules() {
        return modules;
    }

    public static Map<String, Class<? extends WXComponent>> getComponents() {
        return components;
    }
}
