/*
 * Fits an overlay rectangle inside a fraction of a source rectangle and anchors it at the source's
 * bottom-right corner. Both rectangles must be at least 1 by 1, and only their width and height
 * are used.
 */
package com.melletra.graphics;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Computes where an overlay is drawn on a source image.
 */
public final class BitmapOverlayGeometry {
    private final Rectangle2D mSource;
    private final Rectangle2D mOverlay;
    
    public BitmapOverlayGeometry(final Rectangle2D src, final Rectangle2D overlay) {
        validateArgument(src);
        validateArgument(overlay);
        
        mSource = src;
        mOverlay = overlay;
    }
    
    public BitmapOverlayGeometry(final BufferedImage src, final BufferedImage overlay) {
        this(new Rectangle2D.Double(0, 0, src.getWidth(), src.getHeight()),
             new Rectangle2D.Double(0, 0, overlay.getWidth(), overlay.getHeight()));
    }
    
    private void validateArgument(final Rectangle2D r) {
        // Rejecting a width or height below 1 also keeps getOverlayRect from dividing by zero.
        if (r == null || r.getWidth() < 1 || r.getHeight() < 1) {
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * The ratio scales the source box, and the overlay keeps its aspect ratio. Example: a 400x300
     * source, a 200x100 overlay and ratio 0.25 give a 100x75 box and a scale of min(0.5, 0.75) =
     * 0.5, so the overlay is 100x50 and placed at (300, 250).
     */
    public Rectangle2D getOverlayRect(final double ratio) {
        double targetWidth = mSource.getWidth() * ratio;
        double targetHeight = mSource.getHeight() * ratio;
        
        double scale = Math.min(targetWidth / mOverlay.getWidth(), targetHeight / mOverlay.getHeight());
        
        // The cap keeps small overlays at native size; for example, ratio 1 with a 50x50 overlay
        // on a 400x300 source gives min(8, 6) = 6, which is capped to 1.
        if (scale > 1) {
            scale = 1;
        }
        
        final Rectangle2D fullOverlayRect = new Rectangle2D.Double(
            0, 0, mOverlay.getWidth() * scale, mOverlay.getHeight() * scale);
        
        // anchored at the bottom-right corner
        return new Rectangle2D.Double(mSource.getWidth() - fullOverlayRect.getWidth(), mSource.getHeight() - fullOverlayRect.getHeight(), 
                                      fullOverlayRect.getWidth(), fullOverlayRect.getHeight()); 
    }
}
