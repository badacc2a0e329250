/*
 * Exposes WeChat SDK features to the web layer as the Capacitor plugin "WechatAuth": an
 * availability check, OAuth login and opening a customer-service chat. load registers the app with
 * the SDK and stores the instance in a static field, so code elsewhere can forward WeChat result
 * intents to handleWechatIntent. launchLogin keeps at most one pending PluginCall and arms a
 * 60-second main-thread timeout. Whichever of onAuthResp or onLoginTimeout runs first takes and
 * clears the pending call, so each login call is settled once. A missing WeChat app or a user
 * cancellation resolves with a flag instead of rejecting.
 */
package com.dralerex.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatAuth")
public class WechatAuthPlugin extends Plugin {
    private static final String TAG = "WechatAuthPlugin";
    private static final long LOGIN_TIMEOUT_MS = 60_000;
    /**
     * Set in load and never cleared, so it is null until the plugin loads and then holds the most
     * recently loaded instance.
     */
    private static WechatAuthPlugin instance;

    private IWXAPI wxApi;
    /**
     * Non-null exactly while a login is outstanding. It makes concurrent launchLogin calls reject,
     * and it is cleared by either the timeout or the response.
     */
    private PluginCall pendingLoginCall;
    private Handler timeoutHandler;

    @Override
    public void load() {
        super.load();
        instance = this;
        // With no app id, wxApi stays null, and every method treats that as not configured.
        // isAvailable reports false, launchLogin and launchKfChat reject, and handleWechatIntent
        // does nothing.
        if (TextUtils.isEmpty(BuildConfig.WECHAT_APP_ID)) {
            Log.w(TAG, "WECHAT_APP_ID not configured (wechat.properties missing), WechatAuth unavailable");
            return;
        }
        wxApi = WXAPIFactory.createWXAPI(getContext(), BuildConfig.WECHAT_APP_ID, true);
        wxApi.registerApp(BuildConfig.WECHAT_APP_ID);
    }

    public static WechatAuthPlugin getInstance() {
        return instance;
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        // Reports true only when the API is configured and WeChat is installed.
        result.put("available", wxApi != null && wxApi.isWXAppInstalled());
        call.resolve(result);
    }

    @PluginMethod
    public void launchLogin(PluginCall call) {
        if (wxApi == null) {
            call.reject("wechat not configured");
            return;
        }
        if (!wxApi.isWXAppInstalled()) {
            // A missing WeChat app is reported as a cancellation, so the caller handles it the
            // same way as a user backing out.
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        if (pendingLoginCall != null) {
            call.reject("wechat login already in progress");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is "liunian_" plus the current milliseconds. On success it comes back in the
        // response and is passed to the caller alongside the code.
        req.state = "liunian_" + System.currentTimeMillis();
        boolean sent = wxApi.sendReq(req);
        if (!sent) {
            call.reject("failed to launch wechat auth");
            return;
        }
        // The call is stored only after sendReq succeeds, so a failed send leaves nothing pending
        // and the next attempt is allowed.
        pendingLoginCall = call;
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.postDelayed(this::onLoginTimeout, LOGIN_TIMEOUT_MS);
    }

    private void onLoginTimeout() {
        PluginCall call = pendingLoginCall;
        // Returns at once if a response has already settled the call.
        if (call == null) return;
        pendingLoginCall = null;
        timeoutHandler = null;
        Log.w(TAG, "wechat auth timeout (" + LOGIN_TIMEOUT_MS + "ms), resolve cancelled");
        call.resolve(new JSObject().put("cancelled", true));
    }

    @PluginMethod
    public void launchKfChat(PluginCall call) {
        String url = call.getString("url");
        if (wxApi == null) {
            call.reject("wechat not configured");
            return;
        }
        if (TextUtils.isEmpty(BuildConfig.WECOM_CORP_ID)) {
            call.reject("wecom corpId not configured (wechat.properties missing wecomCorpId)");
            return;
        }
        // A null or empty url, or any url without this exact https kfid prefix, is rejected before
        // the SDK is touched.
        if (TextUtils.isEmpty(url) || !url.startsWith("https://work.weixin.qq.com/kfid/")) {
            call.reject("invalid kf url");
            return;
        }
        // Unlike a login, a missing app here resolves with launched=false rather than with a
        // cancelled flag.
        if (!wxApi.isWXAppInstalled()) {
            JSObject fallback = new JSObject();
            fallback.put("launched", false);
            call.resolve(fallback);
            return;
        }
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = BuildConfig.WECOM_CORP_ID;
        req.url = url;
        boolean sent = wxApi.sendReq(req);
        if (!sent) {
            call.reject("failed to launch wechat kf chat");
            return;
        }
        // launched=true means only that sendReq accepted the request.
        JSObject result = new JSObject();
        result.put("launched", true);
        call.resolve(result);
    }

    public void handleWechatIntent(Intent intent) {
        if (wxApi == null) return;
        // Only SendAuth responses are acted on; incoming requests and other response types are
        // ignored.
        wxApi.handleIntent(intent, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                if (resp instanceof SendAuth.Resp) {
                    onAuthResp((SendAuth.Resp) resp);
                }
            }
        });
    }

    private void onAuthResp(SendAuth.Resp resp) {
        // removeCallbacksAndMessages(null) drops everything posted on this handler, which carries
        // only the login timeout.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        // The pending call is taken and cleared before resp is checked. A duplicate or late
        // response therefore finds nothing and is only logged.
        PluginCall call = pendingLoginCall;
        pendingLoginCall = null;
        if (call == null) {
            Log.w(TAG, "onAuthResp but no pending call (process restored?), ignored");
            return;
        }
        if (resp == null) {
            call.reject("wechat auth empty response");
            return;
        }
        // ERR_OK yields code and state, and ERR_USER_CANCEL resolves as cancelled. Any other code,
        // such as a denial, rejects with the numeric errCode in the message.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            JSObject result = new JSObject();
            result.put("code", resp.code);
            result.put("state", resp.state);
            call.resolve(result);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            call.resolve(new JSObject().put("cancelled", true));
        } else {
            call.reject("wechat auth failed, errCode=" + resp.errCode);
        }
    }
}
