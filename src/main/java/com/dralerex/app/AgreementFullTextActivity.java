/*
 * Shows one of two agreement texts full-screen: the int extra "type" picks the privacy policy
 * title and text when it equals 2, and the user agreement for 1, any other value or a missing
 * extra; the back view closes the activity.
 */
package com.dralerex.app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 协议全文页。
 *
 * extra "type"：1 = 《用户协议》，2 = 《隐私政策》（由 PrivacyGateDialogFragment 传入）。
 */
public class AgreementFullTextActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_agreement_full_text);
    boolean privacyPolicy = getIntent().getIntExtra("type", 1) == 2;
    TextView title = findViewById(R.id.full_text_title);
    TextView body = findViewById(R.id.full_text_body);
    title.setText(privacyPolicy ? R.string.privacy_policy_title : R.string.user_agreement_title);
    body.setText(privacyPolicy ? R.string.privacy_policy_text : R.string.user_agreement_text);
    findViewById(R.id.full_text_back).setOnClickListener(v -> finish());
  }
}
