/*
 * Robolectric tests of the consent gate that the manifest names as launcher: launch() starts
 * whatever activity the launch intent resolves to, gateDialog() finds its dialog fragment by tag,
 * and links() reads the clickable spans of the dialog's intro text. The tests check that the
 * dialog is showing and not cancelable, and that agreeing stores privacy_agreed in the
 * "privacy_gate" preferences and starts MainActivity. They check that later launches then skip the
 * dialog, that disagreeing or pressing back finishes the gate without storing consent, and that
 * each link opens AgreementFullTextActivity with type 1 or 2.
 */
package com.dralerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the activity that the manifest names as the launcher, as the home screen does. */
    private Activity launch() throws Exception {
        // Resolving the launcher through the package manager ties the test to the manifest's
        // entry; setup() takes the activity through create, start and resume.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    private DialogFragment gateDialog(Activity gate) {
        // The cast requires the launcher to be PrivacyGateActivity; the result is null when no
        // dialog was added, as happens after consent.
        return (DialogFragment) ((PrivacyGateActivity) gate).getSupportFragmentManager()
            .findFragmentByTag("privacy_gate_dialog");
    }

    private ClickableSpan[] links(DialogFragment dialog) {
        TextView intro = dialog.requireDialog().findViewById(R.id.gate_intro);
        Spanned text = (Spanned) intro.getText();
        // Prints the launched activity, the intro text and both button labels to the test output;
        // it asserts nothing.
        System.out.println("Launched " + dialog.requireActivity().getClass().getSimpleName() + ": " + text
            + " [" + ((TextView) dialog.requireDialog().findViewById(R.id.gate_btn_agree)).getText()
            + "] [" + ((TextView) dialog.requireDialog().findViewById(R.id.gate_btn_disagree)).getText() + "]");
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void launcherShowsNonCancelableConsentDialogWithTwoLinks() throws Exception {
        DialogFragment dialog = gateDialog(launch());
        assertTrue(dialog.requireDialog().isShowing());
        assertFalse(dialog.isCancelable());
        ClickableSpan[] links = links(dialog);
        // Exactly two spans are expected, and the first span's draw state must set the brass_300
        // color on the paint.
        assertEquals(2, links.length);
        TextPaint paint = new TextPaint();
        links[0].updateDrawState(paint);
        assertEquals(ContextCompat.getColor(context, R.color.brass_300), paint.getColor());
    }

    @Test
    public void agreeStoresFlagAndEntersMainActivityThenLaterLaunchSkipsDialog() throws Exception {
        Activity gate = launch();
        // One click on agree must both store the flag and start MainActivity, after which the gate
        // finishes itself.
        gateDialog(gate).requireDialog().findViewById(R.id.gate_btn_agree).performClick();
        assertTrue(context.getSharedPreferences("privacy_gate", Context.MODE_PRIVATE)
            .getBoolean("privacy_agreed", false));
        assertEquals(MainActivity.class.getName(),
            shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());

        // With the flag stored, a second launch adds no dialog and forwards straight to
        // MainActivity, finishing again.
        Activity later = launch();
        assertNull(gateDialog(later));
        assertEquals(MainActivity.class.getName(),
            shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void disagreeOrBackEndsTheApp() throws Exception {
        Activity byButton = launch();
        gateDialog(byButton).requireDialog().findViewById(R.id.gate_btn_disagree).performClick();
        assertTrue(byButton.isFinishing());

        Activity byDialogBack = launch();
        // A back key-up delivered to the dialog itself also finishes the gate, even though the
        // dialog is not cancelable.
        gateDialog(byDialogBack).requireDialog()
            .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(byDialogBack.isFinishing());

        Activity byActivityBack = launch();
        byActivityBack.onBackPressed();
        assertTrue(byActivityBack.isFinishing());
        // None of the three refusals stored consent.
        assertFalse(context.getSharedPreferences("privacy_gate", Context.MODE_PRIVATE)
            .getBoolean("privacy_agreed", false));
    }

    @Test
    public void eachLinkOpensItsAgreementFullText() throws Exception {
        int[][] expected = {
            {R.string.user_agreement_title, R.string.user_agreement_text},
            {R.string.privacy_policy_title, R.string.privacy_policy_text},
        };
        Activity gate = launch();
        ClickableSpan[] links = links(gateDialog(gate));
        // Span i must start AgreementFullTextActivity with type i + 1, so the first link is the
        // user agreement and the second the privacy policy; each opened page is then built and
        // checked against the expected title and text.
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(gate.getWindow().getDecorView());
            Intent opened = shadowOf(gate).getNextStartedActivity();
            assertEquals(AgreementFullTextActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(i + 1, opened.getIntExtra("type", 0));

            Activity fullText = Robolectric.buildActivity(AgreementFullTextActivity.class, opened).setup().get();
            assertEquals(context.getString(expected[i][0]),
                ((TextView) fullText.findViewById(R.id.full_text_title)).getText().toString());
            assertEquals(context.getString(expected[i][1]),
                ((TextView) fullText.findViewById(R.id.full_text_body)).getText().toString());
            fullText.findViewById(R.id.full_text_back).performClick();
            assertTrue(fullText.isFinishing());
        }
    }
}
