/*
 * Robolectric tests of the WechatAuth plugin through WebLayer. WechatApp.install() makes WeChat
 * appear installed, and WechatApp.answerLogin() replies to a login request through
 * WXEntryActivity. Without WeChat, availability is false, login resolves as cancelled and the chat
 * does not launch. With WeChat, the customer-service chat launches only for a URL of the KF_URL
 * form, and a login stays pending, rejecting a second request, until WeChat answers or 60 seconds
 * of main-looper time pass.
 */
package com.dralerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.tencent.mm.WechatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WechatAuthTest {

    private static final String KF_URL = "https://work.weixin.qq.com/kfid/kfc0123456789abcdef";

    private static WebLayer startWebLayer() {
        return new WebLayer(WebLayer.startMainActivity(null).get().getBridge());
    }

    private static JSObject data(JSObject answer) {
        return answer.getJSObject("data");
    }

    @Test
    public void withoutWechatNothingLaunches() throws Exception {
        WebLayer web = startWebLayer();
        assertFalse(data(web.call("WechatAuth", "isAvailable", new JSObject())).getBool("available"));
        assertTrue(data(web.call("WechatAuth", "launchLogin", new JSObject())).getBool("cancelled"));
        assertFalse(data(web.call("WechatAuth", "launchKfChat", new JSObject().put("url", KF_URL))).getBool("launched"));
    }

    @Test
    public void withWechatCustomerServiceChatLaunchesOnlyForAWeComKfUrl() throws Exception {
        WechatApp.install();
        WebLayer web = startWebLayer();
        assertTrue(data(web.call("WechatAuth", "isAvailable", new JSObject())).getBool("available"));
        // A URL on another host is rejected with "invalid kf url", even though its path contains
        // /kfid/.
        JSObject outside = web.call("WechatAuth", "launchKfChat", new JSObject().put("url", "https://example.com/kfid/x"));
        assertEquals("invalid kf url", data(outside).getString("message"));
        assertTrue(data(web.call("WechatAuth", "launchKfChat", new JSObject().put("url", KF_URL))).getBool("launched"));
    }

    @Test
    public void loginWaitsForWechatsAnswerThroughWxEntryActivity() throws Exception {
        WechatApp.install();
        WebLayer web = startWebLayer();

        // send() returns once the call has run, without waiting for an answer; a 100 ms poll that
        // finds none shows the login is pending.
        web.send("WechatAuth", "launchLogin", new JSObject());
        assertNull(web.answer(100));
        JSObject second = web.call("WechatAuth", "launchLogin", new JSObject());
        assertEquals("wechat login already in progress", data(second).getString("message"));
        // answerLogin consumes the intent that the SDK started in WeChat and starts
        // WXEntryActivity with the response, which finishes at once; the pending call then
        // resolves with the code and a state beginning with liunian_.
        Activity entry = WechatApp.answerLogin(BaseResp.ErrCode.ERR_OK, "auth-code-1");
        assertTrue(entry.isFinishing());
        JSObject loggedIn = data(web.answer(5_000));
        assertEquals("auth-code-1", loggedIn.getString("code"));
        assertTrue(loggedIn.getString("state").startsWith("liunian_"));

        web.send("WechatAuth", "launchLogin", new JSObject());
        // A user cancel resolves as cancelled, while auth denied rejects with its errCode, -4, in
        // the message.
        WechatApp.answerLogin(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertTrue(data(web.answer(5_000)).getBool("cancelled"));

        web.send("WechatAuth", "launchLogin", new JSObject());
        WechatApp.answerLogin(BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        JSObject denied = web.answer(5_000);
        assertFalse(denied.getBool("success"));
        assertEquals("wechat auth failed, errCode=-4", data(denied).getString("message"));
    }

    @Test
    public void loginWithoutAnAnswerFor60SecondsIsCancelled() throws Exception {
        WechatApp.install();
        WebLayer web = startWebLayer();
        web.send("WechatAuth", "launchLogin", new JSObject());
        assertNull(web.answer(100));
        // Main-looper time is advanced by hand: after 59 s the call is still pending, and the 60th
        // second resolves it as cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(web.answer(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(data(web.answer(5_000)).getBool("cancelled"));
    }
}
