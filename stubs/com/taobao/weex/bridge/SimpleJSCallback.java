// Stand-in for the Weex SDK: the JavaScript side of a callback. Here the page is played by the
// caller of the bridge, which reads the answers that the native code gives.
package com.taobao.weex.bridge;

import java.util.ArrayList;
import java.util.List;

public class SimpleJSCallback implements JSCallback {
    public final List<Object> answers = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        answers.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        answers.add(data);
    }

    /** The latest answer, or null when none came. */
    public Object last() {
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }
}
