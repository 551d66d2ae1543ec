/*
 * Adapts a java.util.Enumeration of IntKey elements to RecordEnumeration. hasNextElement only
 * tests for more elements, while nextRecordId takes the next element and returns its int value.
 * Any failure there, such as an exhausted enumeration or an element of another type, becomes a
 * RecordNotFoundException.
 */
package unnamed;

import java.util.Enumeration;

final class EnumerationRecordEnumeration implements RecordEnumeration {
	
	private Enumeration enumeration;
	
	public EnumerationRecordEnumeration(Enumeration enumeration) {
		super();
		this.enumeration = enumeration;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.RecordEnumeration#hasNextElement()
	 */
	@Override
	public final boolean hasNextElement() {
		return enumeration.hasMoreElements();
	}
	
	/* (non-Javadoc)
	 * @see unnamed.RecordEnumeration#nextRecordId()
	 */
	@Override
	public final int nextRecordId() throws RecordNotFoundException {
		try {
			return ((IntKey) enumeration.nextElement()).getValue();
		} catch (Exception e) {
			throw new RecordNotFoundException(e.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	public final void finalize() {
		this.enumeration = null;
	}
	
}
