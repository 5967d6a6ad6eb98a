/*
 * Checks the Iranytu compass plugin against Robolectric's shadow SensorManager. Tests add fake
 * sensors, call start, stop and addListener through Page, then inspect which listener is
 * registered, or feed rotation events and read back the heading sent to JS. They cover the choice
 * of sensor, throttling, and the activity's pause and resume.
 */
package com.lanbenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class IranytuPluginTest {
    private final Page page = new Page();
    /**
     * The shadow of the activity's own SensorManager, so sensors added here are the ones the
     * plugin finds and registers with.
     */
    private final ShadowSensorManager sensors = shadowOf(page.app.get().getSystemService(SensorManager.class));
    /**
     * The plugin object itself, because hasListener looks for this exact listener instance.
     */
    private final IranytuPlugin plugin = (IranytuPlugin) page.bridge.getPlugin("Iranytu").getInstance();

    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Without addSensor the manager reports no sensor of that type.
        sensors.addSensor(sensor);
        return sensor;
    }

    @Test
    public void startRegistersTheRotationVectorOnceAndResolves() throws Exception {
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        sensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        assertTrue(page.call("Iranytu", "start", "{}").getBoolean("success"));
        assertTrue(page.call("Iranytu", "start", "{}").getBoolean("success"));
        // Two starts still leave a single registration, and it is on the rotation vector although
        // the geomagnetic one exists too.
        assertEquals(1, sensors.getListeners().size());
        assertTrue(sensors.hasListener(plugin, rotation));
    }

    @Test
    public void startRejectsNoSensorWithoutOneAndFallsBackToTheGeomagneticRotationVector() throws Exception {
        JSONObject answer = page.call("Iranytu", "start", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("no_sensor", answer.getJSONObject("error").getString("code"));

        Sensor geomagnetic = sensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        assertTrue(page.call("Iranytu", "start", "{}").getBoolean("success"));
        assertTrue(sensors.hasListener(plugin, geomagnetic));
    }

    @Test
    public void sensorEventsReachJsAsHeadingsAtMost30Times() throws Exception {
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        // Registered before start so heading events have a JS callback to reach.
        page.call("Iranytu", "addListener", "{\"eventName\":\"heading\"}");
        page.call("Iranytu", "start", "{}");

        turn(rotation, 90); // azimuth -90
        turn(rotation, -90); // within 33 ms of the last one: dropped
        // The second event was dropped, so the last JS answer is still the first one: azimuth -90
        // plus 360 gives 270.
        assertEquals(270.0, heading(), 1e-3);
        // After this 33 ms gap the next event is let through.
        Thread.sleep(33);
        turn(rotation, -90); // azimuth 90
        assertEquals(90.0, heading(), 1e-3);
    }

    @Test
    public void stopAndPauseUnregisterAndResumeRegistersOnlyWhileStarted() throws Exception {
        sensor(Sensor.TYPE_ROTATION_VECTOR);
        page.call("Iranytu", "start", "{}");
        page.app.pause();
        assertTrue(sensors.getListeners().isEmpty());
        page.app.resume();
        assertEquals(1, sensors.getListeners().size());

        assertTrue(page.call("Iranytu", "stop", "{}").getBoolean("success"));
        assertTrue(sensors.getListeners().isEmpty());
        // Both callbacks run, but a stopped plugin registers nothing on resume.
        page.app.pause().resume();
        assertTrue(sensors.getListeners().isEmpty());
    }

    /** A rotation of the phone about the z axis, counterclockwise seen from above. */
    private void turn(Sensor rotation, double degrees) {
        // A turn by θ about z is the unit quaternion (0, 0, sin θ/2, cos θ/2); for 90 degrees both
        // nonzero values are about 0.7071.
        double half = Math.toRadians(degrees) / 2;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
    }

    private double heading() throws Exception {
        JSONObject event = page.answer();
        // Heading events come back on the callback id of the addListener call, not of start.
        assertEquals("addListener", event.getString("methodName"));
        return event.getJSONObject("data").getDouble("heading");
    }
}
