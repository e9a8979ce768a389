/*
 * Checks that KtxHeader reads a little-endian KTX 1.1 header and finds each mip level's offset and
 * size, and that the FourCc constants equal ASCII codes read as little-endian ints. It also checks
 * that GlUtil.floatToHalf keeps sign, overflow, NaN and subnormals, and that InterleavedMesh's
 * offsets match where getInterleavedData puts each attribute.
 */
package app.cloud.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class GpuDataTest {
    @Test
    public void ktxHeaderReadsFieldsAndFindsEachMipLevel() {
        ByteBuffer file = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);
        file.put(new byte[] {(byte) 0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte) 0xBB, '\r', '\n', 0x1A, '\n'});
        // Written little-endian, the endianness field reads back as 0x04030201, the value that
        // means no byte swapping is needed.
        file.putInt(0x04030201);
        // The twelve header ints in KTX order: glType, glTypeSize, glFormat, glInternalFormat,
        // glBaseInternalFormat, width, height, depth, array elements, faces, mip levels and
        // key/value bytes.
        for (int v : new int[] {0x1401, 1, 0x1908, 0x8058, 0x1908, 4, 2, 0, 0, 1, 2, 8}) {
            file.putInt(v);
        }
        // After the 64-byte header come 8 key/value bytes, then each level's 4-byte imageSize and
        // its data: level 0's size sits at 72 and its data at 76, level 1's size at 108 and its
        // data at 112, ending exactly at 120.
        file.put(new byte[8]).putInt(32).put(new byte[32]).putInt(8).put(new byte[8]);
        KtxHeader ktx = new KtxHeader(file);
        assertEquals(0x8058, ktx.glInternalFormat);
        assertEquals(4, ktx.width);
        assertEquals(2, ktx.height);
        assertEquals(2, ktx.mipLevels.length);
        assertEquals(76, ktx.mipLevels[0].offset);
        assertEquals(32, ktx.mipLevels[0].size);
        assertEquals(1, ktx.mipLevels[1].index);
        assertEquals(112, ktx.mipLevels[1].offset);
        assertEquals(8, ktx.mipLevels[1].size);
    }

    private static int littleEndian(String code) {
        // Reads the four ASCII bytes as one int, with the first character in the lowest byte.
        return ByteBuffer.wrap(code.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void fourCcsAreTheLittleEndianCodes() {
        assertEquals(littleEndian("DXT1"), FourCc.FOURCC_T1);
        assertEquals(littleEndian("DXT5"), FourCc.FOURCC_T5);
        assertEquals(littleEndian("DX10"), FourCc.FOURCC_10);
    }

    @Test
    public void halfFloatsOfNormalOverflowingAndNaNValues() {
        // 65504 is the largest finite half (0x7BFF), and 1e6 exceeds it and becomes infinity
        // (0x7C00), not the largest finite value.
        assertEquals(0x3C00, GlUtil.floatToHalf(1.0f));
        assertEquals((short) 0xC000, GlUtil.floatToHalf(-2.0f));
        assertEquals(0x7BFF, GlUtil.floatToHalf(65504f));
        assertEquals(0x7C00, GlUtil.floatToHalf(1e6f));
        assertEquals((short) 0xFC00, GlUtil.floatToHalf(Float.NEGATIVE_INFINITY));
        // NaN only has to keep an all-ones exponent and a nonzero mantissa; its exact payload is
        // not checked.
        short nan = GlUtil.floatToHalf(Float.NaN);
        assertEquals(0x7C00, nan & 0x7C00);
        assertEquals(true, (nan & 0x3FF) != 0);
    }

    @Test
    public void halfFloatsOfTinyValuesAreSubnormalOrZero() {
        // 2^-15 is below the smallest normal half, 2^-14, so it becomes subnormal mantissa 0x200
        // (0x200 × 2^-24). 2^-24 is the smallest subnormal, 0x0001, and 1e-10 underflows to zero,
        // keeping its sign bit when negative.
        assertEquals(0x0200, GlUtil.floatToHalf(0x1p-15f));
        assertEquals(0x0001, GlUtil.floatToHalf(0x1p-24f));
        assertEquals(0, GlUtil.floatToHalf(1e-10f));
        assertEquals((short) 0x8000, GlUtil.floatToHalf(-1e-10f));
    }

    @Test
    public void interleavedCopiesShareTexCoordsAndColorsAtTheComputedOffsets() {
        // Two copies of two vertices: each of the four vertices has its own position, normal and
        // four-byte tangent, but there are texture coordinates and colours for only two vertices,
        // which both copies reuse.
        MeshData data = new MeshData(new float[] {0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 1},
                new byte[] {0, 0, 127, 0, 3, 4, 0, 0, 0, 0, -127, 0},
                new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -127, 0, 0, 127},
                null, null, new float[] {0, 1, 1, 0.5f}, new byte[] {-1, 0, 0, -1, 0, -1, 0, 51}, null, 2);
        InterleavedMesh mesh = new InterleavedMesh();
        mesh.computeOffsets(data, false);
        float[] all = data.getInterleavedData();
        // Unpacked, a vertex takes 16 floats (64 bytes), and the four vertices fill the array
        // exactly.
        int floats = mesh.stride / 4;
        assertEquals(16, floats);
        assertEquals(4 * floats, all.length);
        int v1 = floats + mesh.normalOffset / 4;
        // Vertex 1's normal bytes (0, 3, 4) come out normalized to (0, 0.6, 0.8), while vertex 2's
        // zero normal stays zero rather than becoming NaN.
        assertArrayEquals(new float[] {0, 0.6f, 0.8f}, Arrays.copyOfRange(all, v1, v1 + 3), 1e-6f);
        int v2 = 2 * floats + mesh.normalOffset / 4;
        assertArrayEquals(new float[] {0, 0, 0}, Arrays.copyOfRange(all, v2, v2 + 3), 0f);
        int v3 = 3 * floats;
        // Vertex 3 is the second copy's vertex 1, so it gets the second texture coordinate and
        // colour. Colour bytes read unsigned over 255 (51 gives 0.2), and tangent bytes read
        // signed over 127.
        assertArrayEquals(new float[] {1, 0, 1}, Arrays.copyOfRange(all, v3, v3 + 3), 0f);
        assertArrayEquals(new float[] {1, 0.5f}, Arrays.copyOfRange(all, v3 + mesh.uvOffset / 4, v3 + mesh.uvOffset / 4 + 2), 0f);
        assertArrayEquals(new float[] {0, 1, 0, 0.2f}, Arrays.copyOfRange(all, v3 + mesh.colorOffset / 4, v3 + mesh.colorOffset / 4 + 4), 1e-6f);
        assertArrayEquals(new float[] {-1, 0, 0, 1}, Arrays.copyOfRange(all, v3 + mesh.tangentOffset / 4, v3 + mesh.tangentOffset / 4 + 4), 0f);
        // With true, the layout shrinks to a 32-byte stride with tangents at byte 24.
        mesh.computeOffsets(data, true);
        assertEquals(32, mesh.stride);
        assertEquals(24, mesh.tangentOffset);
    }
}
