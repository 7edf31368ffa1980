/*
 * Activity that collects a feedback message and hands it to a mail app through a mailto: intent.
 * Mode 2 from the intent extra darkens the background. An empty message shows a toast and nothing
 * is sent. When no mail app exists, the screen stays open with the text kept.
 */
package net.fenvaro.android.xmlparser.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.fenvaro.promotionsdk.R;

/**
 * Feedback: the user writes a message, Send hands it to the mail app. Mode 2 is the dark look,
 * 1 the light one.
 */
public class FeedbackActivity extends AppCompatActivity {
    public static final String EXTRA_MODE = "mode";

    public static void intentToFeedback(Activity activity, int mode) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class).putExtra(EXTRA_MODE, mode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // A missing extra defaults to 1, and only exactly 2 changes the background.
        if (getIntent().getIntExtra(EXTRA_MODE, 1) == 2) {
            findViewById(R.id.layout_feedback_root).setBackgroundColor(0xFF202124);
        }
        EditText message = findViewById(R.id.et_feedback);
        findViewById(R.id.iv_feedback_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_feedback_send).setOnClickListener(v -> {
            // Trimming makes a message of only spaces count as empty.
            String text = message.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                Toast.makeText(this, R.string.fenvaro_feedback_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // ACTION_SENDTO with a bare mailto: URI limits handlers to mail apps and sets no
            // recipient; the subject is the title string, " - " and the package name.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.fenvaro_feedback_title) + " - " + getPackageName())
                    .putExtra(Intent.EXTRA_TEXT, text);
            try {
                startActivity(intent);
                // finish runs only after startActivity succeeded, so the message survives when no
                // mail app is found.
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.fenvaro_feedback_no_mail, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
