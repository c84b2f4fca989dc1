package unnamed;

// Buckets of spans chained through Span.next, hashed by corner cell. It grows by growth buckets
// once count reaches loadFactor percent of the capacity (ActionProcessor.insertEntry).
public class HashTable {
    public Span[] buckets;
    public int capacity;
    public int count;
    public int loadFactor;
    public int growth;

    public HashTable(int capacity) {
        this.capacity = capacity;
        this.buckets = new Span[capacity];
        this.count = 0;
        // Percent: with capacity 16, growth starts once count reaches 12.
        this.loadFactor = 75;
        // Each growth adds the first capacity again: 16, then 32, then 48 buckets.
        this.growth = capacity;
    }
}
