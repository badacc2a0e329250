/*
 * Stand-in for the WeChat app (package com.tencent.mm), which is a host and sign-in service and is
 * not rebuilt; it lets the app's WeChat code run under Robolectric. install() makes the package
 * installed with the certificate that the WeChat open SDK checks. answerLogin() takes the auth
 * request that the SDK started in WeChat and answers it as WeChat does: it starts the requesting
 * app's <package>.wxapi.WXEntryActivity with the SDK's response extras, for the errCode that the
 * caller picks.
 */
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public final class WechatApp {

    public static final String PACKAGE = "com.tencent.mm";

    private WechatApp() {
    }

    public static void install() throws ReflectiveOperationException {
        // The certificate that the SDK compares the installed WeChat's signature with.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = PACKAGE;
        wechat.signatures = new Signature[] {new Signature((String) certificate.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** Answers the last request that an app started in WeChat with a SendAuth.Resp. */
    public static Activity answerLogin(int errCode, String code) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent request = shadowOf(app).getNextStartedActivity();
        if (request == null || !PACKAGE.equals(request.getComponent().getPackageName())) {
            throw new IllegalStateException("no request was sent to WeChat");
        }
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = req.state;
        Bundle extras = new Bundle();
        resp.toBundle(extras);

        // The request's content names the app's id (weixin://sendreq?appid=...); the answer echoes it.
        String content = request.getStringExtra("_mmessage_content").replace("sendreq", "sendresp");
        String appPackage = request.getStringExtra("_mmessage_appPackage");
        Intent answer = new Intent()
            .setClassName(appPackage, appPackage + ".wxapi.WXEntryActivity")
            .putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_appPackage", PACKAGE)
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
            .putExtra("_mmessage_checksum", b.a(content, Build.SDK_INT, PACKAGE))
            .putExtra("_wxapi_command_type", req.getType());
        Class<? extends Activity> entry = Class.forName(answer.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(entry, answer).setup().get();
    }
}
