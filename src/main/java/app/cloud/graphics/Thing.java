/*
 * Base scene object that the thing list updates and draws each frame. update handles lifetime
 * expiry and movement by velocity. It steps a frame animation into frame, nextFrame and blend, and
 * runs a small particle emitter. draw places the emitter at position plus offset; drawMesh then
 * builds the model matrix, binds program and textures, optionally projects the origin to the
 * screen and draws the mesh with frame blending. destroy marks the object dead and frees the
 * emitter's GL buffer.
 */
package app.cloud.graphics;

import android.opengl.GLES20;

import app.wallpaper.sky.ParticleBatch;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.LinkedList;

/** Generic and simple version of a Thing */
public abstract class Thing
{
    /**
     * rotation holds an axis in x, y, z and an angle in degrees in w; the default angle 0 makes
     * drawMesh reset the model matrix instead of rotating.
     */
    public final Vector3 position = new Vector3(0.0f, 0.0f, 0.0f), scale = new Vector3(1.0f, 1.0f, 1.0f);
    public final Vector4 rotation = new Vector4(0.0f, 0.0f, 1.0f, 0.0f);

    // These variables are public for simplicity
    public Vector3 velocity;
    public float age, lifetime;

    /**
     * When set, drawMesh writes the projected origin into screenPosition on every draw.
     */
    public boolean trackScreenPosition;
    /**
     * After a tracked draw this holds the origin's normalized device coordinates with w 1, or -999
     * in x, y and z when the clip w was not positive.
     */
    public Vector4 screenPosition;
    public ParticleBatch emitter;
    
    public Animation animation;
    public Vector3 offset;
    /**
     * The mesh is drawn only when meshName and textureName are both set; textureName selects the
     * shader program and effectName, if set, is bound as a texture.
     */
    public String meshName, effectName, textureName;

    public Engine callback;
    public String name;
    /**
     * Set by destroy; the thing list clears dead slots on its next update and skips them when
     * drawing.
     */
    public boolean dead;

    public void onInit () { }
    /**
     * Steps run in order: lifetime, movement, animation, emitter. destroy does not return early,
     * so an expiring thing still finishes this update.
     */
    public void update (float elapsedTime)
    {
        age += elapsedTime;
        if (lifetime > 0 && age > lifetime)
            destroy();

        // Having a specific velocity supports a very basic movement behavior.
        if (velocity != null)
        {
            float vx = velocity.x * elapsedTime;
            float vy = velocity.y * elapsedTime;
            float vz = velocity.z * elapsedTime;
            position.x += vx;
            position.y += vy;
            position.z += vz;
        }

        Animation anim = animation;
        if (anim != null)
        {
            // A time of 0 marks a fresh start, so previousFrame -1 makes the first computed frame
            // count as a change.
            int previousFrame = anim.time == 0.0f ? -1 : anim.frame;
            anim.time += elapsedTime;
            boolean stopped = false;
            // The cycle ends at duration plus delay; without loop the animation holds lastFrame
            // with no blend and skips the frame computation below.
            if (anim.time >= anim.duration + anim.delay)
            {
                if (!anim.loop)
                {
                    anim.frame = anim.lastFrame;
                    anim.nextFrame = 0;
                    anim.blend = 0.0f;
                    LinkedList<?> events = anim.frameEvents.get(anim.lastFrame);
                    if (events != null)
                    {
                        Iterator<?> iterator = events.iterator();
                        if (iterator.hasNext())
                        {
                            // Any registered frame listener is rejected
                            iterator.next().getClass();
                            throw new ClassCastException();
                        }
                    }
                    stopped = true;
                }
                else
                {
                    // Wrapping subtracts duration and twice the delay, so time goes negative and
                    // the frame clamps to 0 until it is positive again. Example: duration 2, delay
                    // 0.5, time 2.6 becomes -0.4.
                    anim.time = anim.time - (anim.delay * 2.0f + anim.duration);
                }
            }

            if (!stopped)
            {
                // Rounds half up for non-negative positions. Example: 10 frames, duration 2, time
                // 0.73 gives 3.65, fraction 0.65, so frame 4; time 0.66 gives 3.3 and frame 3.
                float framePosition = anim.frames * (anim.time / anim.duration);
                int rounded;
                if (framePosition % 1.0f < 0.5f)
                    rounded = (int) framePosition;
                else
                    rounded = (int) (0.5f + framePosition);
                anim.frame = rounded;
                if (rounded > anim.lastFrame)
                    anim.frame = anim.lastFrame;
                else if (rounded < 0)
                    anim.frame = 0;

                // The blend uses the unclamped rounded value. 3.3 gives frame 3 with blend 0.3
                // toward 4, and 3.65 gives frame 4 with blend 0.35 toward 3. At the ends the
                // neighbour wraps when looping, otherwise it stays on the end frame.
                float roundedFrame = rounded;
                if (framePosition > roundedFrame)
                {
                    anim.blend = framePosition - roundedFrame;
                    if ((anim.nextFrame = anim.frame + 1) > anim.lastFrame)
                        anim.nextFrame = anim.loop ? 0 : anim.lastFrame;
                }
                else
                {
                    anim.blend = roundedFrame - framePosition;
                    if ((anim.nextFrame = anim.frame - 1) < 0)
                        anim.nextFrame = anim.loop ? anim.lastFrame : 0;
                }

                if (anim.nextFrame > anim.lastFrame)
                    anim.nextFrame = anim.lastFrame;
                else if (anim.nextFrame < 0)
                    anim.nextFrame = 0;

                // Frame events are looked up only when the frame differs from the one before this
                // update.
                if (previousFrame != anim.frame)
                {
                    LinkedList<?> events = anim.frameEvents.get(anim.frame);
                    if (events != null)
                    {
                        Iterator<?> iterator = events.iterator();
                        if (iterator.hasNext())
                        {
                            // Any registered frame listener is rejected
                            iterator.next().getClass();
                            throw new ClassCastException();
                        }
                    }
                }
            }
        }

        ParticleBatch batch = emitter;
        if (batch != null)
        {
            int activeCount = batch.activeCount;
            int burstCount = batch.burstCount;
            int spawnCount = 0;
            if (batch.emitting)
            {
                // A positive burstCount spawns that many particles at once and turns emitting off,
                // so a burst fires once; otherwise particles spawn continuously while fewer than
                // 32 are active.
                if (burstCount > 0)
                {
                    batch.emitting = false;
                    spawnCount = burstCount;
                }
                else if (activeCount < 32)
                {
                    batch.spawnTimer += elapsedTime;
                    // Each spawn consumes 1 plus the current jitter. Example: timer 0.9, jitter
                    // 0.15 and elapsedTime 0.3 give 1.2, which spawns one and leaves 0.05.
                    while (batch.spawnTimer + batch.spawnJitter > 1.0f)
                    {
                        batch.spawnTimer = batch.spawnTimer - (batch.spawnJitter + 1.0f);
                        batch.spawnJitter = RandomUtil.randomRange(-0.2f, 0.2f);
                        spawnCount++;
                    }
                }
            }

            // Live particles advance, and activeCount drops when advance reports false; free slots
            // take pending spawns in array order. Spawns still pending when the pass ends are
            // dropped, since spawnCount is local.
            for (int p = 0; p < batch.particles.length; p++)
            {
                ColorTween particle = batch.particles[p];
                if (particle.alive)
                {
                    if (!particle.advance(elapsedTime))
                        batch.activeCount--;
                }
                else if (spawnCount > 0)
                {
                    // When several continuous spawns are due, earlier ones are pre-aged: with
                    // three due, the first gets startTime 2, then 1, then 0. Burst and single
                    // spawns start at 0.
                    float startTime = spawnCount > 1 && burstCount == 0 ? (spawnCount - 1) * 1.0f : 0.0f;
                    Vector3 particlePosition = particle.position;
                    particlePosition.set(0.0f, 0.0f, 0.0f);
                    particle.elapsed = 0.0f;
                    Vector3 particleVelocity = particle.startVelocity;
                    particleVelocity.set(0.0f, 0.0f, 0.0f);
                    Vector3 acceleration = particle.endVelocity;
                    acceleration.set(0.0f, 0.0f, 0.0f);
                    Vector3 startScale = particle.startScale;
                    startScale.set(1.0f, 1.0f, 1.0f);
                    Vector3 endScale = particle.endScale;
                    endScale.set(1.0f, 1.0f, 1.0f);
                    particle.duration = 1.0f;

                    float spreadX = batch.spreadX;
                    float offsetX = spreadX > 0.01f ? RandomUtil.randomRange(-spreadX, spreadX) : 0.0f;
                    float spreadZ = batch.spreadZ;
                    // Position is relative to the emitter: x and z are random within plus or minus
                    // their spread, spreads of 0.01 or less give 0, and y is always 0.
                    particlePosition.set(offsetX, 0.0f, spreadZ > 0.01f ? RandomUtil.randomRange(-spreadZ, spreadZ) : 0.0f);
                    particle.alive = true;
                    // Start velocity gets a random x in -10..10; endVelocity, held here as
                    // acceleration, is -16 along z. Start and end scale share one random size in
                    // 0.3..0.6.
                    particleVelocity.set(RandomUtil.randomRange(-10.0f, 10.0f), 0.0f, 0.0f);
                    acceleration.set(0.0f, 0.0f, -16.0f);
                    float size = RandomUtil.randomRange(0.3f, 0.6f);
                    startScale.set(size, size, size);
                    endScale.set(size, size, size);
                    particle.duration = 1.0f;
                    particle.angle = 0.0f;
                    particle.animateScale = !(startScale.x == 1.0f && startScale.y == 1.0f && startScale.z == 1.0f
                            && endScale.x == 1.0f && endScale.y == 1.0f && endScale.z == 1.0f);
                    particle.advance(startTime);
                    batch.activeCount++;
                    spawnCount--;
                }
            }
        }
    }

    public void draw (SceneRenderer pass)
    {
        if (emitter != null)
        {
            if (offset != null)
                emitter.draw(pass, position.x + offset.x, position.y + offset.y, position.z + offset.z);
            else
                emitter.draw(pass, position.x, position.y, position.z);
        }

        if (meshName == null || textureName == null)
            return;
        drawMesh(pass, meshName, effectName, textureName, animation, callback);
    }
    
    public final void drawMesh (SceneRenderer pass, String meshName, String effectName, String textureName, Animation frameLerp, Engine callback)
    {
        Mesh mesh = pass.meshes.getMesh(meshName);
        ShaderProgram program = pass.shaders.getProgram(textureName);
        pass.useProgram(program);

        // Writes a column-major axis-angle rotation into the model matrix; the axis is expected to
        // be unit length, since it is not normalised here.
        if (rotation.w != 0)
        {
            // Build the rotation matrix around the given axis
            float rx = rotation.x;
            float ry = rotation.y;
            float rz = rotation.z;
            float[] m = pass.modelMatrix.values;
            // 57.295776 is degrees per radian, so w is an angle in degrees; 90 gives sin 1 and cos
            // 0.
            double radians = rotation.w / 57.295776f;
            float sin = (float) Math.sin(radians);
            float cos = (float) Math.cos(radians);
            float nc = 1.0f - cos;
            float xy = ry * rx * nc;
            float xz = rz * rx * nc;
            float yz = rz * ry * nc;
            m[0] = rx * rx * nc + cos;
            m[4] = -rz * sin + xy;
            m[8] = ry * sin + xz;
            m[12] = 0.0f;
            m[1] = rz * sin + xy;
            m[5] = ry * ry * nc + cos;
            m[9] = -rx * sin + yz;
            m[13] = 0.0f;
            m[2] = -ry * sin + xz;
            m[6] = rx * sin + yz;
            m[10] = rz * rz * nc + cos;
            m[14] = 0.0f;
            m[3] = 0.0f;
            m[7] = 0.0f;
            m[11] = 0.0f;
            m[15] = 1.0f;
            pass.mvpDirty = true;
            pass.modelInverseDirty = true;
            pass.modelViewDirty = true;
            pass.modelViewInverseDirty = true;
        }
        else
        {
            pass.resetModel();
        }

        pass.scale(scale.x, scale.y, scale.z);

        // Position is added to the translation column after rotation and scale, so it is neither
        // rotated nor scaled.
        float[] model = pass.modelMatrix.values;
        model[12] += position.x;
        model[13] += position.y;
        model[14] += position.z;
        pass.mvpDirty = true;
        pass.modelInverseDirty = true;
        pass.modelViewDirty = true;
        pass.modelViewInverseDirty = true;

        if (effectName != null)
        {
            program.setTextureUnit(15, 0);
            pass.textures.bindTexture(effectName);
        }

        if (callback != null)
            callback.applyProgram(pass, program);
        pass.applyUniforms();

        if (trackScreenPosition)
        {
            if (screenPosition == null)
                screenPosition = new Vector4();
            screenPosition.set(0, 0, 0, 1);

            // Project the object's origin with the current matrix
            Vector4 state = screenPosition;
            // Called for its side effect before modelViewProjectionMatrix is read as the transform.
            pass.getModelViewProjection();
            // Multiplying (0, 0, 0, 1) by the column-major MVP yields its last column; a positive
            // w is then divided out. Example: clip (2, 1, 4, 4) becomes (0.5, 0.25, 1, 1).
            float[] matrix = pass.modelViewProjectionMatrix.values;
            float x = state.x;
            float y = state.y;
            float z = state.z;
            float w = state.w;
            state.x = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12] * w;
            state.y = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13] * w;
            state.z = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14] * w;
            state.w = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15] * w;
            if (state.w > 0)
                state.scale(1 / state.w);
            else
                state.set(-999, -999, -999, 1);
        }

        if (frameLerp != null)
        {
            int frame = frameLerp.frame;
            int nextFrame = frameLerp.nextFrame;
            float frameBlend = frameLerp.blend;
            // Locking the mesh keeps renderFrame and the draw together against other code
            // synchronized on it. glDrawElements reads indexCount unsigned-short indices from
            // offset 0 of the bound element buffer; both bindings are cleared afterwards.
            synchronized (mesh)
            {
                mesh.renderFrame(program, frame, nextFrame, frameBlend);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, 0);

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            }
        }
        else
        {
            mesh.render(program);
        }
    }

    /**
     * Needs a current GL context when the emitter owns a buffer; bufferId -1 means it owns none.
     */
    public final void destroy()
    {
        dead = true;
        ParticleBatch batch = emitter;
        if (batch != null && batch.bufferId != -1)
        {
            IntBuffer buffer = GlUtil.createIntBuffer(1);
            // After put the position is 1, so the rewind that follows lets glDeleteBuffers read
            // the id from index 0.
            buffer.put(batch.bufferId);
            ((Buffer) buffer).rewind();
            GLES20.glDeleteBuffers(1, buffer);
        }
    }
}
