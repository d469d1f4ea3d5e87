package com.jalvodex.btsboyinluv.persona.btsfthalsey.newmp3.btspersona;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the device under Robolectric: runs the services the app starts, one
 * instance a class as Android does, hands the bound services to the screens, and serves the
 * tracks, lists and stream status pages that the shipped data names on 127.0.0.1:8765.
 */
class Host
{
    static final String BASE = "http://127.0.0.1:8765/";

    final Map<String, Object[]> pages = new HashMap<>();
    final Map<Class<?>, Service> services = new HashMap<>();
    /** Paths answered only after a second. */
    final java.util.Set<String> slow = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private HttpServer server;

    Host() throws Exception
    {
        // Each test is a new process: no cache is registered yet, and no receiver of an earlier
        // test's services is listening.
        for (java.lang.reflect.Field field : new java.lang.reflect.Field[]{AudioCacheService.class.getDeclaredField("caches"),
                android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance")})
        {
            field.setAccessible(true);
            field.set(null, null);
        }
        byte[] clip = asset("Audio472586/morning.wav");
        page("/Audio472586.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Remote Song\nsong.wav\n".getBytes("UTF-8"));
        page("/song.wav", "audio/wav", clip);
        page("/live", "audio/mpeg", clip);
        page("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Live Song, Part 2</body></html>".getBytes("UTF-8"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange ->
        {
            if (slow.contains(exchange.getRequestURI().getPath()))
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page != null ? (byte[]) page[1] : new byte[0];
            if (page != null)
            {
                exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
            }
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        // Every data source plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), service(AudioCacheService.class).onBind(null));
    }

    void page(String path, String type, byte[] body)
    {
        pages.put(path, new Object[]{type, body});
    }

    static byte[] asset(String path) throws IOException
    {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path))
        {
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            return bytes;
        }
    }

    void stop()
    {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type);
        if (service == null)
        {
            ServiceController<T> controller = Robolectric.buildService(type);
            service = controller.create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Runs what the app asked for until nothing is left: started services get their command, an
     * IntentService's work runs at once, and the main thread and AsyncTasks catch up.
     */
    void settle() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 200; round++)
        {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
            {
                return;
            }
            // Robolectric lists bound intents with the started ones; the app only binds with these.
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    || AudioService.ACTION_START.equals(intent.getAction()))
            {
                continue;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type))
            {
                handle(Robolectric.buildService(type.asSubclass(Service.class), intent).create().get(), intent);
            }
            else
            {
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /** Has an IntentService do the work of an intent at once, on this thread. */
    static void handle(Service service, Intent intent) throws Exception
    {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    /** Waits, running started services, until the condition holds: AsyncTasks and downloads run on their own threads. */
    void await(java.util.function.BooleanSupplier condition) throws Exception
    {
        for (int round = 0; round < 250; round++)
        {
            settle();
            if (condition.getAsBoolean())
            {
                return;
            }
        }
        throw new AssertionError("timed out");
    }
}
