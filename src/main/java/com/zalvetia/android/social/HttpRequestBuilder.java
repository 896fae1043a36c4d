/*
 * Builds Apache HttpClient requests against a fixed base Uri, in the fluent style. get or post
 * starts a new request: it sets the method and path and clears params, files and blobs, so it must
 * come before param, file or data. build then turns the collected state into an HttpGet with query
 * parameters, or an HttpPost whose body is a url-encoded form or a multipart entity. File and byte
 * parts are accepted only after post.
 */
package com.zalvetia.android.social;

import android.net.Uri;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class HttpRequestBuilder {

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    private final Uri endpoint;

    /**
     * These fields stay null until get or post runs; build throws if neither was called.
     */
    private String method;
    private String path;
    private ArrayList<NameValuePair> params;
    private Map<String, FileBody> files;
    private Map<String, ByteArrayBody> blobs;

    public HttpRequestBuilder(Uri endpoint) {
        this.endpoint = endpoint;
    }

    public HttpRequestBuilder get(String path) {
        method = METHOD_GET;

        this.path = path;
        params = new ArrayList<NameValuePair>();
        files = new HashMap<String, FileBody>();
        blobs = new HashMap<String, ByteArrayBody>();

        return this;
    }

    public HttpRequestBuilder post(String path) {
        method = METHOD_POST;

        this.path = path;
        params = new ArrayList<NameValuePair>();
        files = new HashMap<String, FileBody>();
        blobs = new HashMap<String, ByteArrayBody>();

        return this;
    }

    public HttpRequestBuilder param(String name, Object value) {
        return param(name, value, true);
    }

    /**
     * A null value is dropped only when required is false; otherwise String.valueOf turns it into
     * the text "null". For example, param("q", null) sends q=null, while param("q", null, false)
     * sends nothing. Repeated names are all kept, in call order.
     */
    public HttpRequestBuilder param(String name, Object value, boolean required) {
        if (value != null || required) {
            params.add(new BasicNameValuePair(name, String.valueOf(value)));
        }

        return this;
    }

    public HttpRequestBuilder file(String name, File file, String mimeType) {
        if (!METHOD_POST.equals(method)) {
            throw new IllegalStateException("files is allowed for POST only");
        }

        // Keyed by part name, so a second file with the same name replaces the first.
        files.put(name, new FileBody(file, mimeType));

        return this;
    }

    public HttpRequestBuilder data(String name, byte[] data, String mimeType) {
        if (!METHOD_POST.equals(method)) {
            throw new IllegalStateException("files is allowed for POST only");
        }

        // The part name also serves as the filename of the byte part.
        blobs.put(name, new ByteArrayBody(data, mimeType, name));

        return this;
    }

    public HttpUriRequest build() {
        if (METHOD_GET.equals(method)) {
            // appendEncodedPath does not encode path, so it must already be encoded; query values
            // are encoded by appendQueryParameter. An endpoint .../api with path users/1 and param
            // a=x gives .../api/users/1?a=x.
            Uri.Builder uriBuilder = endpoint.buildUpon().appendEncodedPath(path);
            for (NameValuePair param : params) {
                uriBuilder.appendQueryParameter(param.getName(), param.getValue());
            }
            return new HttpGet(uriBuilder.build().toString());
        } else if (METHOD_POST.equals(method)) {
            Uri uri = endpoint.buildUpon().appendEncodedPath(path).build();
            HttpPost result = new HttpPost(uri.toString());

            try {
                // Multipart, with UTF-8 text parts, is used only when files or blobs were added.
                // Otherwise params go as a UTF-8 url-encoded form.
                if (files.size() > 0 || blobs.size() > 0) {
                    MultipartEntity entity = new MultipartEntity();
                    // Parts go in this order: params, then files, then blobs. Order within files
                    // and within blobs follows HashMap iteration, not insertion.
                    for (NameValuePair param : params) {
                        entity.addPart(param.getName(), new StringBody(param.getValue(), Charset.forName(HTTP.UTF_8)));
                    }

                    for (Map.Entry<String, FileBody> entry : files.entrySet()) {
                        entity.addPart(entry.getKey(), entry.getValue());
                    }

                    for (Map.Entry<String, ByteArrayBody> entry : blobs.entrySet()) {
                        entity.addPart(entry.getKey(), entry.getValue());
                    }

                    result.setEntity(entity);
                } else {
                    result.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                }
                // build does not reset state, so calling it again gives another request with the
                // same contents.
                return result;
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("UTF-8 is not supported");
            }
        } else {
            throw new IllegalStateException("request method is not specified");
        }
    }

}
