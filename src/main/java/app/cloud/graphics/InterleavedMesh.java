/*
 * Uploads interleaved vertex data into a GL vertex buffer and 16-bit indices into an index buffer,
 * then binds one frame's slice for drawing. upload() names the mesh, generates both buffer ids and
 * lays out each vertex record through computeOffsets(). It converts floats to half floats when
 * GlUtil.halfFloatVertices is set, and records frameCount and indexCount. renderFrame() then uses
 * stride, the offsets and vertexBuffer to point shader attributes at the start of the chosen
 * frame, so upload() must run first, with a current GL context.
 */
package app.cloud.graphics;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * all data is interleaved per vertex and all frames are referenced as intervals from the base position in the buffer
 */
public final class InterleavedMesh extends Mesh {

    // Fields:

    public int frameCount;
    /**
     * Byte size of one interleaved vertex record, summed by computeOffsets().
     */
    public int stride;
    /**
     * Byte offsets of each attribute inside a vertex record; computeOffsets() sets only those for
     * attributes the data provides and leaves the rest as they were.
     */
    public int positionOffset;
    public int normalOffset;
    public int uvOffset;
    public int colorOffset;
    public int tangentOffset;
    public int boneIndexOffset;
    public int boneWeightOffset;

    /**
     * GL buffer id for the vertex data, generated in upload().
     */
    public int vertexBuffer;

    // Methods: 

    /**
     * Points the shader's vertex attributes at the given frame's data in the vertex buffer,
     * then binds the index buffer.
     */
    @Override public final void renderFrame(ShaderProgram shader, int frameOffsetNum, int range, float frameFraction) {

        // An out-of-range frame is logged and frame 0 is drawn instead.
        if (frameOffsetNum >= frameCount || frameOffsetNum < 0) {
            Engine.log("ERROR: InterleavedMeshMesh.renderFrame (" + name + ") given a frameNum outside of frames.length: " + frameOffsetNum, 1);
            frameOffsetNum = 0;
        }

        // Frames sit back to back, so frame f starts at f * vertexCount * stride bytes; for
        // example, frame 2 of 100 vertices with a 32-byte stride starts at byte 6400.
        int buffer = frameOffsetNum * vertexCount * stride; // byte offset of this frame's data

        shader.setAttribPointerStride(0, vertexBuffer, vertexType, false, stride, buffer + positionOffset); // positions

        // Normals
        shader.setAttribPointerStride(1, vertexBuffer, vertexType, false, stride, buffer + normalOffset);
        shader.setAttribPointerStride(4, vertexBuffer, vertexType, false, stride, buffer + uvOffset); // texture coordinates
        // Optional attributes are bound only when computeOffsets() gave them a positive offset.
        if (colorOffset > 0)
            shader.setAttribPointerStride(2, vertexBuffer, vertexType, false, stride, buffer + colorOffset);

        if (boneIndexOffset > 0)
            shader.setAttribPointerStride(13, vertexBuffer, vertexType, false, stride, buffer + boneIndexOffset);

        if (boneWeightOffset > 0)
            shader.setAttribPointerStride(14, vertexBuffer, vertexType, false, stride, buffer + boneWeightOffset);

        if (tangentOffset > 0)
            shader.setAttribPointerStride(3, vertexBuffer, vertexType, false, stride, buffer + tangentOffset);

        // Leaves this mesh's index buffer bound for the indexed draw that follows.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
    }

    /**
     * Each call generates new buffer ids with glGenBuffers, so it needs a current GL context.
     */
    @Override public final synchronized void upload(MeshData data) {
        name = (data.label != null) ? data.label : "CreatedFromData";
        vertexCount = data.getVertexCount();

        // Create index and vertex VBOs
        IntBuffer buffers = GlUtil.createIntBuffer(2);
        GLES20.glGenBuffers(2, buffers);
        indexVbo = buffers.get(0);
        vertexBuffer = buffers.get(1);

        // 16-bit half floats when the flag is set, 32-bit floats otherwise
        boolean halfFloat = GlUtil.halfFloatVertices;
        vertexType = halfFloat ? 36193 /* GL_HALF_FLOAT_OES */ : GLES20.GL_FLOAT;
        computeOffsets(data, halfFloat);
        float[] rawData = data.getInterleavedData();

        // Upload size in bytes: 2 per value for half floats, 4 per value for floats.
        int bytesInBuffer = rawData.length * (halfFloat ? 2 : 4);
        Buffer bufferData;
        if (halfFloat) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(rawData.length * 2);
            buffer.order(ByteOrder.nativeOrder());
            ShortBuffer shortBuffer = buffer.asShortBuffer();
            // Each float is converted to a 16-bit half before it is stored.
            for (float f : rawData) { shortBuffer.put(GlUtil.floatToHalf(f)); }
            bufferData = shortBuffer;

        } else {
            ByteBuffer buffer = ByteBuffer.allocateDirect(rawData.length * 4);
            buffer.order(ByteOrder.nativeOrder());
            FloatBuffer floatBuf = buffer.asFloatBuffer();
            floatBuf.put(rawData, 0, rawData.length);
            bufferData = floatBuf;
        }
        // put() moved the buffer position to the end, and glBufferData reads from the current
        // position, so the buffer is rewound first.
        bufferData.position(0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bytesInBuffer, bufferData, GLES20.GL_STATIC_DRAW);
        // Unbinding keeps later buffer calls from changing this VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Create index VBO
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.indices.length * 2);
        buffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = buffer.asShortBuffer();
        // Indices are stored as 16-bit shorts, two bytes each, matching the size passed to
        // glBufferData.
        shortBuffer.put(data.indices);
        shortBuffer.position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, data.indices.length * 2, shortBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Each copy in the data counts as one frame for renderFrame().
        frameCount = data.copies;
        // The capacity equals data.indices.length, the number of indices.
        indexCount = shortBuffer.capacity();
    }

    /** sets all the offset fields to byte offsets and pre-computes total stride. */
    public final void computeOffsets(MeshData data, boolean quantize) {
        // offsets all START at zero
        stride = 0;

        // Each coordinate takes 2 bytes when quantized to half floats, otherwise 4.
        int coordBytes = quantize ? 2 : 4;
        if (data.positions != null) {
            positionOffset = 0;
            // With floats, positions, normals, texCoords and colors give offsets 0, 12, 24 and 32
            // and a stride of 48; when quantized, they give 0, 6, 12 and 16 and a stride of 24.
            stride += 3 * coordBytes;
        }
        if (data.normals != null) {
            normalOffset = stride;
            stride += 3 * coordBytes;
        }
        if (data.texCoords != null) {
            uvOffset = stride;
            stride += 2 * coordBytes;
        }
        if (data.colors != null) {
            colorOffset = stride;
            stride += 4 * coordBytes;
        }
        if (data.boneIndices != null) {
            boneIndexOffset = stride;
            stride += 4 * coordBytes;
        }
        if (data.boneWeights != null) {
            boneWeightOffset = stride;
            stride += 4 * coordBytes;
        }
        if (data.tangents != null) {
            tangentOffset = stride;
            stride += 4 * coordBytes;
        }
    }
}
