/*
 * Shows a consent dialog that must be answered before the app can be used. onCreateView inflates
 * the layout, turns the two bracketed titles in the intro text into links that open
 * AgreementFullTextActivity, and wires the agree and disagree buttons. onStart then sizes and dims
 * the window and installs a back-key listener. Agreeing hands control to the hosting
 * PrivacyGateActivity through agreeAndEnter. Disagreeing or pressing back closes every activity in
 * the task with finishAffinity.
 */
package com.dralerex.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

/**
 * 隐私协议阻断 Dialog。
 * 不可取消；返回键或点击"不同意"时退出 App。
 */
public class PrivacyGateDialogFragment extends DialogFragment {

    /**
     * Each link constant must occur verbatim inside INTRO_TEXT, because attachLinkSpan finds its
     * character range by searching for it.
     */
    private static final String INTRO_TEXT = "欢迎使用留个念！在使用前，请阅读并同意《用户协议》与《隐私政策》。";
    private static final String LINK_USER_AGREEMENT = "《用户协议》";
    private static final String LINK_PRIVACY_POLICY = "《隐私政策》";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 不可取消（点击空白处不关闭）
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_gate, container, false);
        bindIntroLinks(view);
        bindButtons(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the dialog has no window, the method returns early, and the back-key listener below
        // is not installed either.
        Window window = requireDialog().getWindow();
        if (window == null) {
            return;
        }
        // The width leaves a 24dp margin on each side, for example 1080 - 144 = 936px at density
        // 3.0. The height wraps the content. The transparent background means only the inflated
        // layout draws a background.
        int widthPx = getResources().getDisplayMetrics().widthPixels - dp(48);
        window.setLayout(widthPx, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.6f);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 返回键/手势：直接退出 App
        requireDialog().setOnKeyListener((dialog, keyCode, event) -> {
            // Only key-up triggers the exit, so one press finishes the task once, and returning
            // true consumes it. Other keys return false, but they cannot dismiss the dialog
            // because it is non-cancelable.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // finishAffinity 关闭整个任务栈
                requireActivity().finishAffinity();
                return true;
            }
            return false;
        });
    }

    private void bindIntroLinks(View root) {
        TextView intro = root.findViewById(R.id.gate_intro);
        SpannableString text = new SpannableString(INTRO_TEXT);
        // Type 1 is the user agreement and type 2 the privacy policy; the number travels as the
        // "type" extra to AgreementFullTextActivity.
        attachLinkSpan(text, LINK_USER_AGREEMENT, () -> openFullText(1));
        attachLinkSpan(text, LINK_PRIVACY_POLICY, () -> openFullText(2));
        intro.setText(text);
        // Without LinkMovementMethod, taps on the text would not reach the ClickableSpans.
        intro.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void attachLinkSpan(SpannableString text, String linkText, Runnable action) {
        // indexOf gives the first occurrence, so only that instance of the title becomes a link.
        int start = text.toString().indexOf(linkText);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                action.run();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // requireContext runs at draw time, so the fragment must be attached whenever the
                // text is drawn.
                ds.setColor(ContextCompat.getColor(requireContext(), R.color.brass_300));
                ds.setUnderlineText(true);
            }
        };
        text.setSpan(span, start, start + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void openFullText(int type) {
        Intent intent = new Intent(requireActivity(), AgreementFullTextActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void bindButtons(View root) {
        root.findViewById(R.id.gate_btn_agree).setOnClickListener(v -> {
            // The cast requires the host to be PrivacyGateActivity; any other host throws
            // ClassCastException.
            PrivacyGateActivity gate = (PrivacyGateActivity) requireActivity();
            gate.agreeAndEnter();
        });
        root.findViewById(R.id.gate_btn_disagree).setOnClickListener(v -> {
            // 不同意：退出 App
            requireActivity().finishAffinity();
        });
    }

    private int dp(int dpValue) {
        // The result is truncated to an int, for example 48dp at density 2.75 gives 132px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }
}
