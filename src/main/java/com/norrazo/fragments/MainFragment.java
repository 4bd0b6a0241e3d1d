/*
 * Shows the downloaded VPN server list, pings each entry and turns the user's pick into a running
 * VPN connection. The list comes from a background download started earlier or from a foreground
 * download. It is XTEA-decrypted and parsed from JSON into allServers, then copied into
 * visibleServers. visibleServers backs both a flat ServerAdapter and a grouped-by-country
 * CountryAdapter, and it is re-sorted as ping results arrive. Picking a server loads its encrypted
 * config, rewrites it to run through a local SSL helper service, and starts the VPN once that
 * service reports success. Status strings from the bound VPN service arrive on statusHandler and
 * drive the dialogs, the connect timeout, verbose logging and the hand-off to the connected
 * screen.
 */
package com.norrazo.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norrazo.R;
import com.norrazo.dialogs.FeedbackDialog;
import com.norrazo.activities.ConnectedActivity;
import com.norrazo.activities.MainActivityNavDrawer;
import com.norrazo.activities.SplashScreenActivity;
import com.norrazo.api.IOpenVPNAPIService;
import com.norrazo.api.IOpenVPNStatusCallback;
import com.norrazo.core.LogSettings;
import com.norrazo.core.VpnStatus;
import com.norrazo.ssl.SSLDroid;
import com.norrazo.ssl.helper.SslHelper;
import com.norrazo.utils.CarrierChecker;
import com.norrazo.utils.CountryNames;
import com.norrazo.utils.Download;
import com.norrazo.utils.DownloadFailureLogger;
import com.norrazo.utils.DownloadManager;
import com.norrazo.utils.HashUtil;
import com.norrazo.utils.LocalConfig;
import com.norrazo.utils.Listener;
import com.norrazo.utils.LocationLabel;
import com.norrazo.utils.LogSender;
import com.norrazo.utils.PostDownloadTask;
import com.norrazo.utils.Pinger;
import com.norrazo.utils.ServerGroup;
import com.norrazo.utils.ServerInfo;
import com.norrazo.utils.SignatureVerifier;
import com.norrazo.utils.StringCipher;
import com.norrazo.utils.VpnServerComparator;
import com.norrazo.utils.XteaCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the Handler.Callback for statusHandler and timeoutHandler, which onStart builds with
 * this instance. handleMessage only acts on what-0 status messages, and TimeoutTask is posted as a
 * Runnable, so it bypasses handleMessage.
 */
public class MainFragment extends Fragment implements Handler.Callback, View.OnClickListener {
    /**
     * Position in visibleServers of the last tapped row. It is set by the item click listener,
     * including clicks forwarded from CountryAdapter as flat positions. reconnectSelected connects
     * to whatever server sits at this position at call time.
     */
    public int selectedIndex;
    /**
     * Every host parsed from the latest list, in download order. Ping tasks are indexed by
     * positions in this list, and each search filters from it, not from visibleServers.
     */
    private ArrayList<ServerInfo> allServers;
    /**
     * Servers currently shown. ServerAdapter holds this same list, so adapter sorts reorder it in
     * place and filter results replace its contents. CountryAdapter builds its groups and flat
     * positions from it.
     */
    private ArrayList<ServerInfo> visibleServers;
    private ExecutorService pingExecutor;
    /**
     * First base-server index used for server-list URLs. onCreateView sets it to 1, and each empty
     * or failed parse advances it until it passes 4.
     */
    private int downloadAttempt;
    private TextWatcher searchWatcher;
    private ServerAdapter serverAdapter;
    private CountryAdapter countryAdapter;
    private IOpenVPNStatusCallback statusCallback;
    private SslReceiver sslReceiver;
    private boolean logcatOn;
    private Handler pingHandler;
    private EditText searchEdit;
    /**
     * Base64 XTEA key that decryptString uses for the server list.
     */
    private final String hostKey = "CRbIV2yYW3mCoDZ8Nhk+bg==";
    private Handler statusHandler;
    /**
     * Base64 XTEA key that decryptString uses for a server's config file.
     */
    private final String configKey = "vdQ5p4AKUFd0a89DHcyfcQ==";
    protected IOpenVPNAPIService vpnService = null ;
    private Context context;
    private boolean attached;
    private ServiceConnection serviceConnection;
    private ProgressDialog progressDialog;
    private ProgressDialog connectDialog;
    private Handler timeoutHandler;
    /**
     * Number of hosts parsed from the last list; setupServerViews shows it in the servers-online
     * label.
     */
    private int serverCount = 0;
    /**
     * Ping messages handled so far, failed ones included. The search box and the sorting menu are
     * re-enabled once this reaches allServers.size().
     */
    private int pingsDone;
    /**
     * Server whose config is being loaded or used. The connect, status, timeout and
     * startVpnConnection paths all read it.
     */
    private ServerInfo currentServer = null;
    private String pendingProfile = null;
    Configuration savedConfiguration;

    private AdapterView.OnItemClickListener itemClickListener;
    private ListView serverListView;
    private ExpandableListView countryListView;
    /**
     * View class that is currently visible; setListMode only switches views when a different class
     * is passed.
     */
    private Class listMode = ListView.class;  //default is ListView


    public MainFragment() {
        pingsDone = 0;
        downloadAttempt =0;
        pingExecutor = null;
        allServers = null;
        logcatOn = false;

        searchWatcher = null;
        // Runs on a binder thread, so it only packs the status into a what-0 message for
        // statusHandler. The message text is "state|message", and handleMessage matches substrings
        // of it.
        statusCallback = new IOpenVPNStatusCallback.Stub() {
            @Override
            public void newStatus(String uuid, String state, String message, String level) throws RemoteException {
                Message msg = Message.obtain(statusHandler, 0, state+"|"+message);
                msg.sendToTarget();
            }
        };

        // Applies ping results posted by PingThread tasks on the thread that built this fragment.
        // Each message counts toward pingsDone even when applying it throws, so the completion
        // check still fires. With 12 servers, the twelfth message restores sorting and the search
        // box, provided the activity is still present.
        pingHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                int pingTime = message.getData().getInt("pingtime");
                int index = message.getData().getInt("index");
                try {
                    applyPingResult(index, pingTime);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
                ++pingsDone;
                if (pingsDone >= allServers.size() && getActivity() != null) {
                     ((MainActivityNavDrawer) MainFragment.this.getActivity()).setMenuState(MainActivityNavDrawer.MenuState.SORTING_ENABLED);
                    searchEdit.setEnabled(true);
                    searchEdit.setHint(R.string.searchHint);
                }
                return true;
            }
        });
        // When the service connects, prepare reports whether VPN permission is still needed. An
        // Intent is launched with request code 7. A null result calls onActivityResult(7,
        // RESULT_OK) directly, so the status callback is registered in both cases once permission
        // is granted.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {

                vpnService = IOpenVPNAPIService.Stub.asInterface(service);
                try {
                    Intent intent = vpnService.prepare(MainFragment.this.getActivity().getPackageName());
                    if (intent != null) {
                        startActivityForResult(intent, 7);
                    } else {

                        onActivityResult(7, Activity.RESULT_OK, null);
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                vpnService = null;
            }

        };

        // selectedIndex is set before either dialog. A server above 90 percent load only gets an
        // informational message. Any other server gets a non-cancelable confirmation whose Yes
        // button hands off to the activity through Listener.onFinished.
        itemClickListener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent	, View view, int position, long id) {
                selectedIndex = position;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (visibleServers.get(position).getMaxLoad() > 90) {
                    builder.setMessage(R.string.max_capacity_msg);
                } else {
                    String msg = MainFragment.this.getString(R.string.are_you_sure_to_connect);
                    msg = String.format(msg, visibleServers.get(position).getLocation(), visibleServers.get(position).getLocation().getName());
                    builder.setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ((Listener) getActivity()).onFinished();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                }
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
    }

    /**
     * shutdownNow interrupts running pings and drops queued ones. Messages already posted to
     * pingHandler stay queued unless onDestroy clears them.
     */
    public void shutdownPingExecutor() {
        if (pingExecutor != null) pingExecutor.shutdownNow();
    }

    private void downloadServerList(final View v) {
        List<String> srvUrls = new ArrayList<>();
        // Builds one list URL per base server, from downloadAttempt up to 4, so later attempts try
        // fewer bases: attempt 2 gives bases 2, 3 and 4. Which fixed suffix is appended depends on
        // whether CarrierChecker lists the current carrier.
        for (int i = downloadAttempt; i <= 4; ++i) {
            srvUrls.add(CarrierChecker.isListedCarrier(context) ?
                            LocalConfig.getInstance().getServer(i)+ StringCipher.decrypt("iI1/Y+xuQyFJHOQn4Iv1rCiXRHfzeWRj") :
                            LocalConfig.getInstance().getServer(i)+ StringCipher.decrypt("iI1/Y+xuQyHwGjWax6WULM3Ai17eMcww")
            );
        }
        // Non-cancelable so the user waits for the list; onServerListDownloaded dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.getting), true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Download receives every URL in order and a failure logger tagged "srv_manual". The
        // attached task logs the URL that succeeded, if any, and then parses the data.
        final Download vpnServerList=new Download(srvUrls, new DownloadFailureLogger("srv_manual", context));
        vpnServerList.attach(new PostDownloadTask(vpnServerList) {
            @Override
            public void run() {
                Bundle eventData = null;
                if (vpnServerList.getSuccessUrl() != null) {
                    eventData = new Bundle();
                    eventData.putString("url", vpnServerList.getSuccessUrl());
                }
                if (context != null) {  //just in case we get here after the fragment is no longer visible
                    FirebaseAnalytics.getInstance(context).logEvent("list_manual_url", eventData);
                }
                if (getActivity() != null)   //just in case we change tabs and they all get nulled out!
                    parseServerList(vpnServerList.getData(), v);

            }
        }, getActivity());
        // The download runs on its own thread; its result comes back only through the attached
        // PostDownloadTask.
        new Thread(vpnServerList).start();
    }

    /**
     * Decrypts and parses the list and then always calls onServerListDownloaded. A malformed host
     * entry is dropped by the inner catch. A decryption or top-level JSON failure leaves the list
     * empty, and the caller treats that as a failed attempt and retries.
     */
    private void parseServerList(byte[] serverListBuffer, View view) {
        String decrypted = "";
        ArrayList<ServerInfo> tempServerInfo = new ArrayList<>();
        try {
            decrypted = decryptString(hostKey, serverListBuffer);
            JSONObject json = new JSONObject(decrypted);
            JSONArray vpnServerListJson = json.getJSONArray("hosts");
            for (int i = 0; i < vpnServerListJson.length(); i++) {
                try {
                    JSONObject oneServerJson = vpnServerListJson.getJSONObject(i);
                    JSONObject locJson = oneServerJson.getJSONObject("location");
                    String countryCode = locJson.getString("countrycode");
                    // Country codes that CountryNames does not know become "un", which is the same
                    // code the adapters use for their fallback flag.
                    if (!CountryNames.getInstance().isCountryCode(countryCode)) countryCode = "un";
                    LocationLabel location = new LocationLabel(
                            countryCode,
                            locJson.getString("city"));
                    location.setName(locJson.getString("extrainfo"));
                    location.setRegion(locJson.getString("region"));
                    tempServerInfo.add(
                            new ServerInfo(
                                    oneServerJson.getString("hostname"),
                                    location,
                                    oneServerJson.getDouble("cpu_usage"),
                                    oneServerJson.getDouble("tx%"),
                                    oneServerJson.getDouble("rx%"),
                                    oneServerJson.getString("IP")
                            )
                    );
                } catch (Exception entryEx) {
                    entryEx.printStackTrace();  // this host is left out, the rest of the list is kept
                }
            }
            // Counts only the entries that parsed; skipped hosts are not included.
            serverCount = tempServerInfo.size();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // tempServerInfo is assigned even after an exception, so a failed parse yields an empty
        // list rather than null.
        allServers = tempServerInfo;
        onServerListDownloaded(view);
    }

    /**
     * XTEA-decrypts encBytes in place, so the caller's array is overwritten. It then strips
     * trailing zero padding and builds a String in the platform default charset. A null input or
     * any exception returns "", which callers treat as failure.
     */
    private String decryptString(String keyB64, byte[] encBytes) {
        String out = "";
        try {
            if (encBytes == null) return "";
            XteaCipher x = new XteaCipher();
            byte[] keyBytes = org.spongycastle.util.encoders.Base64.decode(keyB64);
            x.setKey(keyBytes);
            x.decryptBlocks(encBytes, 0, encBytes.length);
            byte[] plainBytes = x.trimTrailingZeros(encBytes);
            out = new String(plainBytes);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
        return out;
    }

    /**
     * Sizes the buffer from available() and fills it with one read call. An IOException returns
     * null, which decryptString turns into "".
     */
    private byte[] readAsset(String assetName) {
        try {
            InputStream myInput = MainFragment.this.getActivity().getAssets().open(assetName);
            int size = myInput.available();
            byte[] buffer = new byte[size];
            myInput.read(buffer);
            myInput.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android only delivers changes that the activity declares it handles itself. Each one is
        // logged as a diff against the configuration captured in onAttach and reported through
        // LogSender.
        if (savedConfiguration != null && newConfig != null) {
            Log.e("MainFrgmnt", "onConfigurationChanged: " + savedConfiguration.diff(newConfig));
            LogSender.getInstance().sendLog(null, "Unexpected Config Change", true);
        }
    }

    private void showCountryIssue() {
        showMessageDialog(getString(R.string.country_issue_msg));
    }

    /**
     * Non-cancelable message dialog; its OK button may then open the feedback dialog.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showFeedbackIfNeeded();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showFeedbackIfNeeded() {
        // A Remote Config flag can turn the feedback prompt off entirely.
        if (FirebaseRemoteConfig.getInstance().getBoolean("disable_feedback_popup")) return;
        SharedPreferences stats = context.getSharedPreferences("stats", 0);
        // Shows the prompt at most once, and only after a successful connection, which
        // handleMessage records as last_success. Example: last_success true and feedback_shown
        // false shows the dialog and stores true and false. The next call then fails the first
        // test.
        if (!stats.getBoolean("feedback_shown", false)
                && stats.getBoolean("last_success", false)) {
            (new FeedbackDialog(getActivity())).show();
            SharedPreferences.Editor editor = stats.edit();
            editor.putBoolean("feedback_shown", true);
            editor.putBoolean("last_success", false);
            editor.apply();
        }
    }

    /**
     * Prefers the list download started by SplashScreenActivity. If attach succeeds, its callback
     * either parses the result or, on PRECALLBACK_ERROR or COMPLETE_ERROR, falls back to
     * downloadServerList. If attach returns false, this method waits for the download and parses
     * it here only when its state is COMPLETE. Any other outcome, or no background download at
     * all, starts a foreground download.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        boolean bgAttempted = false;
        View v = inflater.inflate(R.layout.fragment_main_relative, container, false);
        // Foreground list attempts begin at base 1 and move up from there on each failure.
        downloadAttempt = 1;

        Long downloadRef = SplashScreenActivity.getListDownloadId();
        DownloadManager dm = DownloadManager.getInstance();
        Download bgd = dm.getDownload(downloadRef);

        if (bgd != null) {
            final Download backgroundDownload = bgd;
            if (!backgroundDownload.attach(new PostDownloadTask(backgroundDownload) {
                @Override
                public void run() {
                    if (backgroundDownload.getState() == Download.DownloadState.PRECALLBACK_ERROR
                            || backgroundDownload.getState() == Download.DownloadState.COMPLETE_ERROR) {
                        Log.d("BgSrvList", "background list DL failed, retry in foreground.");
                        downloadServerList(v);
                    } else {
                        Bundle eventData = null;
                        if (download.getSuccessUrl() != null) {
                            eventData = new Bundle();
                            eventData.putString("url", download.getSuccessUrl());
                        }
                        FirebaseAnalytics.getInstance(context).logEvent("list_bg_url", eventData);
                        parseServerList(backgroundDownload.getData(), v);
                    }
                }
            }, getActivity())) {
                // Blocks until the background download ends, then uses its data only if it
                // completed without error.
                dm.waitForDownload(downloadRef);
                if (backgroundDownload.getState() == Download.DownloadState.COMPLETE) {
                    parseServerList(backgroundDownload.getData(), v);
                    bgAttempted = true;
                }
            } else {
                bgAttempted = true;  // the attached callback parses the list or retries in the foreground
            }
            // Asks the manager to drop the background download if it has finished.
            dm.removeIfDone(downloadRef);
        }

        if (!bgAttempted) downloadServerList(v);
        return v;
    }

    /**
     * Dismisses the progress dialog first, then either shows the servers or retries with the next
     * base. A dialog that is already gone or detached is only reported, so the flow continues.
     */
    private void onServerListDownloaded(final View view) {
        //dismiss dialog
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
        }
        boolean listIsEmpty = false;
        try {
            Toast server_list_issue = null;
            Bundle eventData=null;
            if (allServers == null) {
                server_list_issue = Toast.makeText(context, R.string.error_downloading_list, Toast.LENGTH_LONG);
                FirebaseAnalytics.getInstance(context).logEvent("serverlist_null", eventData);
                listIsEmpty = true;
            } else if (allServers.isEmpty()) {
                server_list_issue = Toast.makeText(context, R.string.server_list_empty, Toast.LENGTH_LONG);
                FirebaseAnalytics.getInstance(context).logEvent("serverlist_empty", eventData);
                listIsEmpty = true;
            }
            if (listIsEmpty) {
                eventData = new Bundle();
                eventData.putInt("index", downloadAttempt);
                // Example: the first foreground pass uses attempt 1. An empty list logs index 1,
                // moves to 2 and retries bases 2 to 4. Once attempt 4 also fails, the value
                // becomes 5 and the activity is finished.
                downloadAttempt++;  //so we can put in the right URL
                if (downloadAttempt > 4) {
                    if (server_list_issue != null) server_list_issue.show();
                    LogSender.getInstance().sendLog(getActivity(), "Logs - Server List Download Failure", true);
                    FirebaseAnalytics.getInstance(context).logEvent("serverlist_failure", null);
                    //just close out of the whole app...
                    getActivity().finish();
                } else {
                    FirebaseAnalytics.getInstance(context).logEvent("serverlist_json_retry", eventData);
                    downloadServerList(view);
                }
            } else {
                setupServerViews(view);  //proceeds with the normal process
                FirebaseAnalytics.getInstance(context).logEvent("serverlist_success", null);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrash.report(ex);
        }

    }

    /**
     * Fills the count label, copies allServers into visibleServers and wires both adapters and the
     * search box. It disables sorting and search while pings run, then starts them.
     */
    private void setupServerViews(View v) {
        //show number of vpn servers online
        String numOfServers = "";
        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());

        TextView tv = (TextView) v.findViewById(R.id.textNumOfServers);

        numOfServers += getString(R.string.servers_online_label) + " ";
        // Digits are grouped per locale; for example 1234 becomes "1,234" in English.
        numOfServers += format.format(serverCount);
        tv.setText(numOfServers);
        visibleServers = new ArrayList<>();
        visibleServers.addAll(allServers);

        serverListView = (ListView) v.findViewById(R.id.listview_servers);
        serverListView.setOnItemClickListener(itemClickListener);

        countryListView = (ExpandableListView) v.findViewById(R.id.expandable_listview_servers);

        // ServerAdapter must exist before CountryAdapter, which reads visibleServers and builds
        // child rows through it. setCountryAdapter then links the two, so every ServerAdapter
        // change also rebuilds the country groups.
        serverAdapter = new ServerAdapter(getActivity(), R.layout.custom_spinner, visibleServers);
        countryAdapter = new CountryAdapter(serverAdapter);
        serverAdapter.setCountryAdapter(countryAdapter);
        countryListView.setAdapter(countryAdapter);
        countryListView.setOnChildClickListener(countryAdapter.getChildClickListener());
        serverListView.setAdapter(serverAdapter);

        searchEdit = (EditText) v.findViewById(R.id.editSearchServers);
        searchWatcher = new SearchWatcher();
        searchEdit.addTextChangedListener(searchWatcher);
        // Search and sorting stay disabled until pingHandler has counted one result per server.
        pingsDone = 0;
        ((MainActivityNavDrawer)getActivity()).setMenuState(MainActivityNavDrawer.MenuState.SORTING_DISABLED);
        searchEdit.setHint(R.string.pinging_servers);
        searchEdit.setEnabled(false);
        startPings();
    }

    /**
     * Replaces any earlier executor, then queues one PingThread per allServers index on five
     * worker threads. With 40 servers, for example, at most five pings run at once.
     */
    private void startPings() {
        shutdownPingExecutor();
        pingExecutor = Executors.newFixedThreadPool(5);
        for (int i = 0; i < allServers.size(); ++i) {
            pingExecutor.execute(new PingThread(i));
        }
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Connects to the row remembered in selectedIndex.
     */
    public void reconnectSelected() {
        startConnection(selectedIndex);
    }

    /**
     * Shows a non-cancelable dialog while the config is fetched; startVpnWithConfig dismisses it.
     */
    private void startConnection(int i) {

        connectDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_server_data), getString(R.string.getting_server_data), true);
        connectDialog.setCancelable(false);
        loadConfigFor(visibleServers.get(i));
    }

    /**
     * Config files are named by the MD5 hex of the host name. A bundled asset with that name is
     * used first; otherwise the name is requested from bases 0 to 4. Both paths pass true to
     * startVpnWithConfig, so the SSL-tunnel rewrite is applied either way.
     */
    private void loadConfigFor(ServerInfo server) {
        currentServer = server;

        String fileName = HashUtil.md5Hex(currentServer.getHost());

        boolean assetFound = false;
        try {
            // list("") lists the asset root. An IOException leaves assetFound false, so the
            // download path is used.
            assetFound = Arrays.asList(getActivity().getAssets().list("")).contains(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetFound) {
            byte[] config = readAsset(fileName);
            startVpnWithConfig(config, true);
        } else {
            List<String> confUrls = new ArrayList<>();
            for (int i = 0; i <= 4; ++i) {
                confUrls.add(LocalConfig.getInstance().getServer(i) + "/" + fileName);
            }
            final Download vpnConfig=new Download(confUrls, new DownloadFailureLogger("config", getActivity().getApplicationContext()));
            vpnConfig.attach(new PostDownloadTask(vpnConfig) {
                public void run() {
                    startVpnWithConfig(vpnConfig.getData(), true);
                }
            }, getActivity());
            new Thread(vpnConfig).start();
        }

    }

    /**
     * Decrypts the config and, if it is non-empty, rewrites it, starts the connect timeout and
     * configures and starts the SSL helper service. The helper's result later triggers
     * startVpnConnection. The first progress dialog is always dismissed here and is replaced by a
     * "connecting" dialog on success.
     */
    private void startVpnWithConfig(byte[] conf, boolean configFetchedFromServer) {
        String configData = null;
        try {
            configData = decryptString(configKey, conf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (connectDialog != null) {
            try {
                connectDialog.dismiss();
            } catch (Exception e) {
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
        }

        // An empty result covers a missing asset, a failed download and a failed decryption. The
        // error dialog needs the fragment to be attached, but the log is sent in every case.
        if (configData == null || configData.isEmpty()) {
            if (attached) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.error_getting_config)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
            LogSender.getInstance().sendLog(context, "Error downloading config", true);
        } else {
            try {
                connectDialog = ProgressDialog.show(getActivity(), getString(R.string.connecting), getString(R.string.connecting), true);
                connectDialog.setCancelable(false);
                // Starts the connect timeout at 40 * 1000 = 40000 ms. It is cancelled on
                // permission cancel, auth failure, helper-start failure and VPN-start failure.
                timeoutHandler.postDelayed(new TimeoutTask(), 40 * 1000);
                long vpp = FirebaseRemoteConfig.getInstance().getLong("vpp");
                // vpp comes from Remote Config as a long. Values outside int range fall back to
                // 443, so the later (int) cast cannot wrap.
                if (vpp > Integer.MAX_VALUE || vpp < Integer.MIN_VALUE) vpp = 443;
                // Only configs marked as fetched from a server get the server IP, which
                // buildConfig needs for its route and tunnel rewrite.
                configData = buildConfig(configData, configFetchedFromServer ? currentServer.getIp() : "");
                if (configFetchedFromServer) {
                    try {
                        context.stopService(new Intent(context, SSLDroid.class));
                        SslHelper sslH = new SslHelper(context);
                        sslH.open();
                        sslH.clearTunnels();
                        String pkcsPassword = SignatureVerifier.getInstance(context).decryptSecondary();
                        sslH.addTunnel("tun1", 1194, currentServer.getIp(), (int) vpp, "", pkcsPassword);
                        sslH.close();

                        Intent intent = new Intent(context, SSLDroid.class);
                        // sslReceiver posts the helper's result to statusHandler, where result
                        // code 0 leads to startVpnConnection.
                        intent.putExtra("receiver", sslReceiver);
                        context.startService(intent);
                    } catch (Exception e){
                        // A helper failure removes the dialog and the timeout and returns before
                        // setConfig, so no config is stored for this attempt.
                        connectDialog.dismiss();
                        timeoutHandler.removeCallbacksAndMessages(null);
                        Toast.makeText(context, "Error starting helper service!", Toast.LENGTH_SHORT).show();
                        FirebaseCrash.report(e);
                        e.printStackTrace();
                        return;
                    }
                }
            } catch (Exception ex) {
                FirebaseCrash.report(ex);
                ex.printStackTrace();
            }
            // When this runs on statusHandler's thread, the config is stored before any
            // SslReceiver result posted to that handler can run. startVpnConnection therefore
            // finds it.
            currentServer.setConfig(configData);
        }
    }

    /**
     * Receives the SSL helper's result; only code 0 starts the VPN, and other codes are ignored.
     */
    private class SslReceiver extends ResultReceiver {
        public SslReceiver(Handler handler) { super(handler); }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                startVpnConnection();
            }
        }
    }

    private String buildConfig(String conf, String sslConnectIP) {
        //Create activity file
        try {
            // Recreates cache/activity.json from an asset named by the MD5 hex of a fixed string.
            // The rewritten config refers to this path, and handleMessage deletes the file after a
            // successful connection. IOExceptions are only printed.
            File file= new File(getActivity().getCacheDir() + "/activity.json");
            file.delete();
            InputStream myInput = getActivity().getAssets().open(HashUtil.md5Hex("AnalyticsTracking"));
            int size = myInput.available();
            byte[] activityJson = new byte[size];
            myInput.read(activityJson);
            myInput.close();

            FileOutputStream out= new FileOutputStream(file);
            out.write(activityJson);
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        //Do stuff with config
        String targetLine;
        // targetLine is decrypted at run time from a fixed Base64 key and data, with the same XTEA
        // steps as decryptString.
        XteaCipher x = new XteaCipher();
        byte[] cipherKey = org.spongycastle.util.encoders.Base64.decode("YobXNvsvQ/aT7KTx7v6GWw==");
        x.setKey(cipherKey);
        byte[] cipherData = org.spongycastle.util.encoders.Base64.decode("cQ5VL4FtXamcACRJwMastA==");
        x.decryptBlocks(cipherData, 0, cipherData.length);
        byte[] plainBytes = x.trimTrailingZeros(cipherData);
        targetLine = new String(plainBytes);

        String newLine = "\n";

        // Detects line endings. If targetLine followed by "\n" is absent, CRLF is assumed, so a
        // config whose lines end in "\r\n" still matches the replace below.
        if (!conf.contains(targetLine + "\n")) newLine = "\r\n";

        String primaryKey = SignatureVerifier.getInstance(context).decryptPrimary();
        // Adds the primary value and the activity.json path after targetLine on the same line and
        // keeps the original line ending. If targetLine is not found, the config is left unchanged
        // at this step.
        String temp = conf.replace(targetLine + newLine, targetLine + " " + primaryKey + getActivity().getCacheDir() + "/activity.json" + newLine);

        // Applies only when tunnelling through the helper. A host route sends the real server IP
        // through net_gateway, outside the VPN. The protocol becomes TCP, as the local tunnel
        // expects. The remote line is pointed at the local end.
        if (!sslConnectIP.isEmpty()) {
            temp += newLine;
            temp += "route " + sslConnectIP + " 255.255.255.255 net_gateway" + newLine;
            temp = temp.replaceAll(Pattern.quote("proto udp"), "proto tcp");

            temp = temp.replaceAll("remote.*1194", "remote 127.0.0.1 1194");
        }

        return temp;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The handlers are created here, on the main thread, before binding, so that
        // statusCallback and sslReceiver have a target as soon as the service can report.
        statusHandler = new Handler(this);
        sslReceiver = new SslReceiver(statusHandler);
        timeoutHandler = new Handler(this);
        bindVpnService();

        // The country message is shown only to listed carriers while the Remote Config flag is on;
        // everyone else may get the feedback prompt instead.
        if (CarrierChecker.isListedCarrier(context) && FirebaseRemoteConfig.getInstance().getBoolean("show_uae_message")) {
            showCountryIssue();
        } else {
            showFeedbackIfNeeded();
        }
    }

    private void bindVpnService() {
        // Binds by the AIDL interface name, limited to this app's own package, and creates the
        // service if needed.
        Intent icsopenvpnService = new Intent(IOpenVPNAPIService.class.getName());
        icsopenvpnService.setPackage("com.norrazo");
        getActivity().bindService(icsopenvpnService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindVpnService() {
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Unregisters the status callback before unbinding, while the service reference is
            // still usable.
            if (vpnService != null) vpnService.unregisterStatusCallback(statusCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        unbindVpnService();
    }


    @Override
    public void onDetach() {
        // Clears attached so that a late config result skips its error dialog. It also stops
        // verbose logcat if status messages had started it.
        attached = false;
        FirebaseAnalytics.getInstance(context).logEvent("ondetach_fragment", null);
        if (logcatOn) {
            VpnStatus.stopLogcat(LogSettings.getInstance());
            logcatOn = false;
            Log.d("MainFrgmnt", "onDetach: toggle lg off");
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Stops the ping workers and drops pending timeout and ping messages, so neither can touch
        // views after destruction.
        FirebaseAnalytics.getInstance(context).logEvent("ondestroy_fragment", null);
        super.onDestroy();
        shutdownPingExecutor();
        timeoutHandler.removeCallbacksAndMessages(null);
        pingHandler.removeCallbacksAndMessages(null);
        if (logcatOn) {
            VpnStatus.stopLogcat(LogSettings.getInstance());
            logcatOn = false;
            Log.d("MainFrgmnt", "onDestroy: toggle lg off");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 7 follows the VPN permission step, or is called directly when none is needed,
        // and registers the status callback. Request 3 starts pendingProfile. Results other than
        // RESULT_OK do nothing.
        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode==3){
                try {
                    vpnService.startProfile(pendingProfile);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }

            if(requestCode==7){
                try {
                    vpnService.registerStatusCallback(statusCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }

        }

    }

    @Override
    public boolean handleMessage(Message message) {
        // updateLogToggle runs before the activity check, so logging can still toggle after the
        // activity is gone. The message is then refused by returning false.
        updateLogToggle(message);
        if (getActivity() == null) {
            Log.w("handleMessage", "received Message after activity destroyed!" + message.toString());
            return false;
        }
        if (message.what == 0) {
            String status = (String) message.obj;

            String dialogUpdate;
            if (connectDialog != null) {
                // VpnStatus turns the raw status into user-facing text; an empty string leaves the
                // dialog message unchanged.
                dialogUpdate = VpnStatus.getStatusText(getActivity(), message);
                if (!dialogUpdate.isEmpty()) {
                    connectDialog.setMessage(dialogUpdate);
                }
            }

            Log.w("OpenVPNService",status);
            // Branches on substrings of "state|message". State CONNECTED with a message beginning
            // SUCCESS gives "CONNECTED|SUCCESS…" and takes the success branch.
            if (status.contains("USER_VPN_PERMISSION_CANCELLED")) {
                if (connectDialog != null) connectDialog.dismiss();
                stopVpn();
                timeoutHandler.removeCallbacksAndMessages(null);
            } else if (status.contains("AUTH_FAILED")) {
                if (connectDialog != null) connectDialog.dismiss();
                timeoutHandler.removeCallbacksAndMessages(null);
                stopVpn();
                LogSender.getInstance().sendLog(getActivity(), "Logs - Auth Failed - " + currentServer.getHost() +
                                " - "+ SignatureVerifier.getInstance(context).getSignatureHash(),
                        true);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.error_connect_msg)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog alert = builder.create();

                alert.show();
            } else if (status.contains("CONNECTED|SUCCESS")) {
                if (connectDialog != null) connectDialog.dismiss();
                // last_success is what later allows showFeedbackIfNeeded to offer the feedback
                // dialog once.
                SharedPreferences.Editor editor = context.getSharedPreferences("stats", 0).edit();
                editor.putBoolean("last_success", true);
                editor.apply();
                if (currentServer != null && vpnService != null) {
                    // The config helper file is no longer needed once connected.
                    new File(getActivity().getCacheDir() + "/activity.json").delete();

                    try {
                        vpnService.setCountryCode_APIService(currentServer.getLocation().getCountryCode().toLowerCase());
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                    FirebaseAnalytics.getInstance(context).logEvent("connect_success", null);
                    // The web path puts ip, the upper-case country code and a millisecond
                    // timestamp into a query string. It passes that string with a fixed value to
                    // org.a.b.b, prefixes "x01B2", URL-encodes the result and opens the URL in a
                    // browser. The ip comes from StringCipher.randomizeLastOctet unless
                    // disable_fake_ip is set.
                    if (LocalConfig.getInstance().getFlag("web_connected_activity")) {
                        String ip = StringCipher.randomizeLastOctet(currentServer.getIp());
                        if (FirebaseRemoteConfig.getInstance().getBoolean("disable_fake_ip"))
                            ip = currentServer.getIp();
                        String countryCode = currentServer.getLocation().getCountryCode().toUpperCase(Locale.ENGLISH);
                        long timestamp = System.currentTimeMillis();
                        String data = String.format(Locale.ENGLISH,"ip=%s&code=%s&timestamp=%d", ip, countryCode, timestamp);
                        String dataEncrypted = "x01B2" + org.a.b.b(data, "Vls5u5SCAUGRqzRxiG9VF1dOHuEPWzKagLlsf3mXzFmPDCJKISGH6evgbQYhp0cF");
                        String connectedWeb = getString(R.string.whatismyip_connected_web_url);
                        String connectedWebData;
                        try {
                            connectedWebData = "&data=" + URLEncoder.encode(dataEncrypted, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            connectedWebData = "";
                        }
                        connectedWeb += connectedWebData;
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        webIntent.setData(Uri.parse(connectedWeb));
                        startActivity(webIntent);
                    } else {
                        // The native path opens ConnectedActivity with a drawable name such as
                        // "flag_big_de" built from the lower-case country code.
                        Intent startConnectedActivity = new Intent(getActivity(), ConnectedActivity.class);

                        if (currentServer != null)
                            startConnectedActivity.putExtra("flag", "flag_big_" + currentServer.getLocation().getCountryCode().toLowerCase());
                        else
                            startConnectedActivity.putExtra("flag", "");
                        startActivity(startConnectedActivity);
                    }
                    ((MainActivityNavDrawer) getActivity()).setAdsEnabled(false);
                    // Disables ads and finishes the host activity after either hand-off.
                    getActivity().finish();

                } else {
                    Log.w("handleMessage", "got CONNECTED, but vCurrentServer is null!");
                }
            }

        }
        return true;
    }

    /**
     * Uses the LocalConfig state strings. While logcat is off, a message containing the
     * logon-state string starts it. While it is on, a message containing any of the configured
     * stop strings ends it. Empty strings never match, so an empty setting disables that
     * transition.
     */
    private void updateLogToggle(Message message) {
        //This method is called for all messages coming in to handleMessage. It
        //will parse all messages, and if the right message is found based on config, this
        //will start or stop the Verbose logcat
        if (message.what == 0) {
            String mstring = (String) message.obj;
            if (logcatOn) {
                for (String sm : LocalConfig.getInstance().getOstateMessages()) {
                    if (!sm.isEmpty() && mstring.contains(sm)) {
                        VpnStatus.stopLogcat(LogSettings.getInstance());
                        logcatOn = false;
                        Log.d("MainFrgmnt", "toggle: stoplg");
                        return;
                    }
                }
            } else {
                String sm = LocalConfig.getInstance().getVpnLogonState();
                if (!sm.isEmpty() && mstring.contains(sm)) {
                    VpnStatus.startLogcat(LogSettings.getInstance());
                    logcatOn = true;
                    Log.d("MainFrgmnt", "toggle: startlg");
                }
            }
        }
    }

    /**
     * Asks the VPN service to disconnect if bound, then always stops the SSL helper service; a
     * disconnect error is only reported.
     */
    private void stopVpn() {
        try {
            if(vpnService!=null){
                vpnService.disconnect();
            }
        } catch (Exception rex) {
            FirebaseCrash.report(rex);
            rex.printStackTrace();
        }
        context.stopService(new Intent(context, SSLDroid.class));
    }


    /**
     * Runs 40 seconds after a connect started unless cancelled. It disconnects, stops the helper,
     * logs the server host and tells the user. If the fragment has no activity any more, it does
     * nothing.
     */
    private class TimeoutTask implements Runnable {

        @Override
        public void run() {
            if (getActivity() == null) return;

            if (connectDialog != null) {
                connectDialog.dismiss();
            }

            try {
                if (vpnService != null) vpnService.disconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            context.stopService(new Intent(context, SSLDroid.class));

            Bundle paramsBundle = new Bundle();

            LogSender.getInstance().sendLog(getActivity(), "Logs - Server Timeout - " + currentServer.getHost(),
                    true);

            paramsBundle.putString("server", currentServer.getHost());
            FirebaseAnalytics.getInstance(context).logEvent("connect_timeout", paramsBundle);


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.connection_timed_out)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    // called once the SSL helper service reports success
    private void startVpnConnection() {
        // On a RemoteException, it tears down the helper and the timeout and picks a message by
        // inspecting the exception chain.
        try {
            vpnService.startVPN(currentServer.getConfig());
        } catch (RemoteException ex) {
            if(getActivity() != null) {
                if (connectDialog != null) connectDialog.dismiss();
                try {
                    context.stopService(new Intent(context, SSLDroid.class));
                    vpnService.disconnect();
                } catch (RemoteException jex) {
                    jex.printStackTrace();
                }
                timeoutHandler.removeCallbacksAndMessages(null);
                String gaLabel = "VPN Service Failure";
                String failureMsg = getString(R.string.err_vpn_service_start);
                Throwable t=ex;
                int causeCount = 0;
                // Walks at most 10 levels of causes. Example: a cause whose message contains
                // "ENOSPC" switches to the no-space text and the "VPN Service Failure - No Space"
                // label.
                while (t != null && causeCount < 10) {
                    if (t.getMessage() != null && t.getMessage().contains("ENOSPC")) {
                        failureMsg = getString(R.string.err_no_space);
                        gaLabel += " - No Space";
                        break;
                    }
                    t = t.getCause();
                    ++causeCount;
                }
                showMessageDialog(failureMsg);
                ex.printStackTrace();
                FirebaseCrash.report(ex);
                LogSender.getInstance().sendLog(context, gaLabel, true);
            }
        }
    }




    /**
     * Applies only the first result per server: any ping other than -1 returns early. It then
     * re-sorts the visible list by ping, with location breaking ties. Servers hidden by the
     * current filter still get their ping stored.
     */
    private void applyPingResult(int index, Integer ping) {
        if (allServers.get(index).getPing() != -1) return;
        allServers.get(index).setPing(ping);
        int visibleIndex = visibleServers.indexOf(allServers.get(index));
        if (visibleIndex != -1) {
            visibleServers.remove(visibleIndex);
            visibleServers.add(visibleIndex, allServers.get(index));
            serverAdapter.sort(VpnServerComparator.chain(VpnServerComparator.PING_SORT, VpnServerComparator.LOCATION_SORT));
            serverAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Expandable mode shows the country groups and hides the flat list, and plain ListView mode
     * does the opposite. The new class is recorded so that repeated calls do nothing.
     */
    public void setListMode(Class<? extends ListView> newMode) {
        if (newMode != listMode) {
            if (newMode == ExpandableListView.class) {
                countryListView.setVisibility(View.VISIBLE);
                serverListView.setVisibility(View.GONE);
            } else if (newMode == ListView.class) {
                countryListView.setVisibility(View.GONE);
                serverListView.setVisibility(View.VISIBLE);
            }
            listMode = newMode;
        }
    }


    /**
     * Sorts visibleServers through the flat adapter, which also rebuilds the country groups.
     * Country sort switches to the grouped view; the other sorts use the flat view.
     */
    public boolean onSortSelected(int id) {
        ArrayAdapter a = (ArrayAdapter) serverListView.getAdapter();
        switch (id) {
            case R.id.action_sortByCountry:
                // The grouped view needs this order, because rebuildGroups only merges consecutive
                // servers with the same country code.
                a.sort(VpnServerComparator.chain(VpnServerComparator.COUNTRY_SORT, VpnServerComparator.LOCATION_SORT));

                a.notifyDataSetChanged();
                setListMode(ExpandableListView.class);
                break;
            case R.id.action_sortByLocation:
                a.sort(VpnServerComparator.chain(VpnServerComparator.LOCATION_SORT, VpnServerComparator.PING_SORT));
                a.notifyDataSetChanged();
                setListMode(ListView.class);
                break;
            case R.id.action_sortByPing:
                a.sort(VpnServerComparator.chain(VpnServerComparator.PING_SORT, VpnServerComparator.LOCATION_SORT));
                a.notifyDataSetChanged();
                setListMode(ListView.class);
                break;
            default:
                break;
        }
        return false;  //so that the provider can then handle the menu item (close drawer, etc.)
    }

    @Override
    public void onAttach(Context context) {
        attached = true;
        // Stores the application context so that later calls such as stopService and analytics
        // outlive the activity. The configuration captured here is the baseline for
        // onConfigurationChanged.
        this.context = getActivity().getApplicationContext();
        savedConfiguration = this.context.getResources().getConfiguration();
        super.onAttach(context);
        // Grab the Analytics instance.
        FirebaseAnalytics.getInstance(this.context).logEvent("onAttach", null);

        // An empty signature hash is reported once per attach, using a fixed encrypted label.
        if (SignatureVerifier.getInstance(this.context).getSignatureHash().isEmpty()) {
            LogSender.getInstance().sendLog(null, StringCipher.decrypt("/unR/aGP824bvWloFut1Sw+NGIIlQi4J"), true);
        }
    }

    /**
     * Each edit filters the flat adapter. Publishing the results notifies ServerAdapter, which in
     * turn rebuilds the country groups.
     */
    private class SearchWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Adapter a = serverListView.getAdapter();
            ((Filterable)a).getFilter().filter(s);  //this should update the global countryAdapter
        }
    }

    /**
     * Groups visibleServers into one entry per consecutive run of the same country code. Children
     * map back to flat positions, so child rows, ids and clicks all refer to indexes in
     * visibleServers.
     */
    public class CountryAdapter extends BaseExpandableListAdapter {
        private boolean expandable = true;
        private LayoutInflater inflater;
        private ServerAdapter serverAdapter;

        ArrayList<ServerGroup> groups;

        public ExpandableListView.OnChildClickListener getChildClickListener() {
            return childClickListener;
        }

        private ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long idOfTheClickedChild) {
                // map the group/child position to the flat list position
                itemClickListener.onItemClick(expandableListView, view, flatPosition(groupPos, childPos), idOfTheClickedChild);
                return false;
            }
        };


        public CountryAdapter(ServerAdapter saIn) {
            super();
            serverAdapter = saIn;
            inflater = MainFragment.this.getActivity().getLayoutInflater();
            rebuildGroups();
        }

        /**
         * Sums the sizes of the earlier groups and adds the child index. Example: with group sizes
         * 3 and 2, group 1 child 1 maps to 3 + 1 = 4. This is correct only while groups match the
         * current order of visibleServers.
         */
        private int flatPosition(int group, int child) {
            int n = 0;
            for (int i = 0; i < group; ++i) {
                n += groups.get(i).getServerCount();
            }
            return n+child;
        }

        @Override
        public void notifyDataSetChanged() {
            // Groups are rebuilt before the view is told to refresh, so the counts it reads are
            // current.
            rebuildGroups();
            super.notifyDataSetChanged();
        }

        /**
         * Example: codes de, de, fr, de in visibleServers give the groups de(2), fr(1), de(1). A
         * country appears once only when the list is sorted by country.
         */
        private void rebuildGroups() {
            groups = new ArrayList<ServerGroup>();
            String currentCC = "";
            ServerGroup currentGroup = null;
            for (ServerInfo s : visibleServers) {
                if (!currentCC.equals(s.getLocation().getCountryCode().toLowerCase())) {
                    if (currentGroup != null) {
                        // Earlier groups are added as copies built by the ServerGroup copy
                        // constructor; the last group is added as is.
                        groups.add(new ServerGroup(currentGroup));
                    }
                    currentCC = s.getLocation().getCountryCode().toLowerCase();
                    currentGroup = new ServerGroup(currentCC);
                }
                currentGroup.addServer(s);
            }
            if (currentGroup != null && currentGroup.getServerCount() > 0) groups.add(currentGroup);
            if (groups.isEmpty()) Log.d("updateByCountryList", "serversByCountry is empty!");
        }


        @Override
        public int getGroupCount() {
            return groups.size();
        }


        @Override
        public int getChildrenCount(int groupPosition) {
            ServerGroup g = groups.get(groupPosition);
            if (g == null) {
                Log.d("getChildrenCount", "ERROR! groupPosition "+groupPosition+ "is out of bounds!");
                return 0;
            }
            return g.getServerCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            ServerGroup g = groups.get(groupPosition);
            if (g == null) {
                Log.d("getGroup", "ERROR! groupPosition "+groupPosition+ "is out of bounds!");
            }
            return g;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children are read straight from visibleServers through the flat position, not from
            // the stored group.
            return visibleServers.get(flatPosition(groupPosition, childPosition));
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return flatPosition(groupPosition, childPosition);
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
            View v;
            if (convertView == null) {
                v = inflater.inflate(R.layout.expandable_server_list_parent, viewGroup, false);
            } else {
                v = convertView;
            }

            if (!groups.isEmpty()) {
                if (groups.get(groupPosition) == null) return v;
                TextView tv = (TextView) v.findViewById(R.id.textLabelCountry);
                ServerGroup sg = groups.get(groupPosition);
                String cc = sg != null? sg.getCountryCode() : "";
                tv.setText(CountryNames.getInstance().getCountryName(cc));
                ImageView leftImageView = (ImageView) v.findViewById(R.id.left_pic);

                int resourceFlag;
                String flagName = (sg != null? "flag_" + sg.getCountryCode().toLowerCase() : "flag_");
                resourceFlag = MainFragment.this.getActivity().getResources().getIdentifier(flagName, "drawable", "com.norrazo");

                if (resourceFlag != 0) {
                    leftImageView.setImageResource(resourceFlag);
                }
                else {
                    leftImageView.setImageResource(MainFragment.this.getActivity().getResources().getIdentifier("flag_un", "drawable", "com.norrazo"));
                }
                v.setClickable(false);
            }
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
            int adapterPos = flatPosition(groupPosition, childPosition);
            View v = serverAdapter.buildRow(adapterPos, convertView, viewGroup, R.layout.custom_spinner_expandable, true);
            v.setClickable(false);
            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }





    /**
     * Flat list adapter over visibleServers. Sorting and filtering both change that shared list,
     * and every change notification is passed on to CountryAdapter.
     */
    public class ServerAdapter extends ArrayAdapter<ServerInfo> implements Filterable {

        private BaseExpandableListAdapter countryAdapter = null;

        /** Constructor */
        public ServerAdapter(Context context, int textViewResourceId, List<ServerInfo> objects) {
            super(context, textViewResourceId, objects);
        }

        public void setCountryAdapter(BaseExpandableListAdapter ca) {
            countryAdapter = ca;
        }

        @Override
        public void sort(Comparator<? super ServerInfo> comparator) {
            super.sort(comparator);
            notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            // CountryAdapter is refreshed first, so both views reflect the same list.
            if (countryAdapter != null) {
                countryAdapter.notifyDataSetChanged();
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Counts visibleServers directly, so the count follows the shared list after a filter
            // or a sort.
            return visibleServers.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            /**
             * This method is called for each item in drop-down list
             **/
            return getRowView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);


        }

        public View getRowView(int position, View convertView, ViewGroup parent) {
            return buildRow(position, convertView, parent, R.layout.custom_spinner, false);
        }

        /**
         * Builds a row for visibleServers[index] by inflating a new view each time; convertView is
         * not reused. It fills in location, server name, ping, flag and load.
         */
        public View buildRow(int index, View convertView, ViewGroup parent, int layoutId, boolean useCountryName) {
            ServerInfo row = visibleServers.get(index);

            //a new row view is inflated every time
            View v = MainFragment.this.getActivity().getLayoutInflater().inflate(layoutId, parent, false);
            TextView tv = (TextView) v.findViewById(R.id.textLabelLocation);
            Locale l = Locale.getDefault();
            // Only English expandable rows show just the city; every other case shows
            // formatName(true).
            if (!useCountryName || !l.getLanguage().equals("en"))
                tv.setText(row.getLocation().formatName(true));
            else
                tv.setText(row.getLocation().getCity());

            tv = (TextView) v.findViewById(R.id.textServerName);
            tv.setText(row.getLocation().getName());

            tv = (TextView) v.findViewById(R.id.textViewPing);
            // -2 shows the timed-out text and -1 the pending text. Any other value is formatted as
            // a number followed by the short milliseconds unit.
            switch(visibleServers.get(index).getPing()) {
                case -2:
                    tv.setText(R.string.timed_out); break;
                case -1:
                    tv.setText(R.string.getting_ping); break;
                default:
                    tv.setText(NumberFormat.getInstance(Locale.getDefault()).format(visibleServers.get(index).getPing())
                            + MainFragment.this.getString(R.string.milliseconds_short));
            }
            //Now let's deal with the left icon...
            ImageView leftImageView = (ImageView) v.findViewById(R.id.left_pic);
            int resourceFlag;
            String flagName = "flag_" + row.getLocation().getCountryCode().toLowerCase();
            // Flags are looked up by resource name, such as "flag_fr"; an identifier of 0 means no
            // such drawable, and then flag_un is used.
            resourceFlag = MainFragment.this.getActivity().getResources().getIdentifier(flagName, "drawable", "com.norrazo");

            if (resourceFlag != 0) {
                leftImageView.setImageResource(resourceFlag);
            }
            else {
                leftImageView.setImageResource(MainFragment.this.getActivity().getResources().getIdentifier("flag_un", "drawable", "com.norrazo"));
            }

            ProgressBar pb = (ProgressBar) v.findViewById(R.id.progressBar);
            // Load is rounded before the check; for example 89.6 becomes 90, which hides the bar
            // and shows the full label.
            pb.setProgress((int)Math.round(row.getMaxLoad()));
            if (pb.getProgress()>=90) {
                pb.setVisibility(View.GONE);
                v.findViewById(R.id.textFull).setVisibility(View.VISIBLE);
            }
            return v;
        }

        @Override
        public Filter getFilter(){
            // Each call returns a new Filter. performFiltering runs on a worker thread and matches
            // the lower-cased keyword against each location's lower-cased string form, in
            // allServers order.
            return new Filter(){
                @Override
                protected FilterResults performFiltering(CharSequence constraint){
                    FilterResults fr = new FilterResults();
                    ArrayList<ServerInfo> filteredServers = new ArrayList<>();
                    //we are on the search tread here
                    String keyword = constraint.toString().toLowerCase();
                    for(int i = 0; i < allServers.size(); i++){
                        String serverString = allServers.get(i).getLocation().toString().toLowerCase();
                        if(serverString.contains(keyword)){
                            filteredServers.add(allServers.get(i));
                        }
                    }
                    fr.count = filteredServers.size();
                    fr.values = filteredServers;
                    return fr;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results){
                    // Runs on the main thread. The matches replace the contents of the shared list
                    // in place rather than replacing the list itself, so the adapter keeps using
                    // the same list. They stay in download order until the next sort.
                    visibleServers.clear();
                    visibleServers.addAll((ArrayList<ServerInfo>) results.values);
                    notifyDataSetChanged();
                }
            };
    }   //end Filterable

    }  //end ServerAdapter

    /**
     * Used only as a Runnable on pingExecutor. Each task pings one allServers entry by IP and
     * posts the index and the time to pingHandler.
     */
    class PingThread extends Thread {
        private  int index;

        public PingThread(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            // Stays -1 when pinging throws, so a failed ping is still posted and counted toward
            // pingsDone.
            Integer ping = -1;
            try {
                ping = Pinger.getInstance().pingLatency(allServers.get(index).getIp());
            } catch (Exception e) {
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putInt("index", index);
            b.putInt("pingtime", ping);
            msg.setData(b);
            pingHandler.sendMessage(msg);
        }
    }
}
