/*
 * Builds the entire multipart body once, in the constructor, from formFields of the map, which
 * already lacks the url entry and nulls. It then hands a custom Volley Request to the inherited
 * send, which adds the retry policy and queues it. The reply is decoded with the charset from its
 * headers and passed to the inherited onResponse, so the listener receives the same call as with
 * HttpRequester. Passing this as the error listener routes failures to the inherited
 * onErrorResponse.
 */
package com.valvarex.genxpro.repository;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valvarex.genxpro.networking.AsyncTaskCompleteListener;
import com.valvarex.genxpro.networking.HttpRequester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Like HttpRequester, always as a multipart POST: the "picture" entry is sent as the file at that
 * path when there is one, every other entry as a text part.
 */
public class MultiPartRequester extends HttpRequester {

    /**
     * Fixed once per process when the class loads. Each part begins with "--" followed by this
     * value, and the body ends with the same marker plus a trailing "--".
     */
    private static final String BOUNDARY = "----genxpro" + System.currentTimeMillis();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public MultiPartRequester(Context context, Map<String, String> map, int serviceCode, AsyncTaskCompleteListener listener) {
        super(serviceCode, listener);
        // The body is built before the request exists, so a picture file is read fully into memory
        // on the calling thread.
        final byte[] body = body(formFields(map));
        send(new Request<String>(Request.Method.POST, map.get(util.Param.URL), this) {
            @Override
            public String getBodyContentType() {
                return "multipart/form-data; boundary=" + BOUNDARY;
            }

            @Override
            public byte[] getBody() {
                return body;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Volley's parseCharset falls back to ISO-8859-1 when the Content-Type header
                // names no charset.
                return Response.success(new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers))),
                        HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(String response) {
                // Forwarding here lets the listener receive the reply together with this request's
                // service code.
                MultiPartRequester.this.onResponse(response);
            }
        });
    }

    private static byte[] body(Map<String, String> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // A File is created for every field, but only the picture entry ever uses it.
                File file = new File(field.getValue());
                boolean isFile = field.getKey().equals(util.Param.PICTURE);
                // A picture entry whose path is not an existing regular file, such as a deleted
                // photo, is left out completely and never sent as text.
                if (isFile && !file.isFile()) continue;
                String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\""
                        + (isFile ? "; filename=\"" + file.getName() + "\"\r\nContent-Type: image/jpeg" : "") + "\r\n\r\n";
                out.write(head.getBytes(UTF8));
                if (isFile) {
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Copies the file in 8 KB chunks until read reports the end of the file.
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                } else {
                    out.write(field.getValue().getBytes(UTF8));
                }
                // The CRLF closes each part, so the next boundary starts on its own line.
                out.write("\r\n".getBytes(UTF8));
            }
            // The closing boundary with its trailing "--" marks the end of the form.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes(UTF8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }
}
