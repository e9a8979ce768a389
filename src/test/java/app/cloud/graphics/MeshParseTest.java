/*
 * Feeds Mesh.parseModel text models, joined by newlines, and checks the arrays it fills. These are
 * positions for each frame, normals and colours packed into bytes, winding indices, and tag frames
 * kept as a FrameSet under the lowercased tag name. Malformed input makes it return null.
 */
package app.cloud.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import anim.FrameSet;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric because a bad line is logged through android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class MeshParseTest {
    private static MeshData parse(String... lines) {
        return Mesh.parseModel(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void textModelWithFramesColorsAndTagsParses() {
        // Two frames of two vertices: the second frame's positions follow the first in one array,
        // and the frame count becomes copies.
        MeshData data = parse("tmdl 8", "numframes 2", "numtagframes 2",
                "vertex 2", "v 1 2 3", "v 4 5 6", "frame 1", "v 7 8 9", "v 10 11 12",
                "normal 2", "n 1 0 -0.5", "n 0 1 0", "n 0 0 1", "n 1 0 0",
                "tc 2", "t 0 1", "t 1 0.5",
                "color 2", "c 255 0 128 255", "c 0 0 0 0",
                "winding 1", "w 0 1 0",
                "Tag Muzzle Flash", "r 1 2 3 0 90 0 2 2 2", "r 4 5 6 0 180 0 1 1 1");
        assertEquals(2, data.copies);
        assertEquals(2, data.getVertexCount());
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, data.positions, 0f);
        // Normals are scaled by 127, so -0.5 gives -63.5 and is stored as -63. The four normals
        // cover both frames of both vertices.
        assertArrayEquals(new byte[] {127, 0, -63, 0, 127, 0, 0, 0, 127, 127, 0, 0}, data.normals);
        assertArrayEquals(new float[] {0, 1, 1, 0.5f}, data.texCoords, 0f);
        // Colours keep their 0..255 values as bytes, so 255 and 128 read back as -1 and -128 in
        // Java's signed byte.
        assertArrayEquals(new byte[] {-1, 0, -128, -1, 0, 0, 0, 0}, data.colors);
        assertArrayEquals(new short[] {0, 1, 0}, data.indices);
        // The tag is found under its lowercased name, and each r row holds translation, rotation
        // and scale for one tag frame.
        FrameSet tag = (FrameSet) data.extras.get("muzzle flash");
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, tag.translations, 0f);
        assertArrayEquals(new float[] {0, 90, 0, 0, 180, 0}, tag.rotations, 0f);
        assertArrayEquals(new float[] {2, 2, 2, 1, 1, 1}, tag.scales, 0f);

        // A component that is not a number, or more v rows than declared, makes the whole parse
        // return null.
        assertNull(parse("vertex 1", "v 1 x 3"));
        assertNull(parse("vertex 1", "v 1 2 3", "v 4 5 6"));
    }

    @Test
    public void tagRowsBeforeVersion8AndTheIdentityFrameHaveUnitScale() {
        // Without a version 8 header an r row carries only translation and rotation, and the scale
        // falls back to 1.
        MeshData data = parse("vertex 1", "v 0 0 0", "tag hand", "r 1 2 3 0 90 0");
        FrameSet tag = (FrameSet) data.extras.get("hand");
        assertArrayEquals(new float[] {1, 1, 1}, tag.scales, 0f);
        // Clearing the static identityFrame and then constructing a Mesh shows that the
        // constructor rebuilds it with unit scale.
        Mesh.identityFrame = null;
        new Mesh();
        assertArrayEquals(new float[] {1, 1, 1}, Mesh.identityFrame.scales, 0f);
    }
}
