package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Vector;

public final class BasicPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, Player {
    /**
     * Media locators bound in order by realize; the argument constructor stores exactly one.
     */
    private Object[] sources;
    private MediaPlayer player;
    /**
     * Controls handed out by getControls; emptied in realize, then filled with a VolumeControl
     * and, after prefetch, possibly a VideoControlImpl.
     */
    private Vector controls;
    private PlayerListener listener;
    /**
     * Set to 100 at construction, 200 by realize, 300 by prefetch, stop and completion, 400 by
     * start, and 0 by close.
     */
    private int state;
    /**
     * Only values below 2 are accepted; a negative value makes start loop, any other plays once.
     */
    private int loopCount;
    /**
     * Cache files made from streams; the set is created on the first one and emptied only by
     * deletion in finalize.
     */
    private HashSet tempFiles;

    public BasicPlayer() {
        this.loopCount = 1;
        this.state = 100;
        this.controls = new Vector();
    }

    public BasicPlayer(Object src) throws IOException {
        this();
        // The asset's stream is then copied like any other stream, so the player keeps a cache
        // file, not the asset descriptor.
        if (src instanceof AssetFileDescriptor) {
            src = ((AssetFileDescriptor) src).createInputStream();
        }
        if (src instanceof InputStream) {
            // Streams are copied to a cache file that is deleted when this player is finalized.
            final File cache = copyToTempFile((InputStream) src);
            if (tempFiles == null) {
                tempFiles = new HashSet();
            }
            tempFiles.add(cache);
            sources = new Object[]{cache};
        } else {
            if (src instanceof String && ((String) src).startsWith("file://")) {
                src = new File(((String) src).substring(7));
            }
            sources = new Object[]{src};
        }
    }

    /**
     * Copies the stream in 1000-byte chunks to a new temp file in the app cache directory, also
     * marked for deletion at exit. The input stream is closed on every path, even when copying
     * fails, and errors while closing are ignored.
     */
    private static File copyToTempFile(InputStream is) throws IOException {
        FileOutputStream os = null;
        try {
            final File cache = File.createTempFile("isl", ".tmp",
                    AndroidPlatform.context.getCacheDir());
            cache.deleteOnExit();
            os = new FileOutputStream(cache);
            int read;
            final byte[] buffer = new byte[1000];
            final BufferedInputStream bis = new BufferedInputStream(is, buffer.length);
            while ((read = bis.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            return cache;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public final void realize() {
        this.player = new MediaPlayer();
        this.player.setOnBufferingUpdateListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        this.player.setOnPreparedListener(this);
        this.player.setOnSeekCompleteListener(this);
        this.player.setOnVideoSizeChangedListener(this);
        // Clears controls from an earlier realize so calling it again does not add a second
        // VolumeControl.
        this.controls.setSize(0);
        final Context context = AndroidPlatform.context;
        // Keeps the device awake through a full wake lock while playback runs.
        this.player.setWakeMode(context, PowerManager.FULL_WAKE_LOCK);
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        CompatDelegate.getInstance().requestAudioFocus(audioManager, this.player);
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.controls.addElement(new VolumeControl(this.player));
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setScreenOnWhilePlaying(true);
        MediaException e = null;
        // Each success resets e, so only the last source decides whether realize throws; when it
        // throws, state keeps its old value.
        for (int i = 0; i < this.sources.length; ++i) {
            final Object o = this.sources[i];
            try {
                if (o instanceof File) {
                    // MediaPlayer keeps its own copy of the descriptor, so the stream is closed here.
                    final FileInputStream in = new FileInputStream((File) o);
                    try {
                        this.player.setDataSource(in.getFD());
                    } finally {
                        in.close();
                    }
                } else if (o instanceof AssetFileDescriptor) {
                    final AssetFileDescriptor descriptor = (AssetFileDescriptor) o;
                    this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } else if (o instanceof FileDescriptor) {
                    this.player.setDataSource((FileDescriptor) o);
                } else if (o instanceof Uri) {
                    this.player.setDataSource(AndroidPlatform.context, (Uri) o);
                } else {
                    if (!(o instanceof String)) {
                        // Any other locator type ends here and is rethrown after the loop as a
                        // MediaException.
                        throw new MediaException("Media locator " + o + " is not supported");
                    }
                    this.player.setDataSource((String) o);
                }
                e = null;
            } catch (Exception ex) {
                ex.printStackTrace();
                e = new MediaException(ex.getMessage());
            }
        }
        if (e != null) {
            throw e;
        }
        this.state = 200;
    }

    @Override
    public final void setLoopCount(final int loopCount) {
        // For example 1 and 0 play once and -1 loops, while 2 or more throws.
        if (loopCount < 2) {
            this.loopCount = loopCount;
            return;
        }
        throw new MediaException("Loop count " + loopCount + " not supported");
    }

    @Override
    public final void setMediaTime(final long microseconds) {
        // Converts microseconds to MediaPlayer milliseconds, rounding half up: 1,499 gives 1 ms
        // and 1,500 gives 2 ms.
        player.seekTo((int) ((microseconds + 500) / 1000));
    }

    @Override
    public final void setListener(final PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public final void prefetch() {
        // Already prefetched or started, so nothing to do. Otherwise realize runs first unless
        // state is 200.
        if (this.state >= 300) {
            return;
        }
        try {
            if (this.state != 200) {
                this.realize();
            }
            // prepare blocks until the source is ready, which is why onPrepared does nothing; an
            // IOException here becomes a MediaException and leaves state unchanged.
            this.player.prepare();
            Control videoControl = null;
            if (this.player != null) {
                // Looks for a control whose class name ends with VideoControl, such as
                // VideoControlImpl, so a video control is added at most once per realize.
                for (int i = 0; i < this.controls.size(); ++i) {
                    final Control control = (Control) this.controls.elementAt(i);
                    if (control.getClass().getName().endsWith("VideoControl")) {
                        videoControl = control;
                        break;
                    }
                }
            }
            // A positive video height after prepare means the source has a video track.
            if (videoControl == null && this.player.getVideoHeight() > 0) {
                this.controls.addElement(new VideoControlImpl());
            }
        } catch (IOException ex) {
            throw new MediaException(ex.getMessage());
        }
        this.state = 300;
    }

    @Override
    public final void start() {
        // Only a negative loop count turns on MediaPlayer looping; while looping, the end of media
        // does not reach onCompletion.
        final boolean looping = this.loopCount < 0;
        this.player.setLooping(looping);
        this.player.start();
        this.state = 400;
        if (this.listener != null) {
            this.listener.onEvent("started");
        }
    }

    @Override
    public final void stop() {
        // Pauses rather than stops, so the next start resumes from the current position without
        // another prepare.
        this.player.pause();
        this.state = 300;
        if (this.listener != null) {
            this.listener.onEvent("stopped");
        }
    }

    @Override
    public final void close() {
        // Release happens once; a second close skips the release and the closed event but still
        // gives up audio focus.
        if (this.player != null) {
            this.player.release();
            this.player = null;
            this.state = 0;
            if (this.listener != null) {
                this.listener.onEvent("closed");
            }
        }
        final AudioManager audioManager = (AudioManager) AndroidPlatform.context.getSystemService(Context.AUDIO_SERVICE);
        CompatDelegate.getInstance().abandonAudioFocus(audioManager);
    }

    @Override
    public final Control[] getControls() {
        Control[] array = null;
        // Returns null when there is no MediaPlayer, that is before realize or after close.
        if (this.player != null) {
            array = new Control[this.controls.size()];
            this.controls.toArray(array);
        }
        return array;
    }

    @Override
    public final void finalize() {
        // Each delete result is ignored; the same files were also marked for deletion at exit in
        // copyToTempFile.
        if (tempFiles != null) {
            for (File cache : (HashSet<File>) tempFiles) {
                cache.delete();
            }
        }
    }

    @Override
    public final int getState() {
        return this.state;
    }

    @Override
    public final void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent) {
    }

    @Override
    public final void onCompletion(final MediaPlayer mediaPlayer) {
        this.state = 300;
        if (this.listener != null) {
            this.listener.onEvent("endOfMedia");
        }
    }

    @Override
    public final boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        boolean b = false;
        if (this.listener != null) {
            new StringBuilder("what:").append(what).append(" extra:").append(extra);
            this.listener.onEvent("error");
            b = true;
        }
        return b;
    }

    @Override
    public final void onPrepared(final MediaPlayer mediaPlayer) {
    }

    @Override
    public final void onSeekComplete(final MediaPlayer mediaPlayer) {
    }

    @Override
    public final void onVideoSizeChanged(final MediaPlayer mediaPlayer, final int width, final int height) {
    }
}
