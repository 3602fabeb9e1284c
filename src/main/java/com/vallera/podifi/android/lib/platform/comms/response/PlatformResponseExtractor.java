/*
 * Turns a Spring HTTP response into a PlatformResponse. It logs every header and reads the body as
 * text unless the status is 204 No Content or 304 Not Modified. It then deserializes the body into
 * the configured type with the UTC mapper and wraps the result, together with the status code and
 * eTag, in a DefaultResponseInfo. An empty body or a skipped status yields a null resource, so a
 * null resource alone does not signal failure.
 */
package com.vallera.podifi.android.lib.platform.comms.response;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseExtractor;

public class PlatformResponseExtractor<T> implements ResponseExtractor<PlatformResponse<T>> {

    private static final String TAG = PlatformResponseExtractor.class.getSimpleName();
    /**
     * Class handed to the mapper's readValue; the whole body has to map onto it.
     */
    private final Class<T> responseType;

    public PlatformResponseExtractor(Class<T> responseType){
        this.responseType = responseType;
    }

    @Override
    public PlatformResponse<T> extractData(ClientHttpResponse response) throws IOException {
        T resource = null;
        HttpHeaders headers = response.getHeaders();
        Log.d(TAG, "Headers... start");
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            Log.d(TAG, entry.getKey() + ":" + entry.getValue());
        }
        Log.d(TAG, "Headers... end");
        Log.d(TAG, "response content length:" + response.getHeaders().getContentLength());
        // These two statuses carry no body, so reading and parsing are skipped and the resource
        // stays null.
        if (response.getStatusCode() != HttpStatus.NO_CONTENT && response.getStatusCode() != HttpStatus.NOT_MODIFIED) {

            ObjectMapper mapper = ResourceUtils.getUTCTimezoneMapper();
            BufferedReader bf = null;
            StringBuilder strBuilder = new StringBuilder();
            String res = null;
            try {
                long start = System.currentTimeMillis();
                bf = new BufferedReader(new InputStreamReader(response.getBody()));
                String line = null;
                // readLine drops line terminators, so the lines are joined without newlines; for
                // JSON this is harmless, since line breaks between tokens are only whitespace.
                while ((line = bf.readLine()) != null) {
                    strBuilder.append(line);
                }
                long end = System.currentTimeMillis();
                // res stays null for an empty body, which skips deserialization instead of handing
                // the mapper empty input.
                if(strBuilder.length() > 0) {
                    res = strBuilder.toString();
                }

                Log.d(TAG, "Server response:" + res);
                Log.d(TAG, "Server response local read time: " + (end - start)+ " ms");
                if(res !=null ) {
                    start = System.currentTimeMillis();
                    Log.d(TAG, "Starting to serialize response!, response type:" + responseType);
                    // A parse failure propagates as an IOException after the finally block has
                    // closed the reader.
                    resource = mapper.readValue(strBuilder.toString().getBytes(), responseType);
                    end = System.currentTimeMillis();

                    Log.d(TAG, "Deserialized resource:" + resource + " took:" + (end - start));
                }
            } finally {
                if(bf != null) {
                    try {
                        // A failure on close is only logged, so it cannot replace the parsed
                        // result or an earlier exception.
                        bf.close();
                    } catch (Exception exp) {
                        Log.e(TAG, "failed to read server response", exp);
                    }
                }
            }
        }

        // The eTag is taken from the headers whatever the status, so a 304 still carries its tag.
        DefaultResponseInfo responseInfo = new DefaultResponseInfo(response.getStatusCode().value(), response.getHeaders().getETag());
        Log.d(TAG, "ResponseInfo:" + responseInfo);

        DefaultPlatformResponse<T> result = new DefaultPlatformResponse<T>(responseInfo, resource);

        return result;

    }

}
