/*
 * Collects the settings for one request to SolvolorManager through chained setters, and execute
 * hands the whole object to its processRequest.
 */
package app.feed;

import app.obnotor.FmApi;
import app.obnotor.PlayStopReason;
import app.obnotor.Station;

/**
 * Builder for a request handed to SolvolorManager; setters return this for chaining.
 */
public class RequestTask
{
    int flags;
    public Station callback;
    long startTime;
    long endTime;
    long deadline;
    boolean dispatchToMain = true;
    String path;

    PlayStopReason successListener;
    FmApi.StationFrequency errorListener;
    SolvolorManager executor;

    public RequestTask(
            SolvolorManager executor,
            String path,
            Station callback)
    {
        this.executor = executor;
        this.path = path;
        this.callback = callback;
    }

    /**
     * Flags are ORed in, so repeated calls add bits and never clear them.
     */
    public RequestTask addFlags(int flags)
    {
        this.flags |= flags;
        return this;
    }

    /**
     * Passing true drops any error listener, since the two ways of delivering results are mutually
     * exclusive.
     */
    public RequestTask setDispatchToMain(boolean dispatchToMain)
    {
        this.dispatchToMain = dispatchToMain;
        if(dispatchToMain){
            errorListener = null;
        }
        return this;
    }

    public RequestTask setSuccessListener(PlayStopReason successListener)
    {
        this.successListener = successListener;
        return this;
    }

    /**
     * Dispatch to the main thread is turned off here, so the last call to this or
     * setDispatchToMain decides the mode.
     */
    public RequestTask setErrorListener(FmApi.StationFrequency errorListener)
    {
        // 排他
        dispatchToMain = false;
        this.errorListener = errorListener;
        return this;
    }

    public void execute()
    {
        executor.processRequest(this);
    }

    public RequestTask setTimes(long startTime, long endTime, long deadline)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        this.deadline = deadline;
        return this;
    }
}
