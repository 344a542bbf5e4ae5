package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer: the SDK's Unity bridge sends its callbacks through
 * UnitySendMessage. Here each message is printed and recorded in {@link #messages}, so a host (a test
 * or an example) can read what the game would have received. {@link #currentActivity} is the field
 * a Unity game hands to the SDK as its Activity.
 */
public final class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, in order: {gameObject, methodName, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    private UnityPlayer() {
    }

    /**
     * This stub only records and prints the message, whereas Unity delivers it to the named method
     * on the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        messages.add(new String[] {gameObject, methodName, message});
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
    }
}
