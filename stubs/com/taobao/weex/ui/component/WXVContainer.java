// Stand-in for the Weex SDK: a component that holds child components, in the page's order.
package com.taobao.weex.ui.component;

import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import java.util.ArrayList;
import java.util.List;

public abstract class WXVContainer<T extends ViewGroup> extends WXComponent<T> {
    private final List<WXComponent> children = new ArrayList<>();

    public WXVContainer(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public WXVContainer(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
        super(instance, parent, isLazy, basicComponentData);
    }

    public void addChild(WXComponent child) {
        children.add(child);
        View childView = child.getHostView();
        if (getHostView() != null && childView != null && childView.getParent() == null) {
            getHostView().addView(childView);
        }
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * An index out of range throws here, unlike Weex, whose getChild gives null for it.
     */
    public WXComponent getChild(int index) {
        return children.get(index);
    }
}
