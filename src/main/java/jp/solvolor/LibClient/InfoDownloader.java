/*
 * Fetches text data for a fixed set of numbered info types on a background thread and schedules
 * refetches. Each InfoItem holds a URL built from the app metadata, an absolute due time and a
 * count of pending requests. requestUpdate rebuilds the URL and sets the due time; the worker
 * repeatedly takes the item due soonest, fetches it with If-Modified-Since taken from a per-URL
 * cache, and stores the result. The static lock guards all item and cache state. getInfo reports a
 * type as missing, loading, failed or loaded, and callback.onDataUpdate fires on the worker thread
 * when new content arrives.
 */
package jp.solvolor.LibClient;

import android.content.Context;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.solvolor.LibBase.ObnoTorResult;
import jp.solvolor.LibBase.SolvolorMeta;
import jp.solvolor.LibUtil.CancelChecker;
import jp.solvolor.LibUtil.HTTPClient;
import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;
import jp.solvolor.LibUtil.WorkerBase;

public class InfoDownloader {
    public interface Callback{
        //情報更新完了
        void onDataUpdate(int type);
        int getDelay();
    }

    final SolvolorMeta app_meta;
    final Context context;
    final Handler handler;
    final Callback callback;

    static final LogCategory log = new LogCategory("InfoDownloader");

    static final SimpleDateFormat format_RFC1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.JAPAN);
    public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

    /**
     * expire is an absolute time in milliseconds. requested counts requestUpdate calls since the
     * last stored result and makes getInfo report LOADING while it is above zero. working is true
     * while the worker fetches this item.
     */
    static class InfoItem{
        int type;
        int url_id;
        String url;
        boolean bAuth;

        long expire = Long.MAX_VALUE;
        int requested = 0;
        boolean working = false;

        String data;//受信データ
        InfoItem(boolean _bAuth, int _type, int _urlID){
            type = _type;
            url_id = _urlID;
            bAuth = _bAuth;
        }
    }

    final ArrayList<InfoItem> data_list = new ArrayList<>();

    /**
     * Holds the last body received with status 200 and the time its request started, which is sent
     * back as If-Modified-Since.
     */
    static class Cache{
        String text;
        Date time;
    }
    final HashMap<String,Cache> data_cache = new HashMap<>();

    public void add_infoitem(boolean bAuth, int type, int urlID){
        data_list.add( new InfoItem(bAuth, type, urlID) );
    }

    public InfoDownloader(Context _context, Handler _handler, SolvolorMeta _app_meta, Callback _callback){
        context=_context;
        handler=_handler;
        callback=_callback;
        app_meta = _app_meta;

        add_infoitem(false, 301, 107);
        add_infoitem(false, 303, 109);

        // Type 301 becomes due one second from now, so its first fetch starts then or as soon as a
        // worker runs.
        requestUpdate(301,1000);
    }

    public void onObnoTorComplete(ObnoTorResult sr){
        // Rebuilds the type 303 URL with the local area id and makes it due in 0.8 seconds.
        requestUpdate(303,800,sr.getLocalArea().id);
    }

    /**
     * Fetching happens only between activation and deactivation, and each activation starts a
     * fresh worker.
     */
    public void onUIActivated(){
        worker = new InfoWorker();
        worker.start();
    }

    public void onUIDeactivated(){
        InfoWorker worker = this.worker;
        if( worker!= null ){
            worker.joinASync(log,"info_dl");
            this.worker=null;
        }
    }

    public void dispose(){
        onUIDeactivated();
    }

    /**
     * Static monitor, so every InfoDownloader instance shares it.
     */
    static final Date lock = new Date();

    private InfoItem findItem(int type){
        for( InfoItem item : data_list ){
            if( item.type == type ) return item;
        }
        return null;
    }

    InfoWorker worker = null;

    /**
     * Returns false for an unregistered type. Any tag value equal to {app_id} is replaced by the
     * app id before the URL is built. The cache entry for the new URL is removed, so the next
     * fetch is unconditional. If the worker is mid-fetch on this item, it is replaced by a new
     * thread rather than awaited; otherwise it is just woken.
     */
    public boolean requestUpdate(int type, long expire, String... tag_val){
        Object[] args = new Object[tag_val.length];
        for( int i=0,E=tag_val.length;i<E;i++) args[i] = "{app_id}".equals(tag_val[i]) ? app_meta.getAppID() : tag_val[i];

        InfoItem item;
        synchronized (lock) {
            item = findItem(type);
            if (item == null) return false;
            item.url = app_meta.getURL(item.url_id, args );
            item.expire = System.currentTimeMillis() + expire;
            item.data = null;
            log.i("invalidate %s %s", SolvolorEventListener.getEventName(item.type), item.url);
            data_cache.remove(item.url);
            item.requested++;
        }

        if (worker != null){
            if (item.working) {
                //一度終了して新しいスレッドを作り直す。
                worker.joinASync(log, "info_dl");
                worker = new InfoWorker();
                worker.start();
            } else {
                worker.notifyEx();
            }
        }
        return true;
    }

    /**
     * Checks in order: an unknown type gives MISSING, a pending request gives LOADING, no data
     * after the last fetch gives ERROR; otherwise it returns a new status carrying the data with a
     * null error.
     */
    public InfoDataStatus getInfo(int type){
        synchronized (lock) {
            InfoItem item = findItem(type);
            if (item == null) return InfoDataStatus.MISSING;
            if (item.requested > 0) return InfoDataStatus.LOADING;
            if (item.data == null) return InfoDataStatus.ERROR;

            return new InfoDataStatus(null, item.data);
        }
    }

    class InfoWorker extends WorkerBase implements CancelChecker{
        volatile boolean bCancelled;
        HTTPClient client = new HTTPClient(10000,10,"InfoDownloader", this);

        @Override
        public boolean isCancelled(){
            return bCancelled;
        }
        @Override
        public void cancel(){
            bCancelled=true;
            client.cancel();
            notifyEx();
        }
        @Override
        public void run(){
            while(!bCancelled){
                InfoItem item_selected = null;
                int expire_selected_max=0;
                long expire_selected = Long.MAX_VALUE;
                synchronized( lock ){
                    long now = System.currentTimeMillis();

                    // Picks the item with the least time left, where the time left is negative
                    // when overdue; on a tie the earlier item in the list wins.
                    for( InfoItem item : data_list ){

                        long expire = item.expire - now;
                        if( item_selected != null && expire >= expire_selected ) continue;

                        item_selected = item;
                        expire_selected = expire;
                    }

                    if( item_selected != null ) {
                        // Snapshot of requested, compared after the fetch to detect a
                        // requestUpdate made during it.
                        expire_selected_max = item_selected.requested;
                        item_selected.working = true;
                    }
                }

                // With an empty list expire_selected stays Long.MAX_VALUE and the worker only
                // waits. Example: an item due in 45 seconds gives a 30 second wait, then a new
                // selection.
                if( expire_selected > 0 ){
                    if( expire_selected > 1000*30 ) expire_selected = 1000*30; //一度に待つのは最大30秒
                    waitEx(expire_selected);
                    continue;
                }
                try{
                    Date access_date = new Date();
                    String result=null;
                    String url = item_selected.url;
                    boolean rv=false;
                    Cache cache = data_cache.get(url);
                    if( cache == null ) cache = new Cache();

                    ArrayList<String> extra_header = new ArrayList<>();
                    if( cache.text != null ){
                        extra_header.add("If-Modified-Since");
                        extra_header.add(format_RFC1123.format(cache.time));
                    }
                    client.allow_error=true;
                    client.extra_header = extra_header.toArray(new String[0]);
                    byte[] ba = client.getHTTP(url);
                    if( ba != null ) result=TextUtil.decodeUTF8(ba);
                    // A 200 whose body equals the cached text is treated as 304, so unchanged
                    // content fires no callback.
                    if( client.rCode == 200 && result != null && result.equals(cache.text) ) client.rCode=304;
                    synchronized( lock ) {
                        long now = System.currentTimeMillis();
                        item_selected.working = false;

                        // Since requested stays above zero, the item remains LOADING and its newer
                        // due time drives the next fetch.
                        if( item_selected.requested != expire_selected_max ){
                            log.d("drop data because it was invalidated while loading.");
                            continue;
                        }

                        item_selected.requested=0;

                        item_selected.data = result;

                        if( result != null && client.rCode == 200 ){
                            cache.text = result;
                            cache.time = access_date;
                            data_cache.put(item_selected.url,cache);
                        }else if( client.rCode == 304 ){
                            result = cache.text;
                            item_selected.data = result;
                        }else{
                            // 400番台は、送った情報が違うので再送しても治らない。
                            // しかし、更新されると使える可能性も出てくるので、確率は低いが残しておく。
                            if( client.rCode >= 400 && client.rCode < 500 ){
                                log.d("%s permanent error %d.", SolvolorEventListener.getEventName(item_selected.type), client.rCode);
                                // The continue below skips the per-type schedule and the callback
                                // for this result.
                                item_selected.expire = now + 1000*60*60*24*10;	//10日
                                continue;
                            }else if( client.rCode >= 100 ){
                                client.dump_res_header(log);
                            }else{
                                log.d("network error. %s", SolvolorEventListener.getEventName(item_selected.type));
                            }
                        }

                        if( result != null ) rv=true;	//受信データがあればtrue

                        // エラー時は、短い間隔でリトライする。
                        switch( item_selected.type ){
                            case 301:
                                // On success, type 301 is not due again until requestUpdate is
                                // called; on failure it retries in ten seconds.
                                item_selected.expire = rv ? Long.MAX_VALUE : now+1000*10;	//失敗時は少し急ぐ
                                break;
                            case 303:
                                item_selected.expire = now+ (rv ? 3600000 : 120000); //成功時は1時間後、失敗時は2分後
                                break;
                        }

                        if( result != null ){
                            // Runs on the worker thread while it holds lock; a 304 keeps the
                            // previous data and skips the callback.
                            if( client.rCode != 304 ) callback.onDataUpdate(item_selected.type);
                        }
                    }
                }catch( Throwable ex ){
                    ex.printStackTrace();
                }
            }//loop
        }
    }//worker
}
