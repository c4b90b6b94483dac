package pt.cynono.location;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Hosts the plugin as a Cordova app does, with Robolectric as the device: an activity, Cordova's
 * CordovaInterfaceImpl and PluginManager, and a web view that prints each result as the
 * JavaScript side gets it: {@code <callbackId> <status> <message>}, plus {@code (kept)} when the
 * callback stays open.
 * <p>
 * {@code mvn -q test -Dtest=HostExample -Dscript=examples/calls.txt} runs the steps of a script, one
 * a line: {@code exec <action> <JSON args>}, {@code grant}, {@code approximate} (coarse location
 * only), {@code deny}, {@code fix <latitude> <longitude> [<age ms>]}, {@code disable} and
 * {@code wait <ms>}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** AppCompat's own delegate needs the R classes of an app's build, which a plugin has not. */
    public static class HostActivity extends AppCompatActivity {
        private final AppCompatDelegate delegate = Mockito.mock(AppCompatDelegate.class, Mockito.CALLS_REAL_METHODS);

        @Override
        public AppCompatDelegate getDelegate() {
            return delegate;
        }
    }

    public final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    public final PluginManager pluginManager = new PluginManager(new CordovaWebViewImpl(null) {
        @Override
        public void sendPluginResult(PluginResult result, String callbackId) {
            results.add(callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " "
                    + result.getMessage() + (result.getKeepCallback() ? " (kept)" : ""));
        }
    }, cordova, Collections.singletonList(new PluginEntry("NativeLocation", "pt.cynono.location.NativeLocation", false)));
    private final Set<Thread> hostThreads = Thread.getAllStackTraces().keySet();
    private int callbacks;

    public HostExample() {
        cordova.onCordovaInit(pluginManager);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void runScript() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                for (String result : run(line)) {
                    System.out.println(result);
                }
            }
        }
    }

    /** Runs the steps in order and returns the result lines that came meanwhile. */
    public List<String> run(String... steps) throws Exception {
        int from = results.size();
        for (String step : steps) {
            String[] words = step.trim().split("\\s+");
            switch (words[0]) {
                case "exec":
                    String[] call = step.trim().split("\\s+", 3);
                    pluginManager.exec("NativeLocation", call[1], "c" + ++callbacks, call.length > 2 ? call[2] : "[]");
                    break;
                case "grant":
                    answerPrompt(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
                    break;
                case "approximate":
                    answerPrompt(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
                    break;
                case "deny":
                    answerPrompt(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
                    break;
                case "fix":
                    Location location = new Location(LocationManager.NETWORK_PROVIDER);
                    location.setLatitude(Double.parseDouble(words[1]));
                    location.setLongitude(Double.parseDouble(words[2]));
                    location.setTime(System.currentTimeMillis() - (words.length > 3 ? Long.parseLong(words[3]) : 0));
                    fix(location);
                    break;
                case "disable":
                    shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
                    break;
                case "wait":
                    long millis = Long.parseLong(words[1]);
                    Thread.sleep(millis);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
            settle();
        }
        return resultsFrom(from);
    }

    /** The network provider reports this fix; returns the result lines that came meanwhile. */
    public List<String> fix(Location location) throws InterruptedException {
        int from = results.size();
        shadowOf(locationManager()).simulateLocation(location);
        settle();
        return resultsFrom(from);
    }

    private List<String> resultsFrom(int from) {
        synchronized (results) {
            return new ArrayList<>(results.subList(from, results.size()));
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Answers the prompt that the activity showed last, as the user does, one answer for each
     * permission that it asks for: coarse, then fine location.
     */
    private void answerPrompt(int... answers) throws Exception {
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(activity.getApplication()).grantPermissions(prompt.requestedPermissions[i]);
            }
        }
        cordova.onRequestPermissionResult(prompt.requestCode, prompt.requestedPermissions, answers);
    }

    /**
     * Runs the main looper until every thread started since the host was made waits or has ended,
     * so that the results of a step have all come.
     */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (busy() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            if (!hostThreads.contains(thread) && state != Thread.State.WAITING
                    && state != Thread.State.TIMED_WAITING && state != Thread.State.TERMINATED) {
                return true;
            }
        }
        return false;
    }
}
