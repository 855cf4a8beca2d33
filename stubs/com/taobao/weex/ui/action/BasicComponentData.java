// Stand-in for the Weex SDK: what the page says of a component: its ref, type and parent's ref.
package com.taobao.weex.ui.action;

public class BasicComponentData {
    private final String ref;
    private final String componentType;
    private final String parentRef;

    public BasicComponentData(String ref, String componentType, String parentRef) {
        this.ref = ref;
        this.componentType = componentType;
        this.parentRef = parentRef;
    }

    public String getRef() {
        return ref;
    }
}
