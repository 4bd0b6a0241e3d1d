/*
 * Shows the connected screen with the server country, a large flag and a running connection timer,
 * plus a disconnect button. onStart binds to the VPN API service and onStop unbinds it; once the
 * binding completes, the service supplies the connection start time and server country code that
 * fill the text, timer and flag. When the activity is opened with the disconnect URI, the bound
 * callback clicks the disconnect button itself instead, so the disconnect runs only after the
 * service reference exists. Disconnecting stops the VPN and the SSLDroid service, then opens
 * DisconnectShowAdActivity and finishes this screen.
 */
package com.norrazo.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.norrazo.R;
import com.norrazo.api.IOpenVPNAPIService;
import com.norrazo.ssl.SSLDroid;
import com.norrazo.utils.CountryNames;

/**
 * Activity class to show connected message with server country and time duration
 */
public class ConnectedActivity extends Activity {

    /**
     * Set to true in onCreate only when the launching intent carries a non-empty "flag" extra.
     */
    protected boolean hasFlagExtra;
    protected IOpenVPNAPIService vpnService;
    protected Chronometer timer;
    protected ImageView flagView ;
    /**
     * True when the launching intent's data is the disconnect URI; read when the service connects.
     */
    private boolean disconnectRequested;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i("ConnectedActivity", "onServiceConnected called");
            vpnService = IOpenVPNAPIService.Stub.asInterface(service);
            if( vpnService == null )
                Log.e("ConnectedActivity", "onServiceConnected - mService is null!");

            // The disconnect is triggered here rather than in onCreate because vpnService is only
            // set once this callback runs.
            if( disconnectRequested ){
                Button btnDisconnect = (Button) findViewById(R.id.buttonDisconnect);
                btnDisconnect.callOnClick();
            } else {

                Log.i("ConnectedActivity", "onServiceConnected called");
                long started;
                String serverCC;
                // If either remote call throws, the start time falls back to now and the country
                // to "un", so the timer starts at zero and no country is named.
                try {
                    started = vpnService.getConnectionStartTime_APIService();
                    serverCC = vpnService.getVpnServerCountryCode_APIService();
                } catch (Exception e) {
                    started = System.currentTimeMillis();
                    serverCC = "un";
                }

                if (serverCC == null) serverCC = "un";

                String countryName = "";
                // Only a known code adds " to: " plus the country name to the message; "un" fills
                // the same string resource with an empty argument.
                if( !serverCC.equals("un") ) {
                    countryName = " to: " + CountryNames.getInstance().getCountryName(serverCC);
                    countryName = getString(R.string.you_are_now_connected_to, countryName);
                } else {
                    countryName = getString(R.string.you_are_now_connected_to, "");
                }

                TextView txtConnectedTo = (TextView) findViewById(R.id.txtConnectedTo);
                if (txtConnectedTo != null) {
                    txtConnectedTo.setText(countryName);
                }

                // Chronometer counts from SystemClock.elapsedRealtime(), so the wall-clock start
                // time is shifted by the boot time. Example: now 1,000,000 ms and elapsed 400,000
                // give bootTime 600,000; a start of 940,000 becomes base 340,000, and the timer
                // shows 400,000 - 340,000 = 60,000 ms, one minute.
                long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();

                if (timer != null) {
                    timer.setBase(started - bootTime);
                    timer.start();
                }

                // Does this flag exists ?
                flagView = (ImageView) findViewById(R.id.imageViewBigFlag);
                // Codes that CountryNames does not recognise fall back to "un" before the drawable
                // name is built.
                if (!CountryNames.getInstance().isCountryCode(serverCC)) {
                    serverCC = "un";
                }
                serverCC = serverCC.toLowerCase();

                if (flagView != null) {
                    // A code such as "DE" becomes the drawable name "flag_big_de". This replaces
                    // any flag already set from the "flag" extra in onCreate.
                    flagView.setImageResource(getResources().getIdentifier("flag_big_" + serverCC, "drawable", "com.norrazo"));
                }
            }
        }
        // Only clears the reference; a later disconnect click then skips the remote call and still
        // stops SSLDroid and leaves the screen.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            vpnService = null;
            Log.d("ConnectedActivity", "Service disconnected (mService = null)");
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        disconnectRequested = false;
        if (intent.getAction() != null) {
            Uri data = intent.getData();
            if (data.toString().toLowerCase().equals("norrazo://disconnect")) {
                disconnectRequested = true;
            }
        }

        Log.d("ConnectedActivity","onCreate");
        hasFlagExtra = false;
        setContentView(R.layout.activity_connected);

        TextView txtLink = (TextView)findViewById(R.id.txtLink);
        if(txtLink != null) {
            txtLink.setMovementMethod(LinkMovementMethod.getInstance());
        }

        timer = (Chronometer) findViewById(R.id.chronometer);

        // The extra is used directly as a drawable name, so the suggested flag can appear before
        // the service connects.
        String suggestedFlag = getIntent().getStringExtra("flag");
        if(suggestedFlag!=null && !suggestedFlag.isEmpty()) {
            flagView = (ImageView) findViewById(R.id.imageViewBigFlag);

            try {
                int id = getResources().getIdentifier(suggestedFlag, "drawable", "com.norrazo");
                // getIdentifier returns 0 for an unknown name, and in that case the "flag_big_un"
                // drawable is shown instead.
                if( id !=0 )
                    flagView.setImageResource(id);
                else
                    flagView.setImageResource(getResources().getIdentifier("flag_big_un", "drawable", "com.norrazo"));
            }
            catch ( Exception e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
            hasFlagExtra=true;
        }

        Button btnDisconnect = (Button) findViewById(R.id.buttonDisconnect);
        btnDisconnect.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    // Stops the VPN first (if the service is bound), then the SSLDroid service, then
                    // moves on to the ad screen whether or not the remote call succeeded.
                    if (vpnService != null) vpnService.disconnect();
                } catch (RemoteException e) {
                    FirebaseCrash.report(e);
                }
                Intent serviceIntent = new Intent(ConnectedActivity.this, SSLDroid.class);
                stopService(serviceIntent);
                Intent i = new Intent(v.getContext(), DisconnectShowAdActivity.class);
                startActivity(i);
                finish();
            }

        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ConnectedActivity","onStart");
        // Binds explicitly within the "com.norrazo" package using the AIDL interface name as the
        // action; BIND_AUTO_CREATE starts the service if it is not running.
        Intent intent = new Intent(IOpenVPNAPIService.class.getName());
        intent.setPackage("com.norrazo");
        if(!bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE))
            Log.d("ConnectedActivity","onStart - bindService failed!");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds on every stop, pairing with the bind in onStart, so each return to the screen
        // rebinds and refreshes the time and country.
        unbindService(serviceConnection);
    }
}
