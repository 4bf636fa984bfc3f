package jp.co.evvetro.ppsdk.core.logsendmanager;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.evvetro.ppsdk.core.consts.PP3CConst;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * This represents the LogSenderManager, it contains constant value and common method.
 */
public final class LogSenderManager implements PP3CLogSenderManagerIF {

    static final String GENERATE_USER_LOG_CALLBACK = "GenerateUserLogCallback";
    static final int DEFAULT_SEND_LOG_COUNT = 100;
    /**
     * 60 * 60 * 24 = 86,400 seconds.
     */
    static final int DEFAULT_SEND_LOG_INTERVAL = 60 * 60 * 24; // 1 day by second
    static final String STATIC_PREF_LOG_SEND_LAST_TIME = "log_send_last_time";
    static final String STATIC_PREF_LOG_SEND_FAILURE_FLG = "log_send_failure_flg";

    /**
     * Static fields are shared by every instance; each new LogSenderManager overwrites them.
     */
    public static String appVersion = "";
    public static String appName = "";
    public static String uuid = "";
    public static String appAuthKey = "";
    public static boolean sdkWorking;
    public static final Object lock = new Object();
    /**
     * Plain HashMap; changes to it and the loops over it in SendLogTask are not guarded by the
     * same lock.
     */
    public static final HashMap<String, Function0<Boolean>> beforeLogSendCallbacks = new HashMap<>();

    public final PP3CSDKContextIF sdkContext;

    public LogSenderManager(PP3CSDKContextIF sdkContext) {
        this.sdkContext = sdkContext;
        // Register the send and delete tasks
        SendLogTask sendTask = new SendLogTask(sdkContext.getLogDBAccessor(), sdkContext.getNetworkAccessor(),
                sdkContext.getSharePreferenceAccessor(), sdkContext.getRemoteConfigAccessor());
        DeleteLogTask deleteTask = new DeleteLogTask(sdkContext.getLogDBAccessor(), sdkContext.getRemoteConfigAccessor());
        // The send task is registered with true and the delete task with false.
        sdkContext.getTaskManager().addTask(sendTask, true);
        sdkContext.getTaskManager().addTask(deleteTask, false);

        // Set after the tasks are registered; a task running before this point builds requests
        // with the previous or empty values.
        appVersion = sdkContext.getAppSettingAccessor().getPpmVer();
        appName = sdkContext.getApplicationContext().getPackageName();
        uuid = sdkContext.getUserDataAccessor().getUuid();
        appAuthKey = sdkContext.getAppSettingAccessor().getAppAuthKey();
    }

    /**
     * add the callback function before sending
     *
     * @param callBackId ID to be set as callback
     * @param beforeLogSendCallback Callbacks to be added
     */
    @Override
    public final void addBeforeLogSendCallback(String callBackId, Function0<Boolean> beforeLogSendCallback) {
        // Register a callback to receive an event immediately before placing the log
        beforeLogSendCallbacks.put(callBackId, beforeLogSendCallback);
    }

    /**
     * delete the callback function before sending
     *
     * @param callBackId ID to be set as callback
     */
    @Override
    public final void delBeforeLogSendCallback(String callBackId) {
        beforeLogSendCallbacks.remove(callBackId);
    }

    /**
     * Retry sending when failed to send the log (only earlier logs)
     */
    @Override
    public final void resendLogWhenFailed() {
        boolean sendLogFailureFlg = sdkContext.getSharePreferenceAccessor().getBoolean(STATIC_PREF_LOG_SEND_FAILURE_FLG, false);
        // Only a failure flag left by a failed sendLogs triggers a resend; SendLogTask never sets
        // it to true.
        if (sendLogFailureFlg) {
            sendLogs(true);
        }
    }

    /**
     * immediately send all non-sent multiple local log data stored in LogDBAccessor and delete them from LogDBAccessor
     */
    @Override
    public final void sendRTLogs() {
        sendLogs(false);
    }

    /**
     * update PPSdkState state
     * @param sdkThread: SDK internal thread
     */
    @Override
    public final void updateState(HandlerThread sdkThread) {
        // Get the sdk callStatus
        PP3CPPSdkState sdkState = sdkContext.getPpsdkStateAccessor().getPPSdkState();
        // Only WORK turns sending on; LOADING keeps the current value, and every other state turns
        // it off.
        switch (sdkState) {
            case WORK:
                sdkWorking = true;
                break;
            case LOADING:
                // Keep the current working state while loading
                break;
            default:
                sdkWorking = false;
                break;
        }
        // Retry the failed log transfer on the SDK thread
        new Handler(sdkThread.getLooper()).post(() -> {
            try {
                resendLogWhenFailed();
            } catch (Exception e) {
                // Exceptions from the resend are dropped, so a failure here leaves the flag as it
                // was.
                e.getMessage();
            }
        });
    }

    /**
     * send multiple local log data stored in LogDBAccessor and delete them from LogDBAccessor
     *
     * @param excludeUserLog If you do not send a user log, specify true
     */
    public final void sendLogs(boolean excludeUserLog) {
        // sendLogs does not check sdkWorking or the send interval.
        synchronized (lock) {
            long sendTimestamp = System.currentTimeMillis();
            HashMap<String, String> headers = LogRequestBuilder.buildHeaders(sendTimestamp);
            String url = PP3CConst.INSTANCE.getLogSendURL();
            ArrayList<PP3CLogSendObj> httpRequests = new ArrayList<>();
            Ref.BooleanRef isSendFail = new Ref.BooleanRef();

            PP3CRemoteConfigAccessorIF remoteConfigAccessor = sdkContext.getRemoteConfigAccessor();
            int sendCount = DEFAULT_SEND_LOG_COUNT;
            Integer sendCountDB = remoteConfigAccessor.getValue("log.send_log_count", int.class, DEFAULT_SEND_LOG_COUNT);
            if (sendCountDB != null) {
                sendCount = sendCountDB;
            }
            if (sendCount < 2) {
                sendCount = 2;
            }
            Long startID = null;
            boolean dataExists = true;

            while (dataExists) {
                ArrayList<PP3CLogDBEntity> sendLogList = new ArrayList<>();
                do {
                    ArrayList<PP3CLogDBEntity> logListFirst =
                            sdkContext.getLogDBAccessor().getLogList(Boolean.TRUE, startID, sendCount);
                    if (logListFirst == null) {
                        // Unable to retrieve local log.-> cancel process.
                        return;
                    }
                    sendLogList.addAll(logListFirst);
                    // A short first-phase batch ends paging; the gap is filled from the other logs
                    // unless the user log is excluded or the batch is empty.
                    if (sendLogList.size() < sendCount) {
                        if (sendLogList.size() != 0 && !excludeUserLog) {
                            ArrayList<PP3CLogDBEntity> logList = sdkContext.getLogDBAccessor()
                                    .getLogList(Boolean.FALSE, null, sendCount - sendLogList.size());
                            if (logList == null) {
                                // Unable to retrieve local log.-> cancel process.
                                return;
                            }
                            sendLogList.addAll(logList);
                        }
                        dataExists = false;
                        break;
                    }
                    // A full batch sets the next start ID; the do-while test then holds, so each
                    // full batch becomes its own request.
                    startID = sendLogList.get(sendLogList.size() - 1).getId();
                } while (sendLogList.size() != sendCount);

                if (sendLogList.size() != 0) {
                    String json = LogRequestBuilder.buildLogJson(sendTimestamp, sendLogList);
                    // Generate a request for each category
                    PP3CLogSendObj obj = new PP3CLogSendObj(json, (statusCode, response) -> {
                        if (!"200".equals(statusCode)) {
                            // The failure flag is stored at once, so a later resendLogWhenFailed
                            // retries these logs.
                            sdkContext.getSharePreferenceAccessor().putBoolean(STATIC_PREF_LOG_SEND_FAILURE_FLG, true);
                            isSendFail.element = true;
                        } else {
                            ArrayList<Long> idList = new ArrayList<>();
                            for (PP3CLogDBEntity entity : sendLogList) {
                                idList.add(entity.getId());
                            }
                            sdkContext.getLogDBAccessor().deleteLogListByIDList(idList);
                        }
                        return Unit.INSTANCE;
                    });

                    httpRequests.add(obj);
                }
            }
            sdkContext.getNetworkAccessor().sendMultiLog(headers, url, httpRequests);

            if (!isSendFail.element) {
                // Transmission successful, change the failure flag (true -> false)
                sdkContext.getSharePreferenceAccessor().putBoolean(STATIC_PREF_LOG_SEND_FAILURE_FLG, false);
            }
        }
    }
}
