package jp.co.evvetro.ppsdk.core.user_information_disclosure.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.evvetro.ppsdk.core.user_information_disclosure.DisclosureLauncher;
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.DisclosureInfo;

import kotlin.jvm.functions.Function0;

/**
 * Shows the disclosure title and text that DisclosureLauncher hands over under
 * "INTENT_KEY_DATA_ENTITY", with a button that closes the screen.
 */
public class PP3CUserInformationDisclosureDialogActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final DisclosureInfo info = (DisclosureInfo) getIntent().getSerializableExtra("INTENT_KEY_DATA_ENTITY");
        final int pad = (int) (16 * getResources().getDisplayMetrics().density);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        final TextView title = new TextView(this);
        title.setTextSize(18);
        title.setText(info == null ? null : info.title);
        root.addView(title);

        final TextView message = new TextView(this);
        message.setPadding(0, pad, 0, pad);
        message.setText(info == null ? null : info.message);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(message);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        final Button close = new Button(this);
        close.setText("閉じる");
        close.setOnClickListener(v -> finish());
        root.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * Every way out (the button, back, a touch outside) ends here: the screen closes without an
     * animation, as it opened, and the callback given to showUserInformationDisclosure runs once.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
        final Function0 callback = DisclosureLauncher.pendingCallback;
        DisclosureLauncher.pendingCallback = null;
        if (callback != null) {
            callback.invoke();
        }
    }
}
