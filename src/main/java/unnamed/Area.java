package unnamed;

// The area a city state covers (CityState.area).
public class Area {
}
