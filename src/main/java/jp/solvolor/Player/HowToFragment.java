/*
 * Shows a how-to screen with a full-width scaled image and five buttons. The buttons open other
 * fragments, open a URL, or download and parse a screen definition. The download reads its URL
 * list from the data store config, shows a cancellable spinner, and fetches and parses on an
 * AsyncTask. It then opens the "root" screen from the parsed map. onDestroyView releases the
 * bitmap loaded in onViewCreated and every listener set on the buttons.
 */
package jp.solvolor.Player;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.feed.Screen;
import app.meta.SolvolorMeta;
import java.io.File;
import jp.solvolor.LibUtil.HttpRequest;
import jp.solvolor.LibUtil.ThreadUtil;

public class HowToFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Owned by this fragment from onViewCreated until onDestroyView recycles it.
     */
    Bitmap howToBitmap;
    ImageView howToImage;

    public static HowToFragment newInstance() {
        Bundle args = new Bundle();
        HowToFragment f = new HowToFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.how_to, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeaderViews.bindHeader(delegate, view, true, "ラジコの楽しみ方", 1);
        howToImage = (ImageView) view.findViewById(R.id.MainImage);
        // The image is decoded scaled against the screen width in pixels.
        howToBitmap = ThreadUtil.loadScaledBitmap(getResources(), howToImage, R.drawable.howto_image,
                getResources().getDisplayMetrics().widthPixels);

        // Ids missing from the layout are skipped; onDestroyView walks the same array to detach
        // the listener.
        for (int id : howToButtonIds) {
            View v = view.findViewById(id);
            if (v != null) v.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        logEvent("fun");
    }

    public void onClick(View v) {
        if (delegate.getActivity() == null) return;
        int id = v.getId();
        // Ids that match none of the branches do nothing.
        if (id == R.id.HowTo_StartupTutorial) {
            delegate.getActivity().addFragment(V6FragmentStartGuide.newInstance(false), 1);
        } else if (id == R.id.HowTo_LiveInfo) {
            delegate.getActivity().addFragment(ImageInfoFragment.newInstance(), 1);
        } else if (id == R.id.HowTo_OpenEventPage) {
            downloadHowTo();
        } else if (id == R.id.HowTo_Share) {
            delegate.getActivity().addFragment(ImageLinkFragment.newInstance(), 1);
        } else if (id == R.id.HowTo_PremiumPlus) {
            delegate.getActivity().openUrl("http://player.example/rg/premium/");
        }
    }

    /**
     * Both listener setup and teardown use this array, so a new button needs an entry here and a
     * branch in onClick.
     */
    static final int[] howToButtonIds = {
            R.id.HowTo_StartupTutorial,
            R.id.HowTo_LiveInfo,
            R.id.HowTo_OpenEventPage,
            R.id.HowTo_Share,
            R.id.HowTo_PremiumPlus
    };

    private void downloadHowTo() {
        if (delegate.getActivity() == null) return;
        // The URL list comes from the data store key "solvolor_howto"; the cast fails if the stored
        // value is not a String array.
        final String[] urls = (String[]) delegate.getController().getDataStore().getConfig().get("solvolor_howto");

        // The dialog is created before the task so the task's callbacks can dismiss it.
        final ProgressDialog dialog = new ProgressDialog(delegate.getActivity());
        AsyncTask<Void, Void, Screen.ScreenMap> task = new AsyncTask<Void, Void, Screen.ScreenMap>() {
            // The request's cancel check is the task's own cancelled state, so task.cancel from
            // the dialog reaches the download.
            final HttpRequest httpRequest = new HttpRequest(30000, 10, "preroll", this::shouldCancel);

            boolean shouldCancel() {
                return isCancelled();
            }

            protected Screen.ScreenMap doInBackground(Void... params) {
                // Any Throwable from the download or the parse is printed and yields null, so
                // onPostExecute only dismisses the dialog.
                try {
                    File file = httpRequest.download(SolvolorMeta.cacheDirectory(delegate.appContext, "howto"), urls, null);
                    if(file != null) {
                        return Screen.parseScreenFile(file);
                    }
                } catch(Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }

            // A cancelled task runs onCancelled instead of onPostExecute, so the dialog must also
            // be dismissed here.
            protected void onCancelled() {
                dialog.dismiss();
            }

            protected void onPostExecute(Screen.ScreenMap result) {
                dialog.dismiss();
                // The parsed map is opened at the screen id "root", and only if an activity is
                // still attached.
                if(delegate.getActivity() != null && result != null) {
                    delegate.getActivity().openHowtoImages(result, "root");
                }
            }
        };

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage("読み込み中です…");
        // Cancelling the dialog cancels the task with interruption allowed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                task.cancel(true);
            }
        });
        // The dialog is shown before the task starts, so it is on screen for the whole download.
        delegate.showDialog(dialog);
        task.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        View v = getView();
        if (v != null) {
            HeaderViews.clearClickListeners(v);
            for (int id : howToButtonIds) {
                View btn = v.findViewById(id);
                if (btn != null) btn.setOnClickListener(null);
            }
        }
        // The image view drops the drawable before the bitmap is recycled, so it is not left
        // holding a recycled bitmap.
        if (howToImage != null) {
            howToImage.setImageDrawable(null);
            howToImage = null;
        }
        if (howToBitmap != null) {
            howToBitmap.recycle();
            howToBitmap = null;
        }
        super.onDestroyView();
    }
}
