/*
 * Checked exception carrying a numeric error code and an optional detail, which is either a cause
 * Throwable or any object shown through its string form. getMessage builds readable text from
 * FlagTable, while toString gives the compact "ISL" code form.
 */
package unnamed;

public final class CodedException extends Exception {
    private Object detail;
    private int errorCode;

    public CodedException(int code, Object detail) {
        this.errorCode = code;
        this.detail = detail;
    }

    public static CodedException wrap(int code, Throwable t) {
        // An existing CodedException is returned unchanged and keeps its own code; anything else
        // is printed and wrapped with the given code.
        if (t instanceof CodedException) {
            return (CodedException) t;
        }
        t.printStackTrace();
        return new CodedException(code, t);
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final Object getDetail() {
        return this.detail;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        StringBuffer buffer = new StringBuffer();
        String text = FlagTable.getFlagString(this.errorCode);
        // Falls back to the text of the code's hundreds group, so 3003 with no entry uses the text
        // for 30.
        buffer.append(new StringBuilder().append(text == null ? FlagTable.getFlagString(this.errorCode / 100) : text).append(" ").toString());
        if (this.detail instanceof Throwable) {
            String causeMessage = ((Throwable) this.detail).getMessage();
            if (causeMessage != null) {
                buffer.append("\n- " + causeMessage);
            }
        } else if (this.detail != null) {
            buffer.append("\n- " + this.detail.toString());
        }
        return buffer.toString();
    }

    @Override
    public final String toString() {
        // Code 3003 shows only the detail's string and relies on the detail being non-null.
        if (this.errorCode == 3003) {
            return this.detail.toString();
        }
        StringBuffer buffer = new StringBuffer("ISL" + this.errorCode);
        if (this.detail != null) {
            String detailText = "\n- " + this.detail;
            if (this.detail instanceof Throwable) {
                detailText = "\n- (Cause: " + this.detail + ")";
            }
            buffer.append(detailText);
        }
        return buffer.toString();
    }
}
