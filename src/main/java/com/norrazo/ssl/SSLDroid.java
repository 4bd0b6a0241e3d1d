/*
 * On each start command, closes any tunnels from an earlier start, starts a TcpTunnel thread for
 * every row SslHelper returns, and reports the outcome to the caller's receiver. When any tunnel
 * fails, the ones already started are closed too, so a start leaves either every stored tunnel
 * running or none.
 */
package com.norrazo.ssl;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.norrazo.ssl.helper.SslHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the SSL tunnels stored by SslHelper. Once all of them listen, it sends result code 0 to
 * the ResultReceiver in the "receiver" extra; when one can't start, code 1.
 */
public class SSLDroid extends Service {
    private final List<TcpTunnel> tunnels = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        // A start-only service: binding gets no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Rebuilding from the database on every start keeps repeated starts from leaving earlier
        // listeners bound to their ports.
        closeTunnels();
        int result = 0;
        SslHelper helper = new SslHelper(this);
        helper.open();
        Cursor c = helper.getTunnels();
        try {
            while (c.moveToNext()) {
                TcpTunnel tunnel = new TcpTunnel(
                        c.getInt(c.getColumnIndexOrThrow(SslHelper.KEY_LOCALPORT)),
                        c.getString(c.getColumnIndexOrThrow(SslHelper.KEY_REMOTEHOST)),
                        c.getInt(c.getColumnIndexOrThrow(SslHelper.KEY_REMOTEPORT)),
                        c.getString(c.getColumnIndexOrThrow(SslHelper.KEY_PKCSFILE)),
                        c.getString(c.getColumnIndexOrThrow(SslHelper.KEY_PKCSPASS)));
                tunnels.add(tunnel);
                tunnel.start();
            }
        } catch (Exception e) {
            // The cursor still points at the failing row, so its name identifies the tunnel.
            Log.e("SSLDroid", "tunnel " + c.getString(c.getColumnIndexOrThrow(SslHelper.KEY_NAME)) + " can't start", e);
            closeTunnels();
            result = 1;
        } finally {
            c.close();
            helper.close();
        }
        // A sticky restart passes a null intent, which leaves no receiver to notify.
        ResultReceiver receiver = intent == null ? null : (ResultReceiver) intent.getParcelableExtra("receiver");
        if (receiver != null) receiver.send(result, null);
        // Sticky, so after the process is killed the system restarts the service and this method
        // rebuilds the tunnels.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        closeTunnels();
        super.onDestroy();
    }

    private void closeTunnels() {
        for (TcpTunnel tunnel : tunnels) tunnel.close();
        tunnels.clear();
    }
}
