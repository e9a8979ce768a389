// Stand-in for the GPU behind android.opengl.GLES20 in Robolectric tests (this machine has no GPU); written for
// this project on top of Robolectric's ShadowGLES20, which keeps glCreateShader/glCreateProgram and the
// framebuffer calls. Every GLES20 call not answered here or there is a no-op.
package gpu;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Answers the GLES20 calls a renderer needs to start without a GPU: fixed strings and limits,
 * buffer and texture names from counters, shaders that compile and programs that link without
 * checks, and locations found by scanning shader sources. Draws only count calls, and glClearColor
 * only records its colour.
 */
@Implements(GLES20.class)
public class ShadowGpuGLES20 extends ShadowGLES20 {
    public static final String VENDOR = "in-memory stand-in";
    public static final String RENDERER = "GLES20 stand-in without a GPU";
    public static final String VERSION = "OpenGL ES 2.0 stand-in";
    /** No GL_OES_vertex_half_float here. */
    public static final String EXTENSIONS = "GL_OES_rgb8_rgba8 GL_OES_depth24";
    public static final int MAX_TEXTURE_SIZE = 4096;

    /** glDrawElements calls so far, in either form. */
    public static volatile int drawElementsCount;
    /** The last glClearColor as {red, green, blue, alpha}, or null before the first one. */
    public static volatile float[] lastClearColor;
    /** Buffer names generated and not yet deleted. */
    public static final Set<Integer> liveBuffers = new HashSet<>();

    private static final Pattern COMMENT = Pattern.compile("//[^\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    /** "attribute vec4 a;" or "uniform highp mat4 a, b[2];": the kind and the declared names. */
    private static final Pattern DECLARATION =
            Pattern.compile("\\b(attribute|uniform)\\s+(?:(?:lowp|mediump|highp)\\s+)?\\w+\\s+([^;]+);");
    private static final Pattern NAME = Pattern.compile("^(\\w+)\\s*(?:\\[[^\\]]*\\])?$");

    private static final Map<Integer, String> shaderSources = new HashMap<>();
    private static final Set<Integer> compiledShaders = new HashSet<>();
    private static final Map<Integer, Set<Integer>> attachedShaders = new HashMap<>();
    private static final Map<Integer, Map<String, Integer>> linkedAttributes = new HashMap<>();
    private static final Map<Integer, Map<String, Integer>> linkedUniforms = new HashMap<>();
    private static int nextBuffer = 1;
    private static int nextTexture = 1;

    /**
     * Clears the state above. Robolectric resets only its own shadows between tests, not ones listed in
     * robolectric.properties, so a test that reads the fields calls this first (e.g. in @Before).
     */
    public static synchronized void reset() {
        drawElementsCount = 0;
        lastClearColor = null;
        liveBuffers.clear();
        shaderSources.clear();
        compiledShaders.clear();
        attachedShaders.clear();
        linkedAttributes.clear();
        linkedUniforms.clear();
        nextBuffer = 1;
        nextTexture = 1;
    }

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VENDOR:
                return VENDOR;
            case GLES20.GL_RENDERER:
                return RENDERER;
            case GLES20.GL_VERSION:
                return VERSION;
            case GLES20.GL_SHADING_LANGUAGE_VERSION:
                return "OpenGL ES GLSL ES 1.00";
            case GLES20.GL_EXTENSIONS:
                return EXTENSIONS;
            default:
                return null;
        }
    }

    /** Answers GL_MAX_TEXTURE_SIZE and GL_NUM_COMPRESSED_TEXTURE_FORMATS (0, so the format list is empty). */
    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params.put(params.position(), MAX_TEXTURE_SIZE);
        } else if (pname == GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS) {
            params.put(params.position(), 0);
        }
    }

    @Implementation
    protected static synchronized void glGenBuffers(int n, IntBuffer buffers) {
        for (int i = 0; i < n; i++) {
            liveBuffers.add(nextBuffer);
            buffers.put(buffers.position() + i, nextBuffer++);
        }
    }

    @Implementation
    protected static synchronized void glDeleteBuffers(int n, IntBuffer buffers) {
        for (int i = 0; i < n; i++) {
            liveBuffers.remove(buffers.get(buffers.position() + i));
        }
    }

    @Implementation
    protected static synchronized void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            liveBuffers.add(nextBuffer);
            buffers[offset + i] = nextBuffer++;
        }
    }

    @Implementation
    protected static synchronized void glDeleteBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            liveBuffers.remove(buffers[offset + i]);
        }
    }

    @Implementation
    protected static synchronized void glGenTextures(int n, IntBuffer textures) {
        for (int i = 0; i < n; i++) {
            textures.put(textures.position() + i, nextTexture++);
        }
    }

    @Implementation
    protected static synchronized void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            textures[offset + i] = nextTexture++;
        }
    }

    @Implementation
    protected static synchronized void glShaderSource(int shader, String source) {
        shaderSources.put(shader, source);
        // In GL a new source leaves the old compile status in place until the next
        // glCompileShader; here it is cleared at once.
        compiledShaders.remove(shader);
    }

    /** Nothing is really compiled: a shader with a source counts as compiled. */
    @Implementation
    protected static synchronized void glCompileShader(int shader) {
        if (shaderSources.get(shader) != null) {
            compiledShaders.add(shader);
        }
    }

    @Implementation
    protected static synchronized void glAttachShader(int program, int shader) {
        attachedShaders.computeIfAbsent(program, p -> new LinkedHashSet<>()).add(shader);
    }

    @Implementation
    protected static synchronized void glDetachShader(int program, int shader) {
        Set<Integer> shaders = attachedShaders.get(program);
        if (shaders != null) {
            shaders.remove(shader);
        }
    }

    /**
     * Gives locations, in order from 0, to the attributes and (separately, as GL does) the uniforms declared
     * in the attached shaders' sources; a name declared in both shaders gets one location.
     */
    @Implementation
    protected static synchronized void glLinkProgram(int program) {
        // Linking never fails and ignores compile status, and every declared name gets a location
        // even if unused, where GL drops inactive ones; glBindAttribLocation is not consulted
        // here.
        Map<String, Integer> attributes = new LinkedHashMap<>();
        Map<String, Integer> uniforms = new LinkedHashMap<>();
        for (int shader : attachedShaders.getOrDefault(program, new LinkedHashSet<>())) {
            String source = shaderSources.get(shader);
            if (source == null) {
                continue;
            }
            Matcher declaration = DECLARATION.matcher(COMMENT.matcher(source).replaceAll(" "));
            while (declaration.find()) {
                Map<String, Integer> locations = declaration.group(1).equals("attribute") ? attributes : uniforms;
                for (String declarator : declaration.group(2).split(",")) {
                    Matcher name = NAME.matcher(declarator.trim());
                    if (name.matches()) {
                        locations.putIfAbsent(name.group(1), locations.size());
                    }
                }
            }
        }
        linkedAttributes.put(program, attributes);
        linkedUniforms.put(program, uniforms);
    }

    @Implementation
    protected static synchronized int glGetAttribLocation(int program, String name) {
        return location(linkedAttributes.get(program), name);
    }

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        // Only element [0] maps to the array's location; other elements such as "b[1]" give -1
        // here, where GL gives each element its own location.
        if (name != null && name.endsWith("[0]")) {
            name = name.substring(0, name.length() - 3);
        }
        return location(linkedUniforms.get(program), name);
    }

    private static int location(Map<String, Integer> locations, String name) {
        if (locations == null || name == null || name.isEmpty()) {
            return -1;
        }
        return locations.getOrDefault(name, -1);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
        Integer value = shaderParameter(shader, pname);
        if (value != null) {
            params.put(params.position(), value);
        }
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        Integer value = shaderParameter(shader, pname);
        if (value != null) {
            params[offset] = value;
        }
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
        Integer value = programParameter(program, pname);
        if (value != null) {
            params.put(params.position(), value);
        }
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        Integer value = programParameter(program, pname);
        if (value != null) {
            params[offset] = value;
        }
    }

    /** GL_COMPILE_STATUS 1 once compiled, GL_INFO_LOG_LENGTH 0 (no log); null for other names. */
    private static synchronized Integer shaderParameter(int shader, int pname) {
        if (pname == GLES20.GL_COMPILE_STATUS) {
            return compiledShaders.contains(shader) ? 1 : 0;
        }
        return pname == GLES20.GL_INFO_LOG_LENGTH ? 0 : null;
    }

    /** GL_LINK_STATUS 1 once linked, GL_INFO_LOG_LENGTH 0 (no log); null for other names. */
    private static synchronized Integer programParameter(int program, int pname) {
        if (pname == GLES20.GL_LINK_STATUS) {
            return linkedAttributes.containsKey(program) ? 1 : 0;
        }
        return pname == GLES20.GL_INFO_LOG_LENGTH ? 0 : null;
    }

    @Implementation
    protected static synchronized void glDrawElements(int mode, int count, int type, int offset) {
        drawElementsCount++;
    }

    @Implementation
    protected static synchronized void glDrawElements(int mode, int count, int type, Buffer indices) {
        drawElementsCount++;
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        lastClearColor = new float[] {red, green, blue, alpha};
    }
}
