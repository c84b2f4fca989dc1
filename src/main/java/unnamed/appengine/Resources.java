package unnamed.appengine;

import java.io.IOException;
import java.io.InputStream;

/**
 * The resource container: resource id n is the file /res/n at the root of the JAR. Sound track t is
 * resource SOUND_BASE + t.
 */
public final class Resources implements EventSource {
    private static final int SOUND_BASE = 100;

    public Resources() {
    }

    public InputStream openStream(int id) {
        return Resources.class.getResourceAsStream("/res/" + id);
    }

    /** Size in bytes of resource id, or -1 if there is none. */
    public static int getSize(int id) {
        InputStream in = Resources.class.getResourceAsStream("/res/" + id);
        if (in == null) {
            return -1;
        }
        int size = 0;
        try {
            byte[] buf = new byte[256];
            // The stream reports no length, so the size is found by reading it through; read
            // returns -1 at the end, which stops the loop.
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                size += n;
            }
            in.close();
        } catch (IOException e) {
            return -1;
        }
        return size;
    }

    public byte[] getSoundData(int track) {
        // Track t is resource 100 + t, so music track 10 is resource 110.
        int id = SOUND_BASE + track;
        int size = getSize(id);
        if (size < 0) {
            return null;
        }
        byte[] data = new byte[size];
        try {
            InputStream in = openStream(id);
            int done = 0;
            while (done < size) {
                int n = in.read(data, done, size - done);
                // Stops when the stream ends. The array keeps the size that getSize measured.
                if (n <= 0) {
                    break;
                }
                done += n;
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return data;
    }
}
