/*
 * Holds the app state as one byte array stored as record 1 of the app's store. startApp opens the
 * store only if it is not already open, then loads the record through onPause. A
 * RecordStoreException during that load deletes the store and reopens it. When nothing was read,
 * or the array is null or shorter than 100 bytes, onClose is called.
 */
package unnamed;

/**
 * Base for apps that keep their state in record 1 of a named store.
 */
public abstract class PersistedData extends BrandedBase
{
    protected String storeName;
    protected byte[] data;

    public PersistedData(AppContext parent) {
        super(parent);
        new MenuEntry("OK", 2, 1);
        // The store name is the app name followed by rsSuffix.
        storeName = getAppName() + rsSuffix;
    }

    public void startApp(boolean fromGoodExit) {
        super.startApp(fromGoodExit);
        if (getStore(storeName)==null) {
            boolean read = false;
            try {
                openStore(storeName);
                try {
                    onPause();
                    read = true;
                }
                catch (RecordStoreException ex) {
                    closeStore(storeName);
                    try { host.deleteRecordStore(storeName); }
                    catch (Exception ignore) { }
                    openStore(storeName);
                }
            }
            catch (Exception ex) {  }
            if (!read || data==null || data.length < 100) {
                onClose();
            }
        }
    }
    
    protected void onSave() throws RecordStoreException {
        super.onSave();
        writeStore(storeName, 1, data);
    }
    protected void onPause() throws RecordStoreException {
        super.onPause();
        data = readStore(storeName, 1);
    }

    public final void writeByte(int offset, int value) {
        data[offset] = (byte)value;
    }

    /**
     * Returns the signed byte, so 200 written by writeByte reads back as -56.
     */
    public final int readByte(int offset) {
        return data[offset];
    }

    /**
     * Both long helpers use 4 bytes starting at offset.
     */
    public final void writeLong(int offset, long value) {
        writeLong(value, data, offset, 4);
    }

    public final long readLong(int offset) {
        return readLong(data, offset, 4);
    }
}
