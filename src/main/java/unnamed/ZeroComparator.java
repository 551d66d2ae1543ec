package unnamed;

/*
 A comparator implementation that treats all records as equal. This
 results in records being returned by the enumerateRecords operation in
 database order.
 */
public final class ZeroComparator implements RecordComparator {
    /**
     * Equal for every pair, nulls included, so nothing is reordered.
     */
    @Override
    public final int compare(final byte[] rec1, final byte[] rec2) {
        return 0;
    }
}
