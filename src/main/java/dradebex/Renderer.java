/*
 * Declares a renderer's operations: per-triangle fills taking a PixelBuffer or LayeredPixelBuffer
 * texture, some also an alpha ByteChannel or a phong IntChannel, a flat fill with no texture, and
 * frame-level redraw, endFrame and isDirty. Names split into draw versus blend and plain versus
 * Persp variants; the interface itself fixes no call order.
 */
package dradebex;

import _spacer.Triangle;

public interface Renderer {
public void redraw();
public void drawBuffer(Triangle triangle,PixelBuffer texture);
public void drawLayers(Triangle triangle,LayeredPixelBuffer texture);  
public void blendBuffer(Triangle triangle,PixelBuffer texture);
public void blendLayers(Triangle triangle,LayeredPixelBuffer texture);
public void drawLayersAlpha(Triangle triangle,LayeredPixelBuffer texture,ByteChannel alphaChannel);
public void drawShadows(Triangle triangle,LayeredPixelBuffer texture);
public void drawHighlights(Triangle triangle,LayeredPixelBuffer texture);
public void drawLayersFull(Triangle triangle,LayeredPixelBuffer texture,ByteChannel alphaChannel,IntChannel phongChannel);
public boolean isDirty();
public void drawFlat(Triangle triangle);
public void blendBufferPersp(Triangle triangle,PixelBuffer texture);
public void drawLayersPersp(Triangle triangle,LayeredPixelBuffer texture);
public void drawBufferPersp(Triangle triangle,PixelBuffer texture);
public void blendLayersAlpha(Triangle triangle,LayeredPixelBuffer texture,ByteChannel alphaChannel);
public void drawShadowsPersp(Triangle triangle,LayeredPixelBuffer texture);
public void drawHighlightsPersp(Triangle triangle,LayeredPixelBuffer texture);
public void endFrame();
}
