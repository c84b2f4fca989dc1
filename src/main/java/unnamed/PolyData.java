/*
 * A ScreenBuffer whose setup from the given values is done by CityFileWriter.initConfig.
 */
package unnamed;

public final class PolyData extends ScreenBuffer {

   public PolyData(int[] values) {
      CityFileWriter.initConfig(values, this);
   }
}
