/*
 * Links a vertex shader and a fragment shader into a GL ES 2.0 program. It then resolves a fixed
 * table of attribute and uniform names into numbered slots, each holding the GL location and a
 * component count. Callers address inputs by slot number, not by name. Each setter looks up its
 * slot, returns silently when the program lacks that input, checks the component count for float,
 * vec3 and color uniforms, then makes the GL call. The constructor needs a current GL context, and
 * uniform setters affect this program only while it is the one in use.
 */
package app.cloud.graphics;

import android.opengl.GLES20;

import shader.ShaderUniform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class ShaderProgram
{
    // GL texture unit enums, indexed by texture unit number
    public final static int[] textureUnits = { GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2,
            GLES20.GL_TEXTURE3, GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7, GLES20.GL_TEXTURE8, GLES20.GL_TEXTURE9 };

    /**
     * Handles of the attached shaders, assigned only after linking succeeds.
     */
    public final int vertexShader, fragmentShader;
    /**
     * Indexed by the slot numbers bound in the constructor: 0 to 14 are vertex attributes and 15
     * to 54 are uniforms. An entry is null when the linked program lacks that name.
     */
    public final ShaderUniform[] slots = new ShaderUniform[ 55 ];
    public int programHandle = -1;

    public ShaderProgram( int vh, int fh )
    {
        // glCreateProgram returns 0 when it cannot create a program object, which is what this
        // check catches.
        programHandle = GLES20.glCreateProgram();
        if( programHandle == 0 )
        {
            throw new RuntimeException( "Creating program didn't work" );
        }

        GLES20.glAttachShader( programHandle, vh );
        GLES20.glAttachShader( programHandle, fh );
        GLES20.glLinkProgram( programHandle );

        // Check link status
        {
            // glGetProgramiv writes into a direct, native-order buffer, and these same four bytes
            // are reused below for the log length query.
            ByteBuffer bb = ByteBuffer.allocateDirect( 4 );
            bb.order( ByteOrder.nativeOrder() );
            IntBuffer ib = bb.asIntBuffer();

            GLES20.glGetProgramiv( programHandle, GLES20.GL_LINK_STATUS, ib );

            if( ib.get( 0 ) == 0 )
            {
                int logLength = 0;
                String programLog;

                GLES20.glGetProgramiv( programHandle, GLES20.GL_INFO_LOG_LENGTH, ib );

                logLength = ib.get( 0 );

                // The reported length includes the terminating NUL, so a length of 1 means the log
                // is empty and it is not fetched.
                if( logLength > 1 )
                {
                    programLog = GLES20.glGetProgramInfoLog( programHandle );
                    Engine.log( "ERROR: Couldn't link program: " + programLog, 1 );
                }

                // The program object is deleted before the throw so a failed link leaves no
                // program behind; the two shaders are left as they are.
                GLES20.glDeleteProgram( programHandle );
                throw new RuntimeException( "Creating program didn't work" );
            }
        }

        vertexShader = vh;
        fragmentShader = fh;

        // Once the program is linked, we can obtain the attribute and uniform locations.
        // The locations are per-program.
        bindAttribute( "a_position", 0 );
        // Slot numbers are the same for every program, so callers pass one index whichever program
        // is active; call order does not decide placement, slot numbers do.
        bindAttribute( "a_vec2_position", 10 );
        bindAttribute( "a_float_position", 11 );
        bindAttribute( "a_texcoord_0", 4 );
        bindAttribute( "a_texcoord_1", 5 );
        bindAttribute( "a_normal", 1 );
        bindAttribute( "a_color_0", 2 );
        bindAttribute( "a_tangent", 3 );
        bindAttribute( "a_float_size", 12 );

        bindAttribute( "a_skinindex", 13 );
        bindAttribute( "a_skinweight", 14 );
        bindAttribute( "a_position_blend", 6 );
        bindAttribute( "a_normal_blend", 7 );
        bindAttribute( "a_tangent_blend", 8 );
        bindAttribute( "a_index", 9 );

        // texture samplers
        bindAttribute( "s_diffuse", 15 );
        bindAttribute( "s_normals", 16 );
        bindAttribute( "s_fluid", 17 );
        bindAttribute( "s_intensity", 18 );
        bindAttribute( "s_reflect", 19 );
        bindAttribute( "s_detail", 20 );
        // Empty names match no active uniform, so these slots stay null and setters given them do
        // nothing.
        bindAttribute( "", 21 );
        bindAttribute( "", 22 );
        bindAttribute( "", 23 );
        bindAttribute( "", 24 );

        // Common matrices
        bindAttribute( "u_mtx_modelview", 25 );
        bindAttribute( "", 26 );
        bindAttribute( "u_mtx_modelviewproj", 27 );
        bindAttribute( "u_mtx_model_inverse", 28 );
        bindAttribute( "u_mtx_modelview_inverse", 29 );
        bindAttribute( "", 30 );

        bindAttribute( "u_float_blendamount", 31 );

        // Common vector uniforms
        bindAttribute( "u_vec3_translation", 32 );
        bindAttribute( "u_vec3_offset", 33 );
        bindAttribute( "u_vec3_scale", 34 );

        bindAttribute( "u_float_angle", 35 );
        bindAttribute( "u_float_size", 37 );
        bindAttribute( "u_float_speed", 38 );
        bindAttribute( "u_float_timeoffset", 39 );
        bindAttribute( "u_float_gloss", 40 );
        // Decay takes slot 36 even though it is bound after gloss at 40, which keeps it inside the
        // Float1 list in bindAttribute.
        bindAttribute( "u_float_decay", 36 );

        bindAttribute( "u_gravity", 41 );

        bindAttribute( "u_color_0", 42 );
        bindAttribute( "u_color_1", 43 );
        bindAttribute( "u_color_2", 44 );
        bindAttribute( "u_color_3", 45 );

        bindAttribute( "u_vec3_texelsize", 46 );
        bindAttribute( "u_vec3_wind", 47 );

        bindAttribute( "u_vec3_direction", 48 );

        bindAttribute( "u_vec2_size", 49 );

        bindAttribute( "u_vec4a_bonequat", 50 );
        bindAttribute( "", 51 );

        bindAttribute( "u_vec4_lightsource", 52 );

        bindAttribute( "u_mtx_camera_texture", 53 );

        bindAttribute( "s_camera", 54 );
    }

    /**
     * Looks the name up as an attribute or a uniform depending on the slot, then stores the
     * location with a component count. If the program lacks the name, the slot is cleared, so
     * rebinding a slot can also empty it.
     */
    public final void bindAttribute( String name, int index )
    {
        int programSlot;

        // Slots below 15 are vertex attributes, the rest are uniforms
        if( index < 15 )
        {
            programSlot = GLES20.glGetAttribLocation( programHandle, name );
        }
        else
        {
            programSlot = GLES20.glGetUniformLocation( programHandle, name );
        }

        if( programSlot == -1 ) // not present in this program
        {
            slots[ index ] = null;
            return;
        }

        // Size defaults to 3 and the checks below override it, with later checks winning. For
        // example, u_vec3_translation at 32 matches none and keeps 3, while u_mtx_modelview at 25
        // falls in 23 to 29 and becomes 16.
        int size = 3;

        // Float2
        if( index == 4 /* a_texcoord_0 */ || index == 5 /* a_texcoord_1 */ || index == 10 /* a_vec2_position */ || index == 49 /* u_vec2_size */ )
        {
            size = 2;
        }

        // Float1
        if( index == 9 /* a_index */
                || index == 11 /* a_float_position */
                || index == 12 /* a_float_size */
                || index == 31 /* u_float_blendamount */
                || index == 35 /* u_float_angle */
                || index == 36 /* u_float_decay */
                || index == 37 /* u_float_size */
                || index == 38 /* u_float_speed */
                || index == 39 /* u_float_timeoffset */
                || index == 40 /* u_float_gloss */
        )
        {
            size = 1;
        }

        // Colors
        if( index == 2 || index == 42 || index == 43 || index == 44 || index == 45 )
        {
            size = 4;
        }

        // Float4
        if( index == 3 /* a_tangent */
                || index == 8 /* a_tangent_blend */
                || index == 13 /* a_skinindex */
                || index == 14 /* a_skinweight */
                || index == 50 /* u_vec4a_bonequat */
                || index == 51
                || index == 52 /* u_vec4_lightsource */ )
        {
            size = 4;
        }

        // Mat4
        if( index > 22 && index < 30 || index == 53 /* u_mtx_camera_texture */ )
        {
            size = 16;
        }

        // setAttribPointerStride passes this size as the component count, and the uniform setters
        // check against it.
        slots[ index ] = new ShaderUniform( programSlot, size );
    }

    /** Setting attributes */
    public final void setAttribPointer( int index, int vbo, int type, boolean normalized )
    {
        // A stride of 0 means tightly packed vertices, and offset 0 starts at the buffer's first
        // byte.
        setAttribPointerStride( index, vbo, type, normalized, 0, 0 );
    }

    /** Setting attributes */
    public final void setAttribPointerStride( int index, int vbo, int type, boolean normalized, int stride, int offset )
    {
        // A slot this program lacks returns before any GL call, leaving the array buffer binding
        // unchanged.
        ShaderUniform attribute = slots[ index ];
        if( attribute == null )
            return;

        // glVertexAttribPointer records whichever GL_ARRAY_BUFFER is bound at the time of the
        // call, so the buffer is bound first and the offset is a byte offset into it.
        GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vbo );

        GLES20.glVertexAttribPointer( attribute.location, attribute.size, type, normalized, stride, offset );

        // No method here disables the array, so it stays enabled for later draws until something
        // else disables it.
        GLES20.glEnableVertexAttribArray( attribute.location );
    }

    /** Setting textures */
    public final void setTextureUnit( int index, int texunit )
    {
        ShaderUniform attribute = slots[ index ];
        if( attribute == null ) // ignore invalid attributes
            return;

        // texunit must be between 0 and 9, or the table lookup throws
        // ArrayIndexOutOfBoundsException. That unit stays active afterwards, so the next
        // glBindTexture binds into it.
        GLES20.glActiveTexture( textureUnits[ texunit ] );

        // Link the sampler uniform to the texture unit
        GLES20.glUniform1i( attribute.location, texunit );
    }

    /** Sets float uniform */
    public final void setUniform1f( int index, float value )
    {
        ShaderUniform attribute = slots[ index ];
        if( attribute == null ) // ignore invalid attributes
            return;

        // Only slots sized 1 pass this check. For example, u_float_angle at 35 passes, while
        // u_vec3_translation at 32, sized 3, throws.
        if( 1 != attribute.size ) // TODO: do we really need to check every time?
        {
            throw new RuntimeException( "ShaderProgram::setUniform size mismatch" );
        }

        GLES20.glUniform1f( attribute.location, value );
    }

    /** Sets matrix uniform */
    public final void setUniformMatrix4( int index, Matrix4 value )
    {
        ShaderUniform attribute = slots[ index ];
        if( attribute == null )
            return;

        // The buffer is rewound because glUniformMatrix4fv reads from its current position.
        // Transpose must be false in ES 2.0, so the 16 floats must already be column-major, and
        // this setter does no size check.
        FloatBuffer temp = value.buffer;
        temp.position( 0 );

        GLES20.glUniformMatrix4fv( attribute.location, 1, false, temp );
    }

    /** Setting Uniform vec3 */
    public final void setUniform3f( int index, Vector3 value )
    {
        ShaderUniform attribute = slots[ index ];
        if( attribute == null ) // ignore invalid attributes
            return;

        // Only slots left at the default size 3 pass here, for example u_vec3_scale at 34.
        if( 3 != attribute.size ) // TODO: do we really need to check every time?
        {
            throw new RuntimeException( "ShaderProgram::setUniform size mismatch" );
        }

        GLES20.glUniform3f( attribute.location, value.x, value.y, value.z );
    }

    /** Sets the u_color_0 uniform */
    public final void setColor( Vector4 color )
    {
        // Slot 42 is u_color_0, which the color rule in bindAttribute sizes to 4, so the check
        // below passes whenever the slot is bound.
        ShaderUniform attribute = slots[ 42 ];
        if( attribute == null ) // ignore invalid attributes
            return;

        if( 4 != attribute.size ) // TODO: do we really need to check every time?
        {
            throw new RuntimeException( "ShaderProgram::setUniform size mismatch" );
        }

        GLES20.glUniform4f( attribute.location, color.x, color.y, color.z, color.w );
    }
}
