/*
 * Builds and sends a Volley POST whose body is multipart/form-data. The constructor stores the
 * fields, the file part and the listener. Volley later calls getBodyContentType and getBody, which
 * share mBoundary, and sends the headers stored by setHeader. It then turns the reply into a
 * String in parseNetworkResponse and passes it to deliverResponse. Call setHeader before the
 * request is sent, because getHeaders returns the live map.
 */
package com.sydelix.lcm.customerserviceprovider.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sydelix.lcm.customerserviceprovider.CSLog;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the form fields and one file as a multipart/form-data body and delivers the answer body as
 * a String.
 */
public class MultipartRequest extends Request<String> {
    private static final String TAG = MultipartRequest.class.getSimpleName();
    /**
     * Parts and part headers are separated by CRLF, not a bare newline.
     */
    private static final String LINE_END = "\r\n";
    /**
     * Goes before each boundary; the closing boundary also ends with it.
     */
    private static final String TWO_HYPHENS = "--";

    private final Response.Listener<String> mListener;
    private final Map<String, String> mParams;
    private final FileEntity mFileEntity;
    /**
     * Holds only the extra headers; Volley takes the Content-Type header from getBodyContentType
     * instead.
     */
    private final Map<String, String> mHeaders = new HashMap<>();
    /**
     * Fixed for the life of the request, so the Content-Type header and the body use the same one.
     */
    private final String mBoundary = "----LcmFormBoundary" + System.currentTimeMillis();

    public MultipartRequest(String url, Map<String, String> params, FileEntity fileEntity,
                            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        // May be null; getBody then writes no field parts.
        mParams = params;
        // May be null; getBody then writes no file part.
        mFileEntity = fileEntity;
        mListener = listener;
    }

    public void setHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    /**
     * The file is read when the request is sent. A file that cannot be read fails the request, and
     * the error listener is called.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (mParams != null) {
                // Field parts are written in the map's iteration order.
                for (Map.Entry<String, String> entry : mParams.entrySet()) {
                    StringBuilder sb = new StringBuilder();
                    // With boundary B, each field becomes "--B", a Content-Disposition line naming
                    // the field, an empty line and then the value, each ending in CRLF. For
                    // {"a":"1"} this writes --B CRLF, Content-Disposition: form-data; name="a"
                    // CRLF, CRLF, 1 CRLF.
                    sb.append(TWO_HYPHENS).append(mBoundary).append(LINE_END);
                    sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
                    sb.append(LINE_END);
                    sb.append(entry.getValue()).append(LINE_END);
                    bos.write(sb.toString().getBytes("UTF-8"));
                }
            }
            if (mFileEntity != null) {
                // The type is guessed from the file name's extension, so "photo.jpg" gives
                // image/jpeg; an unknown extension falls back to application/octet-stream.
                String contentType = URLConnection.guessContentTypeFromName(mFileEntity.mFileName);
                if (contentType == null) {
                    contentType = "application/octet-stream";
                }
                StringBuilder sb = new StringBuilder();
                sb.append(TWO_HYPHENS).append(mBoundary).append(LINE_END);
                sb.append("Content-Disposition: form-data; name=\"").append(mFileEntity.mName)
                        .append("\"; filename=\"").append(mFileEntity.mFileName).append("\"").append(LINE_END);
                sb.append("Content-Type: ").append(contentType).append(LINE_END);
                sb.append(LINE_END);
                bos.write(sb.toString().getBytes("UTF-8"));
                InputStream in = new FileInputStream(mFileEntity.mFile);
                try {
                    // The file is copied in 8 KiB chunks into the in-memory body, so the whole
                    // file stays in memory until the body array is returned.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                // A CRLF after the file bytes, before the next boundary line.
                bos.write(LINE_END.getBytes("UTF-8"));
            }
            // The closing boundary "--B--" ends the body even when there are no parts.
            bos.write((TWO_HYPHENS + mBoundary + TWO_HYPHENS + LINE_END).getBytes("UTF-8"));
        } catch (IOException e) {
            CSLog.e(TAG, "build multipart body error.", e);
            // Rethrown unchecked because getBody may only throw AuthFailureError.
            throw new IllegalStateException("Unable to read the upload file.", e);
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Uses the charset named in the reply's Content-Type header, or UTF-8 when the header
            // names none.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name falls back to the platform default charset.
            parsed = new String(response.data);
        }
        // The cache entry is built from the reply's caching headers.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // mListener is called without a null check, so the constructor must be given a listener.
        mListener.onResponse(response);
    }
}
