/*
 * Mutable holder for a byte buffer, its layout counters and a 15-byte header.
 */
package app.cloud.graphics;

import java.nio.ByteBuffer;

public final class ScratchBuffer
{
	public ByteBuffer data;
	public int flags, stride, offset, count;
	
	public final ByteBuffer header = ByteBuffer.allocate( 15 );
}
