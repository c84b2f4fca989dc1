/*
 * Tests path finding on the region held by the engine. The path helper turns tile columns and rows
 * into center coordinates for findPath, which returns a flat array of coordinate pairs, or an
 * empty array when no path exists. The region is shared, so blocks are cleared before each test.
 */
package unnamed.appengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Path finding on the lot that the AppEngine program loads (/lot.dat: a walled house with two doors). */
public class RegionPathTest {

    private Region region;

    @Before
    public void takeTheLot() throws Exception {
        region = MidletHost.engine().statsStore;
        // Blocks left by an earlier test would otherwise change the paths found here.
        region.clearBlocks();
    }

    private int[] path(int fromCol, int fromRow, int toCol, int toRow, int mask) {
        return region.findPath(Region.colCenter(fromCol), Region.rowCenter(fromRow),
            Region.colCenter(toCol), Region.rowCenter(toRow), mask);
    }

    @Test
    public void aPathStaysOnWalkableTilesAndEndsAtTheGoal() {
        int[] steps = path(0, 0, 5, 5, 0x0f);
        assertTrue(steps.length > 0);
        // The array alternates x and y, so each step takes two slots.
        for (int i = 0; i < steps.length; i += 2) {
            assertTrue(region.isWalkable(steps[i], steps[i + 1]));
        }
        assertEquals(Region.colCenter(5), steps[steps.length - 2]);
        assertEquals(Region.rowCenter(5), steps[steps.length - 1]);
    }

    @Test
    public void blockedDoorsCloseTheHouseOnlyForWalksThatAvoidBlocks() {
        region.block(2, 6);
        region.block(13, 6);
        assertEquals(0, path(0, 0, 5, 5, 0x0f).length);
        // Mask 0x0e lacks bit 0x01, and only the 0x0f walk is stopped by the blocked doors.
        assertTrue(path(0, 0, 5, 5, 0x0e).length > 0);
        region.clearBlocks();
    }

    @Test
    public void aWalkClassOnlyUsesTilesOfThatClass() {
        // Water (type 5) has no walk class; the path-only tile (type 6) admits class 8 alone.
        assertEquals(0, path(0, 11, 13, 11, 0x0e).length);
        assertEquals(0, path(10, 11, 10, 10, 0x04).length);
        assertTrue(path(10, 11, 10, 10, 0x08).length > 0);
    }
}
