/*
 * Contract for an API result that reports whether it is valid, a status code that can be set, and
 * a cache key.
 */
package jp.solvolor.Player.model;

public interface IApiResult {
    boolean isValid();

    int getStatusCode();

    void setStatusCode(int code);

    String getCacheKey();
}
