/*
 * Keeps a pattern text field and a run of per-beat numeric fields on one form in step, with a type
 * selector placed between them. Edits to the pattern text go through parsePattern, which validates
 * the text with BeatPattern, picks the type, fills the beat fields, and may rewrite or revert the
 * text. Edits to the selector, or to any item labelled "Beats...", go through onChanged, which
 * joins the fields back into the pattern text. setBeatCount is the only place that adds or removes
 * beat fields, and it always does so directly after the selector.
 */
package unnamed;

import java.util.Vector;

// Pattern types by selector index: 0 simple, 1 additive, 2 tuplet.
public final class BeatPatternController
{
    private EditItem patternItem = null;
    /**
     * count is the number of beat fields on the form. The beats vector holds every field made so
     * far, so it can be longer, and its hidden entries are reused.
     */
    private int count;
    /**
     * Form index of the first beat field, taken as the item count right after the selector is
     * appended.
     */
    private int offset;
    private ChoicePanel typeSelector = null;
    private Vector beats = new Vector();
    private Form container;
    /**
     * The last pattern text that parsePattern accepted; a later text that fails to parse is
     * replaced by it.
     */
    private String lastText = "";

    public BeatPatternController(Form container, EditItem patternItem)  {

        this.container = container;
        this.patternItem = patternItem;

        this.typeSelector = new ChoicePanel("Beat Pattern Type", LicenceManager.mode, new String[]{"Simple", "Additive", "Tuplet"});

        typeSelector.setFlags(512);
        container.addItem(typeSelector);
        
        offset = container.getItemCount();
        
        parsePattern(patternItem.refresh());
    }
    
    /**
     * Grows or shrinks the run of fields at its end until exactly beats are shown. For example,
     * with offset 3 and count 2, asking for 4 inserts fields at form indexes 5 and 6. Reused
     * fields come back empty and unlocked.
     */
    private void setBeatCount(int beats) {
        
        while (count < beats) {
            count++;
            EditItem item;
            if (count > this.beats.size()) {
                item = new EditItem("Beats", null, 2, 2);
                this.beats.addElement(item);
            }
            else {
                item = (EditItem)this.beats.elementAt(count - 1);
                item.setText("");
                item.setLocked(false);
            }
            container.insertItem(count + offset - 1, item);
        }
        
        while (count > beats) {
            // Only the last visible field is removed at each step. It is locked while out of the
            // form, so the focus it may still hold reports no change when its view goes.
            ((EditItem)this.beats.elementAt(count - 1)).setLocked(true);
            container.removeItem(count + offset - 1);
            count--;
        }
    }
    
    private void parsePattern(String text) {
        
        text = text.trim();
        String repaired = null;
        
        // drop leading characters until the text starts with a beat count
        while (text.length() > 0 && !((text.charAt(0) >= '1' && text.charAt(0) <= '9') ||
                text.length() == 1 && text.charAt(0) == '0')) {
            // For example "x05" becomes "05" and then "5", while a lone "0" is kept. repaired
            // holds the stripped text so the field is rewritten below.
            text = repaired = text.substring(1);
        }
        
        int sel = -1;
        
        try {
            // just a single beat
            Integer.parseInt(text);
            sel = 0;  
            setBeatCount(1);
            ((EditItem)beats.elementAt(0)).setText(text);
        }
        catch (Exception ex) {
            if (text.length() == 0) {
                sel = 0;
                setBeatCount(1);
                ((EditItem)beats.elementAt(0)).setText(text);
            }
            else {
                char separator = text.charAt(text.length() - 1);
                int oldSelect = typeSelector.getSelectedIndex();
                // A trailing separator that matches the selected type, or any trailing separator
                // while simple is selected, counts as typing in progress: there is no parse and no
                // rewrite. Any other text must parse as a BeatPattern.
                if (!((separator == BeatPattern.additiveSeparator && oldSelect != 2) ||
                    (separator == BeatPattern.tupletSeparator && oldSelect != 1))) try {
                    BeatPattern bp = new BeatPattern(text);
                    String pattern = bp.toString();
                    // When the printed form matches the text ignoring case, pattern falls back to
                    // repaired, which is null unless characters were dropped, so the text is left
                    // alone. "3 + 2" differs from "3+2" and is rewritten.
                    if (pattern.toLowerCase().equals(text.toLowerCase())) pattern = repaired;
                    int[] ibeats;
                    if (bp.isTuplet()) {
                        sel = 2;
                        ibeats = bp.getTupletBeats();
                    }
                    else {
                        sel = 1;
                        ibeats = bp.getAdditiveBeats();
                    }

                    // One blank field follows the parsed beats for the next entry, so "3+2" gives
                    // the fields 3, 2 and a blank one.
                    int fieldCount = ibeats.length + 1;
                    if (fieldCount < 2) fieldCount = 2;
                    setBeatCount(fieldCount);

                    for (int i=0; i<fieldCount; i++) {
                        String s = "";
                        if (i < ibeats.length) s += ibeats[i];
                        ((EditItem)beats.elementAt(i)).setText(s);
                    }

                    repaired = pattern;
                }
                catch (Exception ex2) {
                    // sel stays -1, so the type is left unchanged and the text goes back to
                    // lastText.
                    repaired = lastText;
                }
            }
        }

        if (sel != -1) typeSelector.selectChoice(sel);
        if (repaired != null) {
            patternItem.setText(text = repaired);
        }
        lastText = text;
    }
    
    /**
     * Only the pattern field, the type selector and fields labelled "Beats..." are handled;
     * changes to other items are ignored.
     */
    public final void onChanged(FormItem item) {
        int fieldCount;

        String cap = item.getLabel();
        if (item == patternItem) {
            parsePattern(patternItem.refresh());
        }
        else if (item == typeSelector || (cap != null && cap.startsWith("Beats"))) {
            boolean typeActivated = (item == typeSelector);
            int selected = typeSelector.getSelectedIndex();
            if (!typeActivated) {
                // Typing into any beat field but the first while simple is selected switches the
                // type to tuplet.
                if ((selected == 0) && item != beats.elementAt(0)) {
                    typeSelector.selectChoice(2);
                    selected = 2;
                }
                EditItem beatItem = (EditItem)item;
                String s = beatItem.refresh();
                // Only one leading zero is removed per change: "07" becomes "7", but "007" becomes
                // "07".
                if (s.length() > 1 && s.startsWith("0")) {
                    s = s.substring(1);
                    beatItem.setText(s);
                }
            }

            fieldCount = 1;

            StringBuffer patternBuf = new StringBuffer();

            // Simple uses only the first field, and the fieldCount of 1 then removes the others.
            if (selected == 0) {
                patternBuf.append(((EditItem)beats.elementAt(0)).refresh());
            }
            else {

                char separator = (selected == 1) ? BeatPattern.additiveSeparator : BeatPattern.tupletSeparator;
                int empties = 0;
                // Empty and "0" fields are skipped. When no field is empty a blank one is added,
                // so one spare always remains: fields 3, 2, 4 give "3+2+4" and a fourth field,
                // while 3, blank, 2 give "3+2" and stay at three fields.
                for (int i = 0; i < count; i++) {
                    String num = ((EditItem)beats.elementAt(i)).refresh().trim();
                    if (num.length() > 0 && !num.equals("0")) {
                        if (patternBuf.length() > 0) patternBuf.append(separator);
                        patternBuf.append(num);
                    }
                    else empties = 1;
                }
                fieldCount = count;
                if (empties == 0) fieldCount++;
            }

            setBeatCount(fieldCount);

            String pattern = patternBuf.toString();

            // The text is set directly without going through parsePattern, so lastText does not
            // change here.
            patternItem.setText(pattern);
        }
    }
}
