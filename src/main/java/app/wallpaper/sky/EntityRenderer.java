/*
 * Sets per-object shader state for an owner Thing, choosing by kind which colour to send: 0 a
 * cloud, 2 a moon, 3 a sun with an extra blend texture and angle, 4 a UFO with a glow texture, and
 * 1 or any other value a light. The kind must match the owner's class, or the cast throws
 * ClassCastException.
 */
package app.wallpaper.sky;

import android.opengl.GLES20;

import app.cloud.graphics.Engine;
import app.cloud.graphics.SceneRenderer;
import app.cloud.graphics.ShaderProgram;
import app.cloud.graphics.Thing;

public final class EntityRenderer extends Engine {
    public final int kind;
    public final Thing owner;
    public EntityRenderer(final Thing owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    
    @Override
    public final void applyProgram(SceneRenderer renderer, final ShaderProgram program) {
        Thing owner = this.owner;
        switch (this.kind) {
            default: {
                program.setColor(((LightEntity)owner).color);
                return;
            }
            case 0: {
                program.setColor(((CloudEntity)owner).color);
                return;
            }
            case 1: {
                program.setColor(((LightEntity)owner).color);
                return;
            }
            case 2: {
                program.setColor(((MoonEntity)owner).moonColor);
                return;
            }
            case 3: {
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
                program.setTextureUnit(20, 1);
                renderer.textures.bindTexture("sun_blend");
                // The angle grows with age at 0.25 per time unit and is wrapped into [0, 2π), so
                // it turns once every ≈25.1 units.
                program.setUniform1f(35, ((SunEntity)owner).age * 0.25f % 6.2831855f);
                program.setColor(((SunEntity)owner).sunColor);
                return;
            }
            case 4: {
                program.setColor(((UfoEntity)owner).glowColor);
                program.setTextureUnit(20, 1);
                renderer.textures.bindTexture("ufo_glow");
                return;
            }
        }
    }
}
