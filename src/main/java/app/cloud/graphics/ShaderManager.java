/*
 * Compiles OpenGL ES 2 shaders and links them into named programs, caching both by string key.
 * createProgram gets its vertex and fragment shaders through getShader, which compiles a
 * raw-resource source read by loadShaderSource (with #include lines expanded recursively) only
 * when its key is not cached yet. On any failure, the program is built from the "def" shaders
 * instead; createDefaultPrograms compiles these before the first program is made. getProgram
 * remembers the last lookup and maps unknown names to "def". releaseAll deletes every GL program
 * and shader, then rebuilds the defaults, so like every GLES20 call it needs a current context.
 */
package app.cloud.graphics;

import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.HashSet;

public final class ShaderManager {
	public boolean							initialized;
	/**
	 * Keys are a resource name plus any inputs joined by ";", so one source compiled with
	 * different inputs gets separate entries; values are GL shader handles.
	 */
	public HashMap<String, Integer>			shaders = new HashMap<String, Integer>();
	public HashMap<String, ShaderProgram>	programs = new HashMap<String, ShaderProgram>();		// contains created programs
	/**
	 * Compared by reference with the requested key in getProgram, so only the very same String
	 * object hits this cache.
	 */
	public ShaderProgram					lastProgram;					// cache to prevent lookups
	public String							lastProgramName;

	
	
	
	/*******************************************************
	* Shader compiling and loading
	*******************************************************/
	public static int compileShader( String shaderCode, int shaderType ) {
		// 1. Create the shader object.
		int	shaderObject = GLES20.glCreateShader( shaderType );
		if ( shaderObject == 0 )
			throw new RuntimeException( "ShaderManager: error creating the shader object." );

		// 2. Set the source code.
		GLES20.glShaderSource( shaderObject, shaderCode );

		// 3. Compile it.
		GLES20.glCompileShader( shaderObject );

		// 4. Check compile status
		IntBuffer compileCheckHolder = GlUtil.createIntBuffer( 1 );
		GLES20.glGetShaderiv( shaderObject, GLES20.GL_COMPILE_STATUS, compileCheckHolder );
		// A status of 0 means the compile failed; the shader object is deleted before throwing so
		// its handle is not left behind.
		if ( compileCheckHolder.get( 0 ) == 0 ) {
			Engine.log( "ShaderManager: compile error log:\n" + GLES20.glGetShaderInfoLog( shaderObject ), 1 );
			GLES20.glDeleteShader( shaderObject );
			throw new RuntimeException( "ShaderManager: error compiling the shader." );
		}

		return shaderObject;
	}
	
	
	public static String loadShaderSource(String resname) throws IOException {
		int resHandle = Engine.getResourceId(resname, "raw");
		InputStream stream = Engine.resources.openRawResource(resHandle);
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 4096);
		
		String src = "";
		String line = "";
		
		while ((line = reader.readLine()) != null) {
			// The line splits on single whitespace characters: "#include clouds.glsl" gives the
			// tokens "#include" and "clouds.glsl", which is cut to "clouds" before the recursive
			// load.
			String[] tokens = line.split("\\s");
			
			if (tokens.length > 0 && tokens[0].contentEquals("#include")) {
				String includeFile = tokens[1];
				
				if (includeFile.contains("."))
					includeFile = includeFile.split("\\.")[0]; // strip file extension
				
				try {
					// The include line is replaced by the whole included source, which the next
					// step appends in its place.
					line = loadShaderSource(includeFile);
				} catch (Exception e) {
					Engine.log("ShaderManager: error loading include file: " + includeFile, 1);
					// The reader is closed before the failure is passed up, since the close after
					// the loop is skipped on this path.
					reader.close();
					throw e;
				}
			}
			src += line + "\n";
		}
		reader.close();
		
		return src;
	}
	
	
	
	/*******************************************************
	* Manager functionality
	*******************************************************/
	public void createDefaultPrograms() {
		// The flag stays true until releaseAll clears it, so the defaults are compiled once per
		// context.
		if ( initialized )
			return;

		int vs, fs;
		String vsSource,	fsSource;

		// default vertex shader code
		vsSource = new String( "attribute vec4 a_position;  \n"
				+ "attribute vec2 a_texcoord_0;  \n"
				+ "varying vec2 v_texcoord_0;  \n"
				+ "uniform mat4 u_mtx_modelviewproj;  \n"
				+ "void main()  \n"
				+ "{  \n"
				+ "\tgl_Position = u_mtx_modelviewproj * a_position;  \n"
				+ "\tv_texcoord_0 = a_texcoord_0;  \n"
				+ "}  \n" );

		vs = compileShader( vsSource, GLES20.GL_VERTEX_SHADER );

		fsSource = new String( "precision mediump float;  \n"
				+ "varying vec2 v_texcoord_0;  \n"
				+ "uniform sampler2D s_diffuse;  \n"
				+ "void main()  \n"
				+ "{  \n"
				+ "\tgl_FragColor = vec4( v_texcoord_0.x, 1.0, v_texcoord_0.y, 1.0 );  \n"
				+ "}  \n" );

		fs = compileShader( fsSource, GLES20.GL_FRAGMENT_SHADER );

		shaders.put( "def_vs", vs );
		shaders.put( "def_ps", fs );

		// create program
		ShaderProgram newProg = new ShaderProgram( vs, fs );
		programs.put( "def", newProg );
		
		initialized = true;
	}
	
	
	/**
	 * With key "sky_vs" and input "#define A", the cache key is "sky_vs;#define A" and the source
	 * starts with the line "#define A".
	 */
	public int getShader( int type, String key, String... inputs ) {
		String actualKey = key;
		String keyPfx = ""; 
		for ( String input : inputs ) {
			actualKey += ";" + input;
			keyPfx += input + "\n";
		}
		
		Integer shader = shaders.get( actualKey );
		if ( shader == null ) {
			String source;
			try {
				source = keyPfx + loadShaderSource( key ); 
			} catch ( Exception e ) {
				throw new RuntimeException( "ShaderManager: error loading " + key );
			}
			
			shader = compileShader( source, type );
			shaders.put( actualKey, shader );
		}

		return shader;
	}
	
	
	public void createProgram( String key, String vsKey, String fsKey, String... inputs ) {
		// The first program stored under a name is kept; later requests for it are only logged.
		if ( programs.containsKey( key ) ) {
			Engine.log( "ShaderManager: Already have a program with name: " + key, 0 );
			return;
		}
		
		// check if initialized already
		if ( !initialized )
			createDefaultPrograms();
		
		try	{
			Engine.log( "ShaderManager reading " + vsKey + ", " + fsKey, 0 );
			int vs = getShader( GLES20.GL_VERTEX_SHADER, vsKey, inputs );
			int fs = getShader( GLES20.GL_FRAGMENT_SHADER, fsKey, inputs );
			
			programs.put( key, new ShaderProgram( vs, fs ) );
		} catch ( Exception e )	{
			Engine.log( "CreateProgram: Error creating new ShaderProgram " + key + "!", 1 );
			e.printStackTrace();
			
			Engine.log( "CreateProgram: Creating from default!", 0 );
			// With no inputs these keys equal "def_vs" and "def_ps", which createDefaultPrograms
			// already put in the cache, so nothing is loaded from resources.
			int vs = getShader( GLES20.GL_VERTEX_SHADER, "def_vs" );
			int fs = getShader( GLES20.GL_FRAGMENT_SHADER, "def_ps" );
			
			programs.put( key, new ShaderProgram( vs, fs ) );
		}
	}
	
	
	public ShaderProgram getProgram( String key ) {
		ShaderProgram program;
		
		if ( key == lastProgramName ) {
			program = lastProgram;
		} else {
			try	{
				program = programs.get( key );
				
				if ( program == null )
					throw( new Exception() );
				
				lastProgram = program;
				lastProgramName = key;
			} catch ( Exception e )	{
				Engine.log( "ERROR: couldn't find ShaderProgram: " + key, 1 );
	
				program = programs.get( "def" );
				// The name now maps to "def", so later lookups find it in the map without logging
				// again.
				programs.put( key, program );
			}
		}
		
		return program;
	}
	
	
	/**
	 * Releases all shaders and their associated programs.
	 */
	public void releaseAll() {
		Engine.log( "ShaderManager unloading all shaders", 0 );
		
		// An unknown name maps to the def program too, so each program is released once.
		for ( ShaderProgram program : new HashSet<ShaderProgram>( programs.values() ) ) {
			GLES20.glDetachShader( program.programHandle, program.vertexShader );
			GLES20.glDetachShader( program.programHandle, program.fragmentShader );
			GLES20.glDeleteProgram( program.programHandle );
			// The handle is set to -2 after deletion; the object itself may still be referenced
			// elsewhere.
			program.programHandle = -2;
		}
		initialized = false;
		programs.clear();
		lastProgram = null;
		lastProgramName = null;
		
		for ( Integer shaderHandle : shaders.values() )
			GLES20.glDeleteShader( shaderHandle );
		shaders.clear();
		
		// initialize again
		createDefaultPrograms();
	}
}
