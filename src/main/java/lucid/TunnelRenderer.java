/*
 * Draws a 256 by 256 texture mapped onto the plane y = 1, seen from a drifting camera. Each
 * render() call moves the camera's from and to points with the frame count, builds the view
 * matrix, and casts two rays per screen row through its left and right edges. intersectPlane
 * stores each hit in fields that castRay turns into 16.16 fixed-point texture coordinates in
 * screenCoords. The row is filled by stepping linearly between the two, and the offsets advance
 * each frame so the texture also scrolls.
 */
package lucid;

public class TunnelRenderer {
    private int width;
    private int height;
    private short[] texture;
    private int offsetX;
    private int offsetY;
    private Camera camera;
    private double hitX;
    private double hitY;
    private double hitZ;
    private double altX;
    private double altY;
    private double altZ;
    private int[] screenCoords = new int[2];
    private Camera2 cameraState = new Camera2();
    private Matrix4 rotation = new Matrix4();
    private int frame = 0;
    private final int texWidth = 256;
    private final int texHeight = 256;
    private final double scaleX = 42.666666666666664D;
    private final double scaleY = 42.666666666666664D;
    private final double fov = 60.0;
    private final double distance = 10000.0D;
    private final double planeOffset = -1.0;

    TunnelRenderer(short[] texture, int width, int height) {
        this.width = width;
        this.height = height;
        this.texture = texture;

        this.camera = new Camera();
    }

    public final void render(short[] buffer) {
        // 6.282 is close to 2π, so fromX repeats every 190 frames; the other periods of 180, 220
        // and 210 frames keep the path from repeating soon.
        this.cameraState.fromX = Math.cos(6.282 * this.frame / 190.0D);
        this.cameraState.fromY = Math.sin(6.282 * this.frame / 180.0D) * 0.8D - 1.0D;
        this.cameraState.fromZ = Math.sin(6.282 * this.frame / 220.0D);

        this.cameraState.toX = (Math.cos(6.282 * this.frame / 190.0D) * this.distance);
        this.cameraState.toY = (Math.sin(6.282 * this.frame / 220.0D) * this.distance * 0.2D + this.distance);
        this.cameraState.toZ = (Math.sin(6.282 * this.frame / 210.0D) * this.distance * 1.4D);

        this.cameraState.computeView(this.rotation);

        this.camera.from.posX = this.cameraState.fromX;
        this.camera.from.posY = this.cameraState.fromY;
        this.camera.from.posZ = this.cameraState.fromZ;

        for (int row = 0; row < this.height; row++) {
            // castRay leaves screenCoords untouched on a miss, so they are reset for each row; a
            // missed ray then maps to 0 or repeats the other edge's values.
            this.screenCoords[0] = 0;
            this.screenCoords[1] = 0;

            double sum = 0.0D;

            double screenY = (row - this.height / 2.0D) * 64.0D;
            // 0.5235987755982988 is π/6, half of a 60-degree horizontal field. For a width of 400
            // the focal length is 200 / tan(30°) ≈ 346.4, which is then scaled by 64 like the
            // other screen values.
            double focal = this.width / 2.0D / Math.tan(0.5235987755982988D) * 64.0D;
            double screenXStart = -this.width / 2.0D * 64.0D;

            // The rotated screen point becomes the camera's to point, and it must be set before
            // computeDir(), because intersectPlane reads the camera's direction right after.
            this.camera.to.posX = (this.rotation.M[0][0] * screenXStart + this.rotation.M[0][1] * screenY + this.rotation.M[0][2] * focal);
            this.camera.to.posY = (this.rotation.M[1][0] * screenXStart + this.rotation.M[1][1] * screenY + this.rotation.M[1][2] * focal);
            this.camera.to.posZ = (this.rotation.M[2][0] * screenXStart + this.rotation.M[2][1] * screenY + this.rotation.M[2][2] * focal);
            this.camera.computeDir();

            sum += castRay(this.screenCoords);
            int startU = this.screenCoords[0];
            int startV = this.screenCoords[1];
            double screenXEnd = this.width / 2.0D * 64.0D;

            this.camera.to.posX = (this.rotation.M[0][0] * screenXEnd + this.rotation.M[0][1] * screenY + this.rotation.M[0][2] * focal);
            this.camera.to.posY = (this.rotation.M[1][0] * screenXEnd + this.rotation.M[1][1] * screenY + this.rotation.M[1][2] * focal);
            this.camera.to.posZ = (this.rotation.M[2][0] * screenXEnd + this.rotation.M[2][1] * screenY + this.rotation.M[2][2] * focal);
            this.camera.computeDir();

            sum += castRay(this.screenCoords);
            int endU = this.screenCoords[0];
            int endV = this.screenCoords[1];

            int u = startU;
            int v = startV;
            // Integer division drops the remainder: a span of 1000 over 400 pixels steps by 2,
            // ending at 798 on the last pixel.
            int stepU = (endU - startU) / this.width;
            int stepV = (endV - startV) / this.width;

            int index = row * this.width;
            short[] tex = this.texture;
            for (int col = 0; col < this.width; col++) {
                // u >> 16 & 0xFF is the integer texel column modulo 256, and v >> 8 & 0xFF00 is
                // the row times 256, so the texture repeats; u = 0x53000 and v = 0x20000 read
                // texel 5 + 512.
                buffer[index] = tex[((u >> 16 & 0xFF) + (v >> 8 & 0xFF00))];
                index++;
                u += stepU;
                v += stepV;
            }
        }
        // 65536 is one texel in 16.16, so each frame shifts the texture by one texel in u and two
        // in v.
        this.offsetX += 65536;
        this.offsetY += 131072;

        this.frame += 1;
    }

    public final boolean intersectPlane(double offset) {
        // plane normal (xyz)
        double nx = 0.0D;
        double ny = 1.0D;
        double nz = 0.0D;

        double denom = nx * this.camera.dir.posX + ny * this.camera.dir.posY + nz * this.camera.dir.posZ;

        // A ray with no y component runs parallel to the plane and never meets it.
        if (denom == 0.0D) {
            return false;
        }
        // This solves pos.y + t·dir.y = 1; with the camera at y -1 and dir.y 0.5, t = 4.
        double hitT = -((nx * this.camera.pos.posX + ny * this.camera.pos.posY + nz * this.camera.pos.posZ + offset) / denom);
        double altT = hitT;

        if (hitT < 0.0D) {
            return false;
        }
        this.hitX = (hitT * this.camera.dir.posX);
        this.hitY = (hitT * this.camera.dir.posY);
        this.hitZ = (hitT * this.camera.dir.posZ);

        this.altX = (altT * this.camera.dir.posX);
        this.altY = (altT * this.camera.dir.posY);
        this.altZ = (altT * this.camera.dir.posZ);

        return true;
    }

    public final double castRay(int[] coords) {
        if (intersectPlane(this.planeOffset)) {
            double hitDist = this.hitX * this.hitX + this.hitY * this.hitY + this.hitZ * this.hitZ;
            double altDist = this.altX * this.altX + this.altY * this.altY + this.altZ * this.altZ;

            double x;
            double z;
            if (hitDist > altDist) {
                x = this.hitX;
                z = this.hitZ;
            } else {
                x = this.altX;
                z = this.altZ;
            }

            // scaleX and scaleY (256/6) scale plane units to texels, then shift to 16.16 fixed
            // point.
            this.screenCoords[0] = ((int) (x * this.scaleX * 65536.0D) + this.offsetX);
            this.screenCoords[1] = ((int) (z * this.scaleY * 65536.0D) + this.offsetY);

            if (hitDist < altDist) {
                return altDist;
            }
            return hitDist;
        }
        return 0.0D;
    }
}
