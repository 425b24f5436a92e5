/*
 * Holds one record immutably: the constructor fixes all six values and each getter only returns
 * its field.
 */
package app.speech;

/**
 * One test-history record of WordBook: when the test started (offset, ms), how long it took
 * (size, ms), how many words it asked (capacity), how many were right (available) and wrong
 * (padding). The score shown for it is limit - padding, with limit the right answers.
 */
public class ChunkInfo {
    private final long offset;
    private final long size;
    private final int capacity;
    private final int available;
    private final int padding;
    /**
     * Taken as its own constructor argument, separate from available. Nothing here checks that the
     * two agree, and the score limit - padding uses this one.
     */
    private final int limit;

    public ChunkInfo(long offset, long size, int capacity, int available, int padding, int limit) {
        this.offset = offset;
        this.size = size;
        this.capacity = capacity;
        this.available = available;
        this.padding = padding;
        this.limit = limit;
    }

    public long getOffset() { return offset; }
    public long getSize() { return size; }
    public int getCapacity() { return capacity; }
    public int available() { return available; }
    public int getPadding() { return padding; }
    public int getLimit() { return limit; }
}
