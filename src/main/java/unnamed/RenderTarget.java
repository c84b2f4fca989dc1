package unnamed;

/**
 * What a glyph or frame is drawn on (ActionProcessor.computeOffset; CityFileWriter's text code
 * passes its PolyData). PolyData is meant to implement it.
 */
public interface RenderTarget {}
