/*
 * Result of InfoDownloader.getInfo: the three shared constants carry a status word in error and no
 * data, while a loaded result has a null error and the fetched text in data.
 */
package jp.solvolor.LibClient;

public class InfoDataStatus {

    public static InfoDataStatus MISSING = new InfoDataStatus("missing");
    public static InfoDataStatus LOADING = new InfoDataStatus("loading");
    public static InfoDataStatus ERROR = new InfoDataStatus("error");

    public String getError() {
        return error;
    }

    @SuppressWarnings("WeakerAccess")
    public String getData() {
        return data;
    }

    private final String error;
    private String data;

    InfoDataStatus(String _message) {
        error = _message;
    }

    InfoDataStatus(String _error, String _data){
        error = _error;
        data = _data;
    }
}
