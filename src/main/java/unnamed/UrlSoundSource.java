/*
 * Wraps a URL as a playable sound source. setSource clears any earlier stream and cached bytes,
 * picks candidate MIME types from the URL's ending, and checks ProtocolSupport for its scheme to
 * decide whether the source is enabled. newPlayer opens the URL, falling back to a session
 * resource, copies the content into memory when it fits, and builds a BasicPlayer from the copy or
 * the open stream. The stream last opened is kept in a field and released by the next newPlayer,
 * setSource or close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class UrlSoundSource extends SoundSource
{
    private String label = "";
    /**
     * Set after a memory copy fails; newPlayer then keeps the opened stream instead of copying it.
     */
    private boolean tooLarge;
    /**
     * Cached content. Once it is set, newPlayer serves it through a new ByteArrayInputStream
     * without reopening the URL.
     */
    private byte[] data;
    private InputStream stream;
    private String url;
    /**
     * The MIME type that first produced a player; later calls try only that type, and toString
     * shows it.
     */
    private String mimeType;
    private String[] mimeTypes;
    private String[] protocols;

    public UrlSoundSource(String name, String url) {
        super(name);
        setSource(url);
    }

    private boolean setSource(String url) {
        boolean retval;

        // A URL equal to the current one changes nothing and returns the current enabled state.
        if (url==null || this.url==null || !url.equals(this.url)) {
            
            if (stream != null) {
                try { stream.close(); }
                catch (Exception ignore) { }
                stream = null;
            }

            super.close();
            
            data = null;
            tooLarge = false;
            
            // A null URL counts as enabled and gets no types.
            retval = (url == null);
            mimeType = null;
            mimeTypes = null;
            protocols = null;

            if (url != null) {
                String defType = null;
                String s = url.toLowerCase();
                // The ending checks run in order. .jts only sets defType, which becomes the single
                // candidate below. ".m4" anywhere is checked before the mp4 ending, so "a.m4a"
                // gets the AAC list.
                if (s.endsWith("wav")) {             
                    mimeTypes = new String[]{"audio/x-wav", "audio/wav", "audio/basic"};
                }
                else if (s.endsWith("jts")) {
                    defType = "audio/x-tone-seq";
                }
                else if (s.endsWith("mid")) {
                    mimeTypes = new String[]{"audio/midi", "audio/sp-midi", "audio/basic"};
                }
                else if (s.endsWith("mp3")) {
                    mimeTypes = new String[]{"audio/mpeg", "audio/basic"};
                }
                else if (s.endsWith("au")) {
                    mimeTypes = new String[]{"audio/x-au", "audio/au", "audio/basic"};
                }
                else if (s.endsWith("amr")) {
                    mimeTypes = new String[]{"audio/amr", "audio/basic"};
                }
                else if (s.endsWith("aac")) {
                    mimeTypes = new String[]{"audio/mp4", "audio/mp3", "audio/basic"};
                }
                else if (s.indexOf(".m4") >= 0) {
                    mimeTypes = new String[]{"audio/aac", "audio/basic"};
                }
                else if (s.endsWith("mp4")) {
                    mimeTypes = new String[]{"audio/mp4", "audio/aac", "audio/basic"};
                }
                else if (s.endsWith("wma")) {
                    mimeTypes = new String[]{"audio/x-ms-wma", "audio/basic"};
                }
                else {
                    // An unknown ending tries audio/basic and then null, since defType is set only
                    // for .jts.
                    mimeTypes = new String[]{"audio/basic", defType};
                }

                try {
                    // The scheme is the text before the first ':'. "file" also allows a null
                    // protocol, and a URL with no ':' fails substring and uses only null.
                    String scheme = url.substring(0, url.indexOf(':'));
                    if (scheme.toLowerCase().equals("file")) protocols = new String[]{"file", null};
                    else protocols = new String[]{scheme};
                }
                catch (Exception ex) { protocols = new String[]{null};}

                if (mimeTypes == null) mimeTypes = new String[]{defType};
                for (int i = 0; i < protocols.length; i++) {
                    String protocol = protocols[i];
                    for (int j = 0; j < mimeTypes.length; j++) {
                        String[] supportedProtocols = ProtocolSupport.getSupportedProtocols(mimeTypes[j]);
                        if (protocol != null) {
                            for (int k = 0; k < supportedProtocols.length; k++) {
                                if (supportedProtocols[k].toLowerCase().equals(protocol.toLowerCase())) {
                                    retval = true;
                                    break;
                                }
                            }
                            if (retval) break;
                        }
                        else if (supportedProtocols.length > 0) {
                            retval = true;
                        }
                    }
                }
            }

            this.setEnabled(retval);

            // The URL is stored only when the source is enabled; a rejected URL leaves the
            // previous value in place.
            if (retval) this.url = url;
        }
        else retval = this.isEnabled();

        return retval;
    }

    protected final Player newPlayer() {
        try {
            Player player = null;
            InputStream s;
            
            if (stream != null) {
                try { stream.close(); }
                catch (Exception ignore) { }
                stream = null;
            }

            if (data == null) {
                do {
                    if (url==null) throw new IOException("No url specified yet");
                    try { s = (new URL(url)).openStream(); }
                    catch (Exception ex) { s = SessionHolder.session.openResource(url); }
                    if (s == null) throw new IOException("Unable to open " + url);
                    stream = s;

                    // After a failed copy the source is reopened and its stream used as is.
                    if (tooLarge) break;
                    // The copy is tried only when available() is at most half of free memory; with
                    // 8 MB free, maxBytes is 4 MB. A larger source keeps its open stream without
                    // copying.
                    int availableBytes = stream.available();
                    long l = Runtime.getRuntime().freeMemory() / 2L;
                    if (l > Integer.MAX_VALUE) l = Integer.MAX_VALUE;
                    int maxBytes = (int)l;
                    if (availableBytes <= maxBytes) {
                        try {
                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            int read = 0;
                            byte[] buffer = new byte[1024];
                            for (;;) {
                                int bytes = stream.read(buffer, 0, 1024);
                                if (bytes == -1) break;
                                read += bytes;
                                // Reaching maxBytes while reading sets tooLarge. The finally
                                // closes the stream, so the do loop opens the source again.
                                if (read >= maxBytes) throw new Exception("Audio source too large for memory copy");
                                bs.write(buffer, 0, bytes);
                            }
                            data = bs.toByteArray();
                        }
                        catch (Exception ex) {
                            tooLarge = true;
                        } finally {
                            if (stream != null)  {
                                try { stream.close(); }
                                catch (Exception ignore) { }
                                stream = null;
                            }
                        }
                    }
                } while (tooLarge);
            }

            // A new stream over the cached bytes each time, so every player starts reading from
            // the first byte.
            if (data != null) stream = new ByteArrayInputStream(data); 

            for (int i=0; i<mimeTypes.length; i++) {
                String mime = mimeTypes[i];
                // The loop only records which type came first with a successful BasicPlayer; the
                // player itself is built from the stream alone.
                if (mimeType==null || mimeType==mime)  {
                    try {
                        player = new BasicPlayer(stream);
                        mimeType = mime;
                        break;
                    }
                    catch (Exception ex) { }
                }
            }

            // Tried once more without matching a type; if there is still no player, an IOException
            // is raised and rethrown unchecked.
            if (player == null) {
                try { 
                    player = new BasicPlayer(stream); 
                } catch (Exception ex) { }
            }
            
            if (player == null) {
                throw new IOException("Audio sound not supported" + (url == null ? "" : " for " + url));
            }

            return player;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
   }

    /**
     * Closes this class's stream before the base close.
     */
    public final void close() {

        if (stream!=null) {
            try { stream.close(); }
            catch (Exception ignore) { }
            stream = null;
        }

        super.close();
    }

    public final String toString() {
        return super.toString() + " " + mimeType + " " + label;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
