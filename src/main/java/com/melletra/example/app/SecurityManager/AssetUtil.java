/*
 * Reads files from the app's assets through AssetManager: it copies one into the cache directory,
 * reads one as a UTF-8 string with a fallback value, or decodes one into a Bitmap. The methods
 * that take a base name first prefix it with the melletra-map folder using File path joining, then
 * open the joined path.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melletra.commons.exception.ExceptionHandler;
import com.melletra.commons.io.UtilStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads app assets, mostly from under the melletra-map asset folder.
 */
public class AssetUtil {
    private static final String MAP_ASSET_ROOT = "melletra-map";

    /**
     * The caller owns outputStream and must close it; only the asset stream is closed here, even
     * when the copy fails.
     */
    private static void copyFileFromAsset(Context context, String assetPath, OutputStream outputStream) throws IOException
    {
        InputStream inputStream = context.getAssets().open(assetPath);
        try {
            UtilStream.copy(inputStream, outputStream);
        } finally {
            inputStream.close();
        }
    }

    public static File copyFileToCacheDir(Context context, String assetPath) throws IOException
    {
        // The asset is read from melletra-map/assetPath but written to the cache directory without
        // that prefix, e.g. "logo.png" becomes cacheDir/logo.png; an existing file there is
        // overwritten.
        String mapAssetPath = getMelletraAssetFile(assetPath).getPath();
        // FileOutputStream does not create parent folders, so an assetPath with subfolders needs
        // matching folders already present in the cache directory. Opening the stream creates or
        // truncates destFile before the asset itself is opened.
        File destFile = new File(context.getCacheDir(), assetPath);
        OutputStream outputStream = new FileOutputStream(destFile);
        try {
            copyFileFromAsset(context, mapAssetPath, outputStream);
        } finally {
            outputStream.close();
        }
        return destFile;
    }

    /**
     * Joins with the platform separator, e.g. "logo.png" becomes "melletra-map/logo.png".
     */
    private static File getMelletraAssetFile(String baseAssetFileName)
    {
        return new File(MAP_ASSET_ROOT, baseAssetFileName);
    }

    /**
     * The whole asset is buffered in memory and decoded as UTF-8. Any IOException, such as a
     * missing asset, returns fallbackValue, which may be null.
     */
    public static String getStringFromAsset(Context context, String assetPath, String fallbackValue) {
        String value = fallbackValue;
        AssetManager assets = context.getAssets();
        try {
            InputStream inputStream = assets.open(assetPath);
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                UtilStream.copy(inputStream, byteArrayOutputStream);
                byteArrayOutputStream.close();
                value = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            ExceptionHandler.silentlyIgnore(e);
        }
        return value;
    }

    public static String getStringFromMapAsset(Context context, String baseAssetFileName, String fallbackValue) {
        // Same as getStringFromAsset relative to melletra-map, e.g. "x.txt" reads melletra-map/x.txt.
        String mapAssetPath = new File(MAP_ASSET_ROOT, baseAssetFileName).getPath();
        return getStringFromAsset(context, mapAssetPath, fallbackValue);
    }

    /**
     * BitmapFactory.decodeStream returns null when the data is not a decodable image, so callers
     * must handle a null bitmap as well as an IOException for a missing asset.
     */
    public static Bitmap loadBitmapFromMapAsset(Context context, String baseAssetFileName) throws IOException
    {
        String assetPath = getMelletraAssetFile(baseAssetFileName).getPath();
        InputStream imageStream = context.getAssets().open(assetPath);
        BitmapFactory bitmapFactory = new BitmapFactory();
        Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
        imageStream.close();
        return bitmap;
    }
}
