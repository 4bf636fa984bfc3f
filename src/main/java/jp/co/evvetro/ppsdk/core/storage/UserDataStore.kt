/*
 * Keeps the SDK's per-user identifiers and segment map on the device. Each nullable property
 * setter writes its value into the shared preferences file jp.evvetro.ppsdk3.pp3c_user_data, or
 * removes the key when given null, so memory and storage change together. The init block reads
 * each stored key back through those same setters and creates and saves a random UUID when none is
 * stored. Segments live in a separately serialized HashMap file under filesDir/ppsdk3, and each
 * change rewrites that whole file.
 */
package jp.co.evvetro.ppsdk.core.storage

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CUserDataAccessorIF
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.UUID

/**
 * ユーザーデータAccessorの実装
 */
internal class UserDataStore(private val context: Context) : PP3CUserDataAccessorIF {

    override var logLinkId:String? = null
        set(v) {
            field = v

            v?.let {
                savePref("log_link_id", it)
            }?:let{
                removePref("log_link_id")
            }
        }

    override var pushMemberId: String? = null
        set(v) {
            field = v
            v?.let {
                savePref("push_member_id", it)
            }?:let{
                removePref("push_member_id")
            }
        }

    /**
     * With no custom setter, assigning uuid does not persist it, so init saves it explicitly. The
     * getter re-reads storage on every access and, if the stored value differs, moves the
     * in-memory value into olduuid, which persists it, and adopts the stored one: with field "A"
     * and stored "B", olduuid becomes "A" and "B" is returned.
     */
    override var uuid: String = ""
        get() {
            // UUID 再取得
            val tmp = getPref("uuid")
            if (tmp != null && field != tmp) {
                // 新規のUUIDのため、旧UUIDを更新
                olduuid = field
                field = tmp
            }
            return field
        }

    override var olduuid: String? = null
        set(value) {
            field = value
            // uuidの変更は保存しない
            value?.let {
                savePref("old_uuid", it)
            }?:let {
                removePref("old_uuid")
            }
        }
    
    override var deviceToken: String? = null
        set(value) {
            field = value

            // 保存
            value?.let {
                savePref("device_token", it)
            }?:let{
                removePref("device_token")
            }
        }

    override var adid: String? = null
        set(v) {
            field = v

            // 保存
            v?.let {
                savePref("adid", it)
            }?:let{
                removePref("adid")
            }
        }

    override var adTrackingLimit: Boolean? = null
        set(v) {
            field = v

            // 保存
            v?.let {
                // Booleans bypass savePref, which only writes strings, and are read back by
                // loadAdTrackingLimit.
                val pref = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_user_data", Context.MODE_PRIVATE)
                pref.edit().putBoolean("ad_tracking_limit", it).apply()
            } ?: let {
                removePref("ad_tracking_limit")
            }
        }

    private var userSegments: HashMap<String, String> = hashMapOf()

    /**
     * Assigning through the setters both loads each value and writes it back, so a key that is
     * absent is removed again.
     */
    init {
        // init時にpreference読み込み

        //logLinkId
        logLinkId = getPref("log_link_id")

        //pushMemberId
        pushMemberId = getPref("push_member_id")

        //uuid
        getPref("uuid").let {
            // An empty stored string counts as missing, so a fresh random UUID is generated and
            // saved.
            if(it != null && it != ""){
                uuid = it
            } else{
                uuid = UUID.randomUUID().toString()
                savePref("uuid", uuid)
            }
        }
        
        //olduuid
        olduuid = getPref("old_uuid")
        
        //deviceToken
        deviceToken = getPref("device_token")

        //adid
        adid = getPref("adid")

        //adTrackingLimit
        adTrackingLimit = loadAdTrackingLimit()

        //segments
        // userのセグメントデータを復元
        userSegments = loadUserSegments()
    }

    /**
     * The preference helpers use apply(), so writes reach disk asynchronously while later reads
     * through SharedPreferences see them at once.
     */
    private fun removePref(key: String) {
        val pref = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_user_data", Context.MODE_PRIVATE)
        pref.edit().remove(key).apply()
    }

    private fun getPref(key: String): String? {
        val pref = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_user_data", Context.MODE_PRIVATE)
        return pref.getString(key, null)
    }
    private fun savePref(key: String, value: String) {
        val pref = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_user_data", Context.MODE_PRIVATE)
        pref.edit().putString(key, value).apply()
    }

    // region セグメント系

    private fun loadUserSegments(): HashMap<String, String> {
        // If there is no file, the result is an empty map. A file that exists but cannot be read
        // also gives an empty map.
        val file = File(context.filesDir.toString() + "/ppsdk3/", "userdata_segment.data")
        if (!file.exists()) {
            return hashMapOf()
        }
        try {
            FileInputStream(file).use { fi ->
                val o = ObjectInputStream(fi)
                val ret = o.readObject() as HashMap<String, String>
                o.close()
                return ret
            }
        } catch (e: Exception) {
            return hashMapOf()
        }
    }

    private fun loadAdTrackingLimit(): Boolean? {
        try{
            val pref = context.getSharedPreferences("jp.evvetro.ppsdk3.pp3c_user_data", Context.MODE_PRIVATE)
            // contains() separates an unset flag, returned as null, from a stored false; an
            // exception while reading also gives null.
            return if(pref.contains("ad_tracking_limit")){
                pref.getBoolean("ad_tracking_limit", false)
            } else{
                null
            }
        }catch (e: Exception){
            return null
        }
    }

    private fun saveUserSegments() {
        userSegments.toString()

        // Save to file in Internal Storage
        val directory = File(context.filesDir.toString() + "/ppsdk3/");
        val file = File(directory, "userdata_segment.data")
        // When the directory exists or mkdirs succeeds, isSave2 is true and FileOutputStream
        // creates or truncates the file.
        val isSave = if (!directory.exists()) {
            directory.mkdirs()
        } else{
            true
        }
        val isSave2 = if((!file.exists()) &&(!isSave)){
            file.createNewFile()
        } else{
            isSave
        }

        if (isSave2) {
            val fo = FileOutputStream(file)
            val oos = ObjectOutputStream(fo)
            // The whole map is serialized on each save, so after a successful write the file
            // matches the in-memory map.
            oos.writeObject(userSegments)
            oos.flush()
            oos.close()
        }
    }

    override fun clearUserSegmentAll() {
        userSegments.clear()
        saveUserSegments()
    }

    override fun getUserSegment(key: String): String? {
        return userSegments[key]
    }

    /**
     * Callers get a snapshot, so changing it neither alters stored segments nor triggers a save.
     */
    override val userSegmentAll: HashMap<String, String>
        get() {
            return HashMap(userSegments) // copy
        }

    /**
     * A null value deletes the key; in both cases the full map is rewritten to disk.
     */
    override fun setUserSegment(key: String, value: String?) {
        value?.let {
            userSegments[key] = it
        } ?: let {
            userSegments.remove(key)
        }
        saveUserSegments()
    }

    // endregion
}
