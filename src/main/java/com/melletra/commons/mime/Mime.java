package com.melletra.commons.mime;

/**
 * A utility class that enumerates commonly used mime types.
 */
public final class Mime
{
    /**
     * The mime type we use to store APK files.
     */
    public static final String APK = "application/vnd.android.package-archive";

    /** 
     * The mime type we use to store DER files.
     * 
     */
    public static final String DER = "application/x-der; charset=binary";

    /** 
     * The mime type we use to store PEM files.
     * 
     */
    public static final String PEM = "application/x-pem; charset=binary";

    /**
     * The mime type we use to store GIF files.
     */
    public static final String GIF = "image/gif";

    /**
     * The mime type we use to store IPA files.
     */
    public static final String IPA = "application/octet-stream";

    /**
     * The mime type we use to store JPEG files.
     */
    public static final String JPEG = "image/jpeg";

    /**
     * The mime type we use to store JSON files.
     */
    public static final String JSON = "application/json";

    /**
     * The mime type we use to store JAVA KEYSTORE files.
     */
    public static final String KEYSTORE = "application/x-java-keystore";

    /**
     * The mime type we use to store unspecified binary files.
     */
    public static final String OCTET_STREAM = "application/octet-stream";

    /** 
     * The mime type we use to store PNG files.
     * 
     */
    public static final String PNG = "image/png";

    /**
     * The mime type we use to store TIFF files.
     */
    public static final String TIFF = "image/tiff";

    /** 
     * The mime type we use to store text files.
     * 
     */
    public static final String TXT = "text/plain";

    /**
     * The mime type we use to store ZIP files. 
     */
    public static final String ZIP = "application/zip";
}
