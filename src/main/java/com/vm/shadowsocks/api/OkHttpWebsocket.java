package com.vm.shadowsocks.api;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The one message socket of the app (heartbeat). Its state is read through getStatus(); events go
 * to the WebsocketCallback, on OkHttp's thread.
 */
public class OkHttpWebsocket {

    public enum Status {
        IDLE, Connecting, Open, Closing, Closed, Canceled
    }

    /**
     * Events of the socket.
     */
    public interface WebsocketCallback {
        void onOpen();

        void onMessage(String msg);

        void onClosing();

        /** status: the HTTP status of a failed upgrade, or -1; message: the error text. */
        void onFailure(int status, String message);

        void onClosed(int code);
    }

    private static WebSocket webSocket;
    private static volatile Status status = Status.IDLE;
    private static volatile WebsocketCallback callback;

    public static void setWebsocketCallback(WebsocketCallback cb) {
        callback = cb;
    }

    public static void removeWebsocketCallback() {
        callback = null;
    }

    public static Status getStatus() {
        return status;
    }

    /**
     * Opens a new socket to url (an empty or malformed url fails at once and leaves the state Closed).
     */
    public static synchronized void connect(String url) {
        if (webSocket != null) {
            webSocket.cancel();
        }
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            webSocket = null;
            status = Status.Closed;
            return;
        }
        status = Status.Connecting;
        webSocket = OKHttpUtil.client().newWebSocket(request, new Listener());
    }

    /** Sends text on an open socket; false when there is none. */
    public static synchronized boolean send(String text) {
        return webSocket != null && status == Status.Open && webSocket.send(text);
    }

    /** Starts a normal close (code 1000) with the reason. */
    public static synchronized void close(String reason) {
        if (webSocket != null && (status == Status.Open || status == Status.Connecting)) {
            status = Status.Closing;
            webSocket.close(1000, reason);
        }
    }

    /** Drops the socket at once. */
    public static synchronized void cancel() {
        if (webSocket != null) {
            webSocket.cancel();
            webSocket = null;
        }
        status = Status.Canceled;
    }

    /** Events of a socket no longer current are ignored. */
    private static class Listener extends WebSocketListener {
        private boolean isCurrent(WebSocket ws, Status newStatus) {
            synchronized (OkHttpWebsocket.class) {
                if (ws != webSocket) {
                    return false;
                }
                status = newStatus;
                return true;
            }
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            WebsocketCallback cb = callback;
            if (isCurrent(ws, Status.Open) && cb != null) {
                cb.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            WebsocketCallback cb = callback;
            if (ws == webSocket && cb != null) {
                cb.onMessage(text);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
            WebsocketCallback cb = callback;
            if (isCurrent(ws, Status.Closing) && cb != null) {
                cb.onClosing();
            }
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            WebsocketCallback cb = callback;
            if (isCurrent(ws, Status.Closed) && cb != null) {
                cb.onClosed(code);
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            WebsocketCallback cb = callback;
            if (isCurrent(ws, Status.Closed) && cb != null) {
                cb.onFailure(response != null ? response.code() : -1, String.valueOf(t.getMessage()));
            }
        }
    }
}
