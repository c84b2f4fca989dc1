package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.CityHost.get;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * With a catalogue provider in the JAD (MG_Impl, MG_PRODUCTS and each product's links), the main
 * menu keeps its more-games entry; it opens the catalogue, a page per product (left and right),
 * where fire asks to buy the product shown and a yes opens its buy link (platformRequest) as the
 * program ends.
 */
public class CityMoreGamesTest {

    /**
     * The JAD lets the program launch the browser; only the two-argument form can leave that line
     * out.
     */
    private static CityHost startWith(String products) throws Exception {
        return startWith("Browser-Launch-Enabled: 1\n", products);
    }

    private static CityHost startWith(String launch, String products) throws Exception {
        File jad = File.createTempFile("city", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // Each product's links are read by its name in MG_PRODUCTS. GAMEC and GAMED appear only in
        // MG_MGPANEL0, so they are reached through the MGPANEL0 page.
        out.write(launch + "MG_Impl: wap\nMG_PRODUCTS: " + products + "\n"
                + "MG_BUYURI_GAMEA: http://localhost/buy/gamea\nMG_CATURI_GAMEA: http://localhost/cat/gamea\n"
                + "MG_BUYURI_GAMEB: http://localhost/buy/gameb\nMG_CATURI_GAMEB: http://localhost/cat/gameb\n"
                + "MG_MGPANEL0: GAMEC,GAMED\nMG_BUYURI_GAMEC: http://localhost/buy/gamec\nMG_BUYURI_GAMED: http://localhost/buy/gamed\n");
        out.close();
        // The file is deleted only when the JVM exits, so each start gets a new file.
        CityHost city = new CityHost("--propertiesjad", jad.getPath());
        city.toMainMenu();
        return city;
    }

    @Test
    public void theCatalogueOpensTheBuyLinkOfTheProductShown() throws Exception {
        CityHost city = startWith("GAMEA,GAMEB");
        // Phase holds the menu's entry count: 6 here, one more than the 5 that CityProgramTest
        // finds without a provider.
        assertEquals(6, get(get(city.shown(), "host"), "phase"));
        // Entry 5, the last of the six, is the more-games entry.
        city.openEntry(5, 11);
        // One page per product: GAMEA and GAMEB make two.
        assertEquals(2, get(get(city.shown(), "host"), "itemCount"));
        city.press(Canvas.RIGHT);
        // The link opened carries the ctx and lng query parameters, with ctx left empty.
        assertEquals("http://localhost/buy/gameb?ctx=&lng=en", confirm(city, -37));
    }

    // Down on a product's page chooses its second soft-key entry, the catalogue link (-36), which
    // a yes opens (-38).
    @Test
    public void downChoosesTheCatalogueLinkOfTheProductShown() throws Exception {
        CityHost city = startWith("GAMEA,GAMEB");
        city.openEntry(5, 11);
        city.press(Canvas.DOWN);
        assertEquals("http://localhost/cat/gamea?ctx=&lng=en", confirm(city, -38));
    }

    // A folder page (MGPANEL0, its products named by MG_MGPANEL0) opens as it is chosen, showing
    // its title; down moves through its products and fire asks to buy the one chosen, whose link
    // the folder read by name.
    @Test
    public void aFolderPageOpensAndBuysTheProductChosenInIt() throws Exception {
        CityHost city = startWith("GAMEA,MGPANEL0");
        city.openEntry(5, 11);
        assertEquals(2, get(get(city.shown(), "host"), "itemCount"));
        city.press(Canvas.RIGHT);
        // Slot 8 of the frame's context values holds the folder's title label; its text is
        // compared as it stands.
        Object title = ((Object[]) get(get(get(city.shown(), "frame"), "context"), "values"))[8];
        assertEquals("786440", CityHost.text(get(title, "text")));
        // each product's row draws its text in the font of the first row
        Object[] rows = (Object[]) get(get(((Object[]) get(get(get(city.shown(), "frame"), "context"), "values"))[15], "head"), "slots");
        assertSame(get(get(get(rows[0], "head"), "head"), "font"), get(get(get(rows[1], "head"), "head"), "font"));
        city.press(Canvas.DOWN);
        // Down chose the folder's second product, GAMED, whose buy link comes from its own
        // MG_BUYURI_GAMED line.
        assertEquals("http://localhost/buy/gamed?ctx=&lng=en", confirm(city, -37));
    }

    /**
     * Fire on what is chosen asks to open its link (the prompt's first action, -37 to buy, -38 for
     * the catalogue); yes opens it as the program ends: the link opened.
     */
    private static Object confirm(CityHost city, int action) throws Exception {
        city.press(Canvas.FIRE);
        // Kind 9 is the prompt. Its first action tells which link it will open.
        city.waitForKind(9, 5000);
        assertEquals(action, get(city.shown(), "firstAction"));
        city.press(Canvas.FIRE);
        // exitUrl is read only after the exit, when the yes has set it.
        city.waitForExit();
        return get(get(city.cityFileWriter(), "game"), "exitUrl");
    }

    // Where the JAD does not let the program launch the browser, buying shows the text page that
    // says so (-39) instead of ending the program.
    @Test
    public void withoutBrowserLaunchBuyingShowsTheTextPage() throws Exception {
        CityHost city = startWith("", "GAMEA");
        city.openEntry(5, 11);
        city.press(Canvas.FIRE);
        city.waitForKind(9, 5000);
        city.press(Canvas.FIRE);
        // Kind 10 is the text page that the program shows in place of ending.
        city.waitForKind(10, 5000);
        Object list = get(city.shown(), "host");
        assertEquals("23014", CityHost.text(get(((Object[]) get(list, "children"))[0], "text")));
    }
}
