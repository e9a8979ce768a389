/*
 * Holds per-vertex mesh attributes as separate arrays and packs them into one interleaved float
 * array on first request. The result is cached until built is cleared. Each output vertex gets a
 * position, a unit-length normal and a texture coordinate, then four floats each for colors, bone
 * indices, bone weights and tangents when those arrays are non-null. copies repeats the source
 * vertices: positions and normals are read per output vertex, while texture coordinates, colors
 * and bone data are shared through a modulo index.
 */
package app.cloud.graphics;

import java.util.LinkedHashMap;

public final class MeshData {
    /**
     * Must be positive, because getVertexCount divides by it.
     */
    public final int copies;
    public float[] interleaved;
    /**
     * Set once packing completes; clearing it makes the next getInterleavedData call rebuild from
     * the current array contents.
     */
    public boolean built;
    public final float positions[];
    public final byte normals[];
    public final byte tangents[];
    public final byte boneIndices[];
    public final byte boneWeights[];
    public final float texCoords[];
    public final byte colors[];
    public final short indices[];
    public LinkedHashMap extras;
    public String label;

    static {
        new Vector3();
        new Vector3();
    }

    public MeshData(float positions[], byte normals[], byte tangents[], byte boneIndices[], byte boneWeights[], float texCoords[], byte colors[], short indices[], int copies) {
        this.positions = positions;
        this.normals = normals;
        this.tangents = tangents;
        this.boneIndices = boneIndices;
        this.boneWeights = boneWeights;
        this.texCoords = texCoords;
        this.colors = colors;
        this.indices = indices;
        this.copies = copies;
    }

    public final float[] getInterleavedData() {
        if (this.interleaved == null || true != this.built) {
            // Sizes the output from the attribute lengths, scaling the shared arrays by copies;
            // e.g. one triangle with copies 1 has 9 + 9 + 6 = 24 floats, which is 3 vertices of 8.
            int floatsNeeded = this.positions.length + this.normals.length + this.texCoords.length * this.copies;
            if (this.colors != null) {
                floatsNeeded += this.colors.length * this.copies;
            }
            if (this.boneIndices != null) {
                floatsNeeded += this.boneIndices.length * this.copies;
            }
            if (this.boneWeights != null) {
                floatsNeeded += this.boneWeights.length * this.copies;
            }
            if (this.tangents != null) {
                floatsNeeded += this.tangents.length;
            }
            this.interleaved = new float[floatsNeeded];
            // texCoordCount is the source vertex count; x % texCoordCount maps each output vertex
            // back to its source, e.g. with 4 vertices and 2 copies, x = 5 reads entry 1.
            int texCoordCount = this.getVertexCount();
            int totalVertexCount = this.getVertexCount() * this.copies;
            int currentStart = 0;
            for (int x = 0; x < totalVertexCount; x++) {
                int sourcePos = x * 3;
                this.interleaved[currentStart + 0] = this.positions[sourcePos];
                this.interleaved[currentStart + 1] = this.positions[sourcePos + 1];
                this.interleaved[currentStart + 2] = this.positions[sourcePos + 2];
                float n1 = this.normals[sourcePos];
                float n2 = this.normals[sourcePos + 1];
                float n3 = this.normals[sourcePos + 2];
                // Byte normals are rescaled to unit length, so (3, 4, 0) becomes (0.6, 0.8, 0); a
                // zero normal is left as (0, 0, 0) rather than divided by zero.
                float mag = (float) Math.sqrt(n3 * n3 + (n2 * n2 + n1 * n1));
                if (mag != 0.0f) {
                    float invMag = 1.0f / mag;
                    n1 *= invMag;
                    n2 *= invMag;
                    n3 *= invMag;
                }
                this.interleaved[currentStart + 3] = n1;
                this.interleaved[currentStart + 4] = n2;
                this.interleaved[currentStart + 5] = n3;
                this.interleaved[currentStart + 6] = this.texCoords[(x % texCoordCount) * 2];
                this.interleaved[currentStart + 7] = this.texCoords[(x % texCoordCount) * 2 + 1];
                // The stride is 8 floats plus 4 for each optional array present, so with all four
                // present it is 24.
                currentStart += 8;
                if (this.colors != null) {
                    // Colors and bone weights are read as unsigned bytes through & 0xFF, so byte
                    // -1 becomes 255 and maps to 1.0.
                    this.interleaved[currentStart + 0] = (this.colors[(x % texCoordCount) * 4] & 0xFF) / 255.0f;
                    this.interleaved[currentStart + 1] = (this.colors[(x % texCoordCount) * 4 + 1] & 0xFF) / 255.0f;
                    this.interleaved[currentStart + 2] = (this.colors[(x % texCoordCount) * 4 + 2] & 0xFF) / 255.0f;
                    this.interleaved[currentStart + 3] = (this.colors[(x % texCoordCount) * 4 + 3] & 0xFF) / 255.0f;
                    currentStart += 4;
                }
                if (this.boneIndices != null) {
                    // Bone indices are copied as raw byte values, −128..127, with no scaling.
                    this.interleaved[currentStart + 0] = this.boneIndices[(x % texCoordCount) * 4 + 0];
                    this.interleaved[currentStart + 1] = this.boneIndices[(x % texCoordCount) * 4 + 1];
                    this.interleaved[currentStart + 2] = this.boneIndices[(x % texCoordCount) * 4 + 2];
                    this.interleaved[currentStart + 3] = this.boneIndices[(x % texCoordCount) * 4 + 3];
                    currentStart += 4;
                }
                if (this.boneWeights != null) {
                    this.interleaved[currentStart + 0] = (this.boneWeights[(x % texCoordCount) * 4 + 0] & 0xFF) / 255.0f;
                    this.interleaved[currentStart + 1] = (this.boneWeights[(x % texCoordCount) * 4 + 1] & 0xFF) / 255.0f;
                    this.interleaved[currentStart + 2] = (this.boneWeights[(x % texCoordCount) * 4 + 2] & 0xFF) / 255.0f;
                    this.interleaved[currentStart + 3] = (this.boneWeights[(x % texCoordCount) * 4 + 3] & 0xFF) / 255.0f;
                    currentStart += 4;
                }
                // tangents are stored per output vertex, not per source vertex
                if (this.tangents != null) {
                    // Tangents are signed bytes divided by 127, so 127 gives 1.0 and -127 gives
                    // -1.0, while -128 gives about -1.008.
                    this.interleaved[currentStart + 0] = this.tangents[x * 4 + 0] / 127.0f;
                    this.interleaved[currentStart + 1] = this.tangents[x * 4 + 1] / 127.0f;
                    this.interleaved[currentStart + 2] = this.tangents[x * 4 + 2] / 127.0f;
                    this.interleaved[currentStart + 3] = this.tangents[x * 4 + 3] / 127.0f;
                    currentStart += 4;
                }
            }
            this.built = true;
        }
        return this.interleaved;
    }

    public final int getVertexCount() {
        // Uses integer division: 24 position floats with copies 2 give 24 / 3 / 2 = 4 source
        // vertices.
        return this.positions.length / 3 / this.copies;
    }
}
