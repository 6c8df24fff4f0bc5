/*
 * Test helper used through listen, then await or runUntil, which call deliver again and again.
 * Each pass drains the intents recorded by startService into one ServiceController per service
 * class, then idles the main looper. Between passes the condition is checked, with a 10 ms pause.
 * bind must come before the code that calls bindService, so that the binding intent is recorded
 * and skipped when deliver drains started intents.
 */
package id.quavaza.yayanjatnika;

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
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part of running the app's services under Robolectric, which only records the intents
 * passed to startService: it creates each started service once, hands it its intents, binds
 * services and idles the main looper, where local broadcasts are delivered. Each host is a new
 * run of the app, with its own LocalBroadcastManager.
 */
final class ServiceHost
{
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, created on first use by service() and reused for every
     * later intent.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Kept in arrival order; await removes the one it returns, so awaiting the same action twice
     * needs two broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * deliver compares against these with filterEquals, which ignores extras.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Shared by all services and incremented before each start, so the first start gets id 1.
     */
    private int startId;
    
    ServiceHost() {
        try {
            // Clearing the library's static singleton makes the next getInstance build a new
            // manager, dropping receivers that earlier hosts registered.
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }
    
    /** Records the local broadcasts of these actions, for await. */
    void listen(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match this filter too; broadcasts with no
        // category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                ServiceHost.this.broadcasts.add(intent);
            }
        }, filter);
    }
    
    /** Runs the services until a recorded broadcast of the action comes, and takes it; null if none. */
    Intent await(final String action) throws InterruptedException {
        // A lambda cannot assign a local variable, so the match is passed out through this
        // one-element array.
        final Intent[] found = new Intent[1];
        this.runUntil(() -> {
            for (final Intent intent : this.broadcasts) {
                if (action.equals(intent.getAction())) {
                    // Returning right after the removal ends the loop before the iterator is used
                    // again, so no ConcurrentModificationException follows.
                    this.broadcasts.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
    
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> cls) {
        ServiceController<? extends Service> controller = this.services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            this.services.put(cls, controller);
        }
        // The controller was built from this same class key, so the cast matches.
        return (T) controller.get();
    }
    
    /** Makes bindService hand the service's onBind result to the caller. */
    <T extends Service> T bind(final Class<T> cls) {
        final T service = this.service(cls);
        final Intent intent = new Intent(this.application, cls);
        this.bindIntents.add(intent);
        // onBind is called here directly, and the shadow returns its binder to any bindService
        // with an equal intent.
        shadowOf(this.application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this.application, cls), service.onBind(intent));
        return service;
    }
    
    /** Delivers the intents started so far and the broadcasts posted to the main looper. */
    void deliver() {
        Intent intent;
        // Recorded intents come out in the order they were started, one per call, until none are
        // left.
        while ((intent = shadowOf(this.application).getNextStartedService()) != null) {
            // Robolectric records bindService's intent as started too; binding starts nothing
            if (this.bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            final Class<?> cls;
            try {
                // Only explicit intents work here; an intent without a component fails on
                // getComponent.
                cls = Class.forName(intent.getComponent().getClassName());
            }
            catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            this.service(cls.asSubclass(Service.class));
            this.services.get(cls).withIntent(intent).startCommand(0, ++this.startId);
        }
        // Idling after the starts runs the posted main-looper tasks, which is where local
        // broadcasts reach the receivers from listen.
        shadowOf(Looper.getMainLooper()).idle();
    }
    
    /** Runs the services until the condition holds, for up to ten seconds. */
    boolean runUntil(final BooleanSupplier condition) throws InterruptedException {
        // After ten seconds this returns false, which makes await return null.
        final long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            this.deliver();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The pause gives the services' own threads time to progress before the next pass.
            Thread.sleep(10L);
        }
        return false;
    }
    
    /** Starts the app: its launcher activity, with AudioCacheService bound, run until it lists the playlist. */
    ActivityController<Audio257227> launch() throws InterruptedException {
        // Bound before the activity is built, so its bindService already finds the service.
        this.bind(AudioCacheService.class);
        final ActivityController<Audio257227> controller = Robolectric.buildActivity(Audio257227.class).setup();
        final ListView list = controller.get().findViewById(R.id.playlist);
        // The result is ignored, so launch still returns after ten seconds even if the list stays
        // empty.
        this.runUntil(() -> list.getCount() > 0);
        return controller;
    }
}
