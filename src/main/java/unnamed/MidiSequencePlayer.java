package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Plays note rows as a Standard MIDI File. A row is {delta ticks, flags << 16 | channel, command,
 * key}. Commands 0 to 127 are a program, then the key is struck; 128 ends the key; 129 ends the
 * track; other commands are skipped. A tick is 1/480 s, so a beat is 28800 / bpm ticks.
 */
public final class MidiSequencePlayer extends SoundSource {
    private int[][] notes;
    private int[][] sequence;
    private int polyphony;

    public MidiSequencePlayer(String name, int[][] notes) {
        super(name);
        this.notes = notes;
    }

    /**
     * The rows given to the constructor.
     */
    public final int[][] getNotes() {
        return notes;
    }

    /**
     * Audio Boost: rows with flags are copied onto this many more channels. 0 or less copies
     * nothing.
     */
    public final void setPolyphony(int polyphony) {
        this.polyphony = polyphony;
    }

    /**
     * The rows to play. Without a sequence the constructor rows are played.
     */
    public final void setSequence(int[][] sequence) {
        this.sequence = sequence;
    }

    protected final Player newPlayer() {
        try {
            return new BasicPlayer(new ByteArrayInputStream(toMidi(sequence != null ? sequence : notes, polyphony)));
        } catch (IOException e) {
            throw new MediaException(e.getMessage());
        }
    }

    /**
     * Writes a format 0 file with 240 ticks per quarter note at the default 120 bpm, which is 480
     * ticks a second. A struck key sounds until time moves on to a later row, or until an explicit
     * end row. Channel 9 (percussion) gets no program change, and copies skip it.
     */
    static byte[] toMidi(int[][] rows, int copies) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] programs = new int[16];
        for (int i = 0; i < 16; i++) {
            programs[i] = -1;
        }
        int[] sounding = new int[16 * 128];
        int soundingCount = 0;
        int delta = 0;
        for (int r = 0; r < rows.length; r++) {
            int[] row = rows[r];
            if (row[0] > 0) {
                // Time moves on: every struck key ends here.
                delta += row[0];
                for (int i = 0; i < soundingCount; i++) {
                    writeEvent(track, delta, 0x80 | sounding[i] >> 8, sounding[i] & 0x7f, 0);
                    delta = 0;
                }
                soundingCount = 0;
            }
            int command = row[2];
            if (command == 129) {
                break;
            }
            int key = row[3] & 0x7f;
            int count = (row[1] >>> 16) != 0 && copies > 0 ? copies : 0;
            int channel = row[1] & 0x0f;
            for (int c = 0; c <= count && channel < 16; c++) {
                if (command < 128) {
                    if (channel != 9 && programs[channel] != command) {
                        writeEvent(track, delta, 0xc0 | channel, command, -1);
                        delta = 0;
                        programs[channel] = command;
                    }
                    int i = 0;
                    while (i < soundingCount && sounding[i] != (channel << 8 | key)) {
                        i++;
                    }
                    if (i < soundingCount) {
                        // The same key on the same step is struck again.
                        writeEvent(track, delta, 0x80 | channel, key, 0);
                        delta = 0;
                    } else {
                        sounding[soundingCount++] = channel << 8 | key;
                    }
                    writeEvent(track, delta, 0x90 | channel, key, 127);
                    delta = 0;
                } else if (command == 128) {
                    for (int i = 0; i < soundingCount; i++) {
                        if (sounding[i] == (channel << 8 | key)) {
                            writeEvent(track, delta, 0x80 | channel, key, 0);
                            delta = 0;
                            sounding[i] = sounding[--soundingCount];
                            break;
                        }
                    }
                }
                do {
                    channel++;
                } while (channel == 9);
            }
        }
        for (int i = 0; i < soundingCount; i++) {
            writeEvent(track, delta, 0x80 | sounding[i] >> 8, sounding[i] & 0x7f, 0);
            delta = 0;
        }
        writeEvent(track, delta, 0xff, 0x2f, 0);
        byte[] events = track.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream(events.length + 22);
        byte[] header = {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, (byte) 240,
            'M', 'T', 'r', 'k',
            (byte) (events.length >> 24), (byte) (events.length >> 16), (byte) (events.length >> 8), (byte) events.length,
        };
        file.write(header, 0, header.length);
        file.write(events, 0, events.length);
        return file.toByteArray();
    }

    /**
     * Delta time as a variable-length number, then the status and one or two data bytes (none
     * when the second is negative).
     */
    private static void writeEvent(ByteArrayOutputStream out, int delta, int status, int data1, int data2) {
        int shift = 28;
        while (shift > 0 && (delta >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | (delta >>> shift) & 0x7f);
        }
        out.write(delta & 0x7f);
        out.write(status);
        out.write(data1);
        if (data2 >= 0) {
            out.write(data2);
        }
    }
}
