/*
 * Test harness that plays the Android host under Robolectric. newProcess wipes the static state of
 * the app's classes by reflection and restores flags to their starting values, so each test
 * behaves as in a fresh process. start then grants permissions, turns Bluetooth on, answers
 * bindService with a real BluetoothLeService binder and launches MainActivity. The remaining
 * helpers drive the main looper and find, read and click views by their visible text.
 */
package com.brironia.mobile.android.radiationdetection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brironia.mobile.android.radiationdetection.bluetooth.BluetoothLeService;
import com.brironia.mobile.android.radiationdetection.main.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part for tests and the start: a fresh app process, Android's service
 * binding, a phone with Bluetooth on and location allowed, and the clock.
 */
public final class AppHost {

    /**
     * Package prefix joined to each PROCESS_STATE entry to form the class name given to
     * Class.forName.
     */
    private static final String APP = "com.brironia.mobile.android.radiationdetection.";
    // Classes whose static state lives as long as the app's process
    private static final String[] PROCESS_STATE = {"Utils.CustomFragmentManager", "Utils.SpectraManager",
            "Utils.RadResponderManager", "Utils.SharedFunctions", "bluetooth.BluetoothConnectionManager",
            "bluetooth.ParseDeviceData", "beans.SecondaryDetails", "beans.DisplayDetails", "beans.AlarmInfo",
            "location.CustomLocationManager", "storage.StorageManager", "storage.DataBaseSource",
            "storage.CustomSharedPreference", "receivers.GattUpdateReceiver", "loader.StoreEvents",
            "main.MainActivity", "main.MainPresenter", "fragments.HomeStatusFragment"};

    private AppHost() {
    }

    /**
     * Starts the app as a user does, in a new process.
     */
    public static ActivityController<MainActivity> start() {
        // Reset comes first so the activity does not start against singletons left over from an
        // earlier test.
        newProcess();
        Application application = RuntimeEnvironment.getApplication();
        // Runs the app as on a phone where location and storage are already allowed.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers the binder of a freshly created BluetoothLeService as the answer to
        // bindService for that component, so the app's binding receives a working service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(new Intent()));
        // setup takes the activity through create, start, post-create, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what the launch posted to the main looper before the caller inspects the screen.
        idle();
        return controller;
    }

    /**
     * Drops the static state a previous test's process left behind.
     */
    public static void newProcess() {
        try {
            for (String name : PROCESS_STATE) {
                Class<?> type = Class.forName(APP + name);
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Only static fields that are non-final, non-primitive and not String are
                    // swept: lists are emptied in place, AtomicBooleans set to false, anything
                    // else nulled so lazily created singletons are rebuilt on next use.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                            && field.getType() != String.class) {
                        field.setAccessible(true);
                        Object value = field.get(null);
                        if (value instanceof List) {
                            ((List<?>) value).clear();
                        } else if (!(value instanceof java.util.concurrent.atomic.AtomicBoolean)) {
                            field.set(null, null);
                        } else {
                            ((java.util.concurrent.atomic.AtomicBoolean) value).set(false);
                        }
                    }
                }
            }
            // The sweep leaves primitives alone and would leave a boxed flag null, so these flags
            // get their values explicitly; autoConnectionEnableFlag and firsttimeCall go back to
            // true.
            Class<?> manager = Class.forName(APP + "bluetooth.BluetoothConnectionManager");
            set(manager, "deviceConnected", false);
            set(manager, "updateIncompleteStoredAlarm", false);
            set(manager, "autoConnectionEnableFlag", true);
            set(Class.forName(APP + "bluetooth.ParseDeviceData"), "firsttimeCall", true);
            // Strings are skipped by the sweep, so these AlarmInfo strings are reset to empty
            // here.
            for (String alarm : new String[]{"neutronAlarms", "GammaSAlarm", "nbrAlarms"}) {
                set(Class.forName(APP + "beans.AlarmInfo"), alarm, "");
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or removed class or field surfaces as an unchecked exception, failing the
            // test at once.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a static field by name whatever its access; Field.set unboxes the value when the field
     * is primitive.
     */
    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs every task already due on the main looper without advancing its clock.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass on the phone's main thread.
     */
    public static void idleFor(long millis) {
        // Advances the main looper's clock by millis, running delayed tasks as they fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main thread until work done in the background has reported back.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Uses real time, not looper time, because background threads run on their own: the loop
        // sleeps 20 ms between checks and idles the main looper to deliver what they posted,
        // failing after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
        }
    }

    /**
     * The texts shown in a view tree, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view contributes nothing, and neither do its children, whatever their own
        // visibility.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped; a view's own text comes before its children's, giving
        // depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Clicks the visible view showing this text, as a user taps it.
     */
    public static void click(View root, String text) {
        // find returns the first visible TextView, depth-first, whose text equals text exactly.
        View view = find(root, text);
        assertTrue("no " + text + " in " + texts(root), view != null);
        // The text may sit inside a clickable row, so the click goes to the nearest clickable
        // ancestor, as a finger on that text would; if none is clickable, the topmost View
        // ancestor is clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Lets the work the click posted run before the test checks the result.
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares against the CharSequence, so styled text matches by its
        // characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
