package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Plays a 440 Hz sine tone of a given length, as an 8 kHz 16-bit mono WAV file.
 */
public final class ToneSoundPlayer extends SoundSource {
    private int durationMs;

    public ToneSoundPlayer(String name, int durationMs) {
        super(name);
        this.durationMs = durationMs;
    }

    protected final Player newPlayer() {
        int samples = 8000 * durationMs / 1000;
        int dataLength = samples * 2;
        byte[] wav = new byte[44 + dataLength];
        int[] header = {
            0x46464952, 36 + dataLength, 0x45564157,    // "RIFF", length, "WAVE"
            0x20746d66, 16, 0x00010001, 8000, 16000,    // "fmt ", PCM mono, 8 kHz, bytes a second
            0x00100002, 0x61746164, dataLength,          // 2 bytes a frame, 16 bits, "data", length
        };
        for (int i = 0; i < header.length; i++) {
            putInt(wav, i * 4, header[i], 4);
        }
        for (int i = 0; i < samples; i++) {
            putInt(wav, 44 + i * 2, (int) (Math.sin(2 * Math.PI * 440 * i / 8000) * 16000), 2);
        }
        try {
            return new BasicPlayer(new ByteArrayInputStream(wav));
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
    }

    /**
     * Little-endian.
     */
    private static void putInt(byte[] b, int offset, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
