package app.cloud.graphics;

import java.util.HashMap;
import java.util.LinkedList;

/** Playback state of a frame animation, advanced by Thing.update and read by Thing.drawMesh. */
public final class Animation
{
    public float time, duration, delay, blend;
    public boolean loop;
    public int frames, frame, lastFrame, nextFrame;
    /** Listeners registered for a frame, by frame number. */
    public final HashMap<Integer, LinkedList<Object>> frameEvents = new HashMap<Integer, LinkedList<Object>>();
}
