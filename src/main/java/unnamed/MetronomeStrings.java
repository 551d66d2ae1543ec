/*
 * Holds the menu labels and their help texts for the metronome screens. The help text for the beat
 * pattern is split at its blank line into two paragraphs, which become the hints for Beat Pattern
 * and Beat Pattern Type. Static fields are initialised in textual order, so splitIndex and both
 * paragraphs must stay above labelsAndHints, or the array would hold nulls.
 */
package unnamed;

public final class MetronomeStrings {
	/**
	 * Index of the first pair of newlines in the help text. indexOf returns -1 if the pair is
	 * absent, and then substring(0, -1) below throws, failing class initialisation. Being set by a
	 * method call, this is not a compile-time constant.
	 */
	private final static int splitIndex = "You may choose the number of beats per bar or define a beat pattern for more complex bars. Enter the beat pattern in full, or choose the Type and Beats.\n\nChoose between Simple, Additive and Tuplet.\nSimple: eg. 4 for 4 beats per bar.\nAdditive: eg. 3+2+2 for a seven beat bar sub divided into 3 beats + 2 beats + 2 beats.\nTuplet: eg. 2,3 for a two beat bar with a triplet.\n2,3,5 adds a quintuplet as well as a triplet.\nThe first number in each case is used with the tempo setting to determine the duration of each bar.\n".indexOf("\n\n");
	/**
	 * Text before the blank line, without either of its newlines.
	 */
	private static String firstParagraph = "You may choose the number of beats per bar or define a beat pattern for more complex bars. Enter the beat pattern in full, or choose the Type and Beats.\n\nChoose between Simple, Additive and Tuplet.\nSimple: eg. 4 for 4 beats per bar.\nAdditive: eg. 3+2+2 for a seven beat bar sub divided into 3 beats + 2 beats + 2 beats.\nTuplet: eg. 2,3 for a two beat bar with a triplet.\n2,3,5 adds a quintuplet as well as a triplet.\nThe first number in each case is used with the tempo setting to determine the duration of each bar.\n".substring(0,splitIndex);
	/**
	 * Starts two characters past splitIndex to skip both newlines, and keeps the trailing newline
	 * of the help text.
	 */
	private static String secondParagraph = "You may choose the number of beats per bar or define a beat pattern for more complex bars. Enter the beat pattern in full, or choose the Type and Beats.\n\nChoose between Simple, Additive and Tuplet.\nSimple: eg. 4 for 4 beats per bar.\nAdditive: eg. 3+2+2 for a seven beat bar sub divided into 3 beats + 2 beats + 2 beats.\nTuplet: eg. 2,3 for a two beat bar with a triplet.\n2,3,5 adds a quintuplet as well as a triplet.\nThe first number in each case is used with the tempo setting to determine the duration of each bar.\n".substring(splitIndex+2);
	/**
	 * Labels and hints alternate, so label i sits at index 2i and its hint at 2i + 1; the 23 pairs
	 * give 46 entries. Inserting or removing a single string would shift every later pairing. The
	 * Keypad Menu hint begins with a newline, and all entries are Strings held as Object.
	 */
	static Object [] labelsAndHints = {
		"Setup",
		"Setup or change audio sounds and settings, enable Demo",
		"Start",
		"Start Metronome.",
		"Stop",
		"Stop Metronome. Can be restarted using Start",
		"Choose Sound",
		"Select sounds to use for beats and tone",
		"Conc-A",
		"Plays concert A (440Hz) for tuning.",
		"Tempo",
		"Sets tempo in beats per minute. You can also use shortcut keys 1 and 3.",
		"Beat Pattern",
		firstParagraph,
		"Beat Pattern Type",
		secondParagraph,
		"Beat Volume",
		"Set beat volume. Volume may also be affected by the handsets main volume setting.",
		"Concert-A Volume",
		"Set volume of concert A. This may be a different level from the normal beat volume.",
		"Beat Sound",
		"Choose between available beat sounds. NB. Some handsets may not support all sounds.",
		"Bell Sound",
		"Choose between available bell sounds. Ignored for some beat sounds.",
		"Audio Boost",
		"Set the number of channels used to play MIDI sequences which may make the total volume louder. ",
		"Sequence Length (Mins)",
		"Set the duration in minutes for all Sequence type sounds. This may also affect the initial start delay. Plays continously if set to 0.",
		"Settings Control",
		"How do you want to change settings?\nChoose Normal to use the Navigation keys (or touch screen if enabled).\nChoose Keypad Menu to use the keypad. A keypad menu will display when you press a key, showing which keys to press, and then automatically hide when no longer being used.",
		"Keypad Menu",
		"\n" +
			"1,3: Tempo (-/+) \n" +
			"4,6: - Volume (-/+)\n" +
			"5: - Start / Stop\n" +
			"7,9: - Select beat pattern or beats in bar\n" +
			"8: - Change custom beat pattern\n" +
			"0 or Space: - Press several times for beat detection\n",
		"Audio",
		"Enable sounds, do not display beats",
		"Visual",
		"Disable sounds, display beats",
		"Favourites",
		"Define beat patterns and tempo settings, save the current metronome settings or use settings saved earlier",
		"Settings Name",
		"Choose a name to help you to remember the settings or leave blank for the application to choose",
		"New",
		"Create a new set of favourite settings or save the current metronome settings",
		"Edit",
		"Edit favourite settings or replace with the current metronome settings",
		"Replace",
		"Replace with the current metronome settings"};
}
