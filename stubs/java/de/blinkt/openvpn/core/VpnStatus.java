// Stand-in for de.blinkt.openvpn.core.VpnStatus (not the real OpenVPN engine): the registry that
// hands the engine's state and byte counts to listeners. A new listener gets the last state (or
// byte count) at once, as in the engine.
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId = 0;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long lastIn, lastOut, lastDiffIn, lastDiffOut;

    public static synchronized void addStateListener(StateListener listener) {
        if (stateListeners.contains(listener)) return;
        stateListeners.add(listener);
        listener.updateState(lastState, lastMessage, lastResId, lastLevel, null);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
        listener.updateByteCount(lastIn, lastOut, lastDiffIn, lastDiffOut);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        lastState = state;
        lastMessage = msg;
        lastResId = resId;
        lastLevel = level;
        for (StateListener listener : stateListeners) listener.updateState(state, msg, resId, level, null);
    }

    /** Totals so far; listeners also get the change since the last call. */
    public static synchronized void updateByteCount(long in, long out) {
        lastDiffIn = in - lastIn;
        lastDiffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (ByteCountListener listener : byteCountListeners) listener.updateByteCount(in, out, lastDiffIn, lastDiffOut);
    }
}
