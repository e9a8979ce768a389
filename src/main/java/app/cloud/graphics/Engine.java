/*
 * Keeps the application context, resources and assets in static fields that init fills, and
 * getResourceId reads those fields, so init must run first. Also wraps Android logging under one
 * tag and declares the hook that subclasses use to apply a shader program to a renderer.
 */
package app.cloud.graphics;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

public abstract class Engine
{  
	public static Context appContext;
	public static Resources resources;
	public static AssetManager assets;
		
	public abstract void applyProgram( SceneRenderer sceneRenderer, ShaderProgram program );
	
	public static void init( ContextWrapper context )
	{
		appContext = context.getApplicationContext();
		resources = appContext.getResources();
		assets = appContext.getAssets();
	}
	
	/**
	 * Returns 0 when the app package has no resource with that name and type, as
	 * Resources.getIdentifier does.
	 */
	public static int getResourceId( String id, String resourceType )
	{
		return resources.getIdentifier( id, resourceType, appContext.getPackageName() );
	}
	
	/**
	 * @param text
	 * @param level 0 = verbose, 2 = warning, anything else = debug
	 */
	public static void log( String text, int level )
	{
		if( level == 0 ) // VERBOSE
			Log.v( "KF Engine", text );
		else if( level == 2 )
			Log.w( "KF Engine", text );
		else
			Log.d( "KF Engine", text );
	}
}
