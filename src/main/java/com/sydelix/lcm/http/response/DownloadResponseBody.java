/*
 * Passes a download body's bytes through unchanged while counting them, and posts the percentage
 * read to a FileCallBack on the main thread. OkHttp reads through source(); the counting wrapper
 * sits between the caller and the real body, so progress advances only as fast as the file copy
 * consumes the stream.
 */
package com.sydelix.lcm.http.response;

import android.os.Handler;
import android.os.Looper;

import com.sydelix.lcm.http.callback.FileCallBack;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps a download's body and reports the percentage read to the FileCallBack as the body is
 * consumed; progress is delivered on the main thread, like the other callbacks.
 */
public class DownloadResponseBody extends ResponseBody {

    private ResponseBody responseBody;
    private FileCallBack fileCallBack;
    private BufferedSource bufferedSource;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public DownloadResponseBody(Response originalResponse, FileCallBack fileCallBack) {
        this.responseBody = originalResponse.body();
        this.fileCallBack = fileCallBack;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The wrapped source is built once and cached, so repeated calls share one byte count.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;
            int lastProgress = -1;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // The end-of-stream -1 adds nothing to the total.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                long total = contentLength();
                // When the length is unknown (-1) or zero, no progress is reported at all.
                if (total > 0) {
                    // For example, 512 bytes read of 2048 gives 25; the long arithmetic keeps
                    // large files from overflowing.
                    final int progress = (int) (totalBytesRead * 100 / total);
                    // Only a change in the whole percentage is posted, so at most about 101 posts
                    // are made however small the reads are.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fileCallBack.onProgress(progress);
                            }
                        });
                    }
                }
                return bytesRead;
            }
        };
    }
}
