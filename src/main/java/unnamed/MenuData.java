package unnamed;

// The more-games catalogue as read from the "moregames" data file, plus what the screens work out
// from it. entries holds one value per page: an app index, -1 for the log page, or a folder
// (top bit set, the low 31 bits its group). The arrays indexed by app or group hold text ids,
// names and icon offsets; the single fields hold the page being built (mode 0 an icon page, 3 a
// folder). The JAD part (panels, products, buy and catalogue links) is filled by loadPanelConfig,
// the tab part (labels, edges, slots, frames, hints) by readTable, whose tabs are the products
// (CityFileWriter.joinCatalogue).
public class MenuData
{
    /**
     * entries {3, -1, 0x80000002} are app 3, the log page, then the folder of group 2.
     */
    public int[] entries;
    public int[] items;
    public int mode;
    public int variant;

    public String[] appNames;
    public int[] titleIds;
    public int[] descriptionIds;
    public int[] instructionIds;
    public short[][] localIconXs;
    public short[][] localIconYs;
    public String[] logTexts;
    public String[] primaryActions;
    public String[] secondaryActions;
    public int appIndex;
    public String iconPath;
    public String localIconPath;
    public short localIconX;
    public short localIconY;
    public String title;
    public String description;
    public String instruction;

    /**
     * The group arrays are indexed by a folder entry's low 31 bits (entry & 0x7FFFFFFF).
     */
    public String[][] groupNames;
    public int[][] groupTextIds;
    public int[] groupTitleIds;
    public int groupIndex;
    public int groupSize;
    public String[] groupTexts;
    public String[] groupImages;
    public String[] groupLinks;
    public String groupTitle;

    /**
     * These start null until loadPanelConfig fills them.
     */
    public int[] panelIndices;
    public String[] productIds;
    public String[] buyUris;
    public String[] catalogUris;
    public String[] subPanels;
    public String[][] subProductIds;
    public short[][] subProductCodes;
    public Label[] subLabels;
    public String[] subBuyUris;
    public String[] subCatalogUris;

    /**
     * These start null until readTable fills them. Each tab stands for a product.
     */
    public String[] labels;
    public short[] lefts;
    public short[] tops;
    public short[] rights;
    public short[] slotIds;
    public short[] extras;
    public short[][] frames;
    public short[][] frameIds;
    public short[] flags;
    public short[][] variants;
    public String[][] hints;
}
