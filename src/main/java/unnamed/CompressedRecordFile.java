package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stores several records in each block of the underlying store and caches the
 * block in use. The cache is written back whenever another block is accessed
 * or flush() is called.
 * 
 * Maps "virtual" record IDs onto the real block numbers: every real block
 * holds recordsPerBlock "virtual" records.
 * 
 * A record that does not fit into one block is written to a chain of blocks.
 * Each block of such a chain starts with the magic bytes, a marker byte ('0'
 * on the first block, 'n' on the following ones) and the 4-byte number of the
 * next block (0 on the last one).
 */
public final class CompressedRecordFile extends RecordFile implements
		RecordSource
{

	/**
	 * Only the first MAGIC_LENGTH bytes are compared. The zeros make the array as long as a chain
	 * header: 3 magic bytes, 1 marker byte and a 4-byte link.
	 */
	private static final byte[] MAGIC =
	{ 127, 'c', 'b', 0, 0, 0, 0, 0 };
	// size of the header of a chained block
	static private int HEADER_SIZE = MAGIC.length;

	// number of leading magic bytes, the marker byte follows them
	static private int MAGIC_LENGTH = 3;

	/**
	 * Returns the keys from origin whose record passes r (all of them when r is null), sorted by
	 * c, or in origin order when c is null. Each record is read once through store.getRecord.
	 */
	public static Enumeration filterAndSort(final RecordSource store,
			final Enumeration origin, final RecordFilter r,
			final RecordComparator c)
	{
		Enumeration itFilter;
		Vector v = new Vector();
		while (origin.hasMoreElements())
		{
			// check for filter
			final IntKey key = ((IntKey) origin.nextElement());
			final byte[] bytes = store.getRecord(key);
			if (r != null && !r.matches(bytes))
			{
				continue;
			}
			v.addElement(key);
		}

		// check for comparator
		if (c == null)
		{
			itFilter = v.elements();
		}
		else
		{
			v = sortRecords(store, v, c);
			itFilter = v.elements();
		}
		return itFilter;
	}

	/**
	 * Splits the keys into insertion-sorted partial lists and then merges them. A key goes after
	 * another only when c.compare returns exactly 1. Fewer than 2 keys come back unchanged.
	 */
	private static Vector sortRecords(final RecordSource store, Vector v,
			final RecordComparator c)
	{
		final Enumeration itEnum = v.elements();
		final int size = v.size();
		if (size < 2)
		{
			return v;
		}
		long bestt = Long.MAX_VALUE;
		int bestp = 0;
		int count;
		{
			// choose the number of partial lists with the lowest estimated cost
			final int pmax = Math.min(size, 20);
			for (int p = 1; p < pmax + 1; p++)
			{
				// For size 100, p=8 gives (12+8-2)*100/2 = 900, the first minimum, so 8 partial
				// lists are used. p is capped at 20.
				final long t = (size / p + p - 2) * size / 2;
				if (t < bestt)
				{
					bestt = t;
					bestp = p;
				}
			}
			count = bestp;
		}
		// v will be replaced by the sorted list
		v = null;
		// count equals bestp, so this body runs exactly once.
		for (int i = count; i <= bestp; i++)
		{
			final long t0 = System.currentTimeMillis();
			// Rows fill up to n+1 keys in turn, so 100 keys in 8 lists give seven lists of 13 and
			// one of 9. Unused slots stay null.
			final int n = size / i; // max count in each sub-vector
			// n+1 allows for the remainder when size does not divide exactly
			final IntKey lists[][] = new IntKey[i][n + 1];
			// Step 1 - split list into ordered partial lists
			for (int p = 0; p < i; p++)
			{
				store.trace(7);
				final IntKey[] list = lists[p];
				int npos = 0;
				int ppos = 0;
				// itEnum is shared by all lists, so each list continues where the previous one
				// stopped.
				while (npos < n + 1 && itEnum.hasMoreElements())
				{
					final IntKey key1 = ((IntKey) itEnum.nextElement());
					final byte[] rec1 = store.getRecord(key1);
					// insertion sort: move the entries that do not precede key1 up by one
					int insertAt = 0;
					for (int q = ppos - 1; q >= 0; q--)
					{
						final IntKey key2 = (list[q]);
						final byte[] rec2 = store.getRecord(key2);
						// Any result other than 1 shifts key2 up, so key1 is placed before entries
						// it compares equal to.
						if (c.compare(rec1, rec2) == 1)
						{
							insertAt = q + 1;
							break;
						}
						list[q + 1] = key2;
					}
					list[insertAt] = key1;
					npos++;
					ppos++;
				}
			}
			store.trace(8);
			// Step 2 - merge the partial lists
			v = new Vector(size);
			final Object[] headKeys = new Object[i];
			final Object[] headRecords = new Object[i];
			final int headPos[] = new int[i];
			int nextPos;
			// A null head marks an empty list, and its record stays null.
			for (int s = 0; s < i; s++)
			{
				headPos[s] = 0;
				final IntKey key;
				key = (lists[s][headPos[s]]);
				byte[] rec = null;
				if (key != null)
				{
					rec = store.getRecord(key);
				}
				headKeys[s] = key;
				headRecords[s] = rec;
			}
			for (int p = 0; p < size; p++)
			{
				// find the list whose head record goes first
				int q = 0;
				// headRecords[0] may be null once list 0 is used up. smallest == null lets the first
				// non-empty list take over. On equal heads the lower list index wins.
				byte[] smallest = (byte[]) headRecords[0];
				for (int s = 1; s < i; s++)
				{
					if (headRecords[s] != null)
					{
						if (smallest == null
								|| c.compare(smallest, (byte[]) headRecords[s]) == 1)
						{
							smallest = (byte[]) headRecords[s];
							q = s;
						}
					}
				}
				v.addElement(headKeys[q]);
				// load the next record of list q
				{
					IntKey key = null;
					byte[] nextRecord = null;
					nextPos = headPos[q] + 1;
					// Past n the list is used up, so its head becomes null and it is skipped from
					// now on.
					if (nextPos < n + 1)
					{
						headPos[q] = nextPos;
						key = (lists[q][nextPos]);
						if (key != null)
						{
							nextRecord = store.getRecord(key);
						}
					}
					headKeys[q] = key;
					headRecords[q] = nextRecord;
				}
			}
		}
		return v;
	}

	/**
	 * n is the position in the chain, 0 for the first block. A record that fits is written whole.
	 * Otherwise this block keeps imax-HEADER_SIZE bytes and the rest is written to the next block
	 * of the chain.
	 */
	private void writeChained(final int blockNum, byte[] abRecord, int n)
	{
		final int imax = super.getBlockSize(blockNum);
		final int iLen = abRecord.length;
		boolean clearChain;
		// The first block of a record that fits gets no header, so its bytes start at offset 0.
		if ((n == 0 ? 0 : HEADER_SIZE) + iLen <= imax)
		{
			// record fits into the block (after the header of a continuation block)
			final byte[] abTemp = new byte[imax];
			int iBegin = 0;
			if (n != 0)
			{
				for (int i = 0; i < MAGIC_LENGTH; i++)
				{
					abTemp[i] = MAGIC[i];
				}
				abTemp[MAGIC_LENGTH] = (n == 0 ? (byte) '0' : (byte) 'n');
				iBegin = HEADER_SIZE;
			}
			System.arraycopy(abRecord, 0, abTemp, iBegin, iLen);
			clearChain = true;
			abRecord = abTemp;
		}
		else
		{
			clearChain = false;
			// record is too big for the block: the rest goes to the next block of the chain
			try
			{
				if (false)
				{
					// lets the handler below catch what allocateBlock may throw
					throw (RecordStoreException) null;
				}
				// With imax 100 and a 250-byte record, this block keeps 92 bytes and 158 go on.
				final int ir = imax - HEADER_SIZE;
				final int iRest = iLen - ir;
				final byte[] abTemp = new byte[iRest];
				System.arraycopy(abRecord, ir, abTemp, 0, iRest);
				int j;
				if (chain.size() > n)
				{
					// the chain already has a next block: write the rest into it
					j = ((Integer) chain.elementAt(n)).intValue();
					writeChained(j, abTemp, n + 1);
				}
				else
				{
					// allocate a new block for the rest
					int s = HEADER_SIZE + iRest;
					// A new chain block is never allocated with fewer than 100 bytes. flush uses
					// the same minimum.
					if (s < 100)
					{
						s = 100;
					}
					final byte[] newBlock = new byte[s];
					for (int i = 0; i < MAGIC_LENGTH; i++)
					{
						newBlock[i] = MAGIC[i];
					}
					newBlock[MAGIC_LENGTH] = 'n';
					System.arraycopy(abTemp, 0, newBlock, HEADER_SIZE, iRest);

					j = super.allocateBlock(newBlock, s);
					chain.addElement(new Integer(j));
				}
				// Layout: bytes 0-2 magic, byte 3 marker, bytes 4-7 link, data from byte 8 up to
				// exactly imax.
				final byte[] q = new byte[imax];
				// next block number, big endian
				final byte[] b = new byte[4];
				// j = 258 gives {0, 0, 1, 2}.
				for (int i = 3; i >= 0; i--)
				{
					b[i] = (byte) (j & 0xff);
					j >>>= 8;
				}

				// serialise the block with header and link
				for (int i = 0; i < 8; i++)
				{
					if (i < MAGIC_LENGTH)
					{
						q[i] = MAGIC[i];
					}
					else if (i == MAGIC_LENGTH)
					{
						q[i] = (n == 0 ? (byte) '0' : (byte) 'n');
					}
					else
					{
						// bytes 4-7 are the next block number
						q[i] = b[i - 4];
					}
				}
				System.arraycopy(abRecord, 0, q, 8, ir);
				abRecord = q;
				clearChain = false;
			}
			catch (final RecordStoreException e)
			{
				// the record is written as it is
			}
		}

		super.writeBlock(blockNum, abRecord, abRecord.length);

		// Only when the record ended in this block are the later chain entries released.
		if (clearChain)
		{
			// the record ends here: release the blocks that followed in the chain
			for (; n < chain.size();)
			{
				final int nodeIdx = ((Integer) chain.elementAt(n))
						.intValue();
				super.removeBlock(nodeIdx);
				chain.removeElementAt(n);
			}
		}
	}

	/**
	 * @param abRecord
	 *            byte[] - block contents including the header if applicable.
	 * @return the record with the header stripped; for a chained record the
	 *         contents of the following blocks are appended.
	 */
	private byte[] stripHeader(byte[] abRecord)
	{
		// A block counts as headed only when its first three bytes match MAGIC; otherwise it is
		// returned unchanged. The marker byte is skipped and bytes 4-7 are read as the next block
		// number.
		int nextBlock = 0;
		boolean hasHeader = false;
		// check the magic bytes and read the next block number
		for (int i = 0; i < HEADER_SIZE; i++)
		{
			if (i < MAGIC_LENGTH)
			{
				if (abRecord[i] == MAGIC[i])
				{
					hasHeader = true;
				}
				else
				{
					hasHeader = false;
					break;
				}
			}
			else
			{
				if (i != MAGIC_LENGTH)
				{
					// {0, 0, 1, 2} gives 258.
					nextBlock *= 256;
					nextBlock += abRecord[i] & 0xFF;
				}
			}
		}
		if (hasHeader)
		{
			final int L = abRecord.length - HEADER_SIZE;

			// A link of 0 ends the recursion. All bytes after the header are kept, padding
			// included.
			if (nextBlock == 0)
			{
				// no next block
				final byte[] abTemp = new byte[L];
				System.arraycopy(abRecord, HEADER_SIZE, abTemp, 0, L);
				abRecord = abTemp;
			}
			else
			{
				// append the rest of the record read from the next block
				chain.addElement(new Integer(nextBlock));
				final byte[] nextRecord = stripHeader(super.readBlock(nextBlock));
				final byte[] temp = new byte[nextRecord.length + L];
				System.arraycopy(abRecord, HEADER_SIZE, temp, 0, L);
				System.arraycopy(nextRecord, 0, temp, L, nextRecord.length);
				abRecord = temp;
			}
		}
		return abRecord;
	}

	private int currentBlockNumber;
	private RecordBlock block;
	// numbers of the blocks that continue the cached block, in chain order
	private final Vector chain = new Vector();

	/**
	 * Loads the given block into the cache, writing back the cached one first.
	 * 
	 * @param latestBlockNum -
	 *            the logical index of a block within the file.
	 */
	private void loadBlock(final int latestBlockNum)
	{
		try
		{
			// The same block number does no I/O and keeps the cached block.
			if (latestBlockNum != currentBlockNumber)
			{
				// Writes back the dirty cached block before it is replaced.
				flush();

				// clear the list of chained blocks
				chain.setSize(0);
				final int blockIndex = baseOffset + latestBlockNum;
				// A block one past the last one starts empty; flush creates it with allocateBlock.
				if (blockIndex == super.getBlockCount())
				{
					block = new RecordBlock(recordsPerBlock);
				}
				else
				{
					try
					{
						final byte[] rawBlock = super.readBlock(blockIndex);

						// Shorter blocks are never taken for headed blocks and are parsed as plain
						// data.
						if (rawBlock != null && rawBlock.length >= HEADER_SIZE)
						{
							boolean hasHeader = true;
							for (int i = 0; i < MAGIC_LENGTH; i++)
							{
								if (rawBlock[i] != MAGIC[i])
								{
									hasHeader = false;
									break;
								}
							}
							// a '0' marker starts a chained record; any other marker
							// belongs to a continuation block, which is no valid start block
							if ((rawBlock[MAGIC_LENGTH] == '0'))
							{
								hasHeader = false;
							}

							if (hasHeader)
							{
								// addRecord and getBlockCount catch this to step past continuation
								// blocks.
								throw new RecordNotFoundException("Continuation block");
							}
						}
						final byte[] data = stripHeader(rawBlock);
						block = new RecordBlock(data);
					}
					catch (final RecordNotFoundException e)
					{
						throw e;
					}
					catch (final RecordStoreException e)
					{
						throw new RecordStoreException(
								"Failed to load block " + latestBlockNum);
					}
				}
				// Updated only after a successful load.
				currentBlockNumber = latestBlockNum;
			}
		}
		catch (final Throwable t)
		{
			// Lets checked exceptions pass without a throws clause.
			throw rethrowUnchecked(t);
		}
	}

	protected CompressedRecordFile()
	{
		super(null, null);
	}

	private int recordsPerBlock;
	private int numRecords;
	private boolean blockDirty;

	@Override
	public final IntKey addRecord(final byte[] data)
	{
		try
		{
			// with one record per block the basic behaviour is used
			IntKey key;
			final int length = data.length;
			int nextRecordId;
			if (recordsPerBlock != 1)
			{
				// In packed mode getBlockCount returns the next record ID, not a block count.
				nextRecordId = getBlockCount();

				for (;;)
				{
					try
					{
						if (false)
						{
							// lets the handler below catch what loadBlock may throw
							throw (RecordNotFoundException) null;
						}
						key = new IntKey(nextRecordId);
						// With 4 records per block, IDs 1-4 map to block 1 and ID 5 to block 2.
						final int nextCacheBlockNum = (key.getValue() - 1)
								/ recordsPerBlock + 1;
						loadBlock(nextCacheBlockNum);
						break;
					}
					catch (final RecordNotFoundException e)
					{
						// skip to the first record ID of the next block
						do
						{
							// With 4 per block, ID 6 moves on to 9, the first ID of block 3.
							nextRecordId++;
						} while (nextRecordId % recordsPerBlock != 1);
						continue;
					}
				}

				// add the record to the cached block
				int recordID = block.addRecord(data, length);

				// The slot index is 0-based: slot 0 of block 2 with 4 per block becomes ID 5.
				recordID += 1 + (currentBlockNumber - 1) * recordsPerBlock;

				// Fails when the cached block did not place the record at the expected ID.
				if (nextRecordId != recordID)
				{
					throw new Exception("Expected nextRecordID: "
							+ nextRecordId + " <> addedRecordID:"
							+ recordID);
				}
				numRecords++;
				blockDirty = true;
				dirty = true;
				nextRecordId++;
				// cachedNextId holds the next record ID for getBlockCount.
				cachedNextId = nextRecordId;

				// accessMode 1 writes every change through at once.
				if (accessMode == 1)
				{
					flush();
				}

				cacheRecord(key, data);
			}
			else
			{
				key = super.addRecord(data);
			}
			return key;
		}
		catch (final Throwable t)
		{
			throw rethrowUnchecked(t);
		}
	}

	@Override
	public final Enumeration enumerate(final RecordFilter filter,
			final RecordComparator c)
	{
		Enumeration itFilter;
		trace(1);
		if (c instanceof ZeroComparator)
		{
			// records come in record ID order already; only the filter is applied
			itFilter = new RecordIdEnumeration(this);
			if (filter != null)
			{
				itFilter = filterAndSort(this, itFilter, filter, null);
			}
		}
		else
		{
			final Enumeration origin = new RecordIdEnumeration(this);

			Vector v = new Vector();
			int step = (recordsPerBlock == 1 ? super.getRecordCount()
					: numRecords);

			// Progress is traced about every fifth of the records. With fewer than 5 records step
			// is 0 and only the fixed trace points run.
			step = step / 5;
			int slice = 0;
			int index = 0;
			while (origin.hasMoreElements())
			{
				// check for filter
				final IntKey key = ((IntKey) origin.nextElement());
				final byte[] bytes = getRecord(key);
				if ((filter == null) || filter.matches(bytes))
				{
					v.addElement(key);
				}
				index++;
				if (step > 0 && index % step == 0)
				{
					slice++;
					trace(slice + 1);
				}
			}

			// index counts every record before filtering. A mismatch corrects numRecords and marks
			// the header so flush stores the new count.
			if (index != (recordsPerBlock == 1 ? super.getRecordCount()
					: numRecords))
			{
				System.out.println("Fixing m_numRecords " + numRecords + " to "
						+ index);
				numRecords = index;
				dirty = true;
			}

			// check for comparator
			trace(6);
			if (c == null)
			{
				itFilter = v.elements();
			}
			else
			{
				v = sortRecords(this, v, c);
				itFilter = v.elements();
			}
		}
		trace(9);
		return itFilter;
	}

	@Override
	protected final void reset()
	{
		// -1 matches no block number, so the next loadBlock always reads.
		currentBlockNumber = -1;
		block = null;
		blockDirty = false;
		dirty = false;
		numRecords = 0;
		super.reset();
	}

	@Override
	public final void updateRecord(final IntKey key, final byte[] data)
	{
		if (recordsPerBlock == 1)
		{
			super.updateRecord(key, data);
		}
		else
		{
			final int cacheBlockNum = (key.getValue() - 1) / recordsPerBlock + 1;
			loadBlock(cacheBlockNum);

			// store the record in the cached block
			final int slot = (key.getValue() - 1) % recordsPerBlock;
			// Slot within the block: ID 6 with 4 per block is slot 1.
			block.storeRecord(slot, data, 0, data.length);

			blockDirty = true;
			if (accessMode == 1)
			{
				flush();
			}
			cacheRecord(key, data);
		}

	}

	@Override
	public final byte[] getRecord(final IntKey key)
	{
		byte[] result = (byte[]) cache.get(key);
		if (result == null)
		{
			if (recordsPerBlock == 1)
			{
				// With one record per block this is the key value itself.
				int blockId = (key.getValue() - 1) / recordsPerBlock + 1;
				result = readBlock(baseOffset + blockId);
			}
			else
			{
				final int blockId = (key.getValue() - 1) / recordsPerBlock + 1;
				loadBlock(blockId);
				final int slot = (key.getValue() - 1) % recordsPerBlock;
				result = block.getRecord(slot);
			}

			cacheRecord(key, result);
		}

		return result;
	}

	@Override
	protected final int createHeader()
	{
		int n = super.createHeader();
		// recordsPerBlock is stored as a single byte at header offset 6.
		headerBytes[3 + 3] = (byte) recordsPerBlock;

		dirty = true;

		return n;
	}

	@Override
	protected final int recordToBlock(final IntKey key)
	{
		return baseOffset + ((key.getValue() - 1) / recordsPerBlock + 1);
	}

	@Override
	protected final int readHeader()
	{
		final int storedOffset = super.readHeader();
		if (storedOffset == 0)
		{
			// Without a header each block holds one record.
			recordsPerBlock = 1;
		}
		else
		{
			final int x = headerBytes[3 + 3];
			if (x == 0)
			{
				// no count stored in the header yet
				headerBytes[3 + 3] = (byte) recordsPerBlock;
			}
			else
			{
				recordsPerBlock = x;
			}
			// Header bytes 8-11 hold the record count; flush writes them back.
			numRecords = (int) LicenceManager.readLong(headerBytes, 8, 4);
		}

		return storedOffset;
	}

	@Override
	public final void deleteRecord(final IntKey key)
	{

		if (recordsPerBlock == 1)
		{
			super.deleteRecord(key);
		}
		else
		{
			final int blockId = (key.getValue() - 1) / recordsPerBlock + 1;

			loadBlock(blockId);

			// remove the record from the cached block
			final int slot = (key.getValue() - 1) % recordsPerBlock;
			block.deleteRecord(slot);

			blockDirty = true;
			numRecords--;
			dirty = true;
			if (accessMode == 1)
			{
				flush();
			}

			// now remove from cache
			cache.remove(key);
		}

	}

	@Override
	public final void flush()
	{
		if (block != null && blockDirty)
		{
			final byte[] data = block.serialize();
			final int resultLength = data.length;
			final int cachedBlockNumber = currentBlockNumber + baseOffset;
			// A block one past the last is new and is appended by allocateBlock.
			if (cachedBlockNumber == super.getBlockCount())
			{
				// a new block: allocate it with at least 100 bytes
				final byte[] newBlock;
				if (100 > resultLength)
				{
					newBlock = new byte[100];
					System.arraycopy(data, 0, newBlock, 0, resultLength);
				}
				else
				{
					newBlock = data;
				}

				super.allocateBlock(newBlock, newBlock.length);
			}
			else
			{
				// Existing blocks go through writeChained, so contents larger than the block are
				// chained.
				writeChained(cachedBlockNumber, data, 0);
			}
			blockDirty = false;
		}

		if (dirty)
		{
			// The count must be in headerBytes before super.flush writes the header.
			LicenceManager.writeLong(numRecords, headerBytes, 8, 4);
		}
		super.flush();
	}

	@Override
	public final int getRecordCount()
	{
		return recordsPerBlock == 1 ? super.getRecordCount() : numRecords;
	}

	/**
	 * With more than one record per block this returns the next record ID. It is computed once,
	 * while cachedNextId is -1, by stepping back over continuation blocks.
	 */
	@Override
	public final int getBlockCount()
	{

		if (recordsPerBlock == 1)
		{
			return super.getBlockCount();
		}
		else
		{
			// find the next record ID from the last block that starts records
			if (cachedNextId == -1)
			{
				int latestBlockNum = super.getBlockCount()
						- 1 - baseOffset;

				while (latestBlockNum > 0)
				{
					try
					{
						if (false)
						{
							// lets the handler below catch what loadBlock may throw
							throw (RecordNotFoundException) null;
						}
						loadBlock(latestBlockNum);
						// A last start block 3 holding 2 records, with 4 per block, gives 2 + 8 +
						// 1 = 11.
						cachedNextId = block.getRecordCount() + (latestBlockNum - 1)
								* recordsPerBlock + 1;
					}
					catch (final RecordNotFoundException e)
					{
						// a continuation block, try the one before
						latestBlockNum--;
						continue;
					}
					break;
				}

				// With no start block found, record IDs begin at 1.
				if (latestBlockNum == 0)
				{
					cachedNextId = 1;
				}
			}
			return cachedNextId;
		}
	}

	/**
	 * The cast to T is erased, so any Throwable is rethrown unchanged. The return type only lets
	 * callers write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(
			final Throwable t) throws T
	{
		throw (T) t;
	}

}
