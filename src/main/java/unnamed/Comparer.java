package unnamed;

/**
 * The order a list is sorted in (CityFileWriter.sortList, order): compare gives a negative
 * number, 0 or a positive number as the first value comes before, with or after the second.
 */
public abstract class Comparer extends AbstractComparator {}
