/*
 * Names the scan codes sent by a remote and maps most of them to Android KeyEvent key codes. The
 * table is built once when the interface is initialized and wrapped as unmodifiable, so callers
 * can read it but not change it. getDefaultKeyEventMapping looks a scan code up in that table.
 */
package com.garnelix.service.utils;

import android.view.KeyEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface RemoteScanCodes {
    int DOWN_LEFT = 79;
    int DOWN = 80;
    int DOWN_RIGHT = 81;
    int LEFT = 75;
    int HOME = 76;
    int RIGHT = 77;
    int UP_LEFT = 71;
    int UP = 72;
    int UP_RIGHT = 73;
    int ZOOM_OUT = 74;
    int ZOOM_IN = 78;
    int PRESET = 96;
    int CALL = 82;
    int MIC_MUTE = 83;
    int BACK = 1;
    int VOLUME_UP = 115;
    int VOLUME_DOWN = 114;

    static Map<Integer, Integer> keyCodeMap = initializeKeyCodeMap();

    /**
     * BACK has no entry, and every other constant maps to a key code: for example UP (72) maps to
     * KEYCODE_NUMPAD_8.
     */
    static Map<Integer, Integer> initializeKeyCodeMap() {
        Map<Integer, Integer> keyCodeMap = new HashMap<>();
        keyCodeMap.put(RemoteScanCodes.DOWN_LEFT, KeyEvent.KEYCODE_NUMPAD_1);
        keyCodeMap.put(RemoteScanCodes.DOWN, KeyEvent.KEYCODE_NUMPAD_2);
        keyCodeMap.put(RemoteScanCodes.DOWN_RIGHT, KeyEvent.KEYCODE_NUMPAD_3);
        keyCodeMap.put(RemoteScanCodes.LEFT, KeyEvent.KEYCODE_NUMPAD_4);
        keyCodeMap.put(RemoteScanCodes.HOME, KeyEvent.KEYCODE_NUMPAD_5);
        keyCodeMap.put(RemoteScanCodes.RIGHT, KeyEvent.KEYCODE_NUMPAD_6);
        keyCodeMap.put(RemoteScanCodes.UP_LEFT, KeyEvent.KEYCODE_NUMPAD_7);
        keyCodeMap.put(RemoteScanCodes.UP, KeyEvent.KEYCODE_NUMPAD_8);
        keyCodeMap.put(RemoteScanCodes.UP_RIGHT, KeyEvent.KEYCODE_NUMPAD_9);
        keyCodeMap.put(RemoteScanCodes.ZOOM_IN, KeyEvent.KEYCODE_NUMPAD_ADD);
        keyCodeMap.put(RemoteScanCodes.ZOOM_OUT, KeyEvent.KEYCODE_NUMPAD_SUBTRACT);
        keyCodeMap.put(RemoteScanCodes.PRESET, KeyEvent.KEYCODE_NUMPAD_ENTER);
        keyCodeMap.put(RemoteScanCodes.VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        keyCodeMap.put(RemoteScanCodes.VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP);
        keyCodeMap.put(RemoteScanCodes.CALL, KeyEvent.KEYCODE_HEADSETHOOK);
        keyCodeMap.put(RemoteScanCodes.MIC_MUTE, KeyEvent.KEYCODE_NUMPAD_DOT);
        return Collections.unmodifiableMap(keyCodeMap);
    }

    static int getDefaultKeyEventMapping(int remoteScanCode) throws Exception {
        // For a code with no entry, such as BACK (1), get returns null, and unboxing that to int
        // throws NullPointerException instead of returning a value.
        int keyCode = keyCodeMap.get(remoteScanCode);
        return keyCode;
    }
}
