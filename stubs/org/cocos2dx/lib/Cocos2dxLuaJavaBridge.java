/*
 * Stand-in for the Cocos2d-x Lua bridge (the engine and its Lua game are a host program, not
 * rebuilt here). No Lua runs: each call is recorded as what the game side would receive,
 * "<function id or global name> <argument>", so a run or a test can read it back.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    public static final List<String> received = new ArrayList<>();
    public static final List<Integer> released = new ArrayList<>();

    public static synchronized int callLuaFunctionWithString(int functionId, String value) {
        received.add(functionId + " " + value);
        return 0;
    }

    public static int callLuaFunction(int functionId, String value) {
        return callLuaFunctionWithString(functionId, value);
    }

    public static synchronized int callLuaGlobalFunctionWithString(String name, String value) {
        received.add(name + " " + value);
        return 0;
    }

    public static synchronized int releaseLuaFunction(int functionId) {
        released.add(functionId);
        return 0;
    }
}
