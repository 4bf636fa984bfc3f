/*
 * Downloads a gzip-compressed body with an HTTP GET and decodes it as UTF-8 text. An empty string
 * stands for every kind of failure. A shared helper opens the connection, and the finally block
 * disconnects it whenever it was opened.
 */
package jp.co.evvetro.ppsdk.core.network.request;

import jp.co.evvetro.ppsdk.core.network.common.HttpConnectionUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

public final class HttpContentFetcher implements ContentFetcher {

    public HttpContentFetcher(){}

    @Override
    public String fetch( final String url){
        // Stays empty when the connection is null, the status is not 200, or any exception is
        // thrown.
        String responseValue = "";
        HttpURLConnection connection = null;
        try {
            connection = HttpConnectionUtil.openGetConnection(url);
            if (connection != null && HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                // The response body is gzip-compressed.
                final InputStream is = connection.getInputStream();
                // A body that is not in gzip format makes this constructor throw, which ends in
                // the empty result.
                final GZIPInputStream iz = new GZIPInputStream(is);
                final InputStreamReader isr = new InputStreamReader(iz, "utf-8");
                final BufferedReader reader = new BufferedReader(isr);
                final StringBuffer sb = new StringBuffer();
                String line;
                // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseValue = sb.toString();
            }
        } catch (Exception e) {
            e.getMessage(); // nop
        } finally {
            if ( null != connection ){
                try {
                    connection.disconnect();
                } catch (Exception e2){
                    e2.getMessage(); // nop
                }
            }
        }

        return responseValue;

    }
}
