// Stand-in for the Weex SDK: names of the events that components fire.
package com.taobao.weex.common;

public class Constants {
    public interface Event {
        String CLICK = "click";
    }
}
