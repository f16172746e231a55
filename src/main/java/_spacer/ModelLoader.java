/*
 * Parses a binary mesh from a stream into MeshData. A 4-char magic selects a two-bit format, and
 * then come three counts, positions, optional texture coordinates, optional vertex normals and
 * face normals, and index tables. Triangles are wired to shared ClipVertex objects, and then to
 * MeshPoint objects built lazily per index. Depending on the format, those points are keyed by
 * texture index or by vertex index. Any structural error, such as a bad magic, a negative count or
 * an out-of-range index, raises IOException, and parsing stops partway through filling meshData.
 */
package _spacer;

import _interfaces.AppletHolderSource;

import _io.WebBinaryFile;

import _math.Vector3;

import java.io.DataInputStream;
import java.io.IOException;

public class ModelLoader implements AppletHolderSource {

    /**
     * 0 to 3, taken from the magic. Bit 0 means normals are computed, and bit 1 means no texture
     * coordinates.
     */
    private int format;
    private WebBinaryFile reader;
    private int scaleX;
    private int scaleY;

    /**
     * The texture's width and height scale the u and v texture coordinates. An IOException from
     * opening or parsing the stream goes to the caller unchanged.
     */
    public ModelLoader(MeshData meshData, String fileName, int textureWidth, int textureHeight) throws IOException {
        scaleX = textureWidth;
        scaleY = textureHeight;
        // The static applet holder must already be set before any loader is built.
        reader = new WebBinaryFile(AppletHolderSource.holder.getApplet(), fileName);
        readModel(meshData);
    }

    private void readModel(MeshData meshData) throws IOException {
        DataInputStream datainputstream = reader.getStream();
        try {
            char[] magic = new char[4];
            // readChar consumes two big-endian bytes, so the magic occupies 8 bytes of the stream.
            magic[0] = datainputstream.readChar();
            magic[1] = datainputstream.readChar();
            magic[2] = datainputstream.readChar();
            magic[3] = datainputstream.readChar();
            String s = new String(magic);
            // Format bit 0: normals are computed instead of read; bit 1: no texture coordinates.
            if (s.compareTo("TMD0") == 0)
                format = 0;
            else if (s.compareTo("TMD1") == 0)
                format = 1;
            else if (s.compareTo("TMD2") == 0)
                format = 2;
            else if (s.compareTo("TMD3") == 0)
                format = 3;
            else
                throw new IOException();
            meshData.pointCount = datainputstream.readInt();
            int texCoordCount = datainputstream.readInt();
            meshData.triangleCount = datainputstream.readInt();
            // The upper bound keeps triangleCount * 3 within int range for the index arrays. For
            // example, 715827883 * 3 would overflow.
            if (meshData.pointCount < 0 || texCoordCount < 0 || meshData.triangleCount < 0
                    || meshData.triangleCount > Integer.MAX_VALUE / 3)
                throw new IOException();
            meshData.vertices = new ClipVertex[meshData.pointCount];
            for (int idx = 0; idx < meshData.pointCount; idx++)
                meshData.vertices[idx] = new ClipVertex(datainputstream.readFloat(), datainputstream.readFloat(), datainputstream.readFloat());
            // Sized from the header even when bit 1 is set, in which case they stay all zeros.
            int[] uCoords = new int[texCoordCount];
            int[] vCoords = new int[texCoordCount];
            if ((format & 2) != 2) {
                for (int idx = 0; idx < texCoordCount; idx++) {
                    uCoords[idx] = (int) (datainputstream.readFloat() * (float) scaleX);
                    // The cast truncates before the negation. For example, v = 0.25 with height
                    // 128 gives 32, which is stored as -32, while u = 0.5 with width 256 gives
                    // 128.
                    vCoords[idx] = (int) (datainputstream.readFloat() * (float) scaleY) * -1;
                }
            }
            // When normals are computed, each entry starts as a fresh Vector3 and face normals are
            // summed into it further down.
            Vector3[] normals = new Vector3[meshData.pointCount];
            if ((format & 1) != 1) {
                for (int idx = 0; idx < meshData.pointCount; idx++) {
                    normals[idx] = new Vector3(datainputstream.readFloat(), datainputstream.readFloat(), datainputstream.readFloat());
                }
            } else {
                for (int idx = 0; idx < meshData.pointCount; idx++)
                    normals[idx] = new Vector3();
            }
            meshData.triangles = new Triangle[meshData.triangleCount];
            if ((format & 1) != 1) {
                for (int idx = 0; idx < meshData.triangleCount; idx++) {
                    meshData.triangles[idx] = new Triangle();
                    ((Triangle) meshData.triangles[idx]).setNormal(datainputstream.readFloat(), datainputstream.readFloat(), datainputstream.readFloat());
                }

            } else {
                for (int idx = 0; idx < meshData.triangleCount; idx++)
                    meshData.triangles[idx] = new Triangle();
            }
            // Index width depends on how many items are indexed.
            int[] vertexIndices = new int[meshData.triangleCount * 3];
            // The index width follows the count. Fewer than 127 uses signed bytes, fewer than
            // 32768 uses signed shorts, and anything larger uses ints. For example, 100 points
            // take 1 byte per index and 200 points take 2. The signed range always covers every
            // valid index.
            if (meshData.pointCount < 127) {
                for (int idx = 0; idx < meshData.triangleCount; idx++) {
                    vertexIndices[idx * 3] = datainputstream.readByte();
                    vertexIndices[idx * 3 + 1] = datainputstream.readByte();
                    vertexIndices[idx * 3 + 2] = datainputstream.readByte();
                }
            } else if (meshData.pointCount < 32768) {
                for (int idx = 0; idx < meshData.triangleCount; idx++) {
                    vertexIndices[idx * 3] = datainputstream.readShort();
                    vertexIndices[idx * 3 + 1] = datainputstream.readShort();
                    vertexIndices[idx * 3 + 2] = datainputstream.readShort();
                }
            } else {
                for (int idx = 0; idx < meshData.triangleCount; idx++) {
                    vertexIndices[idx * 3] = datainputstream.readInt();
                    vertexIndices[idx * 3 + 1] = datainputstream.readInt();
                    vertexIndices[idx * 3 + 2] = datainputstream.readInt();
                }
            }
            // Validates before the indices are used as array subscripts, so a corrupt file fails
            // with IOException rather than an array exception.
            checkIndices(vertexIndices, meshData.pointCount);
            // Triangles sharing an index get the same ClipVertex object, so the per-frame stamps
            // in Camera let that vertex be projected once.
            for (int idx = 0; idx < meshData.triangleCount; idx++) {
                ((Triangle) meshData.triangles[idx]).vertices[0] = meshData.vertices[vertexIndices[idx * 3]];
                ((Triangle) meshData.triangles[idx]).vertices[1] = meshData.vertices[vertexIndices[idx * 3 + 1]];
                ((Triangle) meshData.triangles[idx]).vertices[2] = meshData.vertices[vertexIndices[idx * 3 + 2]];
            }
            // Stays all zeros when bit 1 is set, which is why formats 2 and 3 key points by vertex
            // index instead.
            int[] texIndices = new int[meshData.triangleCount * 3];
            if ((format & 2) != 2) {
                if (texCoordCount < 127) {
                    for (int idx = 0; idx < meshData.triangleCount; idx++) {
                        texIndices[idx * 3] = datainputstream.readByte();
                        texIndices[idx * 3 + 1] = datainputstream.readByte();
                        texIndices[idx * 3 + 2] = datainputstream.readByte();
                    }
                } else if (texCoordCount < 32768) {
                    for (int idx = 0; idx < meshData.triangleCount; idx++) {
                        texIndices[idx * 3] = datainputstream.readShort();
                        texIndices[idx * 3 + 1] = datainputstream.readShort();
                        texIndices[idx * 3 + 2] = datainputstream.readShort();
                    }
                } else {
                    for (int idx = 0; idx < meshData.triangleCount; idx++) {
                        texIndices[idx * 3] = datainputstream.readInt();
                        texIndices[idx * 3 + 1] = datainputstream.readInt();
                        texIndices[idx * 3 + 2] = datainputstream.readInt();
                    }
                }
                checkIndices(texIndices, texCoordCount);
            }
            // Normal indices use the point count for both their width and their range check,
            // because the normals array has one entry per point.
            int[] normalIndices = new int[meshData.triangleCount * 3];
            if ((format & 1) != 1) {
                if (meshData.pointCount < 127) {
                    for (int idx = 0; idx < meshData.triangleCount; idx++) {
                        normalIndices[idx * 3] = datainputstream.readByte();
                        normalIndices[idx * 3 + 1] = datainputstream.readByte();
                        normalIndices[idx * 3 + 2] = datainputstream.readByte();
                    }
                } else if (meshData.pointCount < 32768) {
                    for (int idx = 0; idx < meshData.triangleCount; idx++) {
                        normalIndices[idx * 3] = datainputstream.readShort();
                        normalIndices[idx * 3 + 1] = datainputstream.readShort();
                        normalIndices[idx * 3 + 2] = datainputstream.readShort();
                    }
                } else {
                    for (int idx = 0; idx < meshData.triangleCount; idx++) {
                        normalIndices[idx * 3] = datainputstream.readInt();
                        normalIndices[idx * 3 + 1] = datainputstream.readInt();
                        normalIndices[idx * 3 + 2] = datainputstream.readInt();
                    }
                }
                checkIndices(normalIndices, meshData.pointCount);
            }
            // Sized to the larger count because points are keyed by texture index in formats 0 and
            // 1, and by vertex index in formats 2 and 3. Slots never referenced stay null.
            if (texCoordCount >= meshData.pointCount) {
                meshData.vertexCount = texCoordCount;
                meshData.points = new MeshPoint[texCoordCount];
            } else {
                meshData.vertexCount = meshData.pointCount;
                meshData.points = new MeshPoint[meshData.pointCount];
            }
            // Format 0 reads both normals and texture coordinates. The first triangle that uses a
            // texture index fixes that point's normal, and later triangles reuse the same point.
            if (format == 0) {
                for (int idx = 0; idx < meshData.triangleCount; idx++) {
                    int pidx0 = texIndices[idx * 3];
                    int pidx1 = texIndices[idx * 3 + 1];
                    int pidx2 = texIndices[idx * 3 + 2];
                    if (meshData.points[pidx0] == null)
                        meshData.points[pidx0] = new MeshPoint(normals[normalIndices[idx * 3]], uCoords[pidx0], vCoords[pidx0]);
                    if (meshData.points[pidx1] == null)
                        meshData.points[pidx1] = new MeshPoint(normals[normalIndices[idx * 3 + 1]], uCoords[pidx1], vCoords[pidx1]);
                    if (meshData.points[pidx2] == null)
                        meshData.points[pidx2] = new MeshPoint(normals[normalIndices[idx * 3 + 2]], uCoords[pidx2], vCoords[pidx2]);
                    ((Triangle) meshData.triangles[idx]).points[0] = meshData.points[pidx0];
                    ((Triangle) meshData.triangles[idx]).points[1] = meshData.points[pidx1];
                    ((Triangle) meshData.triangles[idx]).points[2] = meshData.points[pidx2];
                }

                return;
            }
            // Formats 1 and 3 build vertex normals from face normals. For example, a vertex shared
            // by faces with normals (0,0,1) and (1,0,0) sums to (1,0,1) before normalizing.
            if ((format & 1) == 1) {
                // Vertex normals are the normalized sum of the adjacent face normals.
                for (int idx = 0; idx < meshData.triangleCount; idx++)
                    ((Triangle) meshData.triangles[idx]).computeNormal();

                for (int idx = 0; idx < meshData.triangleCount; idx++) {
                    normals[vertexIndices[idx * 3]].add(((Triangle) meshData.triangles[idx]).normal);
                    normals[vertexIndices[idx * 3 + 1]].add(((Triangle) meshData.triangles[idx]).normal);
                    normals[vertexIndices[idx * 3 + 2]].add(((Triangle) meshData.triangles[idx]).normal);
                }

                for (int idx = 0; idx < meshData.pointCount; idx++)
                    normals[idx].normalize();

                // Format 1: points are keyed by texture index, and each point takes the computed
                // normal of the vertex it first appears with.
                if ((format & 2) != 2) {
                    for (int idx = 0; idx < meshData.triangleCount; idx++) {
                        int pidx0 = texIndices[idx * 3];
                        int pidx1 = texIndices[idx * 3 + 1];
                        int pidx2 = texIndices[idx * 3 + 2];
                        if (meshData.points[pidx0] == null)
                            meshData.points[pidx0] = new MeshPoint(normals[vertexIndices[idx * 3]], uCoords[pidx0], vCoords[pidx0]);
                        if (meshData.points[pidx1] == null)
                            meshData.points[pidx1] = new MeshPoint(normals[vertexIndices[idx * 3 + 1]], uCoords[pidx1], vCoords[pidx1]);
                        if (meshData.points[pidx2] == null) {
                            meshData.points[pidx2] = new MeshPoint(normals[vertexIndices[idx * 3 + 2]], uCoords[pidx2], vCoords[pidx2]);
                        }
                        ((Triangle) meshData.triangles[idx]).points[0] = meshData.points[pidx0];
                        ((Triangle) meshData.triangles[idx]).points[1] = meshData.points[pidx1];
                        ((Triangle) meshData.triangles[idx]).points[2] = meshData.points[pidx2];

                    }

                    return;
                }
                // Format 3: there are no texture coordinates, so points are keyed by vertex index
                // with u and v at 0.
                if ((format & 2) == 2) {
                    for (int idx = 0; idx < meshData.triangleCount; idx++) {
                        int pidx0 = vertexIndices[idx * 3];
                        int pidx1 = vertexIndices[idx * 3 + 1];
                        int pidx2 = vertexIndices[idx * 3 + 2];
                        if (meshData.points[pidx0] == null)
                            meshData.points[pidx0] = new MeshPoint(normals[vertexIndices[idx * 3]], 0, 0);
                        if (meshData.points[pidx1] == null)
                            meshData.points[pidx1] = new MeshPoint(normals[vertexIndices[idx * 3 + 1]], 0, 0);
                        if (meshData.points[pidx2] == null) {
                            meshData.points[pidx2] = new MeshPoint(normals[vertexIndices[idx * 3 + 2]], 0, 0);
                        }
                        ((Triangle) meshData.triangles[idx]).points[0] = meshData.points[pidx0];
                        ((Triangle) meshData.triangles[idx]).points[1] = meshData.points[pidx1];
                        ((Triangle) meshData.triangles[idx]).points[2] = meshData.points[pidx2];

                    }

                }
                return;
            }
            // Format 2: normals are read from the file via normalIndices, and points are keyed by
            // vertex index with zero texture coordinates.
            if (format == 2) {
                for (int idx = 0; idx < meshData.triangleCount; idx++) {
                    int pidx0 = vertexIndices[idx * 3];
                    int pidx1 = vertexIndices[idx * 3 + 1];
                    int pidx2 = vertexIndices[idx * 3 + 2];
                    if (meshData.points[pidx0] == null)
                        meshData.points[pidx0] = new MeshPoint(normals[normalIndices[idx * 3]], 0, 0);
                    if (meshData.points[pidx1] == null)
                        meshData.points[pidx1] = new MeshPoint(normals[normalIndices[idx * 3 + 1]], 0, 0);
                    if (meshData.points[pidx2] == null) {
                        meshData.points[pidx2] = new MeshPoint(normals[normalIndices[idx * 3 + 2]], 0, 0);
                    }
                    ((Triangle) meshData.triangles[idx]).points[0] = meshData.points[pidx0];
                    ((Triangle) meshData.triangles[idx]).points[1] = meshData.points[pidx1];
                    ((Triangle) meshData.triangles[idx]).points[2] = meshData.points[pidx2];

                }
            }
        } catch (IOException ioexception) {
            throw ioexception;
        }
    }

    /**
     * An empty array passes. A count of 0 rejects any index at all.
     */
    private static void checkIndices(int[] indices, int count) throws IOException {
        for (int idx = 0; idx < indices.length; idx++)
            if (indices[idx] < 0 || indices[idx] >= count)
                throw new IOException();
    }
}
