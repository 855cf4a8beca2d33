// Stand-in for the Weex SDK's page instance. The real one runs the page's JavaScript bundle and
// renders it; here the page is a root view, and the part that JavaScript plays (calling module
// methods, creating components and setting their attributes) is done through callModuleMethod,
// createComponent and callComponentMethod. Events that the native code fires are kept in events.
package com.taobao.weex;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXSDKInstance {

    /** An event fired to the page: ref is null for a global event. */
    public static class Event {
        public final String ref;
        public final String type;
        public final Map<String, Object> params;

        Event(String ref, String type, Map<String, Object> params) {
            this.ref = ref;
            this.type = type;
            this.params = params;
        }
    }

    private final Context context;
    private final Map<String, WXModule> modules = new HashMap<>();
    private final List<WXComponent> components = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    private IWXRenderListener renderListener;
    private FrameLayout rootView;
    private String bundleUrl;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    public View getRootView() {
        return rootView;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        this.renderListener = listener;
    }

    /** Renders the page of a bundle: its root view is made and the render listener is told. */
    public void renderByUrl(String pageName, String url, Map<String, Object> options, String jsonInitData) {
        if (url == null || url.isEmpty()) {
            if (renderListener != null) {
                renderListener.onException(this, "-1", "no bundle url");
            }
            return;
        }
        bundleUrl = url;
        rootView = new FrameLayout(context);
        rootView.setTag(url);
        if (renderListener != null) {
            renderListener.onViewCreated(this, rootView);
            // The size given is MATCH_PARENT for both, not the measured size of the page as Weex
            // reports.
            renderListener.onRenderSuccess(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void fireEvent(String ref, String type) {
        fireEvent(ref, type, new HashMap<String, Object>());
    }

    public void fireEvent(String ref, String type, Map<String, Object> data) {
        events.add(new Event(ref, type, data));
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        events.add(new Event(null, eventName, params));
    }

    /** The events of one type fired so far, oldest first. */
    public List<Event> getEvents(String type) {
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            if (event.type.equals(type)) {
                found.add(event);
            }
        }
        return found;
    }

    // ---- what the page's JavaScript does through the bridge ----

    /** The page's instance of a registered module, made on first use as the engine does. */
    public WXModule getModule(String name) {
        WXModule module = modules.get(name);
        if (module == null) {
            Class<? extends WXModule> moduleClass = WXSDKEngine.modules.get(name);
            if (moduleClass == null) {
                throw new IllegalArgumentException("no module registered as " + name);
            }
            try {
                module = moduleClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            module.mWXSDKInstance = this;
            modules.put(name, module);
        }
        return module;
    }

    /** Calls a module method as the page's JavaScript does: by module and method name. */
    public Object callModuleMethod(String module, String method, Object... args) {
        return invoke(getModule(module), method, args);
    }

    /** Calls a @JSMethod of a component, as the page does through its ref. */
    public Object callComponentMethod(WXComponent component, String method, Object... args) {
        return invoke(component, method, args);
    }

    /**
     * Creates a registered component under a parent (null: the page's root), builds its host view
     * and sets its attributes, as the engine does for a tag of the page.
     */
    public WXComponent createComponent(String type, WXVContainer parent, Map<String, Object> attrs) {
        Class<? extends WXComponent> componentClass = WXSDKEngine.components.get(type);
        if (componentClass == null) {
            throw new IllegalArgumentException("no component registered as " + type);
        }
        BasicComponentData data = new BasicComponentData(String.valueOf(components.size() + 1));
        WXComponent component = newComponent(componentClass, parent, data);
        components.add(component);
        View view = component.createView();
        if (attrs != null) {
            component.updateProperties(attrs);
        }
        if (parent != null) {
            parent.addChild(component);
        } else if (rootView != null) {
            rootView.addView(view);
        }
        return component;
    }

    private WXComponent newComponent(Class<? extends WXComponent> componentClass, WXVContainer parent,
                                     BasicComponentData data) {
        try {
            for (Constructor<?> constructor : componentClass.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == 4 && types[2] == boolean.class) {
                    return (WXComponent) constructor.newInstance(this, parent, false, data);
                }
            }
            return componentClass.getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                    .newInstance(this, parent, data);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Object target, String name, Object[] args) {
        // Any public method with this name and argument count is called, the first one found, not
        // only a @JSMethod one as in Weex. It runs on the caller's thread whatever uiThread says,
        // whereas Weex moves a uiThread method to the main thread.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] converted = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    converted[i] = convert(args[i], types[i]);
                }
                try {
                    return method.invoke(target, converted);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + args.length + " arguments");
    }

    /** Turns a value that the page gives into the type that a native parameter takes. */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == String.class) {
            return text;
        }
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : (int) Double.parseDouble(text);
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : (long) Double.parseDouble(text);
        }
        if (type == float.class || type == Float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(text);
        }
        if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        return value;
    }

    // ---- the activity's lifecycle, passed on to the page's components ----

    public void onActivityCreate() {
        for (WXComponent component : new ArrayList<>(components)) {
            component.onActivityCreate();
        }
    }

    public void onActivityStart() {
        for (WXComponent component : new ArrayList<>(components)) {
            component.onActivityStart();
        }
    }

    public void onActivityResume() {
        for (WXComponent component : new ArrayList<>(components)) {
            component.onActivityResume();
        }
    }

    public void onActivityPause() {
        for (WXComponent component : new ArrayList<>(components)) {
            component.onActivityPause();
        }
    }

    public void onActivityStop() {
        for (WXComponent component : new ArrayList<>(components)) {
            component.onActivityStop();
        }
    }

    public void onActivityDestroy() {
        for (WXComponent component : new ArrayList<>(components)) {
            component.onActivityDestroy();
        }
        components.clear();
        modules.clear();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (WXComponent component : new ArrayList<>(components)) {
            component.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
