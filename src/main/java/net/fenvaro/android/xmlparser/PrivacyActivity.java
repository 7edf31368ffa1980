package net.fenvaro.android.xmlparser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.fenvaro.promotionsdk.R;

/**
 * The privacy policy. Opened for a result (from the launch screen) it has an Accept button that
 * answers "accept" = true; opened plainly it only shows the text.
 */
public class PrivacyActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 272;
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_LIGHT_STATUS_BAR = "light_status_bar";
    public static final String EXTRA_FOR_RESULT = "for_result";

    public static void startActivityForResult(Activity activity, String url, boolean lightStatusBar) {
        activity.startActivityForResult(intent(activity, url, lightStatusBar).putExtra(EXTRA_FOR_RESULT, true), REQUEST_CODE);
    }

    public static void startActivity(Activity activity, String url, boolean lightStatusBar) {
        activity.startActivity(intent(activity, url, lightStatusBar));
    }

    private static Intent intent(Activity activity, String url, boolean lightStatusBar) {
        return new Intent(activity, PrivacyActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_LIGHT_STATUS_BAR, lightStatusBar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        TextView content = findViewById(R.id.tv_privacy_content);
        String url = getIntent().getStringExtra(EXTRA_URL);
        content.setText(url != null ? url : getString(R.string.fenvaro_privacy_policy_content));
        Button accept = findViewById(R.id.btn_accept);
        if (getIntent().getBooleanExtra(EXTRA_FOR_RESULT, false)) {
            accept.setVisibility(View.VISIBLE);
            accept.setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent().putExtra("accept", true));
                finish();
            });
        } else {
            accept.setVisibility(View.GONE);
        }
        findViewById(R.id.iv_privacy_back).setOnClickListener(v -> finish());
    }
}
