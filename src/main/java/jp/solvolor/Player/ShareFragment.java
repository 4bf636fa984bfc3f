/*
 * Shows a text editor for sharing a ShareInfo to Twitter or Facebook, chosen by a ShareType stored
 * as an index. newInstance packs both into the arguments. onCreate restores them from saved state;
 * otherwise onViewStateRestored reads them from the arguments and then sets the header, the
 * character limit and the default text. The editor is then locked and the buttons put in a
 * checking state. For a tweet with pendingPost false, a confirm dialog leads to post(), which
 * hands the text to the X app through an ACTION_SEND intent and pops the back stack. The
 * TextWatcher keeps the remaining-character counter and the post button in step with the text.
 */
package jp.solvolor.Player;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.location.ShareInfo;
import app.location.ShareType;
import textcount.CharCounter;

public class ShareFragment extends BaseFragment implements
        View.OnClickListener, TextWatcher {
    
    /**
     * Limit set in onViewStateRestored: 420 for Facebook, and 140 for TwitterTweet or any other
     * type; updateCharCount compares against it.
     */
    int maxLength;
    TextView titleView;
    TextView countView;
    Button postButton;
    Button checkButton;
    EditText editText;
    TextView infoView;

    ShareInfo shareInfo;
    ShareType shareType;
    View container;
    /**
     * When true, the check button and onViewStateRestored go to showTweetDialog rather than
     * calling post() or showing the share confirmation.
     */
    boolean pendingPost = false;
    
    /**
     * Its count replaces the length passed to updateCharCount, but only for the TwitterTweet type.
     */
    protected final CharCounter charCounter = new CharCounter();

    private static final String PARAM_SHA_INFO = "share_info";
    private static final String PARAM_SHA_TYPE = "share_type";

    /**
     * The type travels as its index and the info as a nested Bundle, the same keys and forms
     * onSaveInstanceState writes, so arguments and saved state are read the same way.
     */
    public static ShareFragment newInstance(ShareInfo info, ShareType type) {
        Bundle bundle = new Bundle();
        bundle.putBundle(PARAM_SHA_INFO, info.toBundle());
        bundle.putInt(PARAM_SHA_TYPE, type.getIndex());

        ShareFragment shareFragment = new ShareFragment();
        shareFragment.setArguments(bundle);

        return shareFragment;
    }

    private void showConfirmDialog() {
        // The dialog is built on the delegate's activity, so nothing is shown while there is none.
        if (delegate.getActivity() == null)
            return;

        AlertDialog dialog = new AlertDialog.Builder(delegate.getActivity())
                .setCancelable(true)
                .setMessage(getMessageResId())
                .setNegativeButton(StringIds.cancel,null)
                .setPositiveButton(StringIds.shareOk,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                post();
                            }
                        }).create();
        delegate.getActivity().showDialog(dialog);
    }

    /**
     * Works like showConfirmDialog but with the tweet message and OK label; in both dialogs the
     * positive button runs post().
     */
    void showTweetDialog() {
        if (delegate.getActivity() == null)
            return;

        AlertDialog dialog = new AlertDialog.Builder(delegate.getActivity())
                .setCancelable(true)
                .setMessage(StringIds.tweetConfirm)
                .setNegativeButton(StringIds.cancel,null)
                .setPositiveButton(StringIds.tweetOk,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                post();
                            }
                        }).create();
        delegate.getActivity().showDialog(dialog);
    }

    void onFacebookPost(){}

    /**
     * Facebook gets its own confirmation text; every other type, TwitterTweet included, gets the
     * Twitter message.
     */
    int getMessageResId() {
        switch (shareType) {
            case FacebookShare:
                return StringIds.facebookShareConfirm;
            default:
                return StringIds.twitterShareConfirm;
        }
    }

    /**
     * onViewStateRestored calls this after updateCharCount, so it overrides the post button state
     * that was just computed.
     */
    void setCheckingState() {
        postButton.setEnabled(false);
        checkButton.setEnabled(false);
        checkButton.setText("確認中…");
    }

    void post() {
        switch (shareType) {
            case FacebookShare:
                break;
            case TwitterTweet:
                // The composed text goes to the X app, as the player's Facebook share hands its
                // link to that app, and the page closes.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.putExtra(Intent.EXTRA_TEXT, editText.getText().toString());
                // Scans the activities that accept the intent and keeps the first one in the
                // Twitter app's package, so the intent goes straight there rather than through a
                // chooser.
                ComponentName app = null;
                for (ResolveInfo r : delegate.appContext.getPackageManager().queryIntentActivities(intent, 0)) {
                    if (r.activityInfo.packageName.equals("com.twitter.android")) {
                        app = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
                        break;
                    }
                }
                // When no matching activity exists, an error status goes through the delegate and
                // no activity is started.
                if (app == null) {
                    delegate.sendStatus(true, "Xアプリがインストールされていません");
                } else {
                    intent.setComponent(app);
                    delegate.getActivity().startActivity(intent);
                }
                delegate.getActivity().popBackStack(1);
                break;
        }
    }
    
    /**
     * Called by the post button. Facebook is routed to onFacebookPost; TwitterTweet and any other
     * type do nothing here, since tweets post through the check button path.
     */
    void handlePostAction() {
        switch (shareType) {
            case FacebookShare:
                onFacebookPost();
                break;
            case TwitterTweet:
            default:
                break;
        }
    }

    /**
     * The given count is used as is except for tweets, where it is recomputed from the whole edit
     * text by charCounter. Example: maxLength 140 and a count of 150 give remain -10, so the
     * counter turns red and posting is disabled; a count of 0 also disables the post button.
     */
    void updateCharCount(int count) {
        if (shareType == ShareType.TwitterTweet) {
            count = charCounter.count(editText.getText().toString());
        }

        int remain = maxLength - count;
        countView.setText(String.format("残り%s文字", remain));
        countView.setTextColor(remain >= 0 ? 0xff000000 : 0xffff0000);
        postButton.setEnabled(0 < count && remain >= 0);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after each edit, including the setText in onViewStateRestored, so the counter
        // follows every change to the text.
        updateCharCount(s.length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both buttons hide the keyboard first. Post defers to handlePostAction. Check posts at
        // once unless pendingPost calls for the tweet dialog.
        if (id == ViewIds.btnPost) {
            hideKeyboard(editText);
            handlePostAction();
        } else if (id == ViewIds.btnCheck) {
            hideKeyboard(editText);
            if (!pendingPost) {
                post();
            } else {
                showTweetDialog();
            }
        }
    }

    /* lifecycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 is passed when the key is absent, with TwitterTweet given as the fallback. On first
        // creation the fields stay unset here and are read from the arguments in
        // onViewStateRestored.
        if (savedInstanceState != null) {
            shareType = ShareType.fromOrdinal(
                    savedInstanceState.getInt(PARAM_SHA_TYPE, -1), ShareType.TwitterTweet);
            shareInfo = ShareInfo.fromBundle(savedInstanceState.getBundle(PARAM_SHA_INFO));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragmentShare, container, false);
    }

    @Override
    public void onPause() {
        hideKeyboard(editText);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each value is written only when it is set, so a null field leaves its key out of the
        // saved state.
        if (shareType != null) {
            outState.putInt(PARAM_SHA_TYPE, shareType.getIndex());
        }
        if (shareInfo != null) {
            outState.putBundle(PARAM_SHA_INFO, shareInfo.toBundle());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up here because onViewStateRestored runs after this and fills them.
        // Adding the text listener now means the default text set there already updates the
        // counter.
        container = view.findViewById(ViewIds.headerBar);
        titleView = (TextView) view.findViewById(ViewIds.txtTitle);
        countView = (TextView) view.findViewById(ViewIds.txtCount);
        postButton = (Button) view.findViewById(ViewIds.btnPost);
        checkButton = (Button) view.findViewById(ViewIds.btnCheck);
        editText = (EditText) view.findViewById(ViewIds.editShareText);
        infoView = (TextView) view.findViewById(ViewIds.txtShareInfo);
        checkButton.setOnClickListener(this);
        postButton.setOnClickListener(this);
        editText.addTextChangedListener(this);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Arguments are read only when there is no saved state; otherwise onCreate has already
        // restored both fields.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            shareType = ShareType.fromOrdinal(
                    args.getInt(PARAM_SHA_TYPE, -1), 
                    ShareType.TwitterTweet);
            shareInfo = ShareInfo.fromBundle(args.getBundle(PARAM_SHA_INFO));
        }

        String defaultText="";

        infoView.setVisibility(View.GONE);
        switch (shareType) {
            // Facebook's info view appears only when a url is present, showing the text, then the
            // url, a blank line and the caption.
            case FacebookShare:
                maxLength = 420;
                container.setBackgroundColor(0xff3B5998); // Facebook background color
                titleView.setText("Facebookにシェア");
                postButton.setText("投稿");
                if (!TextUtils.isEmpty(shareInfo.url)) {
                    infoView.setVisibility(View.VISIBLE);
                    infoView.setText(shareInfo.text + "\n"
                            + shareInfo.url + "\n\n"
                            + shareInfo.linkCaption);
                }
                break;

            case TwitterTweet:
            default:
                maxLength = 140;
                container.setBackgroundColor(0xff00b0ed); // Twitter background color
                titleView.setText("Twitterにシェア");
                postButton.setText("投稿");
                // Without a url the text is the title and hashtag on two lines; with a url it is
                // title, url and hashtag joined by spaces. The hashtag defaults to "#solvolor" when
                // absent.
                if (shareInfo.url == null) {
                    defaultText = String.format("%s\n%s",
                            shareInfo.text,
                            (shareInfo.hashtag != null) ? shareInfo.hashtag : "#solvolor");
                } else {
                    // Example: text "Song", url "u" and no hashtag give "Song u #solvolor".
                    defaultText = String.format("%s %s %s",
                            shareInfo.text,
                            shareInfo.url,
                            (shareInfo.hashtag != null) ? shareInfo.hashtag : "#solvolor");
                }
                break;
        }

        // The default fills only an empty editor, so text already restored into the view is kept.
        if (editText.getText().length() == 0) {
            editText.setText(defaultText);
        }

        updateCharCount(editText.getText().length());
        // After this, Facebook stays in the checking state, and a tweet with pendingPost false
        // moves on through the confirmation dialog.
        editText.setEnabled(false);
        setCheckingState();
        switch (shareType) {
            case FacebookShare:
                break;
            case TwitterTweet:
                if (!pendingPost) {
                    showConfirmDialog();
                }
                break;
        }
    }
    
    @Override
    public boolean isAbnormalStateIgnored() {
        hideKeyboard(editText);
        return super.isAbnormalStateIgnored();
    }
}
