/*
 * Loads a line-based text model format into a MeshData holding positions, byte-packed normals and
 * tangents, texture coordinates, colours, skin data, triangle indices and named tag transforms,
 * then uploads that data to OpenGL ES 2.0 buffer objects and binds them for drawing. parseModel is
 * static and touches no GL state, while upload, render, renderFrame and release need a current GL
 * context. upload must run before either render call, and release frees the buffers upload
 * created. Each copy in the MeshData gets its own position and normal buffers, while texture
 * coordinates, indices, colours and skin data are uploaded once and shared by all frames. upload,
 * render and release lock the same Mesh instance.
 */
package app.cloud.graphics;

import android.opengl.GLES20;

import anim.FrameSet;
import model.MeshFrame;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Mesh {

    /**
     * Buffer ids shared by all frames and filled in by upload; 0 means no buffer was made, and
     * renderFrame skips the colour attribute while colorVbo is 0.
     */
    public int texCoordVbo = 0;
    public int colorVbo = 0;
    public int boneIndexVbo = 0;
    public int boneWeightVbo = 0;
    public int indexVbo = 0;
    /**
     * One entry per copy in the uploaded MeshData, each with its own position and normal buffers;
     * stays unset until upload runs with a nonzero vertex count.
     */
    public MeshFrame[] frames;

    /**
     * Shared by every Mesh and built by the first constructor call: one frame with zero
     * translation, rotation values (0, 0, 1) and unit scale.
     */
    public static FrameSet identityFrame;

    public String name;
    /**
     * Component type given to the position, blend-position and texture-coordinate attributes;
     * upload switches it to the half-float type when GlUtil.halfFloatVertices is set.
     */
    public int vertexType = GLES20.GL_FLOAT;
    /**
     * Vertices per frame, as reported by MeshData.getVertexCount in upload.
     */
    public int vertexCount;
    /**
     * Number of short indices drawn by render, equal to the length of the uploaded index array.
     */
    public int indexCount;


    public Mesh() {
        // The null check makes only the first Mesh build the frame; the first argument of each
        // setter is the frame index, here 0.
        if (identityFrame == null) {
            identityFrame = new FrameSet(1);
            identityFrame.setTranslation(0, 0, 0, 0);
            identityFrame.setRotation(0, 0, 0, 1);
            identityFrame.setScale(0, 1, 1, 1);
        }
    }

    /**
     * Walks the text as a small state machine: a header line containing a keyword sets the mode
     * and, for data blocks, sizes a buffer from its second token, and each following line with at
     * least three tokens is parsed into the current mode's buffer at a running write offset. Any
     * exception, whether from a bad number, too few tokens, data before its header or a full
     * buffer, is caught, logged with the 1-based line number and the trimmed line, and null is
     * returned.
     */
    public static MeshData parseModel(InputStream resourceAsStream) {

        // Mode stays 0 until the first block header, and data lines read in mode 0 match no case
        // and are dropped.
        int mode = 0; // 1=vertex, 2=texcoord, 3=color, 4=normal, 5=index, 6=tag, 7=tangent, 8=skin
        String[] lines;
        String[] args;

        // Running write offsets for positions (v), normals (d), colours (c), tangents (s), skin,
        // texture coordinates (t) and indices (i); none is ever reset.
        int v = 0;
        int d = 0;
        int c = 0;
        int s = 0;
        int skin = 0;
        int t = 0;
        int i = 0;
        // Row within the current tag's FrameSet; each tag header resets it.
        int tagFrame = 0;

        float[] positionBuffer = null;
        byte[] normalsBuffer = null;
        byte[] tangentsBuffer = null;
        byte[] boneIndexBuffer = null;
        byte[] boneWeightBuffer = null;
        float[] textureBuffer = null;
        byte[] colorBuffer = null;
        short[] indexBuffer = null;

        FrameSet frameSet = null;

        // Both default to 1 and only affect what is allocated after their own line, so numframes
        // must precede the vertex, normal and tangent headers and numtagframes must precede the
        // tag headers.
        int numFrames = 1;
        int numTagFrames = 1;
        // Stays 0 unless a tmdl header appears, which means six-value tag rows.
        int tmdlVersion = 0;

        // Tag name to FrameSet in file order; a repeated tag name replaces the earlier FrameSet.
        LinkedHashMap<String, FrameSet> extras = new LinkedHashMap<>();

        int lineNumber = 0;
        String errorLine = "";

        try {
            byte[] txt = new byte[resourceAsStream.available()];
            resourceAsStream.read(txt);
            // Lowercasing makes keyword matching case-insensitive; the text is decoded as ASCII
            // and split on \n, and the trim below removes any trailing \r.
            lines = (new String(txt, "ascii")).toLowerCase(Locale.ENGLISH).split("\n");

            for (String line : lines) {
                lineNumber++;
                line = line.trim();
                errorLine = line;

                // Each single whitespace character splits a token, so fields need exactly one
                // separator: two in a row yield an empty token that fails to parse and aborts the
                // load.
                args = line.split("\\s");
                // block headers carry the element count and allocate their buffers
                if (line.contains("vertex")) {
                    // Only the first vertex header allocates, sized for every frame: with
                    // numframes 2 and vertex 10 this holds 10 * 3 * 2 = 60 floats, and the second
                    // frame's header just reopens mode 1 so rows continue at v = 30.
                    if (positionBuffer == null) {
                        positionBuffer = new float[Integer.parseInt(args[1]) * 3 * numFrames];
                    }
                    mode = 1;
                } else if (line.contains("normal")) {
                    // Normals follow the same first-header-only rule, with each component stored
                    // as one signed byte.
                    if (normalsBuffer == null) {
                        normalsBuffer = new byte[Integer.parseInt(args[1]) * 3 * numFrames];
                    }
                    mode = 4;

                } else if (line.contains("tangent")) {
                    // Tangents have four components, so 10 vertices over two frames give 80 bytes.
                    if (tangentsBuffer == null) {
                        tangentsBuffer = new byte[Integer.parseInt(args[1]) * 4 * numFrames];
                    }
                    mode = 7;

                } else if (line.contains("skindata")) {
                    // Skin data is not multiplied by numFrames: one set of four bone indices and
                    // four weights per vertex serves all frames.
                    int vc = Integer.parseInt(args[1]);

                    if (boneIndexBuffer == null) {
                        boneIndexBuffer = new byte[vc * 4];
                    }

                    if (boneWeightBuffer == null) {
                        boneWeightBuffer = new byte[vc * 4];
                    }

                    mode = 8;

                } else if (line.contains("tc")) {
                    //this is a texture coord block
                    textureBuffer = new float[Integer.parseInt(args[1]) * 2];
                    // Texture coordinates are not multiplied by numFrames, and each tc header
                    // allocates a fresh array while t keeps its value.
                    mode = 2;

                } else if (line.contains("color")) {
                    //this is a color block - optional
                    colorBuffer = new byte[Integer.parseInt(args[1]) * 4];
                    // Four bytes per vertex, in RGBA order.
                    mode = 3;

                } else if (line.contains("winding")) {
                    //means we are reading face/index data
                    indexBuffer = new short[Integer.parseInt(args[1]) * 3];
                    // The header count is triangles, three indices each: winding 12 makes 36
                    // shorts.
                    mode = 5;

                } else if (line.contains("tmdl")) {
                    // The version only changes how tag rows are read.
                    tmdlVersion = Integer.parseInt(args[1]);

                } else if (line.contains("numframes")) {
                    // Tested before the plain frame branch, which would also match numframes.
                    numFrames = Integer.parseInt(args[1]);

                } else if (line.contains("numtagframes")) {
                    // numtagframes also contains tag and frame, so this test has to come before
                    // both of those branches.
                    numTagFrames = Integer.parseInt(args[1]);

                } else if (line.contains("tag")) {
                    // Joins every token after the keyword with single spaces, so a line reading
                    // tag head top yields the name head top.
                    String tagName = "";
                    for (int i2 = 1; i2 < args.length; i2++) {
                        if (!tagName.contentEquals("")) {
                            tagName += " ";
                        }
                        tagName += args[i2];
                    }
                    // Each tag gets numTagFrames rows, filled in order by the rows that follow
                    // through tagFrame.
                    frameSet = new FrameSet(numTagFrames);
                    extras.put(tagName, frameSet);
                    mode = 6;
                    tagFrame = 0;

                } else if (line.contains("frame")) {
                    // ignore this
                } else if (args.length > 2) {
                    switch (mode) {

                        case 1:
                            // args[0] is not read; x, y and z come from the next three tokens.
                            positionBuffer[v + 0] = Float.parseFloat(args[1]);
                            positionBuffer[v + 1] = Float.parseFloat(args[2]);
                            positionBuffer[v + 2] = Float.parseFloat(args[3]);
                            v += 3;
                            break;

                        case 2:
                            textureBuffer[t + 0] = Float.parseFloat(args[1]);
                            textureBuffer[t + 1] = Float.parseFloat(args[2]);
                            t += 2;
                            break;

                        case 3:
                            // Parsed as short and narrowed, so 0 to 255 fit: 255 becomes byte -1,
                            // which the unsigned-byte colour attribute reads back as 255 and
                            // normalizes to 1.0.
                            byte r = (byte) Short.parseShort(args[1]);
                            byte g = (byte) Short.parseShort(args[2]);
                            byte b = (byte) Short.parseShort(args[3]);
                            byte a = (byte) Short.parseShort(args[4]);
                            colorBuffer[c + 0] = r; //R
                            colorBuffer[c + 1] = g; //G
                            colorBuffer[c + 2] = b; //B
                            colorBuffer[c + 3] = a; //A
                            c += 4;
                            break;

                        case 4:
                            // Scales a unit component into signed byte range, truncating toward
                            // zero: 1.0 gives 127, -1.0 gives -127 and 0.5 gives 63.
                            normalsBuffer[d + 0] = (byte) (Float.parseFloat(args[1]) * 127);
                            normalsBuffer[d + 1] = (byte) (Float.parseFloat(args[2]) * 127);
                            normalsBuffer[d + 2] = (byte) (Float.parseFloat(args[3]) * 127);
                            d += 3;
                            break;

                        case 5:
                            // Short.parseShort caps indices at 32767, and they are later drawn as
                            // unsigned shorts.
                            indexBuffer[i + 0] = Short.parseShort(args[1]);
                            indexBuffer[i + 1] = Short.parseShort(args[2]);
                            indexBuffer[i + 2] = Short.parseShort(args[3]);
                            i += 3;
                            break;

                        case 6:
                            float tx = Float.parseFloat(args[1]);
                            float ty = Float.parseFloat(args[2]);
                            float tz = Float.parseFloat(args[3]);
                            float rx = Float.parseFloat(args[4]);
                            float ry = Float.parseFloat(args[5]);
                            float rz = Float.parseFloat(args[6]);
                            frameSet.setTranslation(tagFrame, tx, ty, tz);
                            frameSet.setRotation(tagFrame, rx, ry, rz);
                            // From version 8 on, tag rows carry nine values including scale. Older
                            // rows have six and get unit scale.
                            if (tmdlVersion >= 8) {
                                float sx = Float.parseFloat(args[7]);
                                float sy = Float.parseFloat(args[8]);
                                float sz = Float.parseFloat(args[9]);
                                frameSet.setScale(tagFrame, sx, sy, sz);
                            } else {
                                frameSet.setScale(tagFrame, 1, 1, 1);
                            }
                            // Advances to the next FrameSet row of this tag.
                            tagFrame++;
                            break;

                        case 7:
                            // Same scaling as normals, with a fourth component.
                            tangentsBuffer[s + 0] = (byte) (Float.parseFloat(args[1]) * 127);
                            tangentsBuffer[s + 1] = (byte) (Float.parseFloat(args[2]) * 127);
                            tangentsBuffer[s + 2] = (byte) (Float.parseFloat(args[3]) * 127);
                            tangentsBuffer[s + 3] = (byte) (Float.parseFloat(args[4]) * 127);
                            s += 4;
                            break;

                        case 8:

                            // Byte.parseByte accepts only -128 to 127 for bone indices, while
                            // weights are parsed as short and narrowed, so a weight of 255 is
                            // stored as byte -1.
                            boneIndexBuffer[skin + 0] = Byte.parseByte(args[1]);
                            boneIndexBuffer[skin + 1] = Byte.parseByte(args[2]);
                            boneIndexBuffer[skin + 2] = Byte.parseByte(args[3]);
                            boneIndexBuffer[skin + 3] = Byte.parseByte(args[4]);
                            boneWeightBuffer[skin + 0] = (byte) Short.parseShort(args[5]);
                            boneWeightBuffer[skin + 1] = (byte) Short.parseShort(args[6]);
                            boneWeightBuffer[skin + 2] = (byte) Short.parseShort(args[7]);
                            boneWeightBuffer[skin + 3] = (byte) Short.parseShort(args[8]);
                            skin += 4;
                            break;
                    }


                }


            }
            // Arrays for blocks the file lacked are passed as null, and numFrames is passed along
            // with them.
            MeshData data = new MeshData(positionBuffer, normalsBuffer, tangentsBuffer, boneIndexBuffer, boneWeightBuffer, textureBuffer, colorBuffer, indexBuffer, numFrames);
            // extras is assigned only when at least one tag was read.
            if (extras.size() > 0) {
                data.extras = extras;
            }
            return data;
        } catch (Exception e) {
        }
        // Reached only after an exception; the line number is that of the failing line, or the
        // last line read if the failure came after the loop.
        Engine.log("ERROR reading model, line " + lineNumber + ", " + errorLine, 1);
        return null;
    }

    /**
     * Needs a current GL context, and returns before creating any buffer when there are no
     * vertices, leaving frames as it was. Otherwise it makes one position and one normal buffer
     * per copy, then the shared index and texture-coordinate buffers and the optional colour,
     * bone-index and bone-weight buffers.
     */
    public synchronized void upload(MeshData meshData) {
        int indices = meshData.indices.length;
        vertexCount = meshData.getVertexCount();

        this.name = meshData.label != null ? meshData.label : "CreatedFromData";

        if (vertexCount == 0) return;
        frames = new MeshFrame[meshData.copies];

        // Element counts per frame: 100 vertices give 200 texture values, 300 position components
        // and 400 packed colour or skin bytes.
        int textureByteCount = vertexCount * 2; // two texture coordinates per vertex
        int vertCount = vertexCount * 3;
        int packedByteCount = vertexCount * 4;

        // 36193 = GL_HALF_FLOAT_OES
        vertexType = GlUtil.halfFloatVertices ? 36193 : GLES20.GL_FLOAT;

        // Half floats take 2 bytes and floats 4, so 300 components need 600 or 1200 bytes;
        // textureByteCount is scaled the same way below.
        int vertByteCount = vertCount * (GlUtil.halfFloatVertices ? 2 : 4);

        textureByteCount *= GlUtil.halfFloatVertices ? 2 : 4;

        int indexByteCount = (indices * 2);// sizeof(short) = 2

        // Scratch array for the half-float conversion, reused for texture coordinates, which
        // therefore may have at most vertCount entries.
        short[] vertHalf;
        if (GlUtil.halfFloatVertices) {
            vertHalf = new short[(vertCount)];
        } else {
            vertHalf = null;
        }

        ByteBuffer by = ByteBuffer.allocateDirect(8);// room for two buffer ids
        by.order(ByteOrder.nativeOrder());

        ByteBuffer sv = ByteBuffer.allocateDirect(vertByteCount);
        sv.order(ByteOrder.nativeOrder());

        // One signed byte per normal component, so this is vertCount bytes in both modes.
        ByteBuffer nv = ByteBuffer.allocateDirect(vertByteCount / (GlUtil.halfFloatVertices ? 2 : 4));
        nv.order(ByteOrder.nativeOrder());


        // Every id from glGenBuffers below lands in this view, so each id is copied to a field
        // before the next call overwrites it.
        IntBuffer nvbo = by.asIntBuffer();
        // sv and nv are refilled from the start for each copy: frame f reads its slice at f *
        // vertCount, so frame 1 of a 100-vertex mesh starts at 300.
        for (int f = 0; f < meshData.copies; f++) {
            MeshFrame mf = new MeshFrame();
            // tangentVbo stays 0, so renderFrame binds no tangent attribute for these frames.
            mf.positionVbo = 0;
            mf.normalVbo = 0;
            mf.tangentVbo = 0;
            frames[f] = mf;
            if (GlUtil.halfFloatVertices) {
                int offset = f * vertCount;
                for (int vert = 0; vert < (vertCount); vert++) {
                    int adr = offset + vert;
                    float f1 = meshData.positions[adr];
                    vertHalf[vert] = GlUtil.floatToHalf(f1);
                }
                ShortBuffer shortBuffer = sv.asShortBuffer();
                shortBuffer.put(vertHalf, 0, vertCount);
            } else {
                FloatBuffer vb = sv.asFloatBuffer();
                vb.put(meshData.positions, f * vertCount, vertCount);
            }
            sv.position(0);
            nv.put(meshData.normals, f * vertCount, vertCount);
            // put advanced nv to its end; the reset lets glBufferData read from the start, and
            // without it the next frame's put would overflow.
            nv.position(0);
            // A fresh pair of ids per frame: index 0 for positions and index 1 for normals.
            GLES20.glGenBuffers(2, nvbo);


            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, nvbo.get(0));
            mf.positionVbo = nvbo.get(0);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertByteCount, sv, GLES20.GL_STATIC_DRAW);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, nvbo.get(1));
            mf.normalVbo = nvbo.get(1);
            // Normals upload vertCount bytes, one per component.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertCount, nv, GLES20.GL_STATIC_DRAW);
        }


        // create textured byte buffer and feed it the texCoords
        ByteBuffer pv = ByteBuffer.allocateDirect(textureByteCount);
        pv.order(ByteOrder.nativeOrder());

        if (GlUtil.halfFloatVertices) {

            int offset = 0;
            // offset is always 0, so texture coordinates convert one to one into the start of
            // vertHalf.
            for (int vert = 0; vert < (meshData.texCoords.length); vert++) {
                int adr = offset + vert;
                float f = meshData.texCoords[adr];
                vertHalf[vert] = GlUtil.floatToHalf(f);
            }
            ShortBuffer shortBuffer = pv.asShortBuffer();
            shortBuffer.put(vertHalf, 0, meshData.texCoords.length);
        } else {
            FloatBuffer vb = pv.asFloatBuffer();
            vb.put(meshData.texCoords);
        }
        pv.position(0);

        // create an index byte buffer (uploaded later as a buffer object)
        ByteBuffer iv = ByteBuffer.allocateDirect(indexByteCount);
        iv.order(ByteOrder.nativeOrder());

        ShortBuffer ib = iv.asShortBuffer();
        ib.clear();
        ib.put(meshData.indices);
        ib.position(0);
        // Capacity equals the index count: 72 bytes give 36 indices.
        indexCount = ib.capacity();


        // Reuses nvbo for the index buffer in slot 0 and the shared texture-coordinate buffer in
        // slot 1.
        GLES20.glGenBuffers(2, nvbo);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, nvbo.get(0));
        indexVbo = nvbo.get(0);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexByteCount, ib, GLES20.GL_STATIC_DRAW);
        // renderFrame feeds the texture coordinates to attribute 4 with the same vertexType as
        // positions.
        texCoordVbo = nvbo.get(1);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, textureByteCount, pv, GLES20.GL_STATIC_DRAW);

        //deal with colors if present

        if (meshData.colors != null) {
            //create a color byte buffer
            ByteBuffer colorBuffer = ByteBuffer.allocateDirect(packedByteCount);
            colorBuffer.order(ByteOrder.nativeOrder());

            colorBuffer.clear();
            // meshData.colors may hold at most vertexCount * 4 bytes, or put overflows.
            colorBuffer.put(meshData.colors);

            colorBuffer.position(0);
            //upload to object

            GLES20.glGenBuffers(1, nvbo);
            colorVbo = nvbo.get(0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, colorVbo);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, packedByteCount, colorBuffer, GLES20.GL_STATIC_DRAW);

        }

        if (meshData.boneIndices != null) {
            //create a bone index byte buffer
            ByteBuffer psc = ByteBuffer.allocateDirect(packedByteCount);
            psc.order(ByteOrder.nativeOrder());

            psc.clear();
            psc.put(meshData.boneIndices);

            psc.position(0);
            //upload to object

            GLES20.glGenBuffers(1, nvbo);
            boneIndexVbo = nvbo.get(0);

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, nvbo.get(0));
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, packedByteCount, psc, GLES20.GL_STATIC_DRAW);

        }
        if (meshData.boneWeights != null) {
            //create a bone weight byte buffer
            ByteBuffer psc = ByteBuffer.allocateDirect(packedByteCount);
            psc.order(ByteOrder.nativeOrder());

            psc.clear();
            psc.put(meshData.boneWeights);

            psc.position(0);
            //upload to object

            GLES20.glGenBuffers(1, nvbo);
            boneWeightVbo = nvbo.get(0);

            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, nvbo.get(0));
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, packedByteCount, psc, GLES20.GL_STATIC_DRAW);

        }
        // Clears both bindings so later GL calls do not write into the last buffer uploaded here.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

    }

    /**
     * Draws frame 0 with no blending as indexed triangles from the index buffer renderFrame binds,
     * then clears both buffer bindings. Locking this mesh keeps the draw from running between
     * steps of upload or release on another thread.
     */
    public final void render(ShaderProgram program) {
        synchronized (this) {
            renderFrame(program, 0, -1, 0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Points the program's attribute slots at the buffers of frameNum: slot 0 positions, 1
     * normals, 4 texture coordinates, 2 colours and 3 tangents when present. A blendFrameNum of -1
     * disables blending; otherwise slots 6 to 8 and uniform 31 carry the second frame and the
     * blend factor. It binds the index buffer last but does not draw, and needs frames set by
     * upload.
     */
    public void renderFrame(ShaderProgram program, int frameNum, int blendFrameNum, float blend) {
        if (frameNum >= frames.length || frameNum < 0) {
            Engine.log("ERROR: Mesh.renderFrame (" + name + ") given a frameNum outside of frames.length: " + frameNum, 1);
            // A bad frame number is logged and replaced by frame 0 so drawing still goes ahead.
            frameNum = 0;
        }
        // Only the upper bound is checked, since -1 is the no-blend value.
        if (blendFrameNum >= frames.length) {
            Engine.log("ERROR: Mesh.renderFrame (" + name + ") given a blendFrame outside of frames.length: " + blendFrameNum, 1);
            blendFrameNum = 0;
        }
        MeshFrame frame = frames[frameNum];
        program.setAttribPointer(0, frame.positionVbo, vertexType, false);
        // Normalized signed bytes map 127 back to 1.0 and -127 to -1.0.
        program.setAttribPointer(1, frame.normalVbo, GLES20.GL_BYTE, true);
        program.setAttribPointer(4, texCoordVbo, vertexType, false);

        if (colorVbo > 0) {
            program.setAttribPointer(2, colorVbo, GLES20.GL_UNSIGNED_BYTE, true);
        }

        if (frame.tangentVbo > 0) {
            program.setAttribPointer(3, frame.tangentVbo, GLES20.GL_BYTE, true);
        }

        // blend with a second frame only when the shader has the blend slots
        if (blendFrameNum != -1 && program.slots[6] != null) {
            // frame now refers to the blend frame; the base frame's pointers are already set.
            frame = frames[blendFrameNum];
            program.setAttribPointer(6, frame.positionVbo, vertexType, false);
            program.setAttribPointer(7, frame.normalVbo, GLES20.GL_BYTE, true);
            if (frame.tangentVbo > 0) {
                program.setAttribPointer(8, frame.tangentVbo, GLES20.GL_BYTE, true);
            }

            program.setUniform1f(31, blend);
        }
        // Bound here so the caller's glDrawElements reads indices from this mesh.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo);

    }

    /**
     * releases vertex data and index data
     */
    public synchronized final void release() {
        // Twenty bytes hold five ids for the shared buffers below; the per-frame loop uses only
        // the first two.
        ByteBuffer by = ByteBuffer.allocateDirect(20);
        by.order(ByteOrder.nativeOrder());
        IntBuffer nvbo = by.asIntBuffer();
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                // Absolute puts leave the position at 0; each frame frees its own normal and
                // position buffers.
                nvbo.put(0, frames[i].normalVbo);
                nvbo.put(1, frames[i].positionVbo);

                nvbo.position(0);

                GLES20.glDeleteBuffers(2, nvbo);

            }
        }

        nvbo.put(0, indexVbo);
        nvbo.put(1, texCoordVbo);
        nvbo.put(2, colorVbo);
        nvbo.put(3, boneIndexVbo);
        nvbo.put(4, boneWeightVbo);

        nvbo.position(0);

        // Ids of 0, for colour buffers a mesh doesn't have, are ignored.
        GLES20.glDeleteBuffers(5, nvbo);

    }


}
