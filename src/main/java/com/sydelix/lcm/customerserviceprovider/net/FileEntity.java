package com.sydelix.lcm.customerserviceprovider.net;

import java.io.File;

/**
 * One file part of a multipart/form-data request.
 */
public class FileEntity {
    /**
     * Form field name of the part.
     */
    public String mName;
    /**
     * File name sent in the part's Content-Disposition.
     */
    public String mFileName;
    /**
     * Read in full while the request body is built.
     */
    public File mFile;
}
