/*
 * Shows version and update details for the app. onViewCreated fills the app version and
 * last-updated labels once, while refreshTask fills versionView from channel 301's detail and
 * updatedView from the activity's policyText. The task runs 333 ms after each resume, and again
 * whenever the controller listener added in onViewStateRestored reports event 301. It stops early
 * unless the fragment is resumed and both the activity and the controller exist.
 */
package jp.solvolor.Player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.feed.StatusCodeNames;
import app.feed.TextFormatter;

public class AppInfoFragment extends BaseFragment {

  // === 엔트리 ===

  public static AppInfoFragment newInstance() {

    final Bundle args = new Bundle();

    final AppInfoFragment f = new AppInfoFragment();
    f.setArguments(args);
    return f;
  }


  /**
   * Returns the fixed date string. The placeholder is reached only if that string is empty.
   */
  public String getBuildDate() {

    try {
      final String date = "2025/10/15";

      if (!TextUtils.isEmpty(date)) {

        return date;
      }

    } catch (Exception e) {

      e.printStackTrace();
    }

    return "????/??/??";
  }

  TextView versionView;

  TextView buildDateView;

  TextView updatedView;

  TextView lastUpdatedView;

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
  }

  @Override
  public void onViewStateRestored(final Bundle savedInstanceState) {

    super.onViewStateRestored(savedInstanceState);

    if (this.delegate.getController() != null) {

      // Added here and removed in onDestroyView, so the listener is tied to one view lifetime.
      this.delegate.getController().addListener(this.updateListener);
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
      final ViewGroup container, final Bundle savedInstanceState) {

    final View f = inflater.inflate(LayoutIds.appInfo, container, false);

    return f;
  }

  @Override
  public void onViewCreated(final View f, final Bundle savedInstanceState) {

    super.onViewCreated(f, savedInstanceState);

    HeaderViews.bindHeader(this.delegate, f, true,
        "\u30a2\u30d7\u30ea\u60c5\u5831", 1);

    this.versionView = (TextView) f.findViewById(ViewIds.versionText);

    this.buildDateView = (TextView) f.findViewById(ViewIds.buildDateText);

    this.updatedView = (TextView) f.findViewById(ViewIds.updatedText);

    this.lastUpdatedView = (TextView) f.findViewById(ViewIds.lastUpdatedText);

    // buildDateView shows the formatted app version, while versionView is filled later by
    // refreshTask.
    this.buildDateView.setText(String.format(
        getString(StringIds.versionFormat),
        TextFormatter
            .getAppVersion(this.delegate.appContext)));

    this.lastUpdatedView.setText("Last updated: " + getBuildDate());
  }


  @Override
  public void onResume() {
    super.onResume();

    // A delayed refresh. The task checks isResumed itself in case the fragment pauses within the
    // delay.
    this.delegate.handler.postDelayed(this.refreshTask, 333);
  }

  @Override
  public void onDestroyView() {

    HeaderViews.clearClickListeners(getView());

    if (this.delegate.getController() != null) {

      this.delegate.getController().removeListener(this.updateListener);
    }

    super.onDestroyView();
  }

  // === 상태처리 ===

  final StatusCodeNames updateListener = new StatusCodeNames() {

    @Override
    public void onEvent(final int event) {

      switch (event) {
        // Only event 301 triggers a refresh, and the same number is the channel refreshTask reads.
        case 301:

          AppInfoFragment.this.delegate.handler.postDelayed(AppInfoFragment.this.refreshTask,
              333);

          break;

        default:
          break;
      }

    }

  };

  final Runnable refreshTask = new Runnable() {

    @Override
    public void run() {

      if (!isResumed()) {
        return;
      }

      if (AppInfoFragment.this.delegate.getActivity() == null) {
        return;
      }

      if (AppInfoFragment.this.delegate.getController() == null) {
        return;
      }

      final String adminAppUpdated = AppInfoFragment.this.delegate.getController()
          .getChannel(301)
          .getDetail();

      // A null detail keeps whatever versionView already shows.
      if (adminAppUpdated != null) {

        AppInfoFragment.this.versionView.setText(adminAppUpdated);
      }

      // A failure reading policyText is only printed, and the other labels stay as set.
      try {
        AppInfoFragment.this.updatedView
            .setText(AppInfoFragment.this.delegate.getActivity().policyText);
      } catch (final Throwable e) {
        e.printStackTrace();
      }
    }

  };
}
