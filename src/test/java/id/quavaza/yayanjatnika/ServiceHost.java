package id.quavaza.yayanjatnika;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part of running the app's services under Robolectric, which only records the intents
 * passed to startService: it creates each started service once, hands it its intents, binds
 * services and idles the main looper, where local broadcasts are delivered.
 */
final class ServiceHost
{
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> cls) {
        ServiceController<? extends Service> controller = this.services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            this.services.put(cls, controller);
        }
        return (T) controller.get();
    }
    
    /** Makes bindService hand the service's onBind result to the caller. */
    <T extends Service> T bind(final Class<T> cls) {
        final T service = this.service(cls);
        final Intent intent = new Intent(this.application, cls);
        shadowOf(this.application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this.application, cls), service.onBind(intent));
        return service;
    }
    
    /** Delivers the intents started so far and the broadcasts posted to the main looper. */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(this.application).getNextStartedService()) != null) {
            final Class<?> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName());
            }
            catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            this.service(cls.asSubclass(Service.class));
            this.services.get(cls).withIntent(intent).startCommand(0, ++this.startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
    
    /** Runs the services until the condition holds, for up to ten seconds. */
    boolean runUntil(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            this.deliver();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10L);
        }
        return false;
    }
}
