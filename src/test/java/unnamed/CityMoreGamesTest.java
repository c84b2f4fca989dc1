package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.CityHost.get;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * With a catalogue provider in the JAD (MG_Impl, MG_PRODUCTS and each product's links), the main
 * menu keeps its more-games entry; it opens the catalogue, a page per product, where fire asks to
 * buy the product shown and a yes opens its buy link (platformRequest) as the program ends.
 */
public class CityMoreGamesTest {

    @Test
    public void theCatalogueOpensTheBuyLinkOfTheProductShown() throws Exception {
        File jad = File.createTempFile("city", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("Browser-Launch-Enabled: 1\nMG_Impl: wap\nMG_PRODUCTS: GAMEA,GAMEB\n"
                + "MG_BUYURI_GAMEA: http://localhost/buy/gamea\nMG_CATURI_GAMEA: http://localhost/cat/gamea\n"
                + "MG_BUYURI_GAMEB: http://localhost/buy/gameb\nMG_CATURI_GAMEB: http://localhost/cat/gameb\n");
        out.close();
        CityHost city = new CityHost("--propertiesjad", jad.getPath());
        city.toMainMenu();
        assertEquals(6, get(get(city.shown(), "host"), "phase"));
        city.openEntry(5, 11);
        assertEquals(2, get(get(city.shown(), "host"), "itemCount"));
        city.press(Canvas.DOWN);
        city.press(Canvas.FIRE);
        city.waitForKind(9, 5000);
        assertEquals(-37, get(city.shown(), "firstAction"));
        city.press(Canvas.FIRE);
        city.waitForExit();
        assertEquals("http://localhost/buy/gameb?ctx=&lng=en", get(get(city.cityFileWriter(), "game"), "exitUrl"));
    }
}
