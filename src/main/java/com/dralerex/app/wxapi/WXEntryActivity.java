/*
 * Receives WeChat's callback Intents, both when the activity is first created and when a running
 * instance gets a new Intent, hands each one to the WechatAuthPlugin instance when one exists, and
 * then finishes whether or not a plugin took it.
 */
package com.dralerex.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dralerex.app.WechatAuthPlugin;

/**
 * 微信回调入口（包名.wxapi.WXEntryActivity）：把微信返回的 Intent 交给 WechatAuthPlugin 后关闭。
 */
public class WXEntryActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleWechatIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleWechatIntent(intent);
  }

  private void handleWechatIntent(Intent intent) {
    WechatAuthPlugin plugin = WechatAuthPlugin.getInstance();
    if (plugin != null) {
      plugin.handleWechatIntent(intent);
    }
    finish();
  }
}
