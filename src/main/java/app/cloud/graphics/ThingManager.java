/*
 * Fixed-capacity slot array of things, where null slots are free and size bounds the scans. add
 * takes the first free slot, updateAll frees the slots of dead things and updates the rest,
 * drawAll draws the live ones, and the name queries find or remove things by name. Every method
 * except sortByDepth locks the manager, so updates, draws and changes from different threads do
 * not interleave. things must be assigned before any call.
 */
package app.cloud.graphics;


/**
 * Maintains an list of objects, and can call draw functions on them.
 * Sortable, and supports tracking names.
 */
public final class ThingManager
{
    public volatile Thing[] things;
    /**
     * One past the highest slot that may be occupied; lower slots can still be null.
     */
    public int size;

    public synchronized void update (float elapsedTime)
    {
        updateAll(elapsedTime);
    }

    public synchronized void updateAll (float elapsedTime)
    {
        for (int i = 0; i < size; i++)
        {
            Thing thing = things[i];
            if (thing == null)
                continue;
            if (thing.dead)
            {
                // size shrinks only when the last slot dies, so holes stay until compact: with
                // size 5, a dead slot 4 gives size 4, a dead slot 2 leaves it at 5.
                things[i] = null;
                if (size == i + 1)
                    size--;
            }
            else
            {
                thing.update(elapsedTime);
            }
        }
    }

    public synchronized void drawAll (SceneRenderer pass)
    {
        for (int i = 0; i < size; i++)
        {
            Thing thing = things[i];
            if (thing == null || thing.dead)
                continue;
            thing.draw(pass);
        }
    }

    public synchronized void add (Thing thing)
    {
        // Look for the first available space within existing items
        for (int i = 0; i < things.length; i++)
        {
            if (things[i] == null)
            {
                things[i] = thing;
                if (i >= size)
                {
                    size = i + 1;
                    if (size > things.length)
                        size = things.length;
                }
                return;
            }
        }
        // With no null slot the thing is not stored.
        Engine.log("ERROR: thingManager out of space!", 1);
    }

    public synchronized void compact ()
    {
        // Shrink the used size to just past the last occupied slot
        int j = -1;
        for (int i = 0; i < things.length; i++)
        {
            if (things[i] != null)
                j = i;
        }
        size = j + 1;
    }

    /**
     * Not synchronized. Null slots stay where they are. Example: y values 1, 3, 2 swap to 3, 1, 2,
     * the scan restarts, then they swap to 3, 2, 1. Restarting after each swap makes the worst
     * case grow roughly with the cube of size.
     */
    public final void sortByDepth (Matrix4 matrix)
    {
        // Orders things by descending y position
        int i = 0;
        while (i < size)
        {
            if (things[i] != null)
            {
                Thing thing = things[i];
                int new_i = i, j = i + 1;
                while (j < size)
                {
                    if (things[j] != null && things[j].position.y > thing.position.y) {
                        new_i = j;
                        break;
                    }
                    j++;
                }
                if (i != new_i)
                {
                    things[i] = things[new_i];
                    things[new_i] = thing;
                    i = -1;
                }
            }
            // After a swap i is -1, so this increment restarts the scan at index 0.
            i++;
        }
    }

    public synchronized void removeByName (String name)
    {
        // Scans the whole array, not just size, removes dead things too, and compacts afterwards
        // so size drops past any cleared tail.
        for (int i = 0; i < things.length; i++)
        {
            Thing thing = things[i];
            if (thing != null && thing.name != null && (thing.name == name || thing.name.contentEquals(name)))
            {
                things[i] = null;
            }
        }
        compact();
    }

    public synchronized int countByName (String name)
    {
        int count = 0;

        for (int i = 0; i < size; i++)
        {
            Thing thing = things[i];
            if (thing == null || thing.name == null || thing.dead)
                continue;
            if (thing.name.contentEquals(name))
                count++;
        }
        return count;
    }

    public synchronized void fillBalloons (Thing[] outputList)
    {
        int count = 0;
        final String name = "balloon";

        for (int i = 0; i < size; i++)
        {
            Thing thing = things[i];
            if (thing == null || thing.name == null || thing.dead)
                continue;
            if (thing.name == name || thing.name.contentEquals(name))
            {
                if (count == outputList.length)
                {
                    Engine.log("WARNING: too many Things found for the provided list!", 0);
                    break;
                }
                outputList[count] = thing;
                count++;
            }
        }

        // Unused entries are nulled so a shorter result leaves nothing from an earlier call.
        while (count < outputList.length)
            outputList[count++] = null;
    }
}
