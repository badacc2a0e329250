package com.dralerex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The web layer's side of Capacitor's bridge: posts the message that the JS side posts for a plugin
 * call and reads the answer that Capacitor sends back ({success, data}).
 */
class WebLayer extends MessageHandler {

    private final Bridge bridge;
    private final BlockingQueue<JSObject> answers = new LinkedBlockingQueue<>();
    private int callbackId;

    /** Starts MainActivity as the gate does; savedState null is a cold start. */
    static ActivityController<MainActivity> startMainActivity(Bundle savedState) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        return savedState == null ? main.setup() : main.setup(savedState);
    }

    WebLayer(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
        this.bridge = bridge;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        try {
            PluginResult result = errorResult == null ? successResult : errorResult;
            answers.add(new JSObject().put("success", errorResult == null).put("data", new JSObject(result.toString())));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls pluginId.methodName(options) and waits for its answer. */
    JSObject call(String pluginId, String methodName, JSObject options) throws InterruptedException {
        send(pluginId, methodName, options);
        return answer(20_000);
    }

    /** Posts the call and returns once the plugins' thread has run it. */
    void send(String pluginId, String methodName, JSObject options) throws InterruptedException {
        postMessage(new JSObject()
            .put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
            .toString());
        CountDownLatch ran = new CountDownLatch(1);
        bridge.execute(ran::countDown);
        ran.await(5, TimeUnit.SECONDS);
    }

    /** The next answer, or null when none comes within timeoutMillis; runs the main thread meanwhile. */
    JSObject answer(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            JSObject answer = answers.poll(20, TimeUnit.MILLISECONDS);
            if (answer != null) {
                return answer;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
