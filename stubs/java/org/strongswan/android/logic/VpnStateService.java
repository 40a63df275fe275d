// Stand-in for org.strongswan.android.logic.VpnStateService (not the real strongSwan engine: no
// tunnel is made). Bound with bindService (LocalBinder.getService()). connect(profileText) goes to
// CONNECTING at once and 500 ms later to CONNECTED when the text has a "gateway <host>" or
// "remote <host> ..." line, else to DISABLED with ErrorState.UNREACHABLE. disconnect() goes to
// DISCONNECTING, then DISABLED. Listeners hear of each change on the main looper.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR,
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private static final Pattern GATEWAY = Pattern.compile("(?m)^\\s*(gateway|remote)\\s+\\S+");

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;
    private Runnable pending;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public void connect(String profileText) {
        boolean hasGateway = profileText != null && GATEWAY.matcher(profileText).find();
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        later(500, () -> {
            if (hasGateway) setState(State.CONNECTED, ErrorState.NO_ERROR);
            else setState(State.DISABLED, ErrorState.UNREACHABLE);
        });
    }

    public void disconnect() {
        setState(State.DISCONNECTING, ErrorState.NO_ERROR);
        later(0, () -> setState(State.DISABLED, ErrorState.NO_ERROR));
    }

    private void later(long delayMillis, Runnable change) {
        if (pending != null) handler.removeCallbacks(pending);
        pending = change;
        handler.postDelayed(change, delayMillis);
    }

    private void setState(State newState, ErrorState newError) {
        state = newState;
        errorState = newError;
        handler.post(() -> {
            for (VpnStateListener listener : listeners) listener.stateChanged();
        });
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
