/*
 * Presents a menu page whose buttons open other pages, a web address or a how-to viewer, under an
 * illustration scaled to the screen width. Each id in btn_id_list found in the layout gets this
 * fragment as its click listener in onViewCreated and loses it in onDestroyView, where the bitmap
 * is also released. The how-to action downloads a file from configured URLs on an AsyncTask behind
 * a cancellable spinner, parses it, and opens the viewer only if parsing yields a map.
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

import java.io.File;

import jp.solvolor.LibClient.SolvolorHowto;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.UIUtil;
import jp.solvolor.Player.common.SolvolorMeta1;

////////////////////////////////////////////////////////////
public class V6FragmentEnjoy extends SolvolorFragmentBase implements  View.OnClickListener  {

    /////////////////////////////////////////////////////////////////

    public static V6FragmentEnjoy create(){
        Bundle args = new Bundle();
        V6FragmentEnjoy f = new V6FragmentEnjoy();
        f.setArguments(args);
        return f;
    }

    /////////////////////////////////////////////////////////////
    static final int btn_id_list[]={
            R.id.btnStartUpGuide,
            R.id.btnAboutSolvolor,
            R.id.btnGuide,
            R.id.btnTimeFree,
            R.id.btnAreaFree,
    };


    /////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped id; the page_push second argument is passed through unchanged.
        switch (v.getId()){
            case R.id.btnStartUpGuide:
                env.act().page_push( V6FragmentStartGuide.create(false), 1 );
                break;
            case R.id.btnAboutSolvolor:
                env.act().page_push( V6FragmentAboutSolvolor.create(), 1 );
                break;
            case R.id.btnGuide:
                openHowto();
                break;
            case R.id.btnTimeFree:
                env.act().page_push(V6FragmentAboutTimeFree1.create(), 1);
                break;
            case R.id.btnAreaFree:
                // Opens a fixed web address through the activity instead of pushing a page.
                env.act().open_browser("http://service.example/rg/premium/");
                break;

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        trackState("fun");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v6_frag_enjoy,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        V6Styler.updateHeaderClose(env, view,true,"ラジコの楽しみ方",1);

        ivImage = view.findViewById(R.id.ivImage);
        // Loaded at the display's pixel width and kept in b so onDestroyView can recycle it.
        b = UIUtil.loadMaxWidth(getResources(), ivImage, R.drawable.solvolor_fun_illust, getResources().getDisplayMetrics().widthPixels);

        for(int id : btn_id_list){
            View item = view.findViewById(id);
            // Ids missing from the layout are skipped instead of causing a NullPointerException.
            if(item==null) continue;
            item.setOnClickListener( this);
        }

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        //noinspection Duplicates
        View view = getView();
        // Listeners are cleared so the buttons stop pointing back at this fragment.
        if(view != null){
            V6Styler.disposeHeaderClose(view);
            for(int id : btn_id_list){
                View item = view.findViewById(id);
                if(item==null) continue;
                item.setOnClickListener( null );
            }
        }

        // The drawable is cleared before recycling below, so the ImageView is not left holding a
        // recycled bitmap.
        if(ivImage != null){
            ivImage.setImageDrawable(null);
            ivImage = null;
        }
        if(b != null){
            b.recycle();
            b = null;
        }
        super.onDestroyView();
    }

    /////////////////////////////////////////////////////////////
    ImageView ivImage;
    Bitmap b;

    /**
     * Reads the how-to source from the config entry, fetches and parses it off the main thread,
     * and shows a spinner until the task finishes or is cancelled.
     */
    private void openHowto(){
        // howtoデータを取得するURL
        final String[] url_xml = env.getSolvolor().getObnoTorResult().getConfig().get("solvolor_howto");

        // Created before the task so onCancelled and onPostExecute can both dismiss it.
        final ProgressDialog progress = new ProgressDialog(env.act());

        //noinspection deprecation
        final AsyncTask<Void,Void,SolvolorHowto.Map> task = new AsyncTask<Void, Void, SolvolorHowto.Map>() {
            // Passes _isCancelled to the client as a method reference so the client can query this
            // task's cancel flag.
            final HTTPClient client = new HTTPClient(30000, 10, "preroll", this::_isCancelled) ;

            boolean _isCancelled() {
                //noinspection deprecation
                return isCancelled();
            }

            // Returns null when getFile gives no file or when anything throws; the throwable is
            // only printed.
            protected SolvolorHowto.Map doInBackground(final Void... params) {
                try {
                    File info_file = client.getFile(
                            SolvolorMeta1.getCacheDir(env.appContext, "howto")
                            , url_xml
                            , null
                            );
                    if(info_file!=null){
                        SolvolorHowto.Map map = SolvolorHowto.parse(info_file);
                        return map;
                    }
                } catch (Throwable  e) {
                    e.printStackTrace();
                }
                return null;
            }

            @SuppressWarnings("deprecation")
            @Override
            protected void onCancelled()
            {
                // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the
                // spinner must also be dismissed here.
                progress.dismiss();
            }

            @SuppressWarnings("deprecation")
            @Override
            protected void onPostExecute(final SolvolorHowto.Map map) {
                progress.dismiss();
                // A null map just closes the spinner with no message to the user.
                if( map != null) {
                    env.act().openHowto(map, "root");
                }
            }
        };

        progress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        progress.setMessage( "読み込み中です…" );
        progress.setOnCancelListener( new DialogInterface.OnCancelListener(){
            public void onCancel( DialogInterface dialog ){
                // Cancelling the dialog cancels the task with interruption allowed.
                task.cancel( true );
            }
        });
        // The dialog is shown before execute so it is visible for the whole download.
        env.show_dialog( progress );
        task.execute();
    }




}
