package app.cloud.graphics;

import android.opengl.EGL14;
import android.opengl.GLES20;
import android.view.SurfaceHolder;

import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import app.wallpaper.sky.CloudWallpaper;

/**
 * Owns EGL setup and the render loop on its own thread. Other threads hand it surfaces through
 * pendingSurface and pause or resume it through pauseLock.
 */
public final class RendererThread extends Thread {
	public static final EGL10		egl						= (EGL10)EGLContext.getEGL();
	public static final EGLDisplay	display					= egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
	/**
	 * Requests an OpenGL ES 2 context. Both the root and the rendering contexts use these
	 * attributes.
	 */
	public static final int[]		contextAttributes		= new int[]	{	EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
																				EGL10.EGL_NONE };

	public boolean					paused					= true;
	public boolean					stopRequested			= false;
	public final Object				pauseLock				= new Object();
	public final Object				surfaceLock				= new Object();
	public final CloudWallpaper		renderer;
	public final AtomicReference	pendingSurface			= new AtomicReference();
	public EGLConfig				config;
	public EglSurfaceState			surface;
	public EGLContext				glContext				= EGL11.EGL_NO_CONTEXT;
	public EGLContext				currentContext			= EGL11.EGL_NO_CONTEXT;
	/**
	 * The context the GL resources were last built for. Any other current context triggers a full
	 * rebuild in updateEglState.
	 */
	public EGLContext				initContext				= EGL11.EGL_NO_CONTEXT;
	public EGLContext				rootContext				= EGL11.EGL_NO_CONTEXT;
	public EGLSurface				currentEglSurface		= EGL11.EGL_NO_SURFACE;

	
	
	
	public RendererThread( CloudWallpaper renderer ) {
		super( RendererThread.class.getName() );
		this.renderer = renderer;
	}
	
	
	/**
	 * Reads the EGL error, logging it with the call stack when it is not EGL_SUCCESS. The code is
	 * returned so callers can test it.
	 */
	public static int checkEglError() {
		int error = egl.eglGetError();

		if ( EGL10.EGL_SUCCESS != error ) {
			Engine.log( String.format( "EGL error 0x%x at:", error ), 1 );
			
			// log the call stack, skipping the leading frames
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			// The first GlUtil.stackDepth frames are dropped, and the logging loop starts at
			// 1, so one more frame is left out.
			int offset = GlUtil.stackDepth;
			int frameCount = stackTrace.length - offset;
			StackTraceElement[] frames = new StackTraceElement[frameCount];
			
			for ( int i = 0; i < frameCount; i++ )
				frames[i] = stackTrace[i + offset];
			
			for ( int i = 1; i < frameCount; i++ ) {
				StackTraceElement frame = frames[i];
				Engine.log( String.format( "    %s.%s()   (%s: %d)", frame.getClassName(), frame.getMethodName(),
						frame.getFileName(), frame.getLineNumber() ), 1 );
			}
		}

		return error;
	}
	
	
	/*******************************************************
	* RendererThread -> LoopThread(ish) interface
	*******************************************************/
	
	// pausing
	public final void pause() {
		synchronized ( pauseLock ) {
			paused = true;
		}
	}
	
	
	// resuming
	public final void unpause() {
		synchronized ( pauseLock ) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	
	@SuppressWarnings( "unchecked" )
	public final void releaseSurface( EglSurfaceState surfaceState ) {
		// Clears the pending slot only if it still holds this state, so a newer surface queued by
		// another thread is kept.
		while ( true )
			if ( pendingSurface.compareAndSet( surfaceState, null ) || pendingSurface.get() != surfaceState )
				break;
		
		// The surface in use is cleared and destroyed under surfaceLock so the render loop never
		// swaps into a destroyed surface, nor adopts this one while it is destroyed. The thread is
		// paused around it and resumed only if it was running before.
		synchronized ( surfaceLock ) {
			if ( surfaceState == surface ) {
				boolean pausedState = paused;
				pause();

				surface = null;
				egl.eglDestroySurface( display, surfaceState.surface );
				checkEglError();

				if ( !pausedState ) 
					unpause();
			} else {
				egl.eglDestroySurface( display, surfaceState.surface );
				checkEglError();
			}
		}
		
		// Reset so a later createPendingSurface sees no EGL surface and creates a new one.
		surfaceState.surface = EGL11.EGL_NO_SURFACE;
		surfaceState.width = 0;
		surfaceState.height = 0;
	}
	
	
	
	/*******************************************************
	* LoopThread internal routines
	*******************************************************/
	// should be called on surface change / bound context reset
	public final void updateEglState() {
		// A context is made current only together with a surface; if either is missing, both are
		// unbound.
		EGLSurface	futureEglSurface	= surface != null ? surface.surface : EGL11.EGL_NO_SURFACE;
		EGLContext	futureContext		= EGL11.EGL_NO_CONTEXT != glContext && EGL11.EGL_NO_SURFACE != futureEglSurface ? glContext : EGL11.EGL_NO_CONTEXT;
		
		if ( EGL11.EGL_NO_CONTEXT == futureContext )
			futureEglSurface = EGL11.EGL_NO_SURFACE;
		
		boolean	needsUpdateContext	= futureContext != currentContext;
		boolean	needsUpdateSurface	= futureEglSurface != currentEglSurface;

		if ( !needsUpdateContext && !needsUpdateSurface )
			return;
				
		// futureContext can be EGL_NO_CONTEXT
		if ( !egl.eglMakeCurrent( display, futureEglSurface, futureEglSurface, futureContext ) ) {
			// On failure currentContext and currentEglSurface stay unchanged, so the next call
			// retries the same switch.
			checkEglError();
			return;
		} else {
			checkEglError();
		}
		
		// if we've got a rendering context, we might need to re-init shaders, textures, ...
		if ( EGL11.EGL_NO_CONTEXT != futureContext ) {
			currentContext = futureContext;
			currentEglSurface = futureEglSurface;
			
			// rendering context different from initContext -> we need to recreate resources
			if ( futureContext != initContext ) {
				// A context other than initContext holds none of the textures, meshes or shaders,
				// so they are dropped and rebuilt along with the cached GL limits.
				GlUtil.setDefaultGlState();
				GLES20.glFinish();
				
				int queriedValue;
				
				// surface is non-null here, because a context is only chosen when a surface
				// exists.
				int newWidth = surface.width;
				int newHeight = surface.height;
				
				if ( newWidth != renderer.viewportWidth || newHeight != renderer.viewportHeight ) {
					renderer.viewportWidth = newWidth;
					renderer.viewportHeight = newHeight;
					GLES20.glViewport( 0, 0, newWidth, newHeight );
				}

				renderer.sceneResources.textures.releaseAll();	// clear resources
				renderer.sceneResources.meshes.releaseAll();

				/*
				* Currently OpenGLES 2 only
				*/
				renderer.sceneResources.shaders.releaseAll();	// clear all shaders
				
				IntBuffer iv;
				
				// query the number of compressed texture formats, then the formats themselves
				iv = GlUtil.createIntBuffer( 1 );
				GLES20.glGetIntegerv( GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, iv );
				queriedValue = iv.get( 0 );
				IntBuffer formats = GlUtil.createIntBuffer( queriedValue );
				GLES20.glGetIntegerv( GLES20.GL_COMPRESSED_TEXTURE_FORMATS, formats );
				formats.get( GlUtil.glTextureCompressedFormats = new int[iv.get( 0 )] );
				
				iv = GlUtil.createIntBuffer( 1 );
				GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_SIZE, iv );
				queriedValue = iv.get( 0 );
				GlUtil.maxTextureSize = queriedValue;
				
				// compute and store MIP shift
				int mipShift = 0;
				// mipShift is floor(log2) of the max texture size. For example, 4096 gives 12.
				while ( queriedValue > 1 ) {
					queriedValue /= 2;
					mipShift++;
				}
				GlUtil.textureMipShift = mipShift;
				
				// check if half float vertex data is available
				GlUtil.halfFloatVertices = GLES20.glGetString( GLES20.GL_EXTENSIONS ).contains( "GL_OES_vertex_half_float" ); 
				
				GlUtil.hasRequestedGLstates = true;
	
				GLES20.glViewport( 0, 0, renderer.viewportWidth, renderer.viewportHeight );
				GLES20.glEnable( GLES20.GL_CULL_FACE );
				
				/**************************************************************************************************************************************************
				* Shaders
				**************************************************************************************************************************************************/
				// simple shaders
				renderer.sceneResources.shaders.createProgram( "simple", "simple_vs", "simple_ps" );
				renderer.sceneResources.shaders.createProgram( "tint", "simple_vs", "tint_ps" );
				renderer.sceneResources.shaders.createProgram( "scrolltint", "scroll_vs", "tint_ps" );
				renderer.sceneResources.shaders.createProgram("sun", "sun_vs", "sun_ps");
				renderer.sceneResources.shaders.createProgram("ufo", "simple_vs", "saucer_ps");
				renderer.sceneResources.shaders.createProgram( "stars", "stars_vs", "stars_ps" );
				renderer.sceneResources.shaders.createProgram( "p_basic", "particle_basic_vs", "particle_basic_ps" );

				renderer.skyState.needsUpdate = true;	// flag the sky state for an update
				renderer.rebuildClouds(false);
				renderer.updateSun();
				renderer.updateMoon();
				renderer.needsReload = true;
				
				// register the context the resources were created for
				this.initContext = currentContext;
			}
		} else {
			GlUtil.setDefaultGlState();
			GLES20.glFinish();
			
			currentContext = futureContext;
			currentEglSurface = futureEglSurface;
		}
	}
	
	
	@SuppressWarnings( "unchecked" )
	public final void createPendingSurface() {
		// The state is left in pendingSurface once adopted, so the render loop can tell when it
		// has been replaced.
		EglSurfaceState newSurface = ( EglSurfaceState )pendingSurface.get();
		
		if ( newSurface == null )
			return;
		
		SurfaceHolder holder = newSurface.holder;
		
		if ( holder == null )
			return;
		
		// A state with no size yet is skipped and retried on every loop pass.
		if ( newSurface.width <= 0 || newSurface.height <= 0 )
			return;
		
		// the EGL surface already exists: take it over unless it belongs to the current holder
		if ( EGL11.EGL_NO_SURFACE != newSurface.surface ) {
			if ( surface == null || holder != surface.holder ) {
				surface = newSurface;
				pendingSurface.set( newSurface );
			}
			return;
		}
		
		// Exit immediately if shutdown was requested.
		if ( stopRequested )
			return;

		EGLConfig	futureConfig = config;
		// On failure surface keeps its previous value, and the pending state is tried again on the
		// next pass.
		EGLSurface	futureSurface = egl.eglCreateWindowSurface( display, futureConfig, holder, null );
		int			error = checkEglError();

		if ( EGL11.EGL_NO_SURFACE != futureSurface && null != futureSurface && EGL10.EGL_SUCCESS == error ) {
			newSurface.surface = futureSurface;
			surface = newSurface;

			pendingSurface.set( newSurface );
		}
	}
	
	
	/*******************************************************
	* Mother (Loop)Thread routine
	*******************************************************/
	@Override
	public final void run() {
		if ( null == egl )
			throw new RuntimeException( "Invalid EGL handle" );
		if ( null == display || EGL10.EGL_NO_DISPLAY == display )
			throw new RuntimeException( "Invalid EGL display" );

		// initialize EGL
		int[] version = new int[2];
		
		egl.eglInitialize( display, version );	checkEglError();
		
		/**
		* Choose EGL configuration
		*/
		// 2x2 pbuffer used to release resources at shutdown
		int[] surfaceAttributes = new int[] {
			EGL10.EGL_WIDTH, 2,
			EGL10.EGL_HEIGHT, 2,
			EGL10.EGL_NONE
		};

		// set the rendering type
		int[] configAttributes = new int[]	{
			EGL10.EGL_SURFACE_TYPE,		EGL10.EGL_PBUFFER_BIT,
			EGL10.EGL_RENDERABLE_TYPE,	EGL14.EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};
		
		// Two-pass query: first the count, then the configs. The root config only needs pbuffer
		// and ES2 support.
		int[] numConfigsArray = new int[1];
		egl.eglChooseConfig(display, configAttributes, null, 0, numConfigsArray);
		checkEglError();

		int numConfigs = numConfigsArray[0];
		EGLConfig[] configs = new EGLConfig[numConfigs];
		
		egl.eglChooseConfig(display, configAttributes, configs, numConfigs, numConfigsArray);
		checkEglError();

		// the first returned configuration is used for the root context
		EGLConfig rootConfig = configs[0];

		// create a root context for all the others which are to follow
		rootContext = egl.eglCreateContext( display, rootConfig, EGL11.EGL_NO_CONTEXT, contextAttributes );
		checkEglError();
		
		// choose the configuration for the window surfaces and rendering contexts
		config = new ConfigChooser().chooseConfig( egl, display );
		checkEglError();
		
		long nanoStart = 0;
		// Target frame period of 1/30 s, about 33.3 ms.
		float framePeriod = 1f / 30f;
		
		while ( !stopRequested ) {
			int renderNeeded = 0;
			
			// scope for pauseLock / paused state
			synchronized ( pauseLock ) {
				// wait while paused
				while ( paused ) {
					try {
						pauseLock.wait();
					} catch ( InterruptedException e ) {
						// fall through and check the condition again.
					}
					
					// resumption has occurred?
					if ( !paused ) {
						// After a resume the renderer gets fixed timing values, and one frame is
						// queued so the scene redraws at once.
						renderer.skyUpdateTimer		= 10f;	// hardcoded
						renderer.waitInterval	= 300f;
						
						renderNeeded++;
					}
				}
			}
						
			// sync on the EGLsurface changes and rendering
			synchronized ( surfaceLock ) {
				// A missing context, whether never made or lost on swap, is created here sharing
				// objects with rootContext.
				if ( EGL11.EGL_NO_CONTEXT == this.glContext && !stopRequested ) {
					// create the OpenGL context
					EGLContext futureContext = egl.eglCreateContext( display, config, rootContext, contextAttributes );
					int error = checkEglError();
	
					if ( EGL11.EGL_NO_CONTEXT != futureContext && null != futureContext && EGL10.EGL_SUCCESS == error ) {
						glContext = futureContext;
					}
				}
				
				// create pending EGL surfaces
				createPendingSurface();
				
				// if needed, update EGL surfaces / contexts
				updateEglState();
			
				// Without a bound surface, the pass ends without rendering or sleeping.
				if (EGL11.EGL_NO_SURFACE == currentEglSurface || stopRequested || surface == null )
					continue;
				
				long frameNanos = ( long )( framePeriod * 1e9 );
				
				long nanoNow = System.nanoTime();
				
				// A frame is due once a full period has passed since the last render started.
				if ( nanoNow - nanoStart >= frameNanos )
					renderNeeded++;
				
				while ( renderNeeded > 0 ) {
					nanoStart = System.nanoTime();	// log rendering start time
										
					int displayWidth = surface.width;
					int displayHeight = surface.height;
					
					int newWidth = renderer.viewportWidth;
					int newHeight = renderer.viewportHeight;
										
					if ( newWidth != displayWidth || newHeight != displayHeight ) {
						if ( newWidth != displayWidth || newHeight != displayHeight ) {
							renderer.viewportWidth = displayWidth;
							renderer.viewportHeight = displayHeight;
							GLES20.glViewport( 0, 0, renderer.viewportWidth, renderer.viewportHeight );
						}
					}
					
					renderer.update();	// update the scene
					
					GlUtil.checkGlError();
					
					// check if the surface we wanted to render into has been replaced in the meanwhile by the GUI thread
					if ( ( EglSurfaceState )pendingSurface.get() != surface ) {
						// The swap is skipped and the replacement surface is adopted on the next
						// pass.
						break;						
					}

					// swap backbuffer with front to display the buffer
					boolean swapped = egl.eglSwapBuffers( display, currentEglSurface );
					int swapError = checkEglError();
					
					// A lost context is dropped so the next pass creates a new one, and
					// updateEglState then rebuilds every resource for it.
					if ( !swapped && EGL11.EGL_CONTEXT_LOST == swapError ) {
						Engine.log( "RendererThread - EGL_CONTEXT_LOST", 1 );

						egl.eglDestroyContext( display, glContext );
						checkEglError();
						currentContext = glContext = EGL11.EGL_NO_CONTEXT;
					}
					
					// sleep for the rest of the frame once no more frames are queued
					if ( --renderNeeded == 0 ) {
						try {
							// Remaining frame time in ms, rounded down after subtracting 0.5. For
							// example, a 33.33 ms period with 10 ms already spent gives 22.
							int sleep = ( int )( ( frameNanos - ( System.nanoTime() - nanoStart ) ) * 1e-6 - 0.5 );
	
							if ( sleep > 0 )
								Thread.sleep( sleep );
						} catch ( InterruptedException e ) {
						}
					}
				}
			}
		}

		// A surface released after the last pass is still bound: unbind it, so that only a surface
		// the loop was still drawing to is destroyed below.
		synchronized ( surfaceLock ) {
			updateEglState();
		}

		// release the resources of the rendering context
		if ( EGL11.EGL_NO_CONTEXT != glContext ) {
			// Releasing GL objects needs a current context. Without a window surface, a 2x2
			// pbuffer is bound with rootContext, which shares objects with glContext.
			if ( EGL11.EGL_NO_SURFACE == currentEglSurface ) {	// ensure a surface we can release
				currentEglSurface = egl.eglCreatePbufferSurface( display, rootConfig, surfaceAttributes );
				checkEglError();

				egl.eglMakeCurrent( display, currentEglSurface, currentEglSurface, rootContext );
				checkEglError();
			}
			
			renderer.sceneResources.textures.releaseAll();	// clear resources
			renderer.sceneResources.meshes.releaseAll();

			/*
			* Currently OpenGLES 2 only!
			*/
			renderer.sceneResources.shaders.releaseAll();	// clear all shaders
			
			egl.eglMakeCurrent( display, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_CONTEXT );
			checkEglError();

			egl.eglDestroySurface( display, currentEglSurface );
			checkEglError();
		}
		
		// clean up EGL surfaces, contexts, config, ...
		egl.eglMakeCurrent( display, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_SURFACE, EGL11.EGL_NO_CONTEXT );
		checkEglError();
		
		egl.eglDestroyContext( display, glContext );
		checkEglError();
		
		egl.eglDestroyContext( display, rootContext );
		checkEglError();

		egl.eglTerminate( display );
		checkEglError();
	}
}
