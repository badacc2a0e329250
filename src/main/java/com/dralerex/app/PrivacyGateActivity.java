/*
 * Decides at launch whether to show the privacy dialog or go straight to MainActivity, based on a
 * boolean flag in SharedPreferences. agreeAndEnter sets that flag and leaves through the same path
 * as the already-agreed case, which starts MainActivity and finishes this activity so it is not
 * left underneath.
 */
package com.dralerex.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 隐私政策同意入口。
 *
 * 流程：
 *   未同意 → 弹出隐私弹窗；同意后写入标记并进入 MainActivity
 *   已同意 → 直接进入 MainActivity
 *   清除 SharedPreferences 后标记重置，再次弹窗
 */
public class PrivacyGateActivity extends AppCompatActivity {

  private static final String PREFS_NAME = "privacy_gate";
  private static final String KEY_AGREED = "privacy_agreed";
  private static final String TAG_GATE_DIALOG = "privacy_gate_dialog";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (hasAgreed()) {
      // 已同意：直接进入主界面并结束本 Activity
      enterApp();
      return;
    }
    // 未同意：弹窗已存在（如重建后恢复）则不重复弹出
    if (getSupportFragmentManager().findFragmentByTag(TAG_GATE_DIALOG) == null) {
      new PrivacyGateDialogFragment().show(getSupportFragmentManager(), TAG_GATE_DIALOG);
    }
  }

  private boolean hasAgreed() {
    return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
      .getBoolean(KEY_AGREED, false);
  }

  /** 记录同意标记并进入主界面。 */
  void agreeAndEnter() {
    getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
      .edit()
      .putBoolean(KEY_AGREED, true)
      .apply();
    enterApp();
  }

  private void enterApp() {
    startActivity(new Intent(this, MainActivity.class));
    finish();
  }

  /** 返回键关闭本任务中的全部 Activity。 */
  @Override
  public void onBackPressed() {
    // Leaving without agreeing closes this task's activities instead of returning to a screen
    // behind the gate.
    finishAffinity();
  }
}
