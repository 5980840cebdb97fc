package edu.umich.imlc.collabrify.client.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import edu.umich.imlc.android.common.Utils;
import edu.umich.imlc.collabrify.client.CollabrifyClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

/**
 * The push channel from the Collabrify server. connect() opens the server's channel for the token
 * set by setToken and keeps it open until close(). The server sends one line a notification, the
 * Base64 text of a CollabrifyNotification_PB. Listeners are called on the main thread.
 */
public class ChannelAPI {
    private static final String TAG = ChannelAPI.class.getSimpleName();

    public interface ChannelAPIEventListener {
        void onChannelAPIOpen();

        void onChannelAPIUpdateEvent(String message);

        void onChannelAPIClosed();

        void onChannelAPIError(String code, String description);
    }

    private final Handler handler;
    private final List<ChannelAPIEventListener> listeners = new CopyOnWriteArrayList<ChannelAPIEventListener>();
    private volatile String token;
    private Connection connection;

    private ChannelAPI() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the channel on the main thread, whose looper delivers its callbacks.
     */
    public static ChannelAPI newInstance(final Context context) throws InterruptedException, ExecutionException {
        return MainThreadTaskDispatcher.dispatchFutureTask(new FutureTask<ChannelAPI>(new Callable<ChannelAPI>() {
            @Override
            public ChannelAPI call() {
                return new ChannelAPI();
            }
        }));
    }

    public void addListener(final ChannelAPIEventListener listener) {
        listeners.add(listener);
    }

    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * Opens the channel for the current token, closing any channel opened before.
     */
    public synchronized void connect() {
        Utils.printMethodName(TAG);
        close();
        try {
            connection = new Connection(new URL(CollabrifyClient.baseURL() + "/channel?token="
                    + URLEncoder.encode(token, "UTF-8")));
            connection.start();
        } catch (IOException e) {
            deliver(l -> l.onChannelAPIError("connect", e.toString()));
        }
    }

    public synchronized void close() {
        Utils.printMethodName(TAG);
        if (connection != null) connection.shutdown();
        connection = null;
    }

    /**
     * Posts the callback to every listener on the main thread. Once a connection is closed, only
     * its onChannelAPIClosed still reaches them.
     */
    private void deliver(final Consumer<ChannelAPIEventListener> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ChannelAPIEventListener l : listeners) callback.accept(l);
            }
        });
    }

    private final class Connection extends Thread {
        private final URL url;
        private volatile boolean closed = false;
        private volatile HttpURLConnection http;

        Connection(final URL url) {
            super("ChannelAPI");
            setDaemon(true);
            this.url = url;
        }

        @Override
        public void run() {
            try {
                http = (HttpURLConnection) url.openConnection();
                http.setReadTimeout(0);
                final BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(),
                        StandardCharsets.US_ASCII));
                deliver(l -> {
                    if (!closed) l.onChannelAPIOpen();
                });
                String line;
                while (!closed && (line = in.readLine()) != null) {
                    final String message = line;
                    // Empty lines only keep the connection alive.
                    if (!message.isEmpty()) deliver(l -> {
                        if (!closed) l.onChannelAPIUpdateEvent(message);
                    });
                }
            } catch (IOException e) {
                if (!closed) {
                    Log.e(TAG, "channel", e);
                    deliver(l -> l.onChannelAPIError("io", e.toString()));
                }
            } finally {
                if (http != null) http.disconnect();
                deliver(ChannelAPIEventListener::onChannelAPIClosed);
            }
        }

        void shutdown() {
            closed = true;
            final HttpURLConnection h = http;
            if (h != null) h.disconnect();
        }
    }
}
