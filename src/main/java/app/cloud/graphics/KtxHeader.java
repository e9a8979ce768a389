/*
 * Parses a KTX texture header from a ByteBuffer. It reads the header integers, skips the key/value
 * metadata, then walks each mip level and records where that level's image bytes start and how
 * many there are. getInt follows the buffer's byte order, so the caller must set that order to
 * match the file first. Parsing leaves the buffer positioned after the last level. toString prints
 * the fields and the level table for logging.
 */
package app.cloud.graphics;

import java.nio.ByteBuffer;

import mesh.MeshFrame;

public final class KtxHeader
{
	public final int glType;
	public final int glTypeSize;
	public final int glFormat;
	public final int glInternalFormat;
	public final int glBaseInternalFormat;
	public final int width;
	public final int height;
	public final int depth;
	public final int arrayElements;
	public final int cubeMapFaces;
	public final int mipmapLevels;

	public final MeshFrame[] mipLevels;

	public KtxHeader( final ByteBuffer data )
	{
		data.position( 16 ); // skip identifier (12) and byte order (4)

		glType = data.getInt( );
		glTypeSize = data.getInt( );
		glFormat = data.getInt( );
		glInternalFormat = data.getInt( );
		glBaseInternalFormat = data.getInt( );
		width = data.getInt( );
		height = data.getInt( );
		depth = data.getInt( );
		arrayElements = data.getInt( );
		cubeMapFaces = data.getInt( );
		mipmapLevels = data.getInt( );
		final int keyValuePairBytes = data.getInt( );

		// If a metadata length runs past the buffer limit, position() throws
		// IllegalArgumentException.
		data.position( data.position( ) + keyValuePairBytes ); // Skip metadata

		// One MeshFrame per level serves as an index/offset/size record, and each offset is an
		// absolute buffer position just past that level's size word.
		mipLevels = new MeshFrame[ mipmapLevels ];

		// Example: the metadata ends at 100 and there are two levels of 64 and 16 bytes. Level 0
		// reads its size at 100 and gets offset 104, then the skip moves to 168. Level 1 reads its
		// size at 168 and gets offset 172.
		for( int i = 0; i < mipmapLevels; i++ )
		{
			final int bytesOfUnpackedData = data.getInt( );
			final int dataOffset = data.position( );

			final MeshFrame mipLevel = new MeshFrame( );
			mipLevel.index = i;
			mipLevel.size = bytesOfUnpackedData;
			mipLevel.offset = dataOffset;
			mipLevels[ i ] = mipLevel;

			data.position( data.position( ) + bytesOfUnpackedData ); // Skip data
			// TODO: cubemaps
		}
	}

	@Override
	public final String toString( )
	{
		int i = 0;
		String log = "";

		while( i < mipmapLevels )
		{
			final MeshFrame level = mipLevels[ i ];

			log += String.format( "\nmip level %d offset: %d size: %d", level.index, level.offset, level.size );
			i++;
		}

		return String.format( "glType: %x\nglTypeSize: %d\nglFormat: %x\nglInternalFormat: %x\nglBaseInternalFormat: %x\nDimensions: %dx%dx%d\nArray Elements: %d\nCube Map Faces: %d\nMipmap Levels: %d%s",
				glType, glTypeSize, glFormat, glInternalFormat, glBaseInternalFormat, width, height, depth, arrayElements, cubeMapFaces, mipmapLevels, log );
	}
}
