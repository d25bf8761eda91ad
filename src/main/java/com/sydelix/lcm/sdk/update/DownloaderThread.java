/*
 * Downloads one URL into a local file on a background thread, resuming from the bytes already in
 * the file, and reports progress to a Handler. run() records the running thread and calls
 * doDownload(); stopRequest() interrupts that thread so the copy loop stops between reads. Every
 * message carries this thread's ID under "key_id" in its data bundle, so one handler can tell
 * several downloads apart. Messages go out in order: connecting started, then download started
 * with sizes in KB, then progress updates, with an error message taking the place of the later
 * ones if a step throws.
 */
package com.sydelix.lcm.sdk.update;

import android.os.Handler;
import android.os.Message;

import com.sydelix.lcm.sdk.LCMLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloaderThread extends Thread {
    private static final String TAG = DownloaderThread.class.getSimpleName();


    private String downloadUrl = "";
    private String sPath = "";

    public int threadID = 0;
    private Handler mHandler;

    private static final int DOWNLOAD_BUFFER_SIZE = 4096;

    /**
     * Set in run() so stopRequest() can interrupt it from another thread; while it is null,
     * stopRequest() only clears isAlive.
     */
    private Thread runThread;     //Current thread
    /**
     * Static, so every instance shares it: it holds the value set by whichever instance last ran
     * or was stopped.
     */
    public static boolean isAlive = false;

    /**
     * Null downloadUrl or sPath are stored as empty strings; sPath should be a full file path
     * containing a '/', since doDownload() splits it at the last slash.
     */
    public DownloaderThread(int threadID, Handler handler, String downloadUrl, String sPath) {
        this.threadID = threadID;
        this.downloadUrl = "";
        this.sPath = "";
        if (downloadUrl != null) {
            this.downloadUrl = downloadUrl;
        }
        if (sPath != null) {
            this.sPath = sPath;
        }
        this.mHandler = handler;

    }

    private void doDownload() {
        LCMLog.i(TAG, "Thread start");

        LCMLog.d(TAG, "threadID: " + threadID + "\ndownloadUrl: " + downloadUrl + "\nsPath: " + sPath);

        Message msg_Conn = Message.obtain(mHandler, DownloadService.MESSAGE_CONNECTING_STARTED, 0, 0, downloadUrl);
        msg_Conn.getData().putInt("key_id", threadID);
        mHandler.sendMessage(msg_Conn);

        int count = 3;
        boolean finished = false;
        InputStream is = null;
        RandomAccessFile oSavedFile = null;

        HttpURLConnection conn = null;

        while (!finished && (count > 0)) {
            try {
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30 * 1000);
                conn.setRequestMethod("GET");
                // This first request only learns the full size; getContentLength() returns -1 when
                // the server sends no length, which makes the KB total below 0.
                int fileSize = conn.getContentLength();

                // With no '/' in sPath, lastIndexOf returns -1 and substring(0, -1) throws, which
                // ends in the generic error message.
                int indexOfSlash = sPath.lastIndexOf("/");
                String sDirPath = sPath.substring(0, indexOfSlash);
                String sFileName = sPath.substring(indexOfSlash + 1);
                File directory = new File(sDirPath);
                if (!directory.exists()) {
                    LCMLog.d(TAG, "file directory does not exist, make it!");
                    directory.mkdirs();
                }
                File file = new File(sDirPath, sFileName);
                if (!file.exists()) {
                    LCMLog.d(TAG, "file does not exist, create it!");
                    file.createNewFile();
                }
                // Bytes already on disk are the resume point; a new or empty file gives 0, so the
                // range asks for the whole body.
                long nPos = file.length();

                // The size request is closed and a second connection is opened so the Range header
                // can be set before it connects.
                conn.disconnect();

                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(30 * 1000);
                conn.setRequestMethod("GET");

                conn.setRequestProperty("Accept-Language", "zh-CN");
                conn.setRequestProperty("Referer", url.toString());
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Connection", "Keep-Alive");
                // Example: 1000 bytes on disk and a 5000-byte body give the header
                // bytes=1000-5000.
                conn.setRequestProperty("RANGE", "bytes=" + nPos + "-" + fileSize);

                // The cast applies to nPos before the division; both values are whole KB, rounded
                // down.
                int nCurrentDownloadSize = (int) nPos / 1024;

                int nTotalDownloadSize = fileSize / 1024;

                Message msg_Start = Message.obtain(mHandler, DownloadService.MESSAGE_DOWNLOAD_STARTED, nCurrentDownloadSize, nTotalDownloadSize, sPath);
                msg_Start.getData().putInt("key_id", threadID);
                mHandler.sendMessage(msg_Start);

                oSavedFile = new RandomAccessFile(file, "rwd");
                if (nPos > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Server sent the full body, so rewrite the file from the beginning
                    nPos = 0;
                    oSavedFile.setLength(0);
                }
                // For a partial reply this places new writes right after the bytes already saved.
                oSavedFile.seek(nPos);            //Seek to the start download pos
                is = conn.getInputStream();
                byte[] b = new byte[DOWNLOAD_BUFFER_SIZE];
                int nRead;
                // From here the counter holds bytes, not KB, starting from the file length after
                // any truncation above.
                nCurrentDownloadSize = (int) file.length();
                int nCurrentDownloadSizePer = 0;              //KB downloaded since the last progress message

                // isInterrupted() is checked before each read, so after stopRequest() the loop
                // ends once the current buffer is written, and the finally block closes the
                // streams.
                while (!isInterrupted() && (nRead = is.read(b)) != -1) {
                    oSavedFile.write(b, 0, nRead);
                    nCurrentDownloadSize += nRead;
                    int nCurrentDownloadSizeKB = nCurrentDownloadSize / 1024;
                    // Only whole KB of each read count, so a read under 1024 bytes adds nothing
                    // here.
                    nCurrentDownloadSizePer += (nRead / 1024);
                    // A message goes out once more than 1% of the total KB has built up, or when
                    // the KB count equals the total; e.g. a 2048 KB total gives a 20.48 KB
                    // threshold, so with full 4 KB reads every sixth read (24 KB) sends one.
                    boolean isSendMsg = nCurrentDownloadSizePer > nTotalDownloadSize / 100.0;
                    if (isSendMsg || nCurrentDownloadSizeKB == nTotalDownloadSize) {
                        nCurrentDownloadSizePer = 0;
                        Message msg_CurrentSize = Message.obtain(mHandler, DownloadService.MESSAGE_UPDATE_PROGRESS, nCurrentDownloadSizeKB, nTotalDownloadSize, file.getAbsolutePath());
                        msg_CurrentSize.getData().putInt("key_id", threadID);
                        mHandler.sendMessage(msg_CurrentSize);
                    }
                }
            } catch (MalformedURLException e) {
                LCMLog.e(TAG, "Error: Invalid URL!", e);
                Message msg_Error = Message.obtain(mHandler, DownloadService.MESSAGE_ENCOUNTERED_ERROR, 0, 0, "Error: Invalid URL!");
                msg_Error.getData().putInt("key_id", threadID);
                mHandler.sendMessage(msg_Error);
            } catch (FileNotFoundException e) {
                LCMLog.e(TAG, "Error: File not found!", e);
                Message msg_Error = Message.obtain(mHandler, DownloadService.MESSAGE_ENCOUNTERED_ERROR, 0, 0, "Error: File not found!");
                msg_Error.getData().putInt("key_id", threadID);
                mHandler.sendMessage(msg_Error);
            } catch (Exception e) {
                LCMLog.e(TAG, "Error downloading file!", e);
                Message msg_Error = Message.obtain(mHandler, DownloadService.MESSAGE_ENCOUNTERED_ERROR, 0, 0, "Error downloading file!");
                msg_Error.getData().putInt("key_id", threadID);
                mHandler.sendMessage(msg_Error);
            } finally {
                // Only a single attempt is made, whether it succeeded or not
                finished = true;
                try {
                    if (is != null) {
                        is.close();
                    }

                    if (oSavedFile != null) {
                        oSavedFile.close();
                    }

                    if (conn != null) {
                        conn.disconnect();
                    }

                } catch (IOException ee) {
                    LCMLog.e(TAG, "Close failed!");
                }
            }
            count--;
        }
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSPath() {
        return sPath;
    }

    @Override
    public void run() {
        isAlive = true;
        // This is the thread executing run(), which is this thread itself when started through
        // start().
        runThread = currentThread();
        doDownload();
    }

    public void stopRequest() {
        LCMLog.d(TAG, "stopRequest()");
        isAlive = false;
        if (runThread != null) {
            runThread.interrupt();
        }
    }
}
