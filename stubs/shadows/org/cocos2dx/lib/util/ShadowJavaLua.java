/*
 * Stand-in for the Lua side of the cocos2d-x engine's JavaLua natives; the engine is not rebuilt.
 * A Robolectric shadow (registered in robolectric.properties) that collects the pushed values and,
 * on call(method, n), records and prints one line per call, e.g. lua voice_onResult("你好", "/x/a.opus").
 */
package org.cocos2dx.lib.util;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JavaLua.class)
public class ShadowJavaLua {

    /** One Lua call: the function's name and the values pushed for it, in order. */
    public static final class Call {
        public final String method;
        public final List<Object> args;

        Call(String method, List<Object> args) {
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder line = new StringBuilder(method).append('(');
            for (int i = 0; i < args.size(); i++) {
                Object arg = args.get(i);
                line.append(i > 0 ? ", " : "").append(arg instanceof String ? "\"" + arg + "\"" : String.valueOf(arg));
            }
            return line.append(')').toString();
        }
    }

    private static final List<Object> pushed = new ArrayList<>();
    private static final List<Call> calls = new ArrayList<>();

    @Implementation
    protected static synchronized void call(String method, int returnCount) {
        Call call = new Call(method, new ArrayList<>(pushed));
        pushed.clear();
        calls.add(call);
        System.out.println("lua " + call);
        ShadowJavaLua.class.notifyAll();
    }

    @Implementation
    protected static synchronized void pushFloat(float value) {
        pushed.add(value);
    }

    @Implementation
    protected static synchronized void pushLong(long value) {
        pushed.add(value);
    }

    @Implementation
    protected static synchronized void pushInteger(int value) {
        pushed.add(value);
    }

    @Implementation
    protected static synchronized void pushBoolean(boolean value) {
        pushed.add(value);
    }

    @Implementation
    protected static synchronized void pushString(String value) {
        pushed.add(value);
    }

    /** The calls made so far, oldest first. */
    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized void clear() {
        pushed.clear();
        calls.clear();
    }
}
