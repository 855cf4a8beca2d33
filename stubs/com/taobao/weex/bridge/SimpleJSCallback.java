// Stand-in for the Weex SDK: the JavaScript side of a callback. Here the page is played by the
// caller of the bridge, which reads the answers that the native code gives. As in the engine, an
// answer through invoke releases the callback, and the page gets no answer after it.
package com.taobao.weex.bridge;

import java.util.ArrayList;
import java.util.List;

public class SimpleJSCallback implements JSCallback {
    public final List<Object> answers = new ArrayList<>();
    private boolean released;

    @Override
    public void invoke(Object data) {
        invokeAndKeepAlive(data);
        released = true;
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        if (!released) {
            answers.add(data);
        }
    }

    /** The latest answer, or null when none came. */
    public Object last() {
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }
}
