/*
 * Streams the compass heading in degrees to the web layer as "heading" events, read from a
 * rotation-vector sensor. start finds the sensor lazily through keszit and registers the plugin as
 * listener; stop unregisters it. The fut flag records that JS asked for updates, so pause and
 * resume can detach and reattach the listener without touching it. Events are throttled to one per
 * KOZ_MS.
 */
package com.lanbenix.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Az iránytű irányát natívan méri (forgásvektor-érzékelővel), és "heading"
 * eseményként adja át a WebView-nak.
 */
@CapacitorPlugin(name = "Iranytu")
public class IranytuPlugin extends Plugin implements SensorEventListener {

    /**
     * Minimum gap between emitted events; readings that arrive sooner are dropped, not queued.
     */
    private static final long KOZ_MS = 33; // ~30 Hz

    private SensorManager sm;
    private Sensor erzekelo;
    private boolean fut = false;
    private long utolso = 0;
    /**
     * Reused buffers for the 3x3 rotation matrix and the azimuth/pitch/roll result, so no arrays
     * are allocated per event.
     */
    private final float[] matrix = new float[9];
    private final float[] tajolas = new float[3];

    /**
     * Returns true once a sensor is cached. It prefers the plain rotation vector and falls back to
     * the geomagnetic one; if neither exists, erzekelo stays null and the next start tries again.
     */
    private boolean keszit() {
        if (erzekelo != null) return true;
        sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return false;
        erzekelo = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (erzekelo == null) erzekelo = sm.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        return erzekelo != null;
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (!keszit()) { call.reject("Ezen a telefonon nincs iránytű-érzékelő.", "no_sensor"); return; }
        // Repeated start calls do not register the listener a second time.
        if (!fut) {
            sm.registerListener(this, erzekelo, SensorManager.SENSOR_DELAY_GAME);
            fut = true;
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (fut && sm != null) sm.unregisterListener(this);
        // fut is cleared even when nothing was registered, so calling stop again does no harm.
        fut = false;
        call.resolve();
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        long most = System.currentTimeMillis();
        // Example: events at 0, 20 and 40 ms emit at 0 and 40; the one at 20 ms is skipped because
        // 20 < 33.
        if (most - utolso < KOZ_MS) return;
        utolso = most;
        SensorManager.getRotationMatrixFromVector(matrix, e.values);
        SensorManager.getOrientation(matrix, tajolas);
        double fok = Math.toDegrees(tajolas[0]); // azimut, -180..180
        // Maps the azimuth into 0..360, e.g. -90 becomes 270.
        if (fok < 0) fok += 360.0;
        JSObject ki = new JSObject();
        ki.put("heading", fok);
        notifyListeners("heading", ki);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    protected void handleOnPause() {
        // fut stays true here, which is what lets handleOnResume register the listener again.
        if (fut && sm != null) sm.unregisterListener(this);
    }

    @Override
    protected void handleOnResume() {
        if (fut && sm != null && erzekelo != null) sm.registerListener(this, erzekelo, SensorManager.SENSOR_DELAY_GAME);
    }
}
