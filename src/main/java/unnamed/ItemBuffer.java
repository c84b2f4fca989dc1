package unnamed;

// Stands for BuildList: the name ActionProcessor's zone code (sumByType, createItem, addItem) gives
// the three zone lists.
public class ItemBuffer extends BuildList {}
