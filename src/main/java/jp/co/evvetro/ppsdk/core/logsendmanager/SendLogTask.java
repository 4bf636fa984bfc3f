/*
 * Uploads cached logs in batches on a schedule and deletes each batch that the server accepts.
 * doTask stops early when the SDK is not working or when the configured interval since the last
 * successful send has not passed. Otherwise, under the shared lock, it runs the pre-send callbacks
 * and checks whether any log exists. It then pages through logs, first with getLogList(TRUE, ...)
 * and then with FALSE, and builds one JSON request per batch. All requests go out in a single
 * sendMultiLog call. Each request's callback deletes its rows on "200" and records a failure
 * otherwise, and isTaskFail is read right after sendMultiLog returns.
 */
package jp.co.evvetro.ppsdk.core.logsendmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.evvetro.ppsdk.core.consts.PP3CConst;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CRemoteConfigAccessorIF;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * This represents an internal class for sending log data regularly.
 */
public final class SendLogTask extends PP3CBaseTask {

    public final PP3CLogDBAccessorIF logDBAccessor;
    public final PP3CNetworkAccessorIF networkAccessor;
    public final PP3CSharePreferenceAccessorIF sharePreferenceAccessor;
    public final PP3CRemoteConfigAccessorIF remoteConfigAccessor;

    public SendLogTask(PP3CLogDBAccessorIF logDBAccessor, PP3CNetworkAccessorIF networkAccessor,
            PP3CSharePreferenceAccessorIF sharePreferenceAccessor, PP3CRemoteConfigAccessorIF remoteConfigAccessor) {
        super("PP3CLogSenderManager_SendLogTask");
        this.logDBAccessor = logDBAccessor;
        this.networkAccessor = networkAccessor;
        this.sharePreferenceAccessor = sharePreferenceAccessor;
        this.remoteConfigAccessor = remoteConfigAccessor;
    }

    /**
     * send all non-sent multiple local log data stored in LogDBAccessor and delete them from LogDBAccessor
     */
    @Override
    public final int doTask(Context context) {
        // Returns 1, the same value as a normal run, not -1.
        if (!LogSenderManager.sdkWorking) {
            return 1;
        }

        //  Apply the local time to the log send control information
        long nowTime = new Date().getTime();
        // A stored 0 means no successful send has been recorded, so throttling is skipped.
        // Throttling is also skipped when nowTime is not after lastTime.
        long lastTime = sharePreferenceAccessor.getLong(LogSenderManager.STATIC_PREF_LOG_SEND_LAST_TIME, 0L);
        if (lastTime != 0L && nowTime > lastTime) {
            Integer interval = remoteConfigAccessor.getValue("log.send_log_interval", int.class,
                    LogSenderManager.DEFAULT_SEND_LOG_INTERVAL);
            // The interval is in seconds, and multiplying by 1000L makes the sum a long in
            // milliseconds. Example: with an interval of 86400 and a lastTime of T, runs return
            // here until nowTime reaches T + 86,400,000. A null interval means no throttling.
            if (interval != null && interval * 1000L + lastTime > nowTime) {
                // Log transmission interval has not been exceeded
                return 1;
            }
        }

        synchronized (LogSenderManager.lock) {
            // Notify the registered callbacks before sending
            for (Map.Entry<String, Function0<Boolean>> entry : LogSenderManager.beforeLogSendCallbacks.entrySet()) {
                // GenerateUserLogCallback is not called here
                if (!LogSenderManager.GENERATE_USER_LOG_CALLBACK.equals(entry.getKey())) {
                    // log replacement event issuance
                    entry.getValue().invoke();
                }
            }

            // A holder object lets the response lambdas below set the failure flag, because
            // captured locals must be effectively final.
            Ref.BooleanRef isTaskFail = new Ref.BooleanRef();
            // This fetch uses no filter and a limit of 1, only to test whether any log exists. A
            // null result skips everything down to the final return -1.
            ArrayList<PP3CLogDBEntity> list = logDBAccessor.getLogList(null, null, 1);
            if (list != null) {
                if (list.size() > 0) {
                    // Sends a user log with the latest information
                    Function0<Boolean> generateUserLogCallback =
                            LogSenderManager.beforeLogSendCallbacks.get(LogSenderManager.GENERATE_USER_LOG_CALLBACK);
                    if (generateUserLogCallback != null) {
                        // Runs after the other callbacks and before any paging fetch, so the user
                        // log it may create can be picked up by the fetches below.
                        generateUserLogCallback.invoke();
                    }
                    long sendTimestamp = System.currentTimeMillis();
                    HashMap<String, String> headers = LogRequestBuilder.buildHeaders(sendTimestamp);

                    String url = PP3CConst.INSTANCE.getLogSendURL();
                    ArrayList<PP3CLogSendObj> objList = new ArrayList<>();

                    Integer sendCountDB = remoteConfigAccessor.getValue("log.send_log_count", int.class,
                            LogSenderManager.DEFAULT_SEND_LOG_COUNT);
                    int sendCount = sendCountDB != null ? sendCountDB : LogSenderManager.DEFAULT_SEND_LOG_COUNT;
                    if (sendCount < 2) {
                        // Values below 2, such as 0 or 1, become 2. Once userLog is placed in a
                        // batch, this still leaves room for at least one fetched row.
                        sendCount = 2;
                    }

                    boolean firstPhase = true;
                    PP3CLogDBEntity userLog = null;
                    Long startID = null;
                    boolean loop = true;
                    do {
                        ArrayList<PP3CLogDBEntity> sendLogList = new ArrayList<>();

                        // Once a user log has been found, add it to every following target log list
                        if (userLog != null) {
                            // The first user log found is placed at the head of every later batch.
                            // Its ID is therefore in each of those batches' delete lists.
                            sendLogList.add(userLog);
                        }
                        if (firstPhase) {
                            ArrayList<PP3CLogDBEntity> logListFirst =
                                    logDBAccessor.getLogList(Boolean.TRUE, startID, sendCount - sendLogList.size());
                            if (logListFirst == null) {
                                // Returning here abandons the batches built so far: nothing is
                                // sent and no preference is written.
                                return -1;
                            }

                            // Remember the first log of type "user"
                            if (logListFirst.size() > 0 && userLog == null) {
                                // The search runs on each TRUE fetch until one contains a log of
                                // type "user". In the batch where it is found, that log appears
                                // only once, through addAll.
                                for (PP3CLogDBEntity entity : logListFirst) {
                                    if ("user".equals(entity.getLogType())) {
                                        userLog = entity;
                                        break;
                                    }
                                }
                            }
                            sendLogList.addAll(logListFirst);
                            // A full batch keeps the first phase and moves the cursor past its
                            // last ID.
                            if (sendLogList.size() != 0 && sendLogList.size() >= sendCount) {
                                // The maximum number of fetches was reached, so fetch from there
                                startID = sendLogList.get(sendLogList.size() - 1).getId();
                            } else {
                                // Fill up with the other logs
                                ArrayList<PP3CLogDBEntity> logList =
                                        logDBAccessor.getLogList(Boolean.FALSE, null, sendCount - sendLogList.size());
                                if (logList == null) {
                                    return -1;
                                }
                                sendLogList.addAll(logList);
                                if (logList.size() > 0) {
                                    startID = logList.get(logList.size() - 1).getId();
                                } else {
                                    startID = null;
                                }
                                firstPhase = false;
                                // If the maximum number of fetches is reached, the next fetch is performed to confirm the remaining number.
                                if (sendLogList.size() != sendCount) {
                                    // If topping up filled the batch exactly, the loop continues
                                    // so the next fetch can check for remaining FALSE rows.
                                    loop = false;
                                }
                            }
                        } else {
                            // If the fetched entities are less than the maximum number, this is the last fetch
                            ArrayList<PP3CLogDBEntity> logList =
                                    logDBAccessor.getLogList(Boolean.FALSE, startID, sendCount - sendLogList.size());
                            if (logList == null) {
                                return -1;
                            }
                            sendLogList.addAll(logList);
                            if (sendLogList.size() == sendCount) {
                                startID = sendLogList.get(sendLogList.size() - 1).getId();
                            } else {
                                loop = false;
                            }
                        }

                        // A batch holding one entry is dropped when an earlier batch exists.
                        // Example: with sendCount 100, after a full first batch containing the
                        // user log, the next batch may be userLog plus 0 fetched rows, which has
                        // size 1 and is skipped. A single-entry first batch is still sent.
                        if (sendLogList.size() > 0 && (objList.size() <= 0 || sendLogList.size() != 1)) {
                            String json = LogRequestBuilder.buildLogJson(sendTimestamp, sendLogList);
                            // Generate a request for each category
                            objList.add(new PP3CLogSendObj(json, (statusCode, response) -> {
                                if (!"200".equals(statusCode)) {
                                    isTaskFail.element = true;
                                } else {
                                    ArrayList<Long> idList = new ArrayList<>();
                                    for (PP3CLogDBEntity entity : sendLogList) {
                                        idList.add(entity.getId());
                                    }
                                    logDBAccessor.deleteLogListByIDList(idList);
                                }
                                return Unit.INSTANCE;
                            }));
                        }
                    } while (loop);
                    // All batches share one timestamp, one set of headers and one URL.
                    networkAccessor.sendMultiLog(headers, url, objList);
                }

                // This is also reached when the existence check found no logs. In that case the
                // last-send time is stamped and the failure flag is cleared without sending
                // anything.
                if (!isTaskFail.element) {
                    // If the transmission is successful, update the last transmission time and overwrite the failure flag (true -> false)
                    sharePreferenceAccessor.putLong(LogSenderManager.STATIC_PREF_LOG_SEND_LAST_TIME, nowTime);
                    sharePreferenceAccessor.putBoolean(LogSenderManager.STATIC_PREF_LOG_SEND_FAILURE_FLG, false);
                }
                return 1;
            }
        }
        // Reached only when the existence check returned null.
        return -1;
    }
}
