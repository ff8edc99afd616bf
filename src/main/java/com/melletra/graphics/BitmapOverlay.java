/*
 * Draws an overlay image onto a source image and writes the result as PNG. The File and byte[]
 * overloads only open input streams, delegate to the InputStream version and close both inputs in
 * finally, while the caller owns the output. BitmapOverlayGeometry sizes and places the overlay
 * for the given ratio, and it is drawn with bilinear interpolation. isValidImage reports whether
 * ImageIO can decode a file.
 */
package com.melletra.graphics;

import com.melletra.commons.io.UtilStream;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Utility for overlaying one bitmap over another; all bitmaps are non-null.
 */
public final class BitmapOverlay {
    private BitmapOverlay() {}
    
    //--------------------------------------------------------------------
    // PUBLIC
    //--------------------------------------------------------------------
    
    public static void doOverlay(final File inFile, final File overlayFile, final double ratio, final OutputStream out)
        throws IOException 
    {
        FileInputStream in = null;
        FileInputStream overlay = null;
        try {
            in = new FileInputStream(inFile);
            // If opening the overlay fails, the already opened source stream is still closed in
            // finally.
            overlay = new FileInputStream(overlayFile);
            doOverlay(in, overlay, ratio, out);
        }
        finally {
            UtilStream.closeSilent(in);
            UtilStream.closeSilent(overlay);
        }
    }
    
    /**
     * @param out must be non-null!
     */
    public static void doOverlay(final InputStream sourceIn, final InputStream overlayIn, final double ratio, final OutputStream out)
        throws IOException 
    {
        // ImageIO.read returns null for data no reader recognizes; a null source then throws at
        // createGraphics, and a null overlay throws inside the BitmapOverlayGeometry constructor.
        final BufferedImage sourceImg = ImageIO.read(sourceIn);
        final BufferedImage overlayImg = ImageIO.read(overlayIn);
        
        // Drawing goes straight into the decoded source image, which is then encoded as the
        // output.
        final Graphics2D g = sourceImg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        
        final Rectangle2D overlayRect = 
            new BitmapOverlayGeometry(sourceImg, overlayImg).getOverlayRect(ratio);
        // Coordinates and sizes are truncated to int; for example, an overlay rect 37.5 wide is
        // drawn 37 pixels wide.
        g.drawImage(overlayImg, (int) overlayRect.getX(), (int) overlayRect.getY(),
                    (int) overlayRect.getWidth(), (int) overlayRect.getHeight(), null);
        
        g.dispose();
        
        // The image is always encoded as PNG whatever the input format, and the output stream is
        // not closed here.
        ImageIO.write(sourceImg, "png", out);
    }
    
    public static void doOverlay(final byte[] sourceBytes, final byte[] overlayBytes, final double ratio, final OutputStream out)
    throws IOException 
    {
        ByteArrayInputStream sourceIn = null;
        ByteArrayInputStream overlayIn = null;
        try {
            sourceIn = new ByteArrayInputStream(sourceBytes);
            overlayIn = new ByteArrayInputStream(overlayBytes);
            doOverlay(sourceIn, overlayIn, ratio, out);
        }
        finally {
            UtilStream.closeSilent(sourceIn);
            UtilStream.closeSilent(overlayIn);
        }
    }

    public static boolean isValidImage(final File sourceImgFile) {
        FileInputStream f = null;
        try {
            f = new FileInputStream(sourceImgFile);
            // ImageIO returns null when no reader recognizes the data
            return ImageIO.read(f) != null;
        }
        catch(final IOException e) {
            // Read errors count as invalid rather than being thrown.
            return false;
        }
        finally {
            UtilStream.closeSilent(f);
        }
    }
}
