/*
 * Drives the NativeLocation plugin through HostExample, which acts as the Cordova app and device,
 * and compares the callback lines each step yields. Each test first sets up permissions either
 * with grantLocation or by answering a prompt with grant, approximate or deny, then runs exec,
 * fix, wait and disable steps. The tests then check the exact result text, or parse the location
 * JSON with location(). Callback ids count up per host as c1, c2 and so on, which is why the
 * expected lines name them.
 */
package pt.cynono.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NativeLocationTest {

    /**
     * Starts with a space so that it can follow a callback id; the message is quoted because the
     * host prints the JSON string message as is.
     */
    private static final String DENIED = " ERROR \"Permissions not granted by the user\"";

    /**
     * Reassigned in destroyedPluginNoLongerAnswers, so destroyHost tears down whichever host the
     * test ended with.
     */
    private HostExample host = new HostExample();

    @After
    public void destroyHost() {
        // Destroying the plugin lets no request or timer of one test go on into the next.
        host.pluginManager.onDestroy();
    }

    /**
     * Grants both permissions straight to the application, so the plugin finds them held and shows
     * no prompt.
     */
    private void grantLocation() {
        shadowOf(host.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The location of the one result that the lines hold, which must be an OK for callbackId. */
    private static JSONObject location(String callbackId, List<String> lines) throws Exception {
        assertEquals(1, lines.size());
        // The status after the id must be OK, and the message must be a JSON object.
        assertTrue(lines.get(0), lines.get(0).startsWith(callbackId + " OK {"));
        // Splitting into at most three parts keeps the spaces inside the JSON: "c1 OK {...}" gives
        // "{...}".
        return new JSONObject(lines.get(0).split(" ", 3)[2]);
    }

    private static String error(String callbackId, int code, String message) {
        // Matches by text, so the key order must be code then message, e.g. error("c2", 2, "No
        // last known position") gives c2 ERROR {"code":2,"message":"No last known position"}.
        return callbackId + " ERROR {\"code\":" + code + ",\"message\":\"" + message + "\"}";
    }

    @Test
    public void firstRequestPromptsAndOneMadeMeanwhileWaitsForIt() throws Exception {
        // Only c1 answers, and it is kept open; c2, made while the prompt is up, gives nothing
        // until the grant answers both.
        assertEquals(Collections.singletonList("c1 OK true (kept)"),
                host.run("exec requestPermissions []", "exec requestPermissions []"));
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity).getLastRequestedPermission();
        // Coarse comes before fine, the order HostExample.answerPrompt assumes for its answers.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(prompt.requestedPermissions));

        assertEquals(Arrays.asList("c1 OK false", "c2 OK false"), host.run("grant"));
    }

    @Test
    public void deniedRequestIsNotRepeatedUnlessForced() throws Exception {
        assertEquals(Arrays.asList("c1 OK true (kept)", "c1" + DENIED), host.run("exec requestPermissions [false]", "deny"));
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity).getLastRequestedPermission();

        // A repeat with false after a denial answers at once; assertSame shows that no new prompt
        // was shown.
        assertEquals(Collections.singletonList("c2" + DENIED), host.run("exec requestPermissions [false]"));
        assertSame(prompt, shadowOf(host.activity).getLastRequestedPermission());

        // With true the prompt comes again, and coarse location alone still ends in the denied
        // error.
        assertEquals(Arrays.asList("c3 OK true (kept)", "c3" + DENIED), host.run("exec requestPermissions [true]", "approximate"));
        assertEquals(Arrays.asList("c4 OK true (kept)", "c4 OK false"), host.run("exec requestPermissions [true]", "grant"));
    }

    @Test
    public void grantedPermissionsAnswerAtOnceWithoutPrompt() throws Exception {
        grantLocation();
        assertEquals(Collections.singletonList("c1 OK false"), host.run("exec requestPermissions [true]"));
        // Null means the activity never asked for any permission.
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void lastKnownLocationMustBeYoungerThanMaxAge() throws Exception {
        grantLocation();
        // A 1000 ms old fix is within the 60000 ms maximum age; the 90000 ms old one below is not,
        // so code 2 follows.
        assertEquals(38.7, location("c1", host.run("fix 38.7 -9.1 1000", "exec getLastKnownLocation [60000, 0]"))
                .getDouble("latitude"), 0);

        assertEquals(Collections.singletonList(error("c2", 2, "No last known position")),
                host.run("fix 38.7 -9.1 90000", "exec getLastKnownLocation [60000, 0]"));
    }

    @Test
    public void playServicesHasNoLastKnownLocation() throws Exception {
        grantLocation();
        // The fix is fresh, yet the empty-argument call still fails with code 2.
        assertEquals(Collections.singletonList(error("c1", 2, "Last location disabled for this provider")),
                host.run("fix 38.7 -9.1", "exec getLastKnownLocation []"));
    }

    @Test
    public void networkFixGivesTheLocationObject() throws Exception {
        grantLocation();
        JSONObject location = location("c1", host.run("exec getLocation [0, 0, 0]", "fix 41.15 -8.61 0"));
        assertEquals(41.15, location.getDouble("latitude"), 0);
        assertEquals(-8.61, location.getDouble("longitude"), 0);
        for (String key : new String[]{"accuracy", "velocity", "timestamp"}) {
            assertTrue(key, location.has(key));
        }
        // The plain fix set neither altitude nor bearing, so these keys are left out rather than
        // sent empty.
        assertFalse(location.has("altitude"));
        assertFalse(location.has("heading"));

        Location full = new Location(LocationManager.NETWORK_PROVIDER);
        full.setTime(System.currentTimeMillis());
        full.setAltitude(120);
        full.setBearing(90);
        full.setSpeed(3);
        host.run("exec getLocation [0, 0, 0]");
        location = location("c2", host.fix(full));
        assertEquals(120, location.getDouble("altitude"), 0);
        // Heading is taken from the fix's bearing.
        assertEquals(90, location.getDouble("heading"), 0);
        assertEquals(3, location.getDouble("velocity"), 0);

        full.removeSpeed();
        host.run("exec getLocation [0, 0, 0]");
        // Without a speed, heading is left out even though the bearing is still set.
        assertFalse(location("c3", host.fix(full)).has("heading"));
    }

    @Test
    public void networkRequestFailures() throws Exception {
        grantLocation();
        // Nothing comes before the 100 ms timeout has passed.
        assertEquals(Collections.emptyList(), host.run("exec getLocation [0, 100, 0]"));
        assertEquals(Collections.singletonList(error("c1", 3, "Location Timed Out")), host.run("wait 300"));

        // c2 stays open, so c3 is refused with code 4; c4 finds no last fix because none has been
        // reported yet in this test.
        assertEquals(Arrays.asList(error("c3", 4, "Already requesting location"), error("c4", 2, "No last known position")),
                host.run("exec getLocation [0, 0, 0]", "exec getLocation [0, 0, 0]", "exec getLastKnownLocation [60000, 0]"));
        assertEquals(41.15, location("c2", host.run("fix 41.15 -8.61 0")).getDouble("latitude"), 0);

        // Disabling the provider ends the open c5 request with code 2.
        assertEquals(Collections.singletonList(error("c5", 2, "Network provider has been disabled.")),
                host.run("exec getLocation [0, 0, 0]", "disable"));
    }

    @Test
    public void playServicesGivesFirstFixOrTimesOutASecondLate() throws Exception {
        grantLocation();
        assertEquals(Arrays.asList(error("c2", 4, "Already requesting location"), error("c3", 2, "Last location disabled for this provider")),
                host.run("exec getLocation [0, 5000]", "exec getLocation [0, 5000]", "exec getLastKnownLocation []"));
        assertEquals(-8.61, location("c1", host.run("fix 41.15 -8.61")).getDouble("longitude"), 0);

        // The first fix has no open request and yields nothing; c5 is refused because c4 is open,
        // and a full second of waiting still does not time c4 out.
        assertEquals(Collections.singletonList(error("c5", 4, "Already requesting location")),
                host.run("fix 41.15 -8.61", "exec getLocation [0, 500]", "exec getLocation [0, 500]", "wait 1000"));
        // c4 asked for 500 ms but times out only after more than 1000 ms and within 2000 ms of
        // waiting.
        assertEquals(Collections.singletonList(error("c4", 3, "Location Timed Out")), host.run("wait 1000"));
    }

    @Test
    public void locationCallsWithoutPermissionAndUnknownActionsAreInvalid() throws Exception {
        // Without permission, both location actions answer just like the unknown action.
        assertEquals(Arrays.asList("c1 INVALID_ACTION \"Invalid action\"", "c2 INVALID_ACTION \"Invalid action\"",
                        "c3 INVALID_ACTION \"Invalid action\""),
                host.run("exec getLocation [0, 100, 0]", "exec getLastKnownLocation [60000, 0]", "exec watchPosition []"));
    }

    @Test
    public void destroyedPluginNoLongerAnswers() throws Exception {
        grantLocation();
        // The result of this call is not checked; it only makes the first host report a 90000 ms
        // old fix.
        host.run("fix 38.7 -9.1 90000", "exec getLastKnownLocation [60000, 0]");
        host.pluginManager.onDestroy();

        // The new host restarts its ids at c1 and reaches the same application's LocationManager,
        // so the old fix is still its last known one and is within the 120000 ms maximum age.
        host = new HostExample();
        assertEquals(38.7, location("c1", host.run("exec getLastKnownLocation [120000, 0]")).getDouble("latitude"), 0);
    }
}
