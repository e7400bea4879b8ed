package com.lorvirio.genius;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lorvirio.genius.data.GlobalData;
import com.lorvirio.genius.manager.AlarmSchedulerService;
import com.lorvirio.genius.receiver.AlarmTriggerReceiver;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import example.backend.BackendServer;
import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test starts from: the device as Android gives it (host.Device, with the backend
 * replacement on 127.0.0.1) and the app's in-memory data read afresh from empty storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected BackendServer backend;
    /** The images the app asked Picasso for. */
    protected static final List<Uri> IMAGE_REQUESTS = new CopyOnWriteArrayList<>();
    private static boolean picassoSet;

    @Before
    public void prepareDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device.prepare();
        backend = Device.backend();
        GlobalData.setPlace(null);
        GlobalData.initialize(app);
        picassoWithoutNetwork(app);
    }

    /**
     * The host's part, before the first Picasso.with: a Picasso whose downloader notes each request
     * and fails it at once, so no map image is fetched from the internet.
     */
    private static synchronized void picassoWithoutNetwork(Context context) {
        if (!picassoSet) {
            Picasso.setSingletonInstance(new Picasso.Builder(context).downloader(new Downloader() {
                @Override
                public Response load(Uri uri, int networkPolicy) throws IOException {
                    IMAGE_REQUESTS.add(uri);
                    throw new IOException("no network in tests");
                }

                @Override
                public void shutdown() {
                }
            }).build());
            picassoSet = true;
        }
    }

    /** Runs the main looper, letting background requests answer, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** Lets the app's pending background requests finish and their callbacks run. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The host's part: starts the activity the app last asked Android for, which must be of this type. */
    protected <T extends Activity> T startNext(Class<T> type) {
        Intent next = nextStarted();
        assertNotNull("no activity was started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * The next intent the app asked Android to start an activity with, or null; the system's own
     * permission dialog is passed over.
     */
    protected Intent nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && next.getComponent() == null
                && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /**
     * The app's alarms in AlarmManager, those for AlarmTriggerReceiver, by alarm id. WorkManager
     * sets one of its own from a background thread, so the last one set need not be the app's.
     */
    protected Map<Long, ShadowAlarmManager.ScheduledAlarm> alarmsSet() {
        Map<Long, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmTriggerReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                alarms.put(intent.getLongExtra(AlarmSchedulerService.ALARM_ID_KEY, 0), alarm);
            }
        }
        return alarms;
    }

    /** Their trigger times, by alarm id. */
    protected Map<Long, Long> scheduled() {
        Map<Long, Long> times = new HashMap<>();
        alarmsSet().forEach((id, alarm) -> times.put(id, alarm.triggerAtTime));
        return times;
    }
}
