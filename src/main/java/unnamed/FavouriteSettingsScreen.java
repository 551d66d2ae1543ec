/*
 * Builds a record-list screen over the "Favourites" store, whose records hold five columns: name,
 * tempo, beat pattern, volume and sound choice. indexRecord labels each list row, building a label
 * from the other columns when the name is empty. Edit forms get a BeatPatternController for the
 * pattern field, and item changes are routed to it. Start, handled in getLabel, turns the selected
 * or edited fields into PresetSettings, applies them to the metronome and starts playback. New and
 * Replace fill the fields from the metronome's current settings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Display a set of favourites, either playing saved settings directly
 * or editing them. The favourites are kept in the "Favourites" record store.
 */
public final class FavouriteSettingsScreen extends RecordListForm implements ItemChangeListener
{
    /**
     * A single shared schema: the constructor and adjustCounts both build their RecordCodec from
     * it, and its order fixes the column indexes 0 to 4 used throughout.
     */
    private static FormItem[] columns;
    private MenuEntry newButton = new MenuEntry("New", 1, 2);
    private MenuEntry editButton = new MenuEntry("Edit", 1, 2);
    private MenuEntry startButton = Metronome.startCommand;
    private MenuEntry replaceButton = new MenuEntry("Replace", 1, 2);
    private Metronome metronome;
    private BeatPatternController beatController;

    static {
        int count = Metronome.beatSequenceNames.length;
        String[] soundOptions = new String[count + 1];
        System.arraycopy(Metronome.beatSequenceNames, 0, soundOptions, 1, count);
        // Choice 0 is visual-only and choice k+1 is beatSequenceNames[k], which is why getLabel
        // subtracts 1 and fillFromSettings adds 1.
        soundOptions[0] = "None (Visual)";
        ChoicePanel selectedSound = new ChoicePanel("Beat Sound", LicenceManager.mode, soundOptions);
                
        columns = new FormItem[]{
            new EditItem("Settings Name", "", 32, 0),
            new EditItem("Tempo", "", 3, 2),
            new EditItem("Beat Pattern", "", 32, 0),
            new EditItem("Beat Volume", "", 3, 2),
            selectedSound
        };   
    }

    public FavouriteSettingsScreen(Metronome metronome) {
        super(metronome, "Favourite Settings");
        commandMap.remove("View");
        commandMap.remove("Search");
        registerCommand("Start", Metronome.startCommand, null);
        registerCommand("New", newButton, new Object[]{this.okCommand});
        registerCommand("Edit", editButton, new Object[]{this.okCommand, startButton, replaceButton, "Copy", ScreenController.cancelCommand});
        registerCommand("Copy", null, null);
        registerCommand("Paste", null, null);
        this.metronome = metronome;
        this.setSortComparator(new ByteArrayComparator());
        RecordFile rss = new RecordFile(metronome.getHost(), "Favourites");
        RecordCodec schema = new RecordCodec(columns);
        RecordStoreFacade storeFacade = new RecordStoreFacade(rss, schema);
        setRecordStore(storeFacade);
    }

    protected final int indexRecord(int index, ChoiceItem list, RecordStoreFacade rs, Object recordID) {
        StringBuffer nameBuf = new StringBuffer();
        FormItem nameData = rs.readField(recordID, -1);
        String name = RecordCodec.fieldToString(nameData);
        // With no name, the label comes from tempo, pattern, volume and sound. For example 120,
        // "4", 80 and a named sound give "120 bpm - (4 beats) - 80%". A pattern "3+2" is not an
        // integer and gives "(3+2 ) - ". A pattern "0" drops the middle part, and the visual
        // choice shows "Visual" in place of the volume.
        if (name.length() == 0) {
            String bpm = RecordCodec.fieldToString(rs.readField(recordID, 1));
            String nbeats = RecordCodec.fieldToString(rs.readField(recordID, 2));
            String volStr = RecordCodec.fieldToString(rs.readField(recordID, 3));
            String beatSound = RecordCodec.fieldToString(rs.readField(recordID, 4));
            int beatCount = -1;
            try {
                beatCount = Integer.parseInt(nbeats);
            }
            catch (Exception ex) { }

            name = bpm + " bpm - ";

            String body = beatCount == 0 ? "" : 
                    "(" + (beatCount == -1 ? nbeats + ' ' : beatCount + " beats") + ") - ";

            name = name + body;
            name += beatSound.equals("None (Visual)") ? "Visual" : volStr + "%";
        }
        
        // index -1 appends a row (addOption adds it); otherwise the row at index is overwritten.
        if (index==-1) index = list.addOption(name);
        else list.setOption(index, name);
        
        return index;
    }
    
    protected final Form createEditForm(String title, FormItem[] items) {
        
        Form form = new Form(title);
        
        for (int i=0; i<items.length; i++) {
            FormItem item = items[i];
            form.addItem(item);
            // The controller appends its selector while only the items up to Beat Pattern are on
            // the form, so the selector and beat fields land between the pattern and volume items.
            // Each new form replaces beatController.
            if (item.getLabel().equals("Beat Pattern")) beatController = new BeatPatternController(form, (EditItem)item);  
        }
        
        form.setListener(this);
        
        return form;
    }

    protected final String describeFields(FormItem[] items) {

        // ensure volume sensible
        EditItem volumeItem = (EditItem)items[3];
        // A volume that fails to parse or is above 100 is reset to 100; any other value is kept,
        // and the method always returns null.
        try {
            int volume = Integer.parseInt(volumeItem.refresh());
            if (volume > 100) throw new Exception();
        }
        catch (Exception ex) { volumeItem.setText("100"); }

        return null;
    }

    /**
     * Invoked when the client modifies an item's contents
     * @param modifiedItem The item potentially containing changed data
     */
    public final void onItemChanged(FormItem modifiedItem) {
        
        // Only the controller made for the most recent edit form gets changes; before any form
        // exists, changes are dropped.
        if (beatController != null) beatController.onChanged(modifiedItem);
    }

    /**
     * Opens the store on its own and moves each record's sound choice of 2 or more up by one,
     * writing back only the records it changed. The loop acts only at i == 0, so any adjust of 0
     * or less shifts once, and a positive adjust changes nothing; with adjust -2, choice 3 becomes
     * 4. A failing record is skipped, other failures end the pass quietly, and once the store has
     * been created it is closed in finally.
     */
    protected static void adjustCounts(Metronome metronome, int adjust) {
        RecordStoreFacade storeFacade = null;
        try {
            RecordFile rss = new RecordFile(metronome.getHost(), "Favourites");
            RecordCodec schema = new RecordCodec(columns);
            storeFacade = new RecordStoreFacade(rss, schema);
            storeFacade.open();
            Enumeration e = storeFacade.enumerateRecords(null, null);
            while (e.hasMoreElements()) {
                Object recordID = e.nextElement();
                try {
                    FormItem[] items = storeFacade.readRecord(recordID, schema);
                    boolean needsUpdate = false;
                    for (int i=adjust; i<=0; i++) {   
                        if (i==0) {
                            // shift stored sound choices from index 2 upwards by one
                            ChoicePanel soundSelection = (ChoicePanel)items[4]; 
                            int soundIndex = soundSelection.getSelectedIndex();
                            if (soundIndex >= 2) {
                                soundSelection.selectChoice(soundIndex + 1);
                                needsUpdate = true;
                            }
                        }
                    }
                    if (needsUpdate) storeFacade.updateRecord(recordID, items);
                }
                catch (Exception ex) { }
            }
        }
        catch (Exception ex) { }
        finally { if (storeFacade != null) storeFacade.close(); }
    }

    /**
     * Returns true when more than 50 records are stored or the count cannot be read, and false
     * otherwise.
     */
    protected final boolean isRefreshable() {
        boolean result = true;
        try {
            RecordStoreFacade storeFacade = (RecordStoreFacade)super.getRecordStore();
            int count = storeFacade.getRecordCount();
            if (count > 50) result = true;
            else result = false;
        } catch (Exception e) { }
        return result;
    }
    
    /**
     * Titles and names are compared with ==, by reference.
     */
    public final String getLabel(Command c) {
    
        String result = null;
        String command = c.name;
        String cap = c.title;
        
        // From the Edit form, the on-screen fields are applied and saved first; from the list, the
        // selected record is loaded. "Main" is returned only after a start, and null fields leave
        // the result null.
        if (cap == "Start") {
            
            boolean edit = (command == "Edit");
            FormItem[] items;
            if (edit) {
                items = getCurrentFields();
                if (items != null) {
                    applyFields(items);
                    saveFields(items);
                }
            }
            else items = loadSelectedFields();
                
            if (items != null) {
                PresetSettings setting = new PresetSettings(((EditItem)items[0]).refresh(), 
                        ((EditItem)items[1]).refresh(), ((EditItem)items[2]).refresh(), ((EditItem)items[3]).refresh(),
                        ((ChoicePanel)items[4]).getSelectedIndex() - 1);
            
                metronome.applyConfig(setting);
                metronome.startPlaying();

                result = "Main";
            }
        }
        else if (cap == "Replace") {
            // Fills the fields from getCurrentFieldsCopy with the metronome's current tempo,
            // pattern, volume and sound, leaving the name as it was.
            FormItem[] items = getCurrentFieldsCopy();
            if (items != null) fillFromSettings(items);
        }
        else if (cap == "Copy") {
            // The base class performs Copy and its result is dropped; from the Edit form the
            // screen returns "Back".
            super.getLabel(c);
            if (command == "Edit") result = "Back";
        }
        else result = super.getLabel(c);
        
        return result;
    }
    
    private void fillFromSettings(FormItem[] items) {
        
        ((EditItem)items[1]).setText(((int)metronome.readLong(1)) + "");
        ((EditItem)items[2]).setText(metronome.getBeatPatternText());
        ((EditItem)items[3]).setText(metronome.getVolume() + "");
        // Visual mode maps to choice 0; otherwise the stored sound byte at offset 5 is moved up by
        // one to skip that entry.
        int index = metronome.isVisualMode() ? 0 : metronome.readByte(5) + 1;
        ((ChoicePanel)items[4]).selectChoice(index);                        
    }
    
    protected final MenuEntry currentMenu() {
        ChoiceItem list = getList();
        // Edit is offered once the list has a row (getCount is the row count); otherwise New.
        return list != null && list.getCount() > 0 ? editButton : newButton;
    }
    
    protected final void addCommands(Vector v) {
        super.addCommands(v);
        // Start is offered only when at least one record exists.
        if (recordCount() > 0) v.addElement(startButton);
    }
    
    protected final FormItem[] newFields() {
        // A blank record from the schema is filled with the current metronome settings, so New
        // starts from them.
        FormItem[] items = getSchema().readRecord((byte[]) null);
        fillFromSettings(items);
        return items;
    }
}
