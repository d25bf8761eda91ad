/*
 * Download callback whose string onSuccess does nothing. Results come through onSuccess(File),
 * onStart with the total size, and onProgress.
 */
package com.sydelix.lcm.http.callback;

import com.sydelix.lcm.http.IHttpCallBack;

import java.io.File;

public abstract class FileCallBack implements IHttpCallBack {
    public abstract void onSuccess(File file);
    @Override
    public void onSuccess(String result) {
    }
    public abstract void onStart(long totalSize);
    public abstract void onProgress(int progress);
}
