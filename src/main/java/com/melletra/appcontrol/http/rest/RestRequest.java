package com.melletra.appcontrol.http.rest;

import com.melletra.appcontrol.app.market.InvalidDataError;
import com.melletra.commons.io.UtilStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates logic related to
 * interacting with the REST services on the server.
 *
 */
public final class RestRequest {

    /**
     * Debug tag
     */
    private static final String TAG = "MELLETRA-" + RestRequest.class.getSimpleName();

    /**
     * Hides the default constructor to prevent
     * external instantiations.
     */
    private RestRequest() {}


    /**
     * Fetches the json response from the server.
     *
     * @param response the http response object.
     * @return the json object.
     * @throws IOException if an IO errors occurs.
     * @throws InvalidDataError if the response is not of valid JSON format.
     */
    private static JSONObject getJsonResponse(final HttpResponse response) throws IOException, InvalidDataError {
        JSONObject jobject ;

        try {
            // Left empty for any status other than 200, so the parse below fails and the caller
            // gets InvalidDataError. The error body is read and discarded to release the connection.
            String body = "";

            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                body = RestRequest.getStringResponse(response.getEntity());
            } else {
                RestRequest.getStringResponse(response.getEntity());
            }
            // The body must be a single JSON object. A top-level array or plain value also ends in
            // InvalidDataError.
            jobject = new JSONObject(body);
        } catch (JSONException e) {
            throw new InvalidDataError("Unable to parse response from server");
        }

        return jobject;
    }


    /**
     * Parses the response as string.
     *
     * @param httpEntity the http entity object.
     * @return the string conversion of the response.
     * @throws IOException if the stream could not be opened or an IO errors occurs while
     *         reading / closing the stream.
     */
    private static String getStringResponse(final HttpEntity httpEntity) throws IOException {
        // Set default result
        InputStream in = null;
        // Stays null when the response has no entity, and that null is returned as it is.
        String buffer = null;
        if (httpEntity != null) {
            try {
                in = httpEntity.getContent();
                buffer = UtilStream.getText(in);
            } finally {
                // In finally so the content stream is released even when reading it throws.
                UtilStream.closeSilent(in);
            }
        }
        return buffer;
    }


    /**
     * HTTP GET
     * @param url resource url.
     * @return the response.
     * @throws IOException if an IO error occurs.
     * @throws InvalidDataError if the response is not valid JSON data.
     */
    public static JSONObject httpGet(final String url) throws IOException, InvalidDataError {
        // A new client per call, so no connections or cookies are shared between requests.
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        HttpResponse response = httpClient.execute(httpGet);

        return getJsonResponse(response);
    }


    /**
     * HTTP GET the binary content.
     * It is the responsibility of the user of this method
     * to close the stream returned.
     * @param url resource url.
     * @return an <code>InputStream</code> of the stream content.
     * @throws IOException if an IO error occurs.
     * @throws InvalidDataError if the http response has no entity or a status other than 200.
     */
    public static InputStream httpGetBinaryContent(final String url) throws IOException, InvalidDataError {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        HttpResponse response = httpClient.execute(httpGet);
        HttpEntity httpEntity = response.getEntity();
        // Only a 200 response with an entity returns its stream. The caller must close it.
        if (httpEntity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return httpEntity.getContent();
        }
        RestRequest.getStringResponse(httpEntity);
        throw new InvalidDataError("Error while downloading binary content from server");
    }


    /**
     * HTTP POST utility method.
     *
     * @param url resource URL.
     * @param file the file to post as request body.
     * @param contentType the POST data content type.
     * @return JSONObject representing the response by the server.
     * @throws IOException if an IO error occurs.
     * @throws InvalidDataError if the response cannot be parsed.
     */
    public static JSONObject httpPost(
            final String url,
            final File file,
            final String contentType) throws IOException, InvalidDataError {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        // Opened before the try, so a missing file throws FileNotFoundException with nothing left
        // to close.
        InputStream in = new FileInputStream(file);

        try {
            // The declared length is file.length() at this moment, so the file must keep that size
            // until the request has been sent.
            InputStreamEntity httpEntity = new InputStreamEntity(in, file.length());
            httpEntity.setContentType(contentType);
            httpPost.setEntity(httpEntity);
            HttpResponse response = httpClient.execute(httpPost);
            return getJsonResponse(response);
        } finally {
            // Closed only after the response has been parsed. By then execute has already streamed
            // the whole body.
            UtilStream.closeSilent(in);
        }
    }

    /**
     * HTTP POST JSON post utility method.
     *
     * @param url resource URL.
     * @param post the post JSON data.
     * @return JSONObject representing the response by the server.
     * @throws IOException if an IO error occurs.
     * @throws InvalidDataError if the response cannot be parsed.
     */
    public static JSONObject httpPost(
            final String url,
            final JSONObject post) throws IOException, InvalidDataError {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        // Set on the request itself because the UTF-8 StringEntity below would carry text/plain.
        // HttpClient adds an entity's type only when no Content-Type header is present.
        httpPost.addHeader("Content-Type", "application/json");
        // Encoded as UTF-8, so non-ASCII characters in the JSON are sent intact.
        StringEntity jsonEntity = new StringEntity(post.toString(), "UTF-8");
        httpPost.setEntity(jsonEntity);
        HttpResponse response = httpClient.execute(httpPost);

        return getJsonResponse(response);
    }


    /**
     * HTTP PUT utility method.
     * @param url resource URL.
     * @return JSONObject representing the response by the server.
     * @throws IOException if an IO error occurs.
     * @throws InvalidDataError if the response cannot be parsed.
     */
    public static JSONObject httpPut(final String url) throws IOException, InvalidDataError {
        HttpClient httpClient = new DefaultHttpClient();
        // No entity is set, so the PUT carries only the URL.
        HttpPut httpPut = new HttpPut(url);

        HttpResponse response = httpClient.execute(httpPut);

        return getJsonResponse(response);
    }
}
