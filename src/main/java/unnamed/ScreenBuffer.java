package unnamed;

/**
 * The draw state as the widget painters name it; the one instance is the PolyData in
 * CityFileWriter.canvas.
 */
public class ScreenBuffer extends DrawSurface {
}
