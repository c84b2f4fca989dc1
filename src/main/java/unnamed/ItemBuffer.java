package unnamed;

// Stands for BuildList: the name ActionProcessor's zone code (sumByType, createItem, addItem) gives
// the three zone lists; nextSerial numbers the zones createItem builds.
public class ItemBuffer extends BuildList {
    /**
     * Starts at 0; the first zone createItem builds is numbered from it.
     */
    public int nextSerial;
}
