package com.lanbenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.lanbenix.stubs.DeviceCredentials;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity and talks to its bridge the way the page's JS does. */
final class Page {
    {
        DeviceCredentials.reset();
    }

    final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    final Bridge bridge = app.get().getBridge();
    private int calls = 0;

    /** Sends a call as native-bridge.js does, lets it run and returns the last answer JS got. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer();
    }

    /** Runs the plugin thread and then the main thread, and returns the last answer JS got, if any. */
    JSONObject answer() throws Exception {
        HandlerThread plugins = ReflectionHelpers.getField(bridge, "handlerThread");
        shadowOf(plugins.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
