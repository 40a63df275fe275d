// Stand-in for de.blinkt.openvpn.core.OpenVPNService (not the real OpenVPN engine: no tunnel is
// made). startService with EXTRA_CONFIG = the config text: with a "remote <host> <port>" line it
// reports WAIT at once, CONNECTED 500 ms later and then placeholder byte counts every second;
// without one it reports AUTH_FAILED and stops. startService with action DISCONNECT_VPN reports
// NOPROCESS and stops. All reports go through VpnStatus on the main looper.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenVPNService extends Service {
    public static final String EXTRA_CONFIG = "de.blinkt.openvpn.core.CONFIG";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    private static final Pattern REMOTE = Pattern.compile("(?m)^\\s*remote\\s+(\\S+)\\s+(\\d+)");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long bytesIn, bytesOut;
    private final Runnable traffic = new Runnable() {
        @Override
        public void run() {
            bytesIn += 4096;
            bytesOut += 1024;
            VpnStatus.updateByteCount(bytesIn, bytesOut);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacksAndMessages(null);
        if (intent == null || DISCONNECT_VPN.equals(intent.getAction())) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
            return START_NOT_STICKY;
        }
        String config = intent.getStringExtra(EXTRA_CONFIG);
        Matcher remote = REMOTE.matcher(config == null ? "" : config);
        if (!remote.find()) {
            VpnStatus.updateStateString("AUTH_FAILED", "no remote in the config", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
            stopSelf();
            return START_NOT_STICKY;
        }
        String server = remote.group(1) + "," + remote.group(2);
        bytesIn = 0;
        bytesOut = 0;
        VpnStatus.updateStateString("WAIT", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        handler.postDelayed(() -> {
            VpnStatus.updateStateString("CONNECTED", "SUCCESS," + server, 0, ConnectionStatus.LEVEL_CONNECTED);
            handler.postDelayed(traffic, 1000);
        }, 500);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
