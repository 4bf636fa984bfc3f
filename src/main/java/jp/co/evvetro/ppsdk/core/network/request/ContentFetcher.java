/*
 * Contract for retrieving the text found at a URL as one string.
 */
package jp.co.evvetro.ppsdk.core.network.request;

public interface ContentFetcher {
    String fetch( String url);
}
