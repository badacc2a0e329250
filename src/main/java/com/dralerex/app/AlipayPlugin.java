/*
 * Exposes a pay method to the web layer that runs an Alipay SDK PayTask on its own background
 * thread and resolves the call with the SDK's resultStatus, or rejects it on empty input or on an
 * exception.
 */
package com.dralerex.app;

import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "AlipayPay")
public class AlipayPlugin extends Plugin {

    private static final String TAG = "AlipayPlugin";

    @PluginMethod
    public void pay(PluginCall call) {
        String orderStr = call.getString("orderStr", "");
        // A missing orderStr falls back to the empty default, so both absent and blank values are
        // rejected before any thread starts.
        if (orderStr.isEmpty()) {
            call.reject("orderStr is empty");
            return;
        }

        // payV2 returns only after the payment flow ends, so it runs on a separate named thread
        // and the call is settled from there.
        new Thread(() -> {
            try {
                PayTask payTask = new PayTask(getActivity());
                // 第二个参数 true：支付过程中显示加载界面
                Map<String, String> resultMap = payTask.payV2(orderStr, true);
                String resultStatus = resultMap.get("resultStatus");
                Log.i(TAG, "alipay resultStatus=" + resultStatus);

                JSObject ret = new JSObject();
                // A null resultStatus becomes "-1", so the resolved object always carries a
                // resultCode string.
                ret.put("resultCode", resultStatus == null ? "-1" : resultStatus);
                call.resolve(ret);
            } catch (Exception e) {
                Log.e(TAG, "alipay payV2 failed", e);
                call.reject("alipay pay failed: " + e.getMessage());
            }
        }, "alipay-pay").start();
    }
}
