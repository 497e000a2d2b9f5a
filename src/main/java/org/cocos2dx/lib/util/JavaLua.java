/*
 * Declares static native methods that push float, long, int, boolean and string values and call a
 * method by name with a return count.
 */
package org.cocos2dx.lib.util;

public class JavaLua {

    public static native void call(String method, int returnCount);

    public static native void pushFloat(float value);

    public static native void pushLong(long value);

    public static native void pushInteger(int value);

    public static native void pushBoolean(boolean value);

    public static native void pushString(String value);
}
