package jp.co.evvetro.ppsdk.core.user_information_disclosure.view;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * The same disclosure content as the dialog, as a sheet over the lower half of the screen.
 */
public class PP3CUserInformationDisclosureLowerHalfActivity extends PP3CUserInformationDisclosureDialogActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 2);
    }
}
