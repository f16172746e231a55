/*
 * Fills screen-space triangles into a 16-bit pixel array one horizontal span per row, with flat,
 * affine-textured, perspective-textured, additively blended and table-shaded variants. Each public
 * draw method first sorts the three vertices through loadVertices and derives per-row edge steps
 * and per-pixel row gradients into static scratch fields. Most of them then store the buffers to
 * read in static fields, walk the rows from the top vertex to the bottom vertex, and hand each row
 * to a private span routine. The span routines read those statics, so a draw method's setup must
 * finish before its spans run, and the shared fields allow only one triangle in flight across all
 * instances. Texture positions travel as packed fixed-point ints whose top byte gives a column and
 * whose second-lowest byte gives a row of a 256-wide table. Perspective spans redo their divisions
 * only once per run of up to 16 pixels.
 */
package dradebex;

import _spacer.ClipVertex;
import _spacer.MeshPoint;
import _spacer.Triangle;

public class ScanlineTriangleRasterizer implements Renderer {
    /**
     * The canvas being drawn into; the constructor reads only its width and pixel array.
     */
    private PixelCanvas target;

    /**
     * Number of pixels per canvas row; screen row y starts at array offset y * stride, and every
     * span start is that row offset plus a truncated x position.
     */
    private int stride;
    /**
     * Destination array of 16-bit pixels, written by every span routine; drawFlat and the blend
     * spans treat each entry as RGB565, with blue in the low 5 bits, green in bits 5 to 10 and red
     * in bits 11 to 15.
     */
    private short[] pixels;

    /**
     * Vertices of the current triangle once loadVertices has ordered them top, mid, bottom by
     * screen row; vTmp only serves the swaps.
     */
    private static ClipVertex vTop, vMid, vBot, vTmp;
    /**
     * Attribute records (u, v, alphaU, alphaV, colour) kept in the same order as vTop, vMid and
     * vBot, so tTop always describes vTop.
     */
    private static MeshPoint tTop, tMid, tBot, tTmp;

    /**
     * Row counts of the three edges, top to mid, top to bottom and mid to bottom; by construction
     * hTopBot equals hTopMid plus hMidBot and, after sorting, none is negative.
     */
    private static float hTopMid, hTopBot, hMidBot;
    /**
     * Reciprocal reused for each edge in turn and then for the mid-row width, so its value only
     * means something right after the line that assigns it.
     */
    private static float invH;

    /**
     * Per-row increments along the top-to-mid edge for screen x, u, v, the l values of the
     * highlight methods and weight; in the perspective methods U and V hold increments of u*weight
     * and v*weight instead.
     */
    private static float stepXUpper, stepUUpper, stepVUpper, stepLUpper, stepFUpper;
    /**
     * Per-row increments of alphaU and alphaV along the top-to-mid edge; only the alpha-map
     * methods assign them.
     */
    private static float stepBUpper, stepCUpper;

    /**
     * The same increments along the long edge from the top vertex to the bottom vertex, the one
     * edge that spans both halves of the triangle.
     */
    private static float stepXLong, stepULong, stepVLong, stepLLong, stepFLong;
    private static float stepBLong, stepCLong;

    /**
     * The same increments along the mid-to-bottom edge, used only for rows from the mid vertex's
     * row downward.
     */
    private static float stepXLower, stepULower, stepVLower, stepLLower, stepFLower;
    private static float stepBLower, stepCLower;

    /**
     * Values where the long edge crosses the mid vertex's row; vMid2 is the v value there. dyMid
     * is the horizontal distance from the mid vertex to that crossing, not a vertical one.
     */
    private static float xMid, uMid, vMid2, dyMid, lMid, fMid, aMid, bMid;
    /**
     * Change of u and v per pixel along a row, taken once at the mid row and applied unchanged on
     * every row, since values interpolated linearly over a triangle have the same horizontal
     * gradient on every row.
     */
    private static float dudx, dvdx;
    /**
     * Packed per-pixel texel step for the affine spans, in the same layout as the packed row
     * coordinate it is added to.
     */
    private static int strideStep;

    /**
     * Change of u and v over a full 16-pixel perspective run, so a run's end can be reached with
     * one addition.
     */
    private static float duSub, dvSub;
    /**
     * Per-pixel change of alphaU and alphaV along a row, used to build the packed alpha-map step.
     */
    private static float dbdx, dcdx;
    /**
     * Packed per-pixel step of the alpha-map coordinate, added to a span's alpha-map position
     * after every pixel.
     */
    private static int dtexOffset;

    /**
     * Per-pixel step of the l value multiplied by 255 and truncated to an int, for the highlight
     * spans.
     */
    private static int dfdx;
    /**
     * Per-pixel change of weight along a row, and that change over 16 pixels for the perspective
     * runs.
     */
    private static float dwdx, dwSub;

    /**
     * Sources chosen by the current draw method for its span routine; each method sets only the
     * ones its span reads, so the others keep whatever an earlier triangle left in them.
     */
    private static LayeredPixelBuffer curPalette;
    private static PixelBuffer curTexture;
    private static ByteChannel curAlphaMap;
    private static IntChannel curOffsetMap;

    /**
     * drawFlat stores a packed RGB565 colour here, while the shadow methods store a shadow-table
     * row offset, a multiple of 256 between 0 and 0x3F00.
     */
    private static int flatColor;

    /**
     * Keeps the canvas and caches its row length and pixel array; pixels holds the same array
     * reference as target.pixels, so span writes land directly in the canvas's array.
     */
    public ScanlineTriangleRasterizer(PixelCanvas target, int width, int height) {
        this.target = target;
        this.stride = target.width;
        this.pixels = target.pixels;
    }

    /**
     * Draws a perspective-textured triangle straight from a 16-bit buffer: u*weight, v*weight and
     * weight are interpolated linearly down the edges and across rows, and drawPerspTexSpanFast
     * divides by the interpolated weight to recover each pixel's u and v.
     */
    public void drawBufferPersp(Triangle tri, PixelBuffer tex) {
        // Sorting must come first, because every height, step and row offset below assumes vTop is
        // the highest vertex and vBot the lowest.
        loadVertices(tri);
        // Heights are taken from the sorted integer screen rows. Each gradient below is computed only
        // when its edge has a non-zero height, which avoids division by zero on flat-topped or
        // flat-bottomed triangles.
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        // Attributes premultiplied by weight at each vertex; these, not the raw u and v, are what
        // the edges and spans interpolate in this method.
        float uwTop = tTop.u * vTop.weight;
        float vwTop = tTop.v * vTop.weight;
        float uwMid = tMid.u * vMid.weight;
        float vwMid = tMid.v * vMid.weight;
        float uwBot = tBot.u * vBot.weight;
        float vwBot = tBot.v * vBot.weight;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (uwMid - uwTop) * invH;
            stepVUpper = (vwMid - vwTop) * invH;
            stepFUpper = (vMid.weight - vTop.weight) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (uwBot - uwTop) * invH;
            stepVLong = (vwBot - vwTop) * invH;
            stepFLong = (vBot.weight - vTop.weight) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (uwBot - uwMid) * invH;
            stepVLower = (vwBot - vwMid) * invH;
            stepFLower = (vBot.weight - vMid.weight) * invH;
        }
        // Crossing point of the long edge with the mid vertex's row: for a top vertex at x 2, a
        // long-edge x step of 0.5 and hTopMid 8, xMid is 2 + 8 * 0.5 = 6.
        xMid = vTop.screenX + hTopMid * stepXLong;
        // uMid and vMid2 start from the same premultiplied top values as uwTop and vwTop, so they
        // are compared with uwMid and vwMid when the gradients are taken.
        uMid = tTop.u * vTop.weight + hTopMid * stepULong;
        vMid2 = tTop.v * vTop.weight + hTopMid * stepVLong;
        fMid = vTop.weight + hTopMid * stepFLong;
        // Signed width of the row through the mid vertex; it is positive when the mid vertex lies
        // left of the long edge and negative when it lies right of it.
        dyMid = xMid - vMid.screenX;

        // A zero width means the mid vertex sits on the long edge at its own row, so the triangle
        // has no width there and the method returns before setting any source or drawing any row.
        if (dyMid == 0) return;
        // Pushing the width one unit further from zero keeps the divisor at least 1 in size, so a
        // width of 0.3 becomes 1.3 instead of producing a huge gradient; a width of 6 becomes 7
        // and -6 becomes -7.
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        // Each per-pixel gradient is the difference between the long-edge value and the mid
        // vertex's value over the adjusted width; because the sign of dyMid matches the direction,
        // the result is always a change per pixel moving right.
        dudx = (uMid - uwMid) * invH;
        dvdx = (vMid2 - vwMid) * invH;
        dwdx = (fMid - vMid.weight) * invH;
        // steps across a whole 16-pixel perspective run
        duSub = dudx * 16;
        dvSub = dvdx * 16;
        dwSub = dwdx * 16;

        // Row offsets into pixels: start walks down one row at a time, mid marks where the first
        // pass stops, and end is the bottom vertex's row.
        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curTexture = tex;

        // Both edge positions begin at the top vertex; for a flat-topped triangle the first pass
        // draws no rows and the second pass moves one edge to the mid vertex.
        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        // pMidSZ and pEndSZ hold u*weight and v*weight at the left edge of the current row, and
        // pWMidSZ the weight there; all three follow the left edge, not the two ends of the row.
        float pMidSZ = uwTop, pEndSZ = vwTop;
        float pWMidSZ = vTop.weight;

        float stepRow, stepMid;
        float stepMSZ, stepESZ, stepWM;
        // When the long edge crosses the mid row left of the mid vertex it is the left edge, so
        // the left x and every attribute follow it; otherwise the top-to-mid edge is on the left
        // and supplies them.
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
            stepWM = stepFLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
            stepWM = stepFUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            // Rows run while start is before mid, so the mid vertex's own row is left to the
            // second pass.
            while (start < mid) {
                // The span covers from the truncated left x up to but not including the truncated
                // right x, with the left-edge attribute values as its starting point.
                drawPerspTexSpanFast(start + (int) pMidX, start + (int) pEndX,
                        pMidSZ, pEndSZ, pWMidSZ);
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;
                pWMidSZ += stepWM;

                start += stride;
            }
            // Moving mid one row past end makes the second pass include the bottom vertex's row.
            mid = end + stride;
            // Only the edge that ends at the mid vertex is replaced: with the long edge on the
            // left, just the right x restarts on the mid-to-bottom edge; with the mid vertex on
            // the left, the left x and all its attributes restart from the mid vertex's values.
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = uwMid;
                pEndSZ = vwMid;
                pWMidSZ = vMid.weight;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
                stepWM = stepFLower;
            }
        }
    }

    /**
     * Same perspective setup as drawBufferPersp, but spans go through drawPerspTexSpan, which
     * reads a byte per texel from lpix.alpha and turns it into a colour through lpix.highlights.
     */
    public void drawLayersPersp(Triangle tri, LayeredPixelBuffer lpix) {
        loadVertices(tri);
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        float uwTop = tTop.u * vTop.weight;
        float vwTop = tTop.v * vTop.weight;
        float uwMid = tMid.u * vMid.weight;
        float vwMid = tMid.v * vMid.weight;
        float uwBot = tBot.u * vBot.weight;
        float vwBot = tBot.v * vBot.weight;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (uwMid - uwTop) * invH;
            stepVUpper = (vwMid - vwTop) * invH;
            stepFUpper = (vMid.weight - vTop.weight) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (uwBot - uwTop) * invH;
            stepVLong = (vwBot - vwTop) * invH;
            stepFLong = (vBot.weight - vTop.weight) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (uwBot - uwMid) * invH;
            stepVLower = (vwBot - vwMid) * invH;
            stepFLower = (vBot.weight - vMid.weight) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        // Here uMid starts from uwTop, the same product that drawBufferPersp writes out as tTop.u
        // * vTop.weight.
        uMid = uwTop + hTopMid * stepULong;
        vMid2 = vwTop + hTopMid * stepVLong;
        fMid = vTop.weight + hTopMid * stepFLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - uwMid) * invH;
        dvdx = (vMid2 - vwMid) * invH;
        dwdx = (fMid - vMid.weight) * invH;
        duSub = dudx * 16;
        dvSub = dvdx * 16;
        dwSub = dwdx * 16;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        // Only curPalette is needed by drawPerspTexSpan; the other sources are left as they were.
        curPalette = lpix;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = uwTop, pEndSZ = vwTop;
        float pWMidSZ = vTop.weight;

        float stepRow, stepMid;
        float stepMSZ, stepESZ, stepWM;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
            stepWM = stepFLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
            stepWM = stepFUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            // Each row passes the premultiplied left-edge values; the span itself advances them by
            // dudx, dvdx and dwdx per pixel.
            while (start < mid) {
                drawPerspTexSpan(start + (int) pMidX, start + (int) pEndX,
                        pMidSZ, pEndSZ, pWMidSZ);
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;
                pWMidSZ += stepWM;

                start += stride;
            }
            // The second pass reuses the loop unchanged, now bounded by the row after the bottom
            // vertex.
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = uwMid;
                pEndSZ = vwMid;
                pWMidSZ = vMid.weight;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
                stepWM = stepFLower;
            }
        }
    }

    /**
     * Perspective-textured like drawBufferPersp, but each texel is added to the pixel already in
     * the canvas with per-channel saturation, through drawPerspBlendSpan.
     */
    public void blendBufferPersp(Triangle tri, PixelBuffer tex) {
        loadVertices(tri);
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        float uwTop = tTop.u * vTop.weight;
        float vwTop = tTop.v * vTop.weight;
        float uwMid = tMid.u * vMid.weight;
        float vwMid = tMid.v * vMid.weight;
        float uwBot = tBot.u * vBot.weight;
        float vwBot = tBot.v * vBot.weight;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (uwMid - uwTop) * invH;
            stepVUpper = (vwMid - vwTop) * invH;
            stepFUpper = (vMid.weight - vTop.weight) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (uwBot - uwTop) * invH;
            stepVLong = (vwBot - vwTop) * invH;
            stepFLong = (vBot.weight - vTop.weight) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (uwBot - uwMid) * invH;
            stepVLower = (vwBot - vwMid) * invH;
            stepFLower = (vBot.weight - vMid.weight) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = uwTop + hTopMid * stepULong;
        vMid2 = vwTop + hTopMid * stepVLong;
        fMid = vTop.weight + hTopMid * stepFLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - uwMid) * invH;
        dvdx = (vMid2 - vwMid) * invH;
        dwdx = (fMid - vMid.weight) * invH;
        duSub = dudx * 16;
        dvSub = dvdx * 16;
        dwSub = dwdx * 16;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        // curTexture must be set before the first span, as drawPerspBlendSpan reads its pixels on
        // each call.
        curTexture = tex;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = uwTop, pEndSZ = vwTop;
        float pWMidSZ = vTop.weight;

        float stepRow, stepMid;
        float stepMSZ, stepESZ, stepWM;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
            stepWM = stepFLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
            stepWM = stepFUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            // Rows are visited top to bottom, so each blended row reads canvas pixels this
            // triangle has not yet touched.
            while (start < mid) {
                drawPerspBlendSpan(start + (int) pMidX, start + (int) pEndX,
                        pMidSZ, pEndSZ, pWMidSZ);
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;
                pWMidSZ += stepWM;

                start += stride;
            }
            // Switch to the bottom half; the mid vertex's row and the bottom row are both drawn in
            // this pass.
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = uwMid;
                pEndSZ = vwMid;
                pWMidSZ = vMid.weight;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
                stepWM = stepFLower;
            }
        }
    }

    /**
     * Draws an affine-textured triangle from a 16-bit buffer: u and v are interpolated linearly in
     * screen space without any weight, and each row's starting u and v are packed into one
     * fixed-point int for drawTexSpanFast.
     */
    public void drawBuffer(Triangle tri, PixelBuffer buf) {
        loadVertices(tri);
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            // Raw u and v are stepped here; no weight is involved, and the weight steps keep
            // whatever a perspective method last stored.
            stepUUpper = (tMid.u - tTop.u) * invH;
            stepVUpper = (tMid.v - tTop.v) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (tBot.u - tTop.u) * invH;
            stepVLong = (tBot.v - tTop.v) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (tBot.u - tMid.u) * invH;
            stepVLower = (tBot.v - tMid.v) * invH;
        }
        // Long-edge values at the mid row, from raw u and v rather than premultiplied ones.
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u + hTopMid * stepULong;
        vMid2 = tTop.v + hTopMid * stepVLong;
        dyMid = xMid - vMid.screenX;

        // Same zero-width exit as the perspective methods; strideStep and curTexture are then left
        // unchanged.
        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - tMid.u) * invH;
        dvdx = (vMid2 - tMid.v) * invH;

        // per-pixel texture step: u in the high 16 bits, v in the low 16 bits
        int x = ((int)(dudx * 256) << 16) + ((int) (dvdx * buf.floatHeight) & 0xffff);
        // The u half is dudx in 8.8 fixed point, so dudx = 0.5 gives 128 shifted to 0x00800000;
        // the v half is dvdx scaled by buf.floatHeight rather than 256 and kept as its low 16
        // bits, so a negative v step is stored in two's-complement form.
        strideStep = x;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curTexture = buf;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        // Left-edge u and v of the current row, stepped per row with the left edge and packed
        // afresh for each span.
        float pMidSZ = tTop.u, pEndSZ = tTop.v;

        float stepRow, stepMid;
        float stepMSZ, stepESZ;
        // The same left/right choice as the perspective methods, without the weight step.
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // Packs this row's left-edge u and v as 8.8 fixed point: u = 3.5 and v = 2.25 give
                // 0x03800000 + 0x0240, which the span reads as row 2, column 3, index 2 * 256 + 3
                // = 515.
                drawTexSpanFast(start + (int) pMidX, start + (int) pEndX,
                        ((int) (pMidSZ * 256) << 16) + ((int) (pEndSZ * 256) & 0xffff));
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;

                start += stride;
            }
            // Second pass: rows from the mid vertex's row through the bottom vertex's row.
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = tMid.u;
                pEndSZ = tMid.v;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
            }
        }
    }

    /**
     * Affine-textured like drawBuffer, but each texel is added to the existing pixel with
     * per-channel saturation by blendSpan.
     */
    public void blendBuffer(Triangle tri, PixelBuffer tex) {
        loadVertices(tri);
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (tMid.u - tTop.u) * invH;
            stepVUpper = (tMid.v - tTop.v) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (tBot.u - tTop.u) * invH;
            stepVLong = (tBot.v - tTop.v) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (tBot.u - tMid.u) * invH;
            stepVLower = (tBot.v - tMid.v) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u + hTopMid * stepULong;
        vMid2 = tTop.v + hTopMid * stepVLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - tMid.u) * invH;
        dvdx = (vMid2 - tMid.v) * invH;

        // Packed per-pixel step, built the same way as in drawBuffer but with tex.floatHeight
        // scaling the v half.
        int x = ((int)(dudx * 256) << 16) + ((int) (dvdx * tex.floatHeight) & 0xffff);
        strideStep = x;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curTexture = tex;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = tTop.u, pEndSZ = tTop.v;

        float stepRow, stepMid;
        float stepMSZ, stepESZ;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
        }

        // Two passes over the rows: top row up to the mid row, then the mid row through the bottom
        // row.
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // blendSpan reads and rewrites each pixel, so the result depends on what the
                // canvas held before this call.
                blendSpan(start + (int) pMidX, start + (int) pEndX,
                        ((int) (pMidSZ * 256) << 16) + ((int) (pEndSZ * 256) & 0xffff));
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;

                start += stride;
            }
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = tMid.u;
                pEndSZ = tMid.v;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
            }
        }
    }

    /**
     * Draws an affine-textured triangle whose texels are bytes in lpix.alpha, turned into colours
     * through lpix.highlights by drawTexSpan.
     */
    public void drawLayers(Triangle tri, LayeredPixelBuffer lpix) {
        loadVertices(tri);
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (tMid.u - tTop.u) * invH;
            stepVUpper = (tMid.v - tTop.v) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (tBot.u - tTop.u) * invH;
            stepVLong = (tBot.v - tTop.v) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (tBot.u - tMid.u) * invH;
            stepVLower = (tBot.v - tMid.v) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u + hTopMid * stepULong;
        vMid2 = tTop.v + hTopMid * stepVLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - tMid.u) * invH;
        dvdx = (vMid2 - tMid.v) * invH;

        // Packed per-pixel step, with the v half scaled by lpix.floatHeight.
        int x = ((int)(dudx * 256) << 16) + ((int) (dvdx * lpix.floatHeight) & 0xffff);
        strideStep = x;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        // Only curPalette is set; drawTexSpan reads curPalette and the strideStep just computed.
        curPalette = lpix;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = tTop.u, pEndSZ = tTop.v;

        float stepRow, stepMid;
        float stepMSZ, stepESZ;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // Each texel byte is used unsigned, so it can name any of the first 256 highlights
                // entries.
                drawTexSpan(start + (int) pMidX, start + (int) pEndX,
                        ((int) (pMidSZ * 256) << 16) + ((int) (pEndSZ * 256) & 0xffff));
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;

                start += stride;
            }
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = tMid.u;
                pEndSZ = tMid.v;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
            }
        }
    }

    /**
     * Draws exactly as drawLayers does: drawPaletteSpan looks up lpix.alpha and lpix.highlights in
     * the same way as drawTexSpan and writes the result over the existing pixel, with nothing
     * added.
     */
    public void blendLayers(Triangle tri, LayeredPixelBuffer lpix) {
        loadVertices(tri);
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (tMid.u - tTop.u) * invH;
            stepVUpper = (tMid.v - tTop.v) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (tBot.u - tTop.u) * invH;
            stepVLong = (tBot.v - tTop.v) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (tBot.u - tMid.u) * invH;
            stepVLower = (tBot.v - tMid.v) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u + hTopMid * stepULong;
        vMid2 = tTop.v + hTopMid * stepVLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - tMid.u) * invH;
        dvdx = (vMid2 - tMid.v) * invH;

        // Packed per-pixel step, in the same layout as the row coordinate passed to each span.
        int x = ((int)(dudx * 256) << 16) + ((int) (dvdx * lpix.floatHeight) & 0xffff);
        strideStep = x;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curPalette = lpix;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = tTop.u, pEndSZ = tTop.v;

        float stepRow, stepMid;
        float stepMSZ, stepESZ;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
        }

        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // The row coordinate packs left-edge u and v in 8.8 fixed point, as in drawBuffer.
                drawPaletteSpan(start + (int) pMidX, start + (int) pEndX,
                        ((int) (pMidSZ * 256) << 16) + ((int) (pEndSZ * 256) & 0xffff));
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;

                start += stride;
            }
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = tMid.u;
                pEndSZ = tMid.v;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
            }
        }
    }

    /**
     * Affine-textured triangle with a second coordinate pair, alphaU and alphaV, stepped alongside
     * u and v; for each pixel a byte from the alpha channel at that second coordinate picks a row
     * of lpix.shadows and the colour texel byte picks the entry.
     */
    public void drawLayersAlpha(Triangle tri, LayeredPixelBuffer lpix, ByteChannel alphaChannel) {
        loadVertices(tri);
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (tMid.u - tTop.u) * invH;
            stepVUpper = (tMid.v - tTop.v) * invH;

            // The alpha-map coordinates get their own edge steps in the same guarded branches, so
            // they too are skipped on edges with no height.
            stepBUpper = (tMid.alphaU - tTop.alphaU) * invH;
            stepCUpper = (tMid.alphaV - tTop.alphaV) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (tBot.u - tTop.u) * invH;
            stepVLong = (tBot.v - tTop.v) * invH;

            stepBLong = (tBot.alphaU - tTop.alphaU) * invH;
            stepCLong = (tBot.alphaV - tTop.alphaV) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (tBot.u - tMid.u) * invH;
            stepVLower = (tBot.v - tMid.v) * invH;

            stepBLower = (tBot.alphaU - tMid.alphaU) * invH;
            stepCLower = (tBot.alphaV - tMid.alphaV) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u + hTopMid * stepULong;
        vMid2 = tTop.v + hTopMid * stepVLong;

        // alphaU and alphaV on the long edge at the mid row, from which the horizontal gradients
        // dbdx and dcdx follow as for u and v.
        aMid = tTop.alphaU + hTopMid * stepBLong;
        bMid = tTop.alphaV + hTopMid * stepCLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - tMid.u) * invH;
        dvdx = (vMid2 - tMid.v) * invH;

        // Divided by the same adjusted width as u and v, so both coordinate pairs move in step
        // along a row.
        dbdx = (aMid - tMid.alphaU) * invH;
        dcdx = (bMid - tMid.alphaV) * invH;

        int x = ((int)(dudx * 256) << 16) + ((int) (dvdx * lpix.floatHeight) & 0xffff);
        strideStep = x;
        // Packed alpha-map step: dbdx scaled by 256 in the high half and dcdx scaled by the alpha
        // channel's threshold in the low half; x is only a temporary, so strideStep keeps the
        // value stored just before.
        x = ((int)(dbdx * 256) << 16) + ((int) (dcdx * alphaChannel.threshold) & 0xffff);
        dtexOffset = x;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curPalette = lpix;
        curAlphaMap = alphaChannel;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = tTop.u, pEndSZ = tTop.v;
        // Left-edge alpha-map coordinates, stepped per row like pMidSZ and pEndSZ and restarted
        // from tMid at the mid row when the left edge changes.
        float pMidAB = tTop.alphaU, pEndAB = tTop.alphaV;

        float stepRow, stepMid;
        float stepMSZ, stepESZ, stepMAB, stepEAB;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
            stepMAB = stepBLong;
            stepEAB = stepCLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
            stepMAB = stepBUpper;
            stepEAB = stepCUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // Two packed coordinates per row in the same 8.8 layout: the first indexes
                // lpix.alpha, the second the alpha channel's samples.
                drawPaletteShadeFast(start + (int) pMidX, start + (int) pEndX,
                        ((int) (pMidSZ * 256) << 16) + ((int) (pEndSZ * 256) & 0xffff),
                        ((int) (pMidAB * 256) << 16) + ((int) (pEndAB * 256) & 0xffff));
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;

                pMidAB += stepMAB;
                pEndAB += stepEAB;

                start += stride;
            }
            // Second pass; when the mid vertex is on the left, the alpha-map coordinates restart
            // from its values along with u and v.
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = tMid.u;
                pEndSZ = tMid.v;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;

                pMidAB = tMid.alphaU;
                pEndAB = tMid.alphaV;
                stepMAB = stepBLower;
                stepEAB = stepCLower;
            }
        }
    }

    /**
     * Draws with the colour buffer, shading each texel by an alpha channel sample whose
     * position is shifted by the offset channel.
     *
     * @param tri polygon to draw
     * @param lpix colour buffer
     * @param alphaChannel mask channel
     * @param offsetChannel offsets added to the alpha channel lookup
     */
    public void drawLayersFull(Triangle tri, LayeredPixelBuffer lpix, ByteChannel alphaChannel, IntChannel offsetChannel) {
        loadVertices(tri);
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (tMid.u - tTop.u) * invH;
            stepVUpper = (tMid.v - tTop.v) * invH;

            // Alpha-map steps along the top-to-mid edge, computed only when that edge has height.
            stepBUpper = (tMid.alphaU - tTop.alphaU) * invH;
            stepCUpper = (tMid.alphaV - tTop.alphaV) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (tBot.u - tTop.u) * invH;
            stepVLong = (tBot.v - tTop.v) * invH;

            stepBLong = (tBot.alphaU - tTop.alphaU) * invH;
            stepCLong = (tBot.alphaV - tTop.alphaV) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (tBot.u - tMid.u) * invH;
            stepVLower = (tBot.v - tMid.v) * invH;

            stepBLower = (tBot.alphaU - tMid.alphaU) * invH;
            stepCLower = (tBot.alphaV - tMid.alphaV) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u + hTopMid * stepULong;
        vMid2 = tTop.v + hTopMid * stepVLong;

        // alphaU and alphaV where the long edge meets the mid row.
        aMid = tTop.alphaU + hTopMid * stepBLong;
        bMid = tTop.alphaV + hTopMid * stepCLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - tMid.u) * invH;
        dvdx = (vMid2 - tMid.v) * invH;

        dbdx = (aMid - tMid.alphaU) * invH;
        dcdx = (bMid - tMid.alphaV) * invH;

        int x = ((int)(dudx * 256) << 16) + ((int) (dvdx * lpix.floatHeight) & 0xffff);
        strideStep = x;
        // A second packed step for the alpha-map coordinate, its vertical part scaled by the alpha
        // channel's threshold.
        x = ((int)(dbdx * 256) << 16) + ((int) (dcdx * alphaChannel.threshold) & 0xffff);
        dtexOffset = x;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curPalette = lpix;
        curAlphaMap = alphaChannel;
        // curOffsetMap must be set together with the other sources, because drawOffsetMaskSpan
        // reads its values on every pixel.
        curOffsetMap = offsetChannel;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = tTop.u, pEndSZ = tTop.v;
        float pMidAB = tTop.alphaU, pEndAB = tTop.alphaV;

        float stepRow, stepMid;
        float stepMSZ, stepESZ, stepMAB, stepEAB;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
            stepMAB = stepBLong;
            stepEAB = stepCLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
            stepMAB = stepBUpper;
            stepEAB = stepCUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // Same packing as drawLayersAlpha; the offset channel is read at the colour
                // texel's index, so it needs no coordinates of its own.
                drawOffsetMaskSpan(start + (int) pMidX, start + (int) pEndX,
                        ((int) (pMidSZ * 256) << 16) + ((int) (pEndSZ * 256) & 0xffff),
                        ((int) (pMidAB * 256) << 16) + ((int) (pEndAB * 256) & 0xffff));
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;

                pMidAB += stepMAB;
                pEndAB += stepEAB;

                start += stride;
            }
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = tMid.u;
                pEndSZ = tMid.v;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;

                // Restart the alpha-map coordinates at the mid vertex when the left edge switches
                // there.
                pMidAB = tMid.alphaU;
                pEndAB = tMid.alphaV;
                stepMAB = stepBLower;
                stepEAB = stepCLower;
            }
        }
    }

    /**
     * Draws an affine-textured triangle shaded by a single shadow row: every texel byte from
     * lpix.alpha is added to flatColor to index lpix.shadows.
     */
    public void drawShadows(Triangle tri, LayeredPixelBuffer lpix) {
        // The shadow row below averages all nine channel values, so vertex order does not affect
        // it. For example channel values summing to 4.5 give 4.5 / 9 * 31 = 15.5, truncated to 15
        // and shifted to 0x0F00, shadow row 15; the 0x3F00 mask keeps the row offset between rows
        // 0 and 63.
        loadVertices(tri);
        // average brightness of all three vertices as a shadow table row
        flatColor = ((int) ((tTop.colour.red+tTop.colour.green+tTop.colour.blue
                +tMid.colour.red+tMid.colour.green+tMid.colour.blue
                +tBot.colour.red+tBot.colour.green+tBot.colour.blue)/9f*31) << 8) & 0x3F00;
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (tMid.u - tTop.u) * invH;
            stepVUpper = (tMid.v - tTop.v) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (tBot.u - tTop.u) * invH;
            stepVLong = (tBot.v - tTop.v) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (tBot.u - tMid.u) * invH;
            stepVLower = (tBot.v - tMid.v) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u + hTopMid * stepULong;
        vMid2 = tTop.v + hTopMid * stepVLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - tMid.u) * invH;
        dvdx = (vMid2 - tMid.v) * invH;

        // Packed per-pixel step for drawMaskSpan, with the v half scaled by lpix.floatHeight.
        int x = ((int)(dudx * 256) << 16) + ((int) (dvdx * lpix.floatHeight) & 0xffff);
        strideStep = x;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curPalette = lpix;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = tTop.u, pEndSZ = tTop.v;

        float stepRow, stepMid;
        float stepMSZ, stepESZ;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // The flat shadow row is a static, so only the texture coordinate varies per row.
                drawMaskSpan(start + (int) pMidX, start + (int) pEndX,
                        ((int) (pMidSZ * 256) << 16) + ((int) (pEndSZ * 256) & 0xffff));
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;

                start += stride;
            }
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = tMid.u;
                pEndSZ = tMid.v;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
            }
        }
    }

    /**
     * Draws an affine-textured triangle whose brightness is interpolated between the three
     * vertices; each pixel's texel byte indexes a shadow row chosen by that brightness.
     */
    public void drawHighlights(Triangle tri, LayeredPixelBuffer lpix) {
        loadVertices(tri);

        // per-vertex brightness, 0..31
        float l0 = (tTop.colour.red+tTop.colour.green+tTop.colour.blue)/3f*31;
        float l1 = (tMid.colour.red+tMid.colour.green+tMid.colour.blue)/3f*31;
        float l2 = (tBot.colour.red+tBot.colour.green+tBot.colour.blue)/3f*31;

        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (tMid.u - tTop.u) * invH;
            stepVUpper = (tMid.v - tTop.v) * invH;
            // Brightness steps per row along each edge, in the same 0 to 31 units as l0, l1 and
            // l2.
            stepLUpper = (l1 - l0) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (tBot.u - tTop.u) * invH;
            stepVLong = (tBot.v - tTop.v) * invH;
            stepLLong = (l2 - l0) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (tBot.u - tMid.u) * invH;
            stepVLower = (tBot.v - tMid.v) * invH;
            stepLLower = (l2 - l1) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u + hTopMid * stepULong;
        vMid2 = tTop.v + hTopMid * stepVLong;
        // Brightness on the long edge at the mid row, paired with l1 for the horizontal step.
        lMid = l0 + hTopMid * stepLLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - tMid.u) * invH;
        dvdx = (vMid2 - tMid.v) * invH;
        // The per-pixel brightness step is kept multiplied by 255 and truncated, matching the
        // (int)(pMidL * 255) start value each span receives; steps smaller than 1/255 of a level
        // per pixel become 0.
        dfdx = (int)((lMid - l1) * invH * 255);

        int x = ((int)(dudx * 256) << 16) + ((int) (dvdx * lpix.floatHeight) & 0xffff);
        strideStep = x;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curPalette = lpix;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = tTop.u, pEndSZ = tTop.v;
        // Left-edge brightness, stepped per row and restarted at l1 when the left edge switches to
        // the mid vertex.
        float pMidL = l0;

        float stepRow, stepMid;
        // stepWM carries the brightness step in this method, not a weight step.
        float stepMSZ, stepESZ, stepWM;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
            stepWM = stepLLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
            stepWM = stepLUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // drawPaletteShade keeps bits 8 to 13 of the scaled brightness as the row offset:
                // a brightness of 10 becomes 2550, and 2550 & 0x3F00 = 2304, row 9.
                drawPaletteShade(start + (int) pMidX, start + (int) pEndX,
                        ((int) (pMidSZ * 256) << 16) + ((int) (pEndSZ * 256) & 0xffff),
                        (int) (pMidL * 255));
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;
                pMidL += stepWM;

                start += stride;
            }
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = tMid.u;
                pEndSZ = tMid.v;
                // Brightness restarts from the mid vertex's value together with the left edge.
                pMidL = l1;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
                stepWM = stepLLower;
            }
        }
    }

    /**
     * Perspective-textured version of drawShadows: the flat shadow row is computed in the same
     * way, and drawPerspMaskSpan adds it to each texel byte.
     */
    public void drawShadowsPersp(Triangle tri, LayeredPixelBuffer lpix) {
        loadVertices(tri);
        // Averaged brightness of all nine channel values, scaled to 0..31 and shifted into a
        // shadow row offset.
        flatColor = ((int) ((tTop.colour.red+tTop.colour.green+tTop.colour.blue
                +tMid.colour.red+tMid.colour.green+tMid.colour.blue
                +tBot.colour.red+tBot.colour.green+tBot.colour.blue)/9F*31) << 8) & 0x3F00;
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        float uwTop = tTop.u * vTop.weight;
        float vwTop = tTop.v * vTop.weight;
        float uwMid = tMid.u * vMid.weight;
        float vwMid = tMid.v * vMid.weight;
        float uwBot = tBot.u * vBot.weight;
        float vwBot = tBot.v * vBot.weight;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (uwMid - uwTop) * invH;
            stepVUpper = (vwMid - vwTop) * invH;
            stepFUpper = (vMid.weight - vTop.weight) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (uwBot - uwTop) * invH;
            stepVLong = (vwBot - vwTop) * invH;
            stepFLong = (vBot.weight - vTop.weight) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (uwBot - uwMid) * invH;
            stepVLower = (vwBot - vwMid) * invH;
            stepFLower = (vBot.weight - vMid.weight) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u * vTop.weight + hTopMid * stepULong;
        vMid2 = tTop.v * vTop.weight + hTopMid * stepVLong;
        fMid = vTop.weight + hTopMid * stepFLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - uwMid) * invH;
        dvdx = (vMid2 - vwMid) * invH;
        dwdx = (fMid - vMid.weight) * invH;
        duSub = dudx * 16;
        dvSub = dvdx * 16;
        dwSub = dwdx * 16;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curPalette = lpix;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = uwTop, pEndSZ = vwTop;
        float pWMidSZ = vTop.weight;

        float stepRow, stepMid;
        float stepMSZ, stepESZ, stepWM;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
            stepWM = stepFLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
            stepWM = stepFUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // The premultiplied left-edge values are divided by weight inside the span, once
                // per run of up to 16 pixels.
                drawPerspMaskSpan(start + (int) pMidX, start + (int) pEndX,
                        pMidSZ, pEndSZ, pWMidSZ);
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;
                pWMidSZ += stepWM;

                start += stride;
            }
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = uwMid;
                pEndSZ = vwMid;
                pWMidSZ = vMid.weight;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
                stepWM = stepFLower;
            }
        }
    }

    /**
     * Perspective-textured version of drawHighlights: u and v use the weight-premultiplied setup,
     * while brightness is still interpolated without weight.
     */
    public void drawHighlightsPersp(Triangle tri, LayeredPixelBuffer lpix) {
        loadVertices(tri);

        // Per-vertex brightness in 0..31 units, taken from the sorted vertices so it lines up with
        // the edges below.
        float l0 = (tTop.colour.red+tTop.colour.green+tTop.colour.blue)/3F*31;
        float l1 = (tMid.colour.red+tMid.colour.green+tMid.colour.blue)/3F*31;
        float l2 = (tBot.colour.red+tBot.colour.green+tBot.colour.blue)/3F*31;

        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        float uwTop = tTop.u * vTop.weight;
        float vwTop = tTop.v * vTop.weight;
        float uwMid = tMid.u * vMid.weight;
        float vwMid = tMid.v * vMid.weight;
        float uwBot = tBot.u * vBot.weight;
        float vwBot = tBot.v * vBot.weight;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (uwMid - uwTop) * invH;
            stepVUpper = (vwMid - vwTop) * invH;
            stepFUpper = (vMid.weight - vTop.weight) * invH;
            // Brightness steps use the raw l values, not values multiplied by weight.
            stepLUpper = (l1 - l0) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (uwBot - uwTop) * invH;
            stepVLong = (vwBot - vwTop) * invH;
            stepFLong = (vBot.weight - vTop.weight) * invH;
            stepLLong = (l2 - l0) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (uwBot - uwMid) * invH;
            stepVLower = (vwBot - vwMid) * invH;
            stepFLower = (vBot.weight - vMid.weight) * invH;
            stepLLower = (l2 - l1) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u * vTop.weight + hTopMid * stepULong;
        vMid2 = tTop.v * vTop.weight + hTopMid * stepVLong;
        fMid = vTop.weight + hTopMid * stepFLong;
        // Long-edge brightness at the mid row, interpolated linearly like the x position.
        lMid = l0 + hTopMid * stepLLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - uwMid) * invH;
        dvdx = (vMid2 - vwMid) * invH;
        dwdx = (fMid - vMid.weight) * invH;
        duSub = dudx * 16;
        dvSub = dvdx * 16;
        dwSub = dwdx * 16;
        // The brightness gradient uses the same invH as the u, v and weight gradients, the
        // reciprocal of the adjusted mid-row width.
        dfdx = (int)((lMid - l1) * invH * 255);

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curPalette = lpix;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = uwTop, pEndSZ = vwTop;
        float pWMidSZ = vTop.weight;
        // Left-edge brightness for the current row.
        float pMidL = l0;

        float stepRow, stepMid;
        float stepMSZ, stepESZ, stepWM, stepLM;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
            stepWM = stepFLong;
            stepLM = stepLLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
            stepWM = stepFUpper;
            stepLM = stepLUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // Brightness reaches the span as an int start value and grows by dfdx per pixel
                // inside it, independent of the 16-pixel runs.
                drawPerspShadeSpan(start + (int) pMidX, start + (int) pEndX,
                        pMidSZ, pEndSZ, pWMidSZ,
                        (int) (pMidL * 255));
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;
                pWMidSZ += stepWM;
                pMidL += stepLM;

                start += stride;
            }
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = uwMid;
                pEndSZ = vwMid;
                pWMidSZ = vMid.weight;
                pMidL = l1;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
                stepWM = stepFLower;
                stepLM = stepLLower;
            }
        }
    }

    /**
     * Perspective-textured triangle combined with the alpha channel: u and v are divided by weight
     * once per run, while alphaU and alphaV step linearly with no weight; the alpha byte picks a
     * shadow row and the colour texel byte the entry, and each pixel is overwritten rather than
     * added to.
     */
    public void blendLayersAlpha(Triangle tri, LayeredPixelBuffer lpix, ByteChannel alphaChannel) {
        loadVertices(tri);
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        float uwTop = tTop.u * vTop.weight;
        float vwTop = tTop.v * vTop.weight;
        float uwMid = tMid.u * vMid.weight;
        float vwMid = tMid.v * vMid.weight;
        float uwBot = tBot.u * vBot.weight;
        float vwBot = tBot.v * vBot.weight;
        if (hTopMid != 0) {
            invH = 1/hTopMid;
            stepXUpper = (vMid.screenX - vTop.screenX) * invH;
            stepUUpper = (uwMid - uwTop) * invH;
            stepVUpper = (vwMid - vwTop) * invH;
            stepFUpper = (vMid.weight - vTop.weight) * invH;

            // Alpha-map steps use the raw alphaU and alphaV, not premultiplied values.
            stepBUpper = (tMid.alphaU - tTop.alphaU) * invH;
            stepCUpper = (tMid.alphaV - tTop.alphaV) * invH;
        }
        if (hTopBot != 0) {
            invH = 1/hTopBot;
            stepXLong = (vBot.screenX - vTop.screenX) * invH;
            stepULong = (uwBot - uwTop) * invH;
            stepVLong = (vwBot - vwTop) * invH;
            stepFLong = (vBot.weight - vTop.weight) * invH;

            stepBLong = (tBot.alphaU - tTop.alphaU) * invH;
            stepCLong = (tBot.alphaV - tTop.alphaV) * invH;
        }
        if (hMidBot != 0) {
            invH = 1/hMidBot;
            stepXLower = (vBot.screenX - vMid.screenX) * invH;
            stepULower = (uwBot - uwMid) * invH;
            stepVLower = (vwBot - vwMid) * invH;
            stepFLower = (vBot.weight - vMid.weight) * invH;

            stepBLower = (tBot.alphaU - tMid.alphaU) * invH;
            stepCLower = (tBot.alphaV - tMid.alphaV) * invH;
        }
        xMid = vTop.screenX + hTopMid * stepXLong;
        uMid = tTop.u * vTop.weight + hTopMid * stepULong;
        vMid2 = tTop.v * vTop.weight + hTopMid * stepVLong;
        fMid = vTop.weight + hTopMid * stepFLong;

        // Long-edge alpha-map values at the mid row, from the raw top values.
        aMid = tTop.alphaU + hTopMid * stepBLong;
        bMid = tTop.alphaV + hTopMid * stepCLong;
        dyMid = xMid - vMid.screenX;

        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;
        dudx = (uMid - uwMid) * invH;
        dvdx = (vMid2 - vwMid) * invH;
        dwdx = (fMid - vMid.weight) * invH;
        duSub = dudx * 16;
        dvSub = dvdx * 16;
        dwSub = dwdx * 16;
        dbdx = (aMid - tMid.alphaU) * invH;
        dcdx = (bMid - tMid.alphaV) * invH;

        // Only the alpha-map step is packed; the perspective span derives its own u and v steps
        // per run, so strideStep is not set here.
        int x = ((int)(dbdx * 256) << 16) + ((int) (dcdx * alphaChannel.threshold) & 0xffff);
        dtexOffset = x;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;
        curPalette = lpix;
        curAlphaMap = alphaChannel;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;
        float pMidSZ = uwTop, pEndSZ = vwTop;
        float pWMidSZ = vTop.weight;
        // Left-edge alpha-map coordinates, stepped per row beside the premultiplied u, v and
        // weight.
        float pMidAB = tTop.alphaU, pEndAB = tTop.alphaV;

        float stepRow, stepMid;
        float stepMSZ, stepESZ, stepWM, stepMAB, stepEAB;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
            stepMSZ = stepULong;
            stepESZ = stepVLong;
            stepWM = stepFLong;
            stepMAB = stepBLong;
            stepEAB = stepCLong;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
            stepMSZ = stepUUpper;
            stepESZ = stepVUpper;
            stepWM = stepFUpper;
            stepMAB = stepBUpper;
            stepEAB = stepCUpper;
        }

        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // The alpha-map start goes in packed 8.8 form, while the colour coordinate stays
                // as floats for the span's division.
                drawPerspAlphaSpan(start + (int) pMidX, start + (int) pEndX,
                        pMidSZ, pEndSZ, pWMidSZ,
                        ((int) (pMidAB * 256) << 16) + ((int) (pEndAB * 256) & 0xffff));
                pMidX += stepRow;
                pEndX += stepMid;
                pMidSZ += stepMSZ;
                pEndSZ += stepESZ;
                pWMidSZ += stepWM;

                pMidAB += stepMAB;
                pEndAB += stepEAB;

                start += stride;
            }
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                pMidSZ = uwMid;
                pEndSZ = vwMid;
                pWMidSZ = vMid.weight;
                stepRow = stepXLower;
                stepMSZ = stepULower;
                stepESZ = stepVLower;
                stepWM = stepFLower;

                // Restart the alpha-map coordinates from the mid vertex together with the other
                // left-edge values.
                pMidAB = tMid.alphaU;
                pEndAB = tMid.alphaV;
                stepMAB = stepBLower;
                stepEAB = stepCLower;
            }
        }
    }

    /**
     * Fills the triangle with one colour: the three vertex colours averaged per channel and packed
     * as RGB565, with no texture lookup.
     */
    @Override
    public void drawFlat(Triangle triangle) {
        loadVertices(triangle);
        // average vertex colour packed as RGB565
        flatColor = ((int) ((tTop.colour.red+tMid.colour.red+tBot.colour.red)/3f*31) << 11)
                +((int) ((tTop.colour.green+tMid.colour.green+tBot.colour.green)/3f*63) << 5)
                +(int) ((tTop.colour.blue+tMid.colour.blue+tBot.colour.blue)/3f*31);
        // Packing example: if every channel is 1, the fields are 31 << 11, 63 << 5 and 31, which
        // add up to 0xFFFF, stored by fillSpan as the short -1.
        hTopMid = vMid.screenY - vTop.screenY;
        hTopBot = vBot.screenY - vTop.screenY;
        hMidBot = vBot.screenY - vMid.screenY;
        // Only the edge x steps are needed, each divided directly by its edge height.
        if (hTopMid != 0) stepXUpper = (vMid.screenX - vTop.screenX) / hTopMid;
        if (hTopBot != 0) stepXLong = (vBot.screenX - vTop.screenX) / hTopBot;
        if (hMidBot != 0) stepXLower = (vBot.screenX - vMid.screenX) / hMidBot;
        xMid = vTop.screenX + hTopMid * stepXLong;
        dyMid = xMid - vMid.screenX;

        // Same exit for a zero-width mid row as the textured methods.
        if (dyMid == 0) return;
        if (dyMid < 0) dyMid--; else dyMid++;
        invH = 1/dyMid;

        int start = vTop.screenY * stride;
        int mid = vMid.screenY * stride;
        int end = vBot.screenY * stride;

        float pMidX = vTop.screenX;
        float pEndX = vTop.screenX;

        float stepRow, stepMid;
        if (xMid < vMid.screenX) {
            stepRow = stepXLong;
            stepMid = stepXUpper;
        } else {
            stepRow = stepXUpper;
            stepMid = stepXLong;
        }
        // Draw upper triangle half, then second (swap stepX)
        for (int i = 0; i < 2; i++) {
            while (start < mid) {
                // Each row is filled from the truncated left x up to the truncated right x,
                // exclusive.
                fillSpan(start + (int) pMidX, start + (int) pEndX);
                pMidX += stepRow;
                pEndX += stepMid;

                start += stride;
            }
            // The second pass covers the mid vertex's row through the bottom vertex's row.
            mid = end + stride;
            if (xMid < vMid.screenX) {
                pEndX = vMid.screenX;
                stepMid = stepXLower;
            } else {
                pMidX = vMid.screenX;
                stepRow = stepXLower;
            }
        }
    }

    /**
     * Nothing is held back for the end of a frame, since spans write into the canvas as they run.
     */
    @Override
    public void endFrame() {}

    public void redraw() {

    }

    /**
     * Always returns false.
     */
    @Override
    public boolean isDirty() {
        return false;
    }

    /**
     * Writes flatColor into pixels from start up to end exclusive; the cast keeps the low 16 bits
     * of the packed colour, and start >= end writes nothing.
     */
    private final void fillSpan(int start, int end) {
        short rgb = (short) flatColor;
        while (start < end) {
            pixels[start++] = rgb;
        }
    }

    /**
     * Affine span over a palettized buffer: each pixel reads the byte at the packed coordinate's
     * row and column in curPalette.alpha, treats it as unsigned (0 to 255) and writes the
     * highlights entry it names.
     */
    private final void drawTexSpan(int start, int end, int xy) {
        byte[] sx = curPalette.alpha;
        short[] hi = curPalette.highlights;
        while (start < end) {
            pixels[start++] = hi[sx[(xy & 0xFF00) + (xy >> 24 & 0xFF)] & 0xFF];
            // strideStep advances both halves of the packed coordinate at once, one pixel's worth.
            xy += strideStep;
        }
    }

    /**
     * Affine span reading 16-bit texels directly from curTexture, indexed row * 256 + column from
     * the packed coordinate.
     */
    private final void drawTexSpanFast(int start, int end, int xy) {
        short[] px = ((PixelBuffer) curTexture).pixels;
        while (start < end) {
            // The column is the top byte of xy and the row is bits 8 to 15, already in place as
            // row * 256 after the mask.
            pixels[start++] = px[(xy & 0xFF00) + (xy >> 24 & 0xFF)];
            xy += strideStep;
        }
    }

    // additive RGB565 blend with saturation per channel
    private final void blendSpan(int start, int end, int xy) {
        // Texels come from curTexture as RGB565 values, in the same layout as the canvas.
        short[] px = ((PixelBuffer) curTexture).pixels;
        short c0, c1;
        int b, g, r;
        while (start < end) {
            c0 = px[(xy & 0xFF00) + (xy >> 24 & 0xFF)];
            c1 = pixels[start];
            // Fields are added where they sit, so no shifts are needed: blue 20 + 20 = 40 clamps
            // to 31, green 40 << 5 + 40 << 5 = 2560 clamps to 2016 (63 << 5), and red clamps at
            // 63488 (31 << 11); clamping each sum before combining stops one field's overflow
            // carrying into the next.
            b = (c0 & 0b11111) + (c1 & 0b11111);
            g = (c0 & 0b11111100000) + (c1 & 0b11111100000);
            // c0 and c1 are shorts that sign-extend to int; the red mask drops the extended bits,
            // so r lies between 0 and 126976 before the clamp.
            r = (c0 & 0b1111100000000000) + (c1 & 0b1111100000000000);
            if (b > 31) b = 31;
            if (g > 2016) g = 2016;
            if (r > 63488) r = 63488;
            pixels[start++] =  (short) (b + g + r);
            xy += strideStep;
        }
    }

    /**
     * Same lookup as drawTexSpan: the unsigned alpha byte at the packed coordinate names a
     * highlights colour, which overwrites the pixel.
     */
    private final void drawPaletteSpan(int start, int end, int xy) {
        byte[] sx = curPalette.alpha;
        short[] hi = curPalette.highlights;
        while (start < end) {
            pixels[start++] = hi[sx[(xy & 0xFF00) + (xy >> 24 & 0xFF)] & 0xFF];
            xy += strideStep;
        }
    }

    /**
     * Affine span with a changing shadow row: bits 8 to 13 of l choose a 256-entry row of
     * curPalette.shadows, and the unsigned texel byte chooses the entry within it.
     */
    private final void drawPaletteShade(int start, int end, int xy, int l) {
        byte[] sx = curPalette.alpha;
        short[] sh = curPalette.shadows;
        while (start < end) {
            pixels[start++] =
                    sh[(l & 0x3F00) + (sx[(xy & 0xFF00) + (xy >> 24 & 0xFF)] & 0xFF)];
            xy += strideStep;
            // l grows by dfdx each pixel, so the shadow row can change partway through the span.
            l += dfdx;
        }
    }

    /**
     * Affine span whose shadow row comes from a second texture: l is a packed alpha-map coordinate
     * in the same layout as xy, and it advances by dtexOffset each pixel.
     */
    private final void drawPaletteShadeFast(int start, int end, int xy, int l) {
        byte[] sx = curPalette.alpha;
        short[] sh = curPalette.shadows;
        byte[] ax = curAlphaMap.samples;
        while (start < end) {
            // The unsigned alpha byte is shifted up 8 bits to choose the row, so all 256 byte
            // values select rows 0 to 255.
            pixels[start++] = sh[
                    ((ax[(l & 0xFF00) + (l >> 24 & 0xFF)] & 0xFF) << 8)
                    + (sx[(xy & 0xFF00) + (xy >> 24 & 0xFF)] & 0xFF)
                    ];
            xy += strideStep;
            l += dtexOffset;
        }
    }

    /**
     * Affine span with one fixed shadow row: flatColor, already a multiple of 256, is added to the
     * unsigned texel byte to index curPalette.shadows.
     */
    private final void drawMaskSpan(int start, int end, int xy) {
        byte[] sx = curPalette.alpha;
        short[] sh = curPalette.shadows;
        while (start < end) {
            pixels[start++] = sh[(sx[(xy & 0xFF00) + (xy >> 24 & 0xFF)] & 0xFF) + flatColor];
            xy += strideStep;
        }
    }

    /**
     * Like drawPaletteShadeFast, but the alpha-map index is displaced per pixel by an int read
     * from curOffsetMap at the colour texel's own index.
     */
    private final void drawOffsetMaskSpan(int start, int end, int xy, int mn) {
        byte[] sx = curPalette.alpha;
        short[] sh = curPalette.shadows;
        byte[] ax = curAlphaMap.samples;
        int[] ox = curOffsetMap.values;
        while (start < end) {
            // Because + binds tighter than &, the alpha-map index plus the offset is wrapped to
            // 0..65535 as a whole: an index of 65530 with an offset of 10 becomes 4, and a
            // negative offset wraps toward the top of the range.
            pixels[start++] = sh[
                        ((ax[(mn & 0xFF00) + (mn >> 24 & 0xFF)
                            + ox[(xy & 0xFF00) + (xy >> 24 & 0xFF)]
                            & 0xFFFF
                        ] & 0xFF) << 8)
                        + (sx[(xy & 0xFF00) + (xy >> 24 & 0xFF)] & 0xFF)
                        ];
            xy += strideStep;
            // Both packed coordinates advance one pixel's worth, by their separate steps.
            mn += dtexOffset;
        }
    }

    // perspective-correct spans divide by w once per 16-pixel run and step linearly in between
    private final void drawPerspTexSpan(int start, int end, float u, float v, float w) {
        // u, v and w arrive as u*weight, v*weight and weight at the span's left pixel. len is the
        // pixel count held as a short, and end <= start returns before any table is read.
        short len = (short)(end-start);
        int now = start;
        short total = len;

        if (len <= 0) return;
        byte[] sx = curPalette.alpha;
        short[] hi = curPalette.highlights;

        int xy = 0, step = 0;
        // step0 counts pixels left in the current run; starting at -1 makes the first pass through
        // the loop set up a run.
        int step0 = -1;
        int i = now;

        float wx0, wx1, iz0, iz1, ux0, vx0, ux1, vx1, uz0, vz0, uz1, vz1;
        while (len > 0) {
            if (step0 <= 0) {
                // full 16-pixel run
                if (len >= 16) {
                    step0 = 16;
                    // dx is the number of pixels already drawn, so the run's starting values are
                    // the left-edge values advanced dx pixels along the row.
                    float dx = total - len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwSub;

                    // Only two divisions per run, at its first pixel and at the pixel just after
                    // its last; the pixels between get u and v by a linear step.
                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + duSub;
                    vx1 = vx0 + dvSub;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    // Per-pixel step over a 16-pixel run: the 8.8 change is delta * 256 / 16 =
                    // delta * 16, so a u change of 2 over the run becomes 32 per pixel, an eighth
                    // of a texel.
                    int x1 = ((int)((uz1-uz0) * 16) << 16) + (int) ((vz1-vz0) * 16);
                    xy = x0;
                    step = x1;
                    // remaining run shorter than 16 pixels
                } else {
                    step0 = len;
                    float dx = total - len;
                    // For a tail shorter than 16 pixels the step is delta * 256 / len: a v change
                    // of 1 over 5 pixels gives 51.2, truncated to 51.
                    float scal = 256f/len;
                    wx0 = w + dx*dwdx;
                    // The tail's end point is len pixels on, just past the span's last pixel,
                    // instead of 16.
                    wx1 = wx0 + dwdx*len;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + dudx*len;
                    vx1 = vx0 + dvdx*len;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * scal) << 16) + (int) ((vz1-vz0) * scal);
                    xy = x0;
                    step = x1;
                }
            }
            // The unsigned byte from curPalette.alpha at the packed row and column names the
            // highlights colour written here.
            pixels[i++] = hi[sx[(xy & 0xFF00) + (xy >> 24 & 0xFF)] & 0xFF];
            // Within a run the packed coordinate advances linearly; step0 reaching 0 triggers the
            // next division.
            xy += step;
            step0--;
            len--;
        }
    }

    /**
     * Same 16-pixel run scheme as drawPerspTexSpan, but each texel is a 16-bit colour taken
     * straight from curTexture.
     */
    private final void drawPerspTexSpanFast(int start, int end, float u, float v, float w) {
        short len = (short)(end-start);
        int now = start;
        short total = len;

        // Empty or reversed spans return before curTexture is read.
        if (len <= 0) return;
        short[] px = ((PixelBuffer) curTexture).pixels;

        int xy = 0, step = 0;
        int step0 = -1;
        int i = now;

        float wx0, wx1, iz0, iz1, ux0, vx0, ux1, vx1, uz0, vz0, uz1, vz1;
        while (len > 0) {
            if (step0 <= 0) {
                // full 16-pixel run
                if (len >= 16) {
                    step0 = 16;
                    float dx = total - len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwSub;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + duSub;
                    vx1 = vx0 + dvSub;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * 16) << 16) + (int) ((vz1-vz0) * 16);
                    xy = x0;
                    step = x1;
                    // remaining run shorter than 16 pixels
                } else {
                    step0 = len;
                    float dx = total - len;
                    float scal = 256f/len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwdx*len;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + dudx*len;
                    vx1 = vx0 + dvdx*len;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * scal) << 16) + (int) ((vz1-vz0) * scal);
                    xy = x0;
                    step = x1;
                }
            }
            // The texel colour is written as is, with no table lookup.
            pixels[i++] = px[(xy & 0xFF00) + (xy >> 24 & 0xFF)];
            xy += step;
            step0--;
            len--;
        }
    }

    /**
     * Perspective span that adds each texel from curTexture to the existing pixel, with the same
     * per-channel clamps as blendSpan.
     */
    private final void drawPerspBlendSpan(int start, int end, float u, float v, float w) {
        short len = (short)(end-start);
        int now = start;
        short total = len;

        if (len <= 0) return;
        short[] px = ((PixelBuffer) curTexture).pixels;

        int xy = 0, step = 0;
        int step0 = -1;
        int i = now;
        short c0, c1;
        int b, g, r;

        float wx0, wx1, iz0, iz1, ux0, vx0, ux1, vx1, uz0, vz0, uz1, vz1;
        while (len > 0) {
            if (step0 <= 0) {
                if (len >= 16) {
                    // full 16-pixel run
                    step0 = 16;
                    float dx = total - len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwSub;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + duSub;
                    vx1 = vx0 + dvSub;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * 16) << 16) + (int) ((vz1-vz0) * 16);
                    xy = x0;
                    step = x1;
                } else {
                    // remaining run shorter than 16 pixels
                    step0 = len;
                    float dx = total - len;
                    float scal = 256f/len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwdx*len;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + dudx*len;
                    vx1 = vx0 + dvdx*len;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * scal) << 16) + (int) ((vz1-vz0) * scal);
                    xy = x0;
                    step = x1;
                }
            }

            // The canvas pixel is read before the write, so the sum uses its value from before
            // this span.
            c0 = px[(xy & 0xFF00) + (xy >> 24 & 0xFF)];
            c1 = pixels[i];
            b = (c0 & 0b11111) + (c1 & 0b11111);
            g = (c0 & 0b11111100000) + (c1 & 0b11111100000);
            r = (c0 & 0b1111100000000000) + (c1 & 0b1111100000000000);
            if (b > 31) b = 31;
            if (g > 2016) g = 2016;
            if (r > 63488) r = 63488;
            // Clamped blue, green and red fields are combined and cut to 16 bits.
            pixels[i++] =  (short) (b + g + r);
            xy += step;
            step0--;
            len--;
        }
    }

    /**
     * Perspective span with one fixed shadow row from flatColor, as in drawMaskSpan, with u and v
     * divided by weight once per run.
     */
    private final void drawPerspMaskSpan(int start, int end, float u, float v, float w) {
        short len = (short)(end-start);
        int now = start;
        short total = len;

        if (len <= 0) return;
        byte[] sx = curPalette.alpha;
        short[] sh = curPalette.shadows;

        int xy = 0, step = 0;
        int step0 = -1;
        int i = now;

        float wx0, wx1, iz0, iz1, ux0, vx0, ux1, vx1, uz0, vz0, uz1, vz1;
        while (len > 0) {
            if (step0 <= 0) {
                // full 16-pixel run
                if (len >= 16) {
                    step0 = 16;
                    float dx = total - len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwSub;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + duSub;
                    vx1 = vx0 + dvSub;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * 16) << 16) + (int) ((vz1-vz0) * 16);
                    xy = x0;
                    step = x1;
                    // remaining run shorter than 16 pixels
                } else {
                    step0 = len;
                    float dx = total - len;
                    float scal = 256f/len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwdx*len;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + dudx*len;
                    vx1 = vx0 + dvdx*len;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * scal) << 16) + (int) ((vz1-vz0) * scal);
                    xy = x0;
                    step = x1;
                }
            }
            // flatColor supplies the row and the unsigned texel byte the entry within it.
            pixels[i++] = sh[(sx[(xy & 0xFF00) + (xy >> 24 & 0xFF)] & 0xFF) + flatColor];
            xy += step;
            step0--;
            len--;
        }
    }

    /**
     * Perspective span in which only the colour coordinate is divided by weight; t is a packed
     * alpha-map coordinate that steps linearly by dtexOffset every pixel, across run boundaries.
     */
    private final void drawPerspAlphaSpan(int start, int end, float u, float v, float w, int t) {
        short len = (short)(end-start);
        int now = start;
        short total = len;

        if (len <= 0) return;
        byte[] s = curPalette.alpha;
        short[] sh = curPalette.shadows;
        // Alpha-map bytes read at t give the shadow row for each pixel.
        byte[] c = curAlphaMap.samples;

        int xy = 0, step = 0;
        int step0 = -1;
        int i = now;

        float wx0, wx1, iz0, iz1, ux0, vx0, ux1, vx1, uz0, vz0, uz1, vz1;
        while (len > 0) {
            if (step0 <= 0) {
                if (len >= 16) {
                    // full 16-pixel run
                    step0 = 16;
                    float dx = total - len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwSub;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + duSub;
                    vx1 = vx0 + dvSub;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * 16) << 16) + (int) ((vz1-vz0) * 16);
                    xy = x0;
                    step = x1;
                } else {
                    // remaining run shorter than 16 pixels
                    step0 = len;
                    float dx = total - len;
                    float scal = 256f/len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwdx*len;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + dudx*len;
                    vx1 = vx0 + dvdx*len;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * scal) << 16) + (int) ((vz1-vz0) * scal);
                    xy = x0;
                    step = x1;
                }
            }

            // The unsigned alpha byte at t, shifted up 8 bits, picks the shadow row, and the
            // unsigned texel byte from curPalette.alpha picks the entry.
            pixels[i++] = sh[
                    ((c[(t & 0xFF00) + (t >> 24 & 0xFF)] & 0xFF) << 8)
                    +
                    (s[(xy & 0xFF00) + (xy >> 24 & 0xFF)] & 0xFF)
                    ];

            xy += step;
            // The alpha-map coordinate advances every pixel regardless of where the perspective
            // runs begin.
            t += dtexOffset;
            step0--;
            len--;
        }
    }

    /**
     * Perspective span with interpolated brightness: t is the brightness times 255 and grows by
     * dfdx each pixel, and bits 8 to 13 of it select the shadow row, as in drawPaletteShade.
     */
    private final void drawPerspShadeSpan(int start, int end, float u, float v, float w, int t) {
        short len = (short)(end-start);
        int now = start;
        short total = len;

        if (len <= 0) return;
        byte[] s = curPalette.alpha;
        short[] sh = curPalette.shadows;

        int xy = 0, step = 0;
        int step0 = -1;
        int i = now;

        float wx0, wx1, iz0, iz1, ux0, vx0, ux1, vx1, uz0, vz0, uz1, vz1;
        while (len > 0) {
            if (step0 <= 0) {
                if (len >= 16) {
                    // full 16-pixel run
                    step0 = 16;
                    float dx = total - len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwSub;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + duSub;
                    vx1 = vx0 + dvSub;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * 16) << 16) + (int) ((vz1-vz0) * 16);
                    xy = x0;
                    step = x1;
                } else {
                    // remaining run shorter than 16 pixels
                    step0 = len;
                    float dx = total - len;
                    float scal = 256f/len;
                    wx0 = w + dx*dwdx;
                    wx1 = wx0 + dwdx*len;

                    iz0 = 1/wx0;
                    iz1 = 1/wx1;

                    ux0 = u + dx*dudx;
                    vx0 = v + dx*dvdx;
                    ux1 = ux0 + dudx*len;
                    vx1 = vx0 + dvdx*len;
                    uz0 = ux0*iz0;
                    vz0 = vx0*iz0;
                    uz1 = ux1*iz1;
                    vz1 = vx1*iz1;
                    int x0 = ((int)(uz0 * 256) << 16) + (int) (vz0 * 256);
                    int x1 = ((int)((uz1-uz0) * scal) << 16) + (int) ((vz1-vz0) * scal);
                    xy = x0;
                    step = x1;
                }
            }

            // Row offset from t, entry from the unsigned texel byte.
            pixels[i++] = sh[(t & 0x3F00) + (s[(xy & 0xFF00) + (xy >> 24 & 0xFF)] & 0xFF)];

            xy += step;
            // Brightness steps per pixel, not per run, so it changes smoothly across run
            // boundaries.
            t += dfdx;
            step0--;
            len--;
        }
    }

    /**
     * Orders the three vertices so vTop has the smallest screenY and vBot the largest, breaking ties
     * on equal rows by the smaller screenX. The ClipVertex and MeshPoint references are swapped
     * in step, so tTop, tMid and tBot always belong to the vertex of the same name. The results go
     * into static fields, so every instance shares them and only one triangle can be set up and
     * drawn at a time.
     */
    private void loadVertices(Triangle tri) {
        // load ClipVertex
        vTop = tri.vertices[0];
        // The vertex and attribute arrays are read in the same slot order, so index 0, 1 and 2 of
        // each belong together before any swap.
        vMid = tri.vertices[1];
        vBot = tri.vertices[2];
        // load MeshPoint
        tTop = tri.points[0];
        tMid = tri.points[1];
        tBot = tri.points[2];
        // flip to have min y at top
        if (vMid.screenY <= vTop.screenY) {
            // A swap happens on a strictly higher row, or on the same row with a smaller screenX;
            // equal row and x leave the order as it was. Example: rows 5, 2, 9 swap top and mid
            // here to give 2, 5, 9, and the later checks change nothing; rows 7 and 7 at x 4 and 1
            // also swap, putting x 1 on top.
            if ((vMid.screenY < vTop.screenY) || (vMid.screenX < vTop.screenX)) {
                //flip vTop with vMid
                vTmp = vTop;
                vTop = vMid;
                vMid = vTmp;

                tTmp = tTop;
                tTop = tMid;
                tMid = tTmp;
            }
        }
        // Comparing against the possibly new top means vTop ends up as the highest of the three
        // whichever slot it started in.
        if (vBot.screenY <= vTop.screenY) {
            if ((vBot.screenY < vTop.screenY) || (vBot.screenX < vTop.screenX)) {
                //flip vTop with vBot
                vTmp = vTop;
                vTop = vBot;
                vBot = vTmp;

                tTmp = tTop;
                tTop = tBot;
                tBot = tTmp;
            }
        }
        // After this swap vMid.screenY >= vTop.screenY and vBot.screenY >= vMid.screenY. The edge heights
        // computed by every caller are therefore never negative.
        if (vBot.screenY <= vMid.screenY) {
            // Same tie rule between mid and bottom: on one row the vertex with the smaller screenX
            // becomes vMid.
            if ((vBot.screenY < vMid.screenY) || (vBot.screenX < vMid.screenX)) {
                //flip vMid with vBot
                vTmp = vMid;
                vMid = vBot;
                vBot = vTmp;

                tTmp = tMid;
                tMid = tBot;
                tBot = tTmp;
            }
        }
    }

}
