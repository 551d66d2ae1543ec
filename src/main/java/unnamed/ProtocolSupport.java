package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class ProtocolSupport {
    public static String[] getSupportedProtocols(String contentType) {
        // Only MIDI, or any content type when none is given, is served from file and http.
        Set protocols = new HashSet();
        if (contentType == null || contentType.equalsIgnoreCase("audio/midi")) {
            protocols.add("file");
            protocols.add("http");
        }
        // Any other content type gets an empty array, never null.
        return (String[]) protocols.toArray(new String[0]);
    }
}
