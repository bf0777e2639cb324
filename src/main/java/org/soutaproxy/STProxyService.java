package org.soutaproxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import com.vm.shadowsocks.R;
import com.vm.shadowsocks.api.OkHttpWebsocket;
import com.vm.shadowsocks.base.Constant;
import com.vm.shadowsocks.bean.WebSocketBean;
import com.vm.shadowsocks.core.AppInfo;
import com.vm.shadowsocks.core.AppProxyManager;
import com.vm.shadowsocks.utils.GsonUtil;
import com.vm.shadowsocks.utils.RxEventBusTool;
import com.vm.shadowsocks.utils.RxLogTool;

import org.soutaproxy.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Root mode (st_proxy_mode DEV_TAG_ROOT): a foreground service that redirects the device's TCP (or
 * that of the chosen apps) through root (iptables) to a local relay, which carries each connection
 * through the assigned socks5 server. It keeps the heartbeat of the held IP and reports to the main
 * screen through events (Constant.EventTag): EVENT_PROXY_SUCCESS, KICK_OFF, EVENT_RE_CHANGE_IP
 * after a kick (auto re-IP on), ACCOUT_OVERDUE, EVENT_HEART_BEAT_ERR, NET_NOT_AVAILABLE,
 * RETRY_CHANGE_IP when the network is back (auto re-IP on), SERVICE_STOP_SUCCESS when the service
 * has stopped.
 */
public class STProxyService extends Service {
    private static final String TAG = "STProxy-<STProxyService>";
    /** Port of the local relay that the redirect rules point at. */
    public static final int RELAY_PORT = 8123;
    private static final String CHAIN = "STPROXY";
    private static final String RESET_SCRIPT = "stproxy_reset.sh";
    private static final String CHANNEL_ID = "stproxy_root";
    private static final int NOTIFICATION_ID = 1985;
    private static final int MSG_HEART_BEAT = 1, MSG_NET_CHECK = 2;
    private static final long HEART_BEAT_MS = 29 * 1000, NET_CHECK_MS = 5 * 1000;

    private static volatile boolean serviceStarted = false;

    private final STBinder binder = new STBinder();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HEART_BEAT) {
                heartBeat();
            } else if (msg.what == MSG_NET_CHECK) {
                checkNetwork();
            }
        }
    };
    private TransparentRelay relay;
    private String deviceKey;
    private int ipId;
    private String cityName;
    private boolean isAutoReIp;
    private boolean networkLost;

    /** Hands the running service to the main screen. */
    public class STBinder extends Binder {
        public STProxyService getService() {
            return STProxyService.this;
        }
    }

    /**
     * Checks that root mode can run here: su, and iptables with the nat table; then writes the
     * reset script that resetNetwork runs. False on devices without root.
     */
    public static boolean initConfig(Context context) {
        if (Utils.execRoot("iptables -t nat -L OUTPUT -n") == null) {
            return false;
        }
        File script = new File(context.getFilesDir(), RESET_SCRIPT);
        try (FileWriter writer = new FileWriter(script)) {
            writer.write(resetCommands());
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private static String resetCommands() {
        return "iptables -t nat -D OUTPUT -p tcp -j " + CHAIN + " 2>/dev/null\n"
                + "iptables -t nat -F " + CHAIN + " 2>/dev/null\n"
                + "iptables -t nat -X " + CHAIN + " 2>/dev/null\n"
                + "true\n";
    }

    /** Runs initConfig's reset script: removes the redirect rules, so the traffic goes out directly again. */
    public static void resetNetwork(Context context) {
        Utils.execRoot("sh " + new File(context.getFilesDir(), RESET_SCRIPT).getAbsolutePath());
    }

    public static boolean isServiceStarted() {
        return serviceStarted;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceStarted = true;
        relay = new TransparentRelay(new ConntrackLookup());
        OkHttpWebsocket.setWebsocketCallback(new HeartBeatCallback());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification("正在连接..."));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopHeartBeatMessage();
        handler.removeMessages(MSG_NET_CHECK);
        OkHttpWebsocket.removeWebsocketCallback();
        OkHttpWebsocket.close("stop");
        relay.stop();
        Utils.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                resetNetwork(STProxyService.this);
            }
        });
        serviceStarted = false;
        RxEventBusTool.sendEvents(Constant.EventTag.SERVICE_STOP_SUCCESS);
    }

    /**
     * Applies a socks5 bundle of the main screen (host, port, user, password, deviceKey, ipId,
     * cityName, isAutoReIp): points the relay at the new server, writes the redirect rules and
     * restarts the heartbeat. EVENT_PROXY_SUCCESS once the rules are in place, NET_NOT_AVAILABLE
     * when they can't be.
     */
    public void changeIP(Bundle bundle) {
        stopHeartBeatMessage();
        final String host = bundle.getString("host");
        final int port = bundle.getInt("port");
        deviceKey = bundle.getString("deviceKey");
        ipId = bundle.getInt("ipId");
        cityName = bundle.getString("cityName");
        isAutoReIp = bundle.getBoolean("isAutoReIp");
        relay.setUpstream(host, port, bundle.getString("user"), bundle.getString("password"));
        final List<Integer> uids = chosenAppUids();
        Utils.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    relay.start(RELAY_PORT);
                    ok = Utils.execRoot(redirectCommands(host, uids)) != null;
                } catch (IOException e) {
                    RxLogTool.e(TAG, "relay: " + e.getMessage());
                    ok = false;
                }
                final boolean applied = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRulesApplied(applied);
                    }
                });
            }
        });
    }

    private void onRulesApplied(boolean applied) {
        if (!applied) {
            RxEventBusTool.sendEvents(Constant.EventTag.NET_NOT_AVAILABLE);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification("已连接：" + cityName));
        RxEventBusTool.sendEvents(Constant.EventTag.EVENT_PROXY_SUCCESS);
        networkLost = false;
        handler.sendEmptyMessageDelayed(MSG_HEART_BEAT, 1000);
        handler.removeMessages(MSG_NET_CHECK);
        handler.sendEmptyMessageDelayed(MSG_NET_CHECK, NET_CHECK_MS);
    }

    /** The rules: everything but loopback, the socks5 server and this app goes to the relay. */
    private String redirectCommands(String socksHost, List<Integer> uids) {
        StringBuilder sb = new StringBuilder(resetCommands());
        sb.append("iptables -t nat -N ").append(CHAIN).append("\n");
        sb.append("iptables -t nat -A ").append(CHAIN).append(" -d 127.0.0.0/8 -j RETURN\n");
        sb.append("iptables -t nat -A ").append(CHAIN).append(" -d ").append(socksHost).append(" -j RETURN\n");
        sb.append("iptables -t nat -A ").append(CHAIN).append(" -m owner --uid-owner ").append(Process.myUid()).append(" -j RETURN\n");
        if (uids.isEmpty()) {
            sb.append("iptables -t nat -A ").append(CHAIN).append(" -p tcp -j REDIRECT --to-ports ").append(RELAY_PORT).append("\n");
        } else {
            for (int uid : uids) {
                sb.append("iptables -t nat -A ").append(CHAIN).append(" -p tcp -m owner --uid-owner ").append(uid)
                        .append(" -j REDIRECT --to-ports ").append(RELAY_PORT).append("\n");
            }
        }
        sb.append("iptables -t nat -A OUTPUT -p tcp -j ").append(CHAIN).append("\n");
        return sb.toString();
    }

    /** Uids of the apps chosen for the proxy; empty means all apps. */
    private List<Integer> chosenAppUids() {
        List<Integer> uids = new ArrayList<>();
        if (AppProxyManager.Instance == null) {
            return uids;
        }
        PackageManager pm = getPackageManager();
        for (AppInfo app : AppProxyManager.Instance.proxyAppInfo) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(app.getPkgName(), 0);
                if (!uids.contains(info.uid)) {
                    uids.add(info.uid);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return uids;
    }

    public void setIsAutoReIp(boolean isAutoReIp) {
        this.isAutoReIp = isAutoReIp;
    }

    /** Stops the heartbeat (the main screen calls it before changing IP or disconnecting). */
    public void stopHeartBeatMessage() {
        handler.removeMessages(MSG_HEART_BEAT);
    }

    /** Same beat as the main screen's: deviceKey + "IpIs" + ipId every 29 s on the message socket. */
    private void heartBeat() {
        switch (OkHttpWebsocket.getStatus()) {
            case Closing:
            case Connecting:
                OkHttpWebsocket.cancel();
                break;
            case Canceled:
            case IDLE:
            case Closed:
                OkHttpWebsocket.connect(Constant.getWsUrl());
                break;
            case Open:
                OkHttpWebsocket.send(deviceKey + "IpIs" + ipId);
                break;
        }
        handler.removeMessages(MSG_HEART_BEAT);
        handler.sendEmptyMessageDelayed(MSG_HEART_BEAT, HEART_BEAT_MS);
    }

    /**
     * NET_NOT_AVAILABLE when the network goes; RETRY_CHANGE_IP when it comes back with auto re-IP
     * on.
     */
    private void checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected && !networkLost) {
            networkLost = true;
            RxEventBusTool.sendEvents(Constant.EventTag.NET_NOT_AVAILABLE);
        } else if (connected && networkLost) {
            networkLost = false;
            if (isAutoReIp) {
                RxEventBusTool.sendEvents(Constant.EventTag.RETRY_CHANGE_IP);
            }
        }
        handler.sendEmptyMessageDelayed(MSG_NET_CHECK, NET_CHECK_MS);
    }

    private Notification buildNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "代理服务", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }

    /** Server replies on the message socket: 400 kicked off, 408 expired; failures are errors. */
    private class HeartBeatCallback implements OkHttpWebsocket.WebsocketCallback {
        @Override
        public void onOpen() {
            handler.removeMessages(MSG_HEART_BEAT);
            handler.sendEmptyMessage(MSG_HEART_BEAT);
        }

        @Override
        public void onMessage(String msg) {
            WebSocketBean bean = GsonUtil.getBean(msg, WebSocketBean.class);
            if (bean == null) {
                return;
            }
            if ("400".equals(bean.getCode())) {
                RxEventBusTool.sendEvents(Constant.EventTag.KICK_OFF);
                if (isAutoReIp) {
                    RxEventBusTool.sendEvents(Constant.EventTag.EVENT_RE_CHANGE_IP);
                }
            } else if ("408".equals(bean.getCode())) {
                // on the main thread, so a beat running there can't post the next one after this
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopHeartBeatMessage();
                    }
                });
                RxEventBusTool.sendEvents(Constant.EventTag.ACCOUT_OVERDUE);
            }
        }

        @Override
        public void onClosing() {
        }

        @Override
        public void onFailure(int status, String message) {
            RxEventBusTool.sendEvents(Constant.EventTag.EVENT_HEART_BEAT_ERR);
        }

        @Override
        public void onClosed(int code) {
        }
    }

    /**
     * Finds the original destination of a redirected connection in the kernel's connection table
     * (read as root): the entry whose reply goes from the relay port to the client's port.
     */
    static class ConntrackLookup implements TransparentRelay.DestinationLookup {
        @Override
        public InetSocketAddress originalDestination(Socket client) {
            String table = readTable();
            if (table == null) {
                return null;
            }
            String clientPort = "dport=" + client.getPort();
            String relayPort = "sport=" + client.getLocalPort();
            try {
                BufferedReader reader = new BufferedReader(new StringReader(table));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.contains(" tcp ")) {
                        continue;
                    }
                    String[] parts = line.trim().split("\\s+");
                    String dst = null, dport = null, sport = null;
                    int seenSrc = 0;
                    boolean replyMatches = false, replyPortMatches = false;
                    for (String part : parts) {
                        if (part.startsWith("src=")) {
                            seenSrc++;
                        } else if (seenSrc == 1 && part.startsWith("dst=") && dst == null) {
                            dst = part.substring(4);
                        } else if (seenSrc == 1 && part.startsWith("sport=") && sport == null) {
                            sport = part.substring(6);
                        } else if (seenSrc == 1 && part.startsWith("dport=") && dport == null) {
                            dport = part.substring(6);
                        } else if (seenSrc == 2 && part.equals(relayPort)) {
                            replyMatches = true;
                        } else if (seenSrc == 2 && part.equals(clientPort)) {
                            replyPortMatches = true;
                        }
                    }
                    if (replyMatches && replyPortMatches && dst != null && dport != null
                            && String.valueOf(client.getPort()).equals(sport)) {
                        return new InetSocketAddress(dst, Integer.parseInt(dport));
                    }
                }
            } catch (IOException | NumberFormatException ignored) {
            }
            return null;
        }

        private String readTable() {
            File file = new File("/proc/net/nf_conntrack");
            if (file.canRead()) {
                try {
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                    reader.close();
                    return sb.toString();
                } catch (IOException ignored) {
                }
            }
            return Utils.execRoot("cat /proc/net/nf_conntrack");
        }
    }
}
