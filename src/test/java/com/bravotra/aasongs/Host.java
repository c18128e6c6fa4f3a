/*
 * Gives each test a simulated Android process. Building a Host nulls the mutable static fields of
 * the services and both playlist managers, creates the cache service and registers its binder.
 * until() then repeatedly hands queued start intents to the cached service instances and idles the
 * main looper until a condition holds. serve() must be called before anything fetches tracks,
 * because it starts the local HTTP server. close() destroys every service created here, releases
 * stalled responses and stops the server, so each test needs its own Host.
 */
package com.bravotra.aasongs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The Android system's part under Robolectric, shared by the tests and the start: a fresh process
 * (the app's static state cleared), the bound AudioCacheService, started-service intents delivered
 * to one instance of each service, the loopers run, the media shadows given their data, and the
 * track files served over HTTP on this machine at the port of the track URLs.
 */
public final class Host implements AutoCloseable {
    /**
     * Shared by serve() and url(). Only one server can hold it at a time, so a Host that served
     * must be closed before another one serves.
     */
    public static final int PORT = 8765;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in the constructor, then registered so that any bindService for AudioCacheService
     * connects to this very instance.
     */
    public final AudioCacheService cache;
    /** Each request the track server got, as "path Accept-header". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Paths that the track server answers with 404. */
    public final Set<String> missing = ConcurrentHashMap.newKeySet();
    /**
     * One instance per service class, so repeated start intents reach the same object, as on a
     * device. close() destroys exactly these.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Stays at one until close(). Responses on /stall paths block on it after their first bytes,
     * which keeps a download in progress.
     */
    private final CountDownLatch stall = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Incremented once per delivered intent, so each onStartCommand gets a distinct id starting at
     * 1.
     */
    private int startId;

    public Host() throws Exception {
        // Static non-final fields are set to null, so state from an earlier test, or from an
        // earlier simulated process in the same test, does not carry over. Final statics are left
        // alone.
        for (Class<?> cls : new Class<?>[]{AudioCacheService.class, AudioService.class,
                Audioplayer_1611613356_53c85ced3b_PlaylistManager.class, Audioplayer_1611560769_07537d0ba1_PlaylistManager.class}) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Every data source reports a 1000 ms duration and no preparation delay, so prepare and
        // start succeed for any file the player is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        cache = service(AudioCacheService.class);
        // The binder comes from onBind of the same object that tests reach through cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
    }

    /**
     * Serves the missing paths as 404, "*.html" as text/html, "/stall..." as audio that stops after
     * its first bytes until close(), and any other path as a small audio/wav file of its name.
     */
    public Host serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            // The body is the RIFF tag followed by the path. For "/noon.wav" it is
            // "RIFF/noon.wav", 13 bytes.
            byte[] body = ("RIFF" + path).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // A /stall path announces 1 << 20 = 1048576 bytes but writes only the short body, so
            // the client keeps waiting for the rest. A 404 still sends the body.
            exchange.sendResponseHeaders(missing.contains(path) ? 404 : 200, path.startsWith("/stall") ? 1 << 20 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                // Blocks this handler thread until close() counts the latch down. The cached
                // thread pool set below lets other requests run meanwhile.
                if (path.startsWith("/stall"))
                    stall.await();
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public static String url(String name) {
        return "http://localhost:" + PORT + "/" + name;
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    public void deliverStartedServices() throws ClassNotFoundException {
        // Each getNextStartedService call removes one intent. The loop therefore also delivers
        // intents that services queue while being started, and ends when none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists the intent of bindService among the started ones: a binding is no start.
            if (intent.filterEquals(new Intent(app, AudioCacheService.class)))
                continue;
            // The class is loaded by the name in the intent's component, so an intent reaches the
            // same instance that service() returns for that class.
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags are always 0 here.
            service(cls).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the system until done holds; fails after 10 s. */
    public void until(BooleanSupplier done) throws Exception {
        // Polls every 5 ms. Each round first delivers pending starts, then runs the main looper's
        // due tasks, then checks the condition. The sleep gives HTTP and IntentService worker
        // threads time to progress.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        fail("timed out");
    }

    /** The worker looper of an IntentService, to pause it while intents are queued. */
    public static ShadowLooper workerOf(Class<? extends Service> cls) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Matches the worker thread by its name built from the simple class name. The service
            // must already exist, for example through service(), or this throws.
            if (looper.getThread().getName().equals("IntentService[" + cls.getSimpleName() + "]"))
                return shadowOf(looper);
        }
        throw new AssertionError("no worker for " + cls);
    }

    /** Records the local broadcasts of these actions. */
    public List<Intent> record(String... actions) {
        // A synchronized list, because find() locks it while reading it.
        List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent passes a filter only if every category it carries is in the filter, so this
        // lets through broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The first recorded broadcast of the action, or null. */
    public static Intent find(List<Intent> received, String action) {
        // Iterating a synchronizedList needs its lock held, so the search does not run while an
        // add is under way.
        synchronized (received) {
            for (Intent intent : received)
                if (intent.getAction().equals(action))
                    return intent;
        }
        return null;
    }

    /** Ends the process: its services are destroyed and the track server stops. */
    @Override
    public void close() {
        // Only services created through service() are destroyed.
        for (Service service : services.values())
            service.onDestroy();
        // Releases any handler blocked on a /stall response before the server stops, so its thread
        // can finish.
        stall.countDown();
        // Null when serve() was never called, as for the Host a test builds to simulate a restart.
        if (server != null)
            server.stop(0);
    }
}
