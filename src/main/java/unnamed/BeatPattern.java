/*
 * Parses a beat spec such as "3+2" (additive) or "3,2" (tuplet) into positive beat counts and
 * their total. From those counts it derives a common period and a per-beat cycle count, and
 * getDuration derives a time from the period and a tempo. The constructor fills beats, total and
 * the additive flag. The first call to getCycle or getPeriod runs computeCycle, which may shorten
 * beats when the counts multiply past 0xffff. toString prints the beats back with the separator
 * for their type.
 */
package unnamed;

public final class BeatPattern
{
    /**
     * The constructor, toString and BeatPatternController all read both separators, so changing
     * one changes both what is parsed and what is printed.
     */
    public static char additiveSeparator = '+';
    public static char tupletSeparator = ',';
    /**
     * Set only by the constructor; it decides which array getter returns beats and which separator
     * toString prints.
     */
    private boolean additive;
    private int[] beats;
    /**
     * cycle stays null and period 0 until computeCycle first runs.
     */
    private int[] cycle;
    private int period;
    private int total;

    /**
     * Tries additiveSeparator first; two or more parts set additive. Otherwise tupletSeparator needs
     * two or more parts. Every part must be a positive integer, so "3" and "3+0" are rejected. Any
     * failure becomes "Invalid beat pattern", thrown unchecked.
     */
    public BeatPattern(String beatspec) {

        try {

            additive = false;
            try {
                SplitVector sv = new SplitVector(beatspec, additiveSeparator);
                int n = sv.size();
                int[] ibeats;
                if (n >= 2) {
                    ibeats = new int[n];
                    additive = true;
                }
                else {
                    sv = new SplitVector(beatspec, tupletSeparator);
                    n = sv.size();
                    if (n >= 2) ibeats = new int[n];
                    else throw new Exception();
                    additive = false;
                }
                for (int i = 0; i < n; i++) {
                    // trim lets "3 + 2" parse; a non-number throws NumberFormatException, which
                    // the catch below turns into the same message as a zero.
                    int value = Integer.parseInt(((String)sv.elementAt(i)).trim());
                    if (value > 0) ibeats[i] = value;
                    else throw new Exception();
                }
                setBeats(ibeats, ibeats.length);
            }
            catch (Exception ex) {
                throw new Exception("Invalid beat pattern: " + beatspec);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Keeps the first nBeats values, and total is their sum.
     */
    private void setBeats(int[] ibeats, int nBeats) {
        beats = new int[nBeats];
        total = 0;
        for (int i=0; i<nBeats; i++) {
            beats[i] = ibeats[i];
            total += beats[i];
        }
    }
    
    /**
     * Sets period to the product of the beats, sets cycle[i] to period / beats[i], then divides
     * every entry and the period by each prime up to 19 that divides all of them. For beats 2,4
     * this gives product 8 and cycle [4,2]; 2 divides both, giving [2,1] and period 4; 1 is not
     * divisible, so it stops there. Beats 3,2 keep period 6 and cycle [2,3].
     */
    private void computeCycle() {
        
        boolean errord = false; 
            
        do {

            errord = false;

            int[] source = beats;
            int nbeats = source.length;
            cycle = new int[nbeats];
            period = 1;

            for (int i = 0; i < nbeats; i++) {

                int increment = source[i];

                // When the running product would pass 0xffff, beats and total are cut to the first
                // i values and the computation restarts with them. For 300,300: 1*300 passes,
                // 300*300 = 90000 fails at i=1, leaving beats {300}.
                if (period * increment > 0xffff) {
                    errord = true;
                    setBeats(beats, i);
                    break;
                }

                period *= increment;
            }        

            if (!errord) {

                for (int i = 0; i < nbeats; i++) {
                    cycle[i] = period / source[i];
                }

                int[] primes = {2,3,5,7,11,13,17,19};
                for (int i=0; i<primes.length; i++) {
                    int prime = primes[i];
                    int contig = 0;
                    for (int j = 0; j < nbeats; j++) {
                        if (cycle[j] % prime == 0) contig++;
                        else break;
                    }
                    // contig > 0 keeps an empty beats array from matching every prime and
                    // repeating forever.
                    if (contig == nbeats && contig > 0) {
                        for (int j = 0; j < nbeats; j++) cycle[j] /= prime;
                        period /= prime;
                        // try the same prime again
                        i--;
                    }
                }
            }        
        } while (errord);
    }
    
    /**
     * Computes 60000 / bpm, times the first beat, divided by the period. For beats 2,4 at 120 bpm:
     * 500 * 2 / 4 = 250. When the comparison against zero reports a value that is not positive, 1
     * is returned instead.
     */
    public final FixedDecimal getDuration(int bpm) {
        
        int[] source = beats;
        FixedDecimal durationMin = new FixedDecimal(60000);
        durationMin.divide(new FixedDecimal(bpm));
        FixedDecimal beatDuration = new FixedDecimal(source[0]);
        beatDuration.multiply(durationMin);
        beatDuration.divide(new FixedDecimal(getPeriod()));
        if (beatDuration.normalize().subtract(new FixedDecimal(0)) <= 0) beatDuration = new FixedDecimal(1);
        return beatDuration;
    }

    /**
     * Both array getters hand out the internal array itself, so writes by a caller change this
     * pattern.
     */
    public final int[] getAdditiveBeats() {
        return additive ? beats : null;
    }
    
    public final int[] getTupletBeats() {
        return additive ? null : beats;
    }
    
    public final int getTotal() {
        return total;
    }
    
    public final boolean isTuplet() {
        return !additive;
    }
    
    public final int[] getCycle() {
        // Computed once on first use; beats may be shortened at that point, so getTotal and
        // toString can give different results before and after the first call.
        if (cycle == null) computeCycle();
        return cycle;
    }

    public final int getPeriod() {
        if (cycle == null) computeCycle();
        return period;
    }
    
    /**
     * Prints with no spaces, so "3 + 2" comes back as "3+2"; BeatPatternController compares this
     * output with the typed text.
     */
    public final String toString() {
        char sep = additive ? additiveSeparator : tupletSeparator;
        StringBuffer sb = new StringBuffer(16);
        for (int i=0; i<this.beats.length; i++) {
            if (sb.length() > 0) sb.append(sep);
            sb.append(beats[i] + "");
        }
        return sb.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
