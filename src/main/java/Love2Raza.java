/*
 * Reads a sura's text from a bundled UTF-8 resource, splits it into one line per verse, and shows
 * one verse at a time on a form. Users can step through verses or through fixed-width windows of
 * verses. Every screen is built lazily by its get_ method and shares this object as its
 * CommandListener. commandAction branches first on the screen and then on the command, and updates
 * a set of shared fields: currentSura, verses, currentVerse and the range bounds. showVerse
 * renders those fields, and saveBookmark persists them. Settings and the bookmark are each stored
 * as a single record in their own RecordStore. startApp loads settings before anything else, so
 * the font fields are set before the verse form is first built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * One instance owns every screen and command and handles commands from all of them, so a screen is
 * identified by reference comparison against the cached fields.
 */
public class Love2Raza extends MIDlet implements CommandListener {

    private Form frmVerse;
    private Command cmdBackToIndex;
    private Font verseFont;
    private Command cmdNext;
    private Command cmdPrevious;
    private StringItem verseText;
    private List lstSura;
    private Command cmdRangeOn;
    private Command cmdRangeForward;
    private Command cmdRangeBackward;
    private Form frmRange;
    private TextField fromVerse;
    private TextField toVerse;
    private Command cmdRangeOk;
    private List lstMain;
    private Form frmGotoSura;
    private Command cmdSuraOk;
    private Command cmdGotoOk;
    private TextField txtSuraNo;
    private Command cmdHome;
    private Alert aboutAlert;
    private Command cmdRangeOff;
    private Command cmdRangeCancel;
    private Form frmWait;
    private Ticker ticker;
    private Command cmdBackToVerse;
    private StringItem waitText;
    private Alert frmAlert;
    private Form frmSettings;
    private ChoiceGroup chkFontSize;
    private ChoiceGroup chkFontFace;
    private ChoiceGroup chkOthers;
    private Command cmdSaveState;
    private Command cmdEditRange;

    /**
     * Zero-based index into verses; labels and range text fields show it plus one.
     */
    private int currentVerse;
    /**
     * Sura number as text, for example "2", used both in the resource path "/Quran/2.html" and in
     * the verse label.
     */
    private String currentSura;
    /**
     * One element per line of the sura resource, each expected to hold a verse number, a '.', then
     * the verse text.
     */
    private String[] verses;
    /**
     * Zero-based inclusive lower bound of the active window; rangeTo is its upper bound.
     */
    private int rangeFrom;
    private int rangeTo;
    /**
     * End of the window before any clipping to the sura length, so rangeCursor - rangeFrom keeps
     * the chosen width even when rangeTo is cut short at the last verse.
     */
    private int rangeCursor;
    /**
     * Selects which navigation rules apply in showVerse and cmdNext, and which range commands are
     * on the verse form.
     */
    private boolean rangeActive;
    /**
     * Set to verses.length in loadSura; the range logic uses it as the verse total.
     */
    private int verseCount;
    /**
     * Tells the range form's OK handler whether the range commands are already on the verse form,
     * so they are added only on first activation.
     */
    private boolean editingRange;
    /**
     * Settings fields, written and read in a fixed order by saveSettings and loadSettings.
     */
    private boolean loadBookmarkOnStart;
    private int fontSize;
    private int fontFace;
    private boolean fontBold;
    private boolean showRangeInfo;

    /**
     * Runs on every startApp. loadSettings must come first, because loadBookmark may build the
     * verse form, whose font is taken from the settings fields.
     */
    private void restoreState() {
        loadSettings();
        if (loadBookmarkOnStart) {
            loadBookmark();
        } else {
            Display.getDisplay(this).setCurrent(get_lstMain());
            // get_lstMain always adds the back-to-verse command, but no verse has been shown yet
            // at this point, so the command is taken off here and added again only when leaving
            // the verse form.
            lstMain.removeCommand(cmdBackToVerse);
        }
    }

    /**
     * Reads bookmark record 1 and restores sura, verse and range state, then shows the verse form.
     * With no record, it falls back to the main menu as on first start.
     */
    private void loadBookmark() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("bookmark", true);
        } catch (RecordStoreException ex1) {
            ex1.printStackTrace();
        }
        try {
            // An empty store means no bookmark has been saved yet.
            if (rs.getNumRecords() == 0) {
                //first run
                Display.getDisplay(this).setCurrent(get_lstMain());
                lstMain.removeCommand(cmdBackToVerse);
            } else {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);

                // Skips the leading flag that saveBookmark writes; the remaining fields are read
                // in the same order saveBookmark writes them: sura, verse, rangeActive, rangeFrom,
                // rangeTo, rangeCursor.
                dis.readBoolean();
                currentSura = dis.readUTF();
                currentVerse = dis.readInt();
                rangeActive = dis.readBoolean();
                rangeFrom = dis.readInt();
                rangeTo = dis.readInt();
                rangeCursor = dis.readInt();
                dis.close();

                // loadSura shows the wait screen and then the verse form and refills verses, so it
                // must run before showVerse indexes verses with the restored currentVerse.
                loadSura(currentSura);
                Display.getDisplay(this).setCurrent(get_frmVerseDisplay());
                showVerse();
                // A new verse form carries only Go2Verse. When the saved state had a window
                // active, the same command swap as the range form's OK handler is applied here.
                if (rangeActive) {
                    frmVerse.addCommand(get_RangeForward());
                    frmVerse.addCommand(get_RangeBackward());
                    frmVerse.addCommand(get_EditRange());
                    frmVerse.addCommand(get_RangeOff());
                    frmVerse.removeCommand(cmdRangeOn);
                }
            }
            rs.closeRecordStore();
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the five settings fields from record 1, or from built-in defaults when the store is
     * empty, for example large proportional plain text with range info shown.
     */
    private void loadSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("settings", true);
        } catch (RecordStoreException ex1) {
            ex1.printStackTrace();
        }
        try {
            if (rs.getNumRecords() == 0) {
                //default settings
                fontSize = Font.SIZE_LARGE;
                fontFace = Font.FACE_PROPORTIONAL;
                fontBold = false;
                showRangeInfo = true;
                loadBookmarkOnStart = false;
            } else {
                byte[] data = rs.getRecord(1);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);

                // Field order must stay identical to saveSettings: loadBookmarkOnStart, fontSize,
                // fontFace, fontBold, showRangeInfo.
                loadBookmarkOnStart = dis.readBoolean();
                fontSize = dis.readInt();
                fontFace = dis.readInt();
                fontBold = dis.readBoolean();
                showRangeInfo = dis.readBoolean();
                dis.close();
            }
            rs.closeRecordStore();
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Serializes the five settings fields into one record, in the order loadSettings reads them.
     */
    private void saveSettings() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("settings", true);
        } catch (RecordStoreException ex1) {
            ex1.printStackTrace();
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeBoolean(loadBookmarkOnStart);
            dos.writeInt(fontSize);
            dos.writeInt(fontFace);
            dos.writeBoolean(fontBold);
            dos.writeBoolean(showRangeInfo);
            // Closing the DataOutputStream flushes it, so toByteArray below returns every written
            // field.
            dos.close();

            byte[] data = bos.toByteArray();

            // The first addRecord in a new store yields record ID 1, which every later setRecord
            // and getRecord call relies on.
            if (rs.getNumRecords() == 0) {
                //first run
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();

        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * @param command the Command that ws invoked
     * @param displayable the Displayable where the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
        // Dispatch is by screen first because some commands are shared: cmdSuraOk serves the sura
        // list and settings, cmdHome serves the sura list and Go2Sura, and cmdRangeCancel serves
        // the range form and settings.
        if (displayable == frmVerse) {
            if (command == cmdBackToIndex) {
                Display.getDisplay(this).setCurrent(get_lstMain());

                // Offers a way back to the verse on screen. Adding a command a screen already
                // holds has no effect in MIDP, so repeated trips add it only once.
                lstMain.addCommand(get_BackToVerse());
            } else if (command == cmdNext) {
                // Within a window, Next wraps to its start, for example from 4..6 (zero-based) at
                // 6 it goes back to 4. Without a window, it wraps from the last verse to verse 0.
                if (rangeActive == true) {
                    if (currentVerse < rangeTo) {
                        currentVerse++;
                    } else {
                        currentVerse = rangeFrom;
                    }
                } else {
                    if (currentVerse < (verses.length - 1)) {
                        currentVerse++;
                    } else {
                        currentVerse = 0;
                    }
                }
                showVerse();
            } else if (command == cmdPrevious) {
                // Previous stops at verse 0 and does not wrap.
                if (currentVerse != 0) {
                    currentVerse--;
                    showVerse();
                }
            } else if (command == cmdRangeOn) {
                // editingRange false makes the OK handler add the range commands and set
                // rangeActive.
                Display.getDisplay(this).setCurrent(get_RangeAccept());
                editingRange = false;
            } else if (command == cmdRangeOff) {
                frmVerse.removeCommand(cmdRangeForward);
                frmVerse.removeCommand(cmdRangeBackward);
                frmVerse.removeCommand(cmdRangeOff);
                frmVerse.removeCommand(cmdEditRange);
                frmVerse.addCommand(get_RangeOn());
                rangeActive = false;
            } else if (command == cmdEditRange) {
                // Pre-fills the form with the current window in the one-based numbers the user
                // typed.
                Display.getDisplay(this).setCurrent(get_RangeAccept());
                editingRange = true;
                fromVerse.setString(String.valueOf(rangeFrom + 1));
                toVerse.setString(String.valueOf(rangeTo + 1));
            } else if (command == cmdRangeForward) {
                // x is the window width minus one, so the window moves by exactly its width.
                // Example with 12 verses and window 0..4: it moves to 5..9, then 10..14 is clipped
                // to 10..11 while rangeCursor stays 14. A further step starts past the last verse,
                // so it wraps to 0..4.
                int x = rangeCursor - rangeFrom;
                rangeFrom = rangeFrom + x + 1;
                rangeCursor = rangeCursor + x + 1;
                if (rangeFrom > verseCount - 1) {
                    rangeFrom = 0;
                    rangeCursor = x;
                    rangeTo = rangeCursor;
                } else if (rangeCursor > verseCount - 1) {
                    rangeTo = verseCount - 1;
                } else {
                    rangeTo = rangeCursor;
                }
                currentVerse = rangeFrom;
                showVerse();
            } else if (command == cmdRangeBackward) {
                // Moves back one full width only if the whole earlier window starts at or after
                // verse 0. From 5..9 with width 5 it moves to 0..4; from 0..4 the test gives -5
                // and nothing changes.
                if (rangeFrom - (rangeCursor - rangeFrom) - 1 >= 0) {
                    int x = rangeCursor - rangeFrom;
                    rangeFrom = rangeFrom - x - 1;
                    rangeCursor = rangeCursor - x - 1;
                    rangeTo = rangeCursor;
                    currentVerse = rangeFrom;
                    showVerse();
                }
            } else if (command == cmdSaveState) {
                try {
                    // Passes the verse form itself, which is the only screen saveBookmark writes
                    // for.
                    saveBookmark(displayable);
                } catch (RecordStoreException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                showAlert("Bookmark is Saved  ", frmVerse);
            }
        } else if (displayable == lstSura) {
            if (command == cmdSuraOk) {
                // Each list entry reads "N. Name", so the text before the first '.' is the sura
                // number used in the resource path.
                String sSura = lstSura.getString(lstSura.getSelectedIndex());
                currentSura = sSura.substring(0, sSura.indexOf("."));
                loadSura(currentSura);

                // Window bounds refer to the previous sura's verses, so any active window is
                // switched off and the verse form's commands are reset to Go2Verse.
                if (rangeActive == true) {
                    frmVerse.removeCommand(cmdRangeForward);
                    frmVerse.removeCommand(cmdRangeBackward);
                    frmVerse.removeCommand(cmdRangeOff);
                    frmVerse.removeCommand(cmdEditRange);
                    frmVerse.addCommand(get_RangeOn());
                    rangeActive = false;
                    rangeFrom = 0;
                    rangeTo = 0;
                    rangeCursor = 0;
                }
                currentVerse = 0;
                showVerse();
            } else if (command == cmdHome) {
                getDisplay().setCurrent(get_lstMain());
            }
        } else if (displayable == frmRange) {
            if (command == cmdRangeOk) {
                // From is required, while an empty To defaults to the sura's last verse
                // (verseCount, one-based).
                if (fromVerse.getString().equals("")) {
                    showAlert("Enter Range From", frmRange);
                    return;
                }
                if (toVerse.getString().equals("")) {
                    toVerse.setString(Integer.toString(verseCount));
                }
                int x = Integer.parseInt(fromVerse.getString());
                int y = Integer.parseInt(toVerse.getString());
                // Checks run in this order: from above to, to beyond the sura, then from not
                // positive. Each check shows an alert and leaves the form open.
                if (x > y) {
                    showAlert("Range from cannot be Greater than To Range", frmRange);
                    return;
                }
                if (y > verseCount) {
                    showAlert("Range to is Greater than no of verse in Sura", frmRange);
                    return;
                }
                if (x <= 0) {
                    showAlert("From range cannot less than or equal to zero", frmRange);
                    return;
                }
                // When editing, the range commands are already on the form, so only the bounds
                // change.
                if (editingRange == false) {
                    frmVerse.addCommand(get_RangeForward());
                    frmVerse.addCommand(get_RangeBackward());
                    frmVerse.addCommand(get_EditRange());
                    frmVerse.addCommand(get_RangeOff());
                    frmVerse.removeCommand(cmdRangeOn);
                    rangeActive = true;
                }
                // Converts to zero-based bounds; the cursor starts at the end, which fixes the
                // window width. Entering 3 and 7 gives 2..6, width 5, with display starting at
                // verse index 2.
                rangeFrom = x - 1;
                rangeTo = y - 1;
                rangeCursor = rangeTo;
                Display.getDisplay(this).setCurrent(get_frmVerseDisplay());
                currentVerse = rangeFrom;
                showVerse();
            } else if (command == cmdRangeCancel) {
                getDisplay().setCurrent(get_frmVerseDisplay());
            }
        } else if (displayable == lstMain) {
            if (command == List.SELECT_COMMAND) {

                // The IMPLICIT list reports a selection as SELECT_COMMAND; case numbers follow the
                // item order given in get_lstMain.
                switch (get_lstMain().getSelectedIndex()) {

                    case 0:
                        Display.getDisplay(this).setCurrent(get_frmGotoSura());
                        break;
                    case 1:
                        Display.getDisplay(this).setCurrent(get_lstSura());
                        break;
                    case 2:
                        // Reloads the saved bookmark, replacing the current sura and position.
                        loadBookmark();
                        break;
                    case 3:
                        // get_frmSettings must run before the choice groups are touched, because
                        // it is what creates them. The groups are then synced to the current
                        // fields so the form shows the live settings.
                        Display.getDisplay(this).setCurrent(get_frmSettings());
                        if (fontSize == Font.SIZE_SMALL) {
                            chkFontSize.setSelectedIndex(0, true);
                        } else if (fontSize == Font.SIZE_MEDIUM) {
                            chkFontSize.setSelectedIndex(1, true);
                        } else if (fontSize == Font.SIZE_LARGE) {
                            chkFontSize.setSelectedIndex(2, true);
                        }

                        if (fontFace == Font.FACE_SYSTEM) {
                            chkFontFace.setSelectedIndex(0, true);
                        } else if (fontFace == Font.FACE_MONOSPACE) {
                            chkFontFace.setSelectedIndex(1, true);
                        } else if (fontFace == Font.FACE_PROPORTIONAL) {
                            chkFontFace.setSelectedIndex(2, true);
                        }

                        // chkOthers item order is bold, range info, load bookmark on start,
                        // matching the options array read on save.
                        chkOthers.setSelectedIndex(0, fontBold);
                        chkOthers.setSelectedIndex(1, showRangeInfo);
                        chkOthers.setSelectedIndex(2, loadBookmarkOnStart);
                        break;
                    case 4:
                        // The About alert has no timeout and returns to the main menu when
                        // dismissed.
                        Display.getDisplay(this).setCurrent(get_About(), get_lstMain());
                        break;
                    case 5:
                        exitMIDlet();
                        break;
                }
            } else if (command == cmdBackToVerse) {
                Display.getDisplay(this).setCurrent(get_frmVerseDisplay());
            }
        } else if (displayable == frmSettings) {
            // Maps the selected indexes back to Font constants in the same order the labels are
            // listed, then persists them.
            if (command == cmdSuraOk) {
                boolean[] options = new boolean[3];

                int i = chkFontSize.getSelectedIndex();
                if (i == 0) {
                    fontSize = Font.SIZE_SMALL;
                } else if (i == 1) {
                    fontSize = Font.SIZE_MEDIUM;
                } else if (i == 2) {
                    fontSize = Font.SIZE_LARGE;
                }

                i = chkFontFace.getSelectedIndex();
                if (i == 0) {
                    fontFace = Font.FACE_SYSTEM;
                } else if (i == 1) {
                    fontFace = Font.FACE_MONOSPACE;
                } else if (i == 2) {
                    fontFace = Font.FACE_PROPORTIONAL;
                }

                // getSelectedFlags fills options in item order, so options[0..2] line up with the
                // three chkOthers labels.
                chkOthers.getSelectedFlags(options);
                fontBold = options[0];
                showRangeInfo = options[1];
                loadBookmarkOnStart = options[2];

                saveSettings();
                // Only an existing verse item is restyled. If the form has not been built yet,
                // get_verseFont reads these updated fields when it first builds the item.
                if (frmVerse != null) {
                    Font f;
                    if (fontBold) {
                        f = Font.getFont(fontFace, Font.STYLE_BOLD, fontSize);
                    } else {
                        f = Font.getFont(fontFace, Font.STYLE_PLAIN, fontSize);
                    }
                    verseText.setFont(f);
                }

                Display.getDisplay(this).setCurrent(get_lstMain());
            } else if (command == cmdRangeCancel) {
                Display.getDisplay(this).setCurrent(get_lstMain());
            }
        } else if (displayable == frmGotoSura) {
            if (command == cmdGotoOk) {
                String sura = txtSuraNo.getString();
                // An empty field is rejected before parseInt, and numbers outside 1..114 are
                // rejected before any resource lookup.
                if (sura.equals("")) {
                    showAlert("Enter a Sura Number", get_frmGotoSura());
                    return;
                }
                int suraNo = Integer.parseInt(sura);
                if (!(suraNo >= 1 && suraNo <= 114)) {
                    showAlert("Sura number should be between 1 and 114", get_frmGotoSura());
                    return;
                }

                // loadSura returns false when the resource is missing; readResource has already
                // queued an alert that returns to the main menu. currentSura and the window are
                // then left unchanged.
                if (loadSura(sura)) {
                    currentSura = sura;
                    if (rangeActive == true) {
                        frmVerse.removeCommand(cmdRangeForward);
                        frmVerse.removeCommand(cmdRangeBackward);
                        frmVerse.removeCommand(cmdRangeOff);
                        frmVerse.removeCommand(cmdEditRange);
                        frmVerse.addCommand(get_RangeOn());
                        rangeActive = false;
                        rangeFrom = 0;
                        rangeTo = 0;
                        rangeCursor = 0;
                    }
                    currentVerse = 0;
                    showVerse();
                }

            } else if (command == cmdHome) {
                getDisplay().setCurrent(get_lstMain());
            }
        }
    }

    private boolean loadSura(String suraNo) {
        // The wait form stays on screen while the whole resource is read character by character.
        getDisplay().setCurrent(get_frmWait());
        String html;
        // readResource returns the "" literal on failure, so a reference check is enough
        if ((html = readResource("/Quran/" + suraNo + ".html")) != "") {
            // Splitting on '\n' gives one array element per line, so the verse index equals the
            // line index.
            verses = splitString(html, "\n");
            getDisplay().setCurrent(get_frmVerseDisplay());
            verseCount = verses.length;
            return true;
        } else {
            return false;
        }
    }

    private void showAlert(String text, final Displayable nextDisplay) {
        // A single shared Alert is reused, so its text is that of the latest showAlert call.
        final Alert al = get_frmAlert();
        al.setString(text);
        // after the screen changes already queued: the alert, then nextDisplay
        getDisplay().callSerially(new Runnable() {
            public void run() {
                getDisplay().setCurrent(al, nextDisplay);
            }
        });
    }

    private void showVerse() {
        // Shows the text after the first '.'. For a line "3.Text" it shows "Text"; a line with no
        // '.' gives index 0 and is shown whole.
        String line = verses[currentVerse];
        String verse = line.substring(line.indexOf(".") + 1);
        verseText.setText(verse);
        // With a window and range info on, the label shows from-current-to in one-based numbers.
        // For example sura 2 with bounds 2..6 at index 4 gives "2:(3-5-7)"; otherwise it shows
        // "2:5".
        if (rangeActive == true && showRangeInfo == true) {
            verseText.setLabel(currentSura + ":(" + (rangeFrom + 1) + "-" + (currentVerse + 1) + "-" + (rangeTo + 1) + ")");
        } else {
            verseText.setLabel(currentSura + ":" + (currentVerse + 1));
        }
    }

    /**
     * Returns a display instance.
     * @return the display instance.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        getDisplay().setCurrent(null);
        // notifyDestroyed does not call destroyApp in MIDP, so it is called here to save the
        // bookmark before leaving.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Returns an initialized instance of frmVerseDisplay component.
     * @return the initialized component instance
     */
    public Form get_frmVerseDisplay() {
        // Built once. The Next, Previous, Go2Verse and bookmark commands are added here, and the
        // range handlers later swap commands in and out of this same form.
        if (frmVerse == null) {
            frmVerse = new Form(null, new Item[]{get_txtVerse()});
            frmVerse.addCommand(get_cmdBacktoIndex());
            frmVerse.addCommand(get_cmdNext());
            frmVerse.addCommand(get_Previous());
            frmVerse.addCommand(get_RangeOn());
            frmVerse.addCommand(get_SaveState());
            frmVerse.setCommandListener(this);
        }
        return frmVerse;
    }

    /**
     * Returns an initialized instance of txtVerse component.
     * @return the initialized component instance
     */
    public StringItem get_txtVerse() {
        if (verseText == null) {
            // The label and text are placeholders that showVerse replaces. The font comes from the
            // settings fields, so loadSettings must have run first.
            verseText = new StringItem("Capiton ", "dc");
            verseText.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_VEXPAND);
            verseText.setFont(get_verseFont());
        }
        return verseText;
    }

    /**
     * Returns an initialized instance of cmdBacktoIndex component.
     * @return the initialized component instance
     */
    public Command get_cmdBacktoIndex() {
        if (cmdBackToIndex == null) {
            cmdBackToIndex = new Command("Home ", Command.SCREEN, 1);
        }
        return cmdBackToIndex;
    }

    /**
     * Returns an initialized instance of verseFont component.
     * @return the initialized component instance
     */
    public Font get_verseFont() {
        if (verseFont == null) {
            // The default font is only a starting value, replaced at once by one built from the
            // settings. Fields still at zero would give system face, medium size and plain style,
            // since those MIDP constants are 0.
            verseFont = Font.getDefaultFont();
            if (fontBold) {
                verseFont = Font.getFont(fontFace, Font.STYLE_BOLD, fontSize);
            } else {
                verseFont = Font.getFont(fontFace, Font.STYLE_PLAIN, fontSize);
            }
        }
        return verseFont;
    }

    /**
     * Returns an initialized instance of cmdNext component.
     * @return the initialized component instance
     */
    public Command get_cmdNext() {
        if (cmdNext == null) {
            cmdNext = new Command("Next", Command.BACK, 1);
        }
        return cmdNext;
    }

    /**
     * Returns an initialized instance of Previous component.
     * @return the initialized component instance
     */
    public Command get_Previous() {
        if (cmdPrevious == null) {
            cmdPrevious = new Command("Prev", "Previous", Command.OK, 1);
        }
        return cmdPrevious;
    }

    /**
     * Returns an initialized instance of lstSura component.
     * @return the initialized component instance
     */
    public List get_lstSura() {
        if (lstSura == null) {
            lstSura = new List(null, Choice.IMPLICIT, new String[]{}, new Image[]{});
            lstSura.addCommand(get_cmdSuraOk());
            lstSura.addCommand(get_cmdHome());
            lstSura.setCommandListener(this);
            lstSura.setSelectedFlags(new boolean[]{});
            lstSura.setSelectCommand(get_cmdSuraOk());

            // with the full file present every sura is listed, otherwise only those installed
            boolean fullQuran = false;
            Class cl = this.getClass();

            // If a single full.html resource exists, every sura is listed without probing per-sura
            // files.
            InputStream is = cl.getResourceAsStream("/Quran/full.html");
            if (is != null) {
                fullQuran = true;
            }
            String[] s = {"1. Al-Fatiha", "2. Al-Baqara", "3. Aal-e-Imran", "4. An-Nisa", "5. Al-Maida", "6. Al-Anaam", "7. Al-Araf",
                "8. Al-Anfal", "9. At-Tawba", "10. Yunus", "11. Hud", "12. Yusuf", "13. Ar-Rad", "14. Ibrahim", "15. Al-Hijr", "16. An-Nahl", "17. Al-Isra",
                "18. Al-Kahf", "19. Maryam", "20. Ta-Ha", "21. Al-Anbiya", "22. Al-Hajj", "23. Al-Mumenoon", "24. An-Noor", "25. Al-Furqan", "26. Ash-Shuara",
                "27. An-Naml", "28. Al-Qasas", "29. Al-Ankaboot", "30. Ar-Room", "31. Luqman", "32. As-Sajda", "33. Al-Ahzab", "34. Saba", "35. Fatir", "36. Ya-Seen",
                "37. As-Saaffat", "38. Sad", "39. Az-Zumar", "40. Al-Ghafir", "41. Fussilat", "42. Ash-Shura", "43. Az-Zukhruf", "44. Ad-Dukhan", "45. Al-Jathiya",
                "46. Al-Ahqaf", "47. Muhammad", "48. Al-Fath", "49. Al-Hujraat", "50. Qaf", "51. Adh-Dhariyat", "52. At-Tur", "53. An-Najm", "54. Al-Qamar", "55. Ar-Rahman",
                "56. Al-Waqia", "57. Al-Hadid", "58. Al-Mujadila", "59. Al-Hashr", "60. Al-Mumtahina", "61. As-Saff", "62. Al-Jumua", "63. Al-Munafiqoon", "64. At-Taghabun",
                "65. At-Talaq", "66. At-Tahrim", "67. Al-Mulk", "68. Al-Qalam", "69. Al-Haaqqa", "70. Al-Maarij", "71. Nooh", "72. Al-Jinn", "73. Al-Muzzammil", "74. Al-Muddassir  ",
                "75. Al-Qiyama", "76. Al-Insan", "77. Al-Mursalat", "78. An-Naba", "79. An-Naziat", "80. Abasa", "81. At-Takwir", "82. Al-Infitar", "83. Al-Mutaffifin", "84. Al-Inshiqaq",
                "85. Al-Burooj", "86. At-Tariq", "87. Al-Ala", "88. Al-Ghashiya", "89. Al-Fajr", "90. Al-Balad", "91. Ash-Shams", "92. Al-Lail", "93. Ad-Dhuha", "94. Alam-Nashra",
                "95. At-Tin", "96. Al-Alaq", "97. Al-Qadr", "98. Al-Bayyina", "99. Al-Zilzaal", "100. Al-Adiyat", "101. AL-Qaria", "102. At-Takathur", "103. Al-Asr", "104. Al-Humaza",
                "105. Al-Fil", "106. Quraish", "107. Al-Maun", "108. Al-Kauther", "109. Al-Kafiroon", "110. An-Nasr", "111. Al-Masadd", "112. Al-Ikhlas", "113. Al-Falaq", "114. An-Nas"};

            // Entry i corresponds to resource (i + 1).html. Without the full file, only suras
            // whose resource exists are appended, so list positions need not match sura numbers;
            // selection parses the number from the entry text instead.
            for (int i = 0; i < s.length; i++) {
                if (fullQuran == false) {
                    is = cl.getResourceAsStream("/Quran/" + (i + 1) + ".html");
                }
                if (is != null || fullQuran == true) {
                    lstSura.append(s[i], null);
                }
                is = null;
            }
        }
        return lstSura;
    }

    private void saveBookmark(Displayable current) throws RecordStoreException, IOException {
        //save current verse to record store
        boolean onVerseScreen = false;
        // Only the verse form has a current verse to save, so any other screen leaves the stored
        // bookmark unchanged. This matters when destroyApp passes whatever screen is current.
        if (current == frmVerse) {
            onVerseScreen = true;
        }

        if (onVerseScreen == true) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("bookmark", true);
            } catch (RecordStoreException ex1) {
                ex1.printStackTrace();
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                // The leading flag is always true when written and is skipped by loadBookmark; the
                // remaining order must match that reader.
                dos.writeBoolean(onVerseScreen);
                dos.writeUTF(currentSura);
                dos.writeInt(currentVerse);
                dos.writeBoolean(rangeActive);
                dos.writeInt(rangeFrom);
                dos.writeInt(rangeTo);
                dos.writeInt(rangeCursor);
                dos.close();

                byte[] data = bos.toByteArray();

                // The first save creates record ID 1, and later saves overwrite it.
                if (rs.getNumRecords() == 0) {
                    //first run
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                rs.closeRecordStore();

            } catch (InvalidRecordIDException ex) {
                ex.printStackTrace();
            } catch (RecordStoreNotOpenException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private String readResource(final String file) {
        Class cl = this.getClass();
        InputStream is = null;
        InputStreamReader rdr = null;
        StringBuffer SB = null;
        int chr = 0;
        try {
            is = cl.getResourceAsStream(file);
            // A missing resource queues an alert back to the main menu, then throws so the common
            // catch returns "".
            if (is == null) {
                showAlert("Sura not installed or out of range", get_lstMain());
                throw new Exception("File Does Not Exist");
            }

            // Tries the "UTF8" encoding name and falls back to "UTF-8" if the first is rejected.
            // If both throw, rdr stays null, read below throws, and the catch returns "".
            try {
                rdr = new InputStreamReader(is, "UTF8");
            } catch (Exception ex) {
                try {
                    rdr = new InputStreamReader(is, "UTF-8");
                } catch (Exception ex2) {
                    showAlert("Phone do not support encoding used by this program", get_lstMain());
                }
            }

            SB = new StringBuffer();
            // Reads one char at a time until read returns -1, appending to SB.
            while ((chr = rdr.read()) > -1) {
                SB.append((char) chr);
            }
            if (rdr != null) {
                rdr.close();
            }
        } catch (Exception e) {
            System.out.println(e);
            return "";
        }
        return SB.toString();
    }

    //splits the string, adds the pieces to a vector, then converts it to a String[]
    private static String[] splitString(String orig, String separator) {

        // Keeps empty pieces between adjacent separators but drops a trailing empty piece, for
        // example "a\n\nb\n" gives ["a", "", "b"]. An empty input gives a zero-length array.
        Vector nodes = new Vector();

        // Parse nodes into vector
        int index = orig.indexOf(separator);
        // Each pass cuts off the text before the next separator and continues on the remainder
        // after it.
        while (index >= 0) {
            nodes.addElement(orig.substring(0, index));
            orig = orig.substring(index + separator.length());
            index = orig.indexOf(separator);
        }

        // Get the last node
        if (orig.length() > 0) {
            // Text after the last separator is kept only when non-empty, so a trailing newline
            // adds no empty verse.
            nodes.addElement(orig);
        }

        // Create splitted string array
        String[] result = new String[nodes.size()];

        if (nodes.size() > 0) {
            for (int loop = 0; loop < nodes.size(); loop++) {
                result[loop] = (String) nodes.elementAt(loop);
            }

        }

        return result;
    }

    /**
     * Returns an initialized instance of RangeOn component.
     * @return the initialized component instance
     */
    public Command get_RangeOn() {
        if (cmdRangeOn == null) {
            cmdRangeOn = new Command("Go2Verse", Command.SCREEN, 1);
        }
        return cmdRangeOn;
    }

    /**
     * Returns an initialized instance of RangeForward component.
     * @return the initialized component instance
     */
    public Command get_RangeForward() {
        if (cmdRangeForward == null) {
            cmdRangeForward = new Command("Find >>>     ", Command.SCREEN, 1);
        }
        return cmdRangeForward;
    }

    /**
     * Returns an initialized instance of RangeBackward component.
     * @return the initialized component instance
     */
    public Command get_RangeBackward() {
        if (cmdRangeBackward == null) {
            cmdRangeBackward = new Command("Find <<<      ", Command.SCREEN, 1);
        }
        return cmdRangeBackward;
    }

    /**
     * Returns an initialized instance of RangeAccept component.
     * @return the initialized component instance
     */
    public Form get_RangeAccept() {
        if (frmRange == null) {
            frmRange = new Form(null, new Item[]{get_FromVerse(), get_ToVerse()});
            frmRange.addCommand(get_cmdRangeOk());
            frmRange.addCommand(get_cmdRangeCancel());
            frmRange.setCommandListener(this);
        }
        return frmRange;
    }

    /**
     * Returns an initialized instance of FromVerse component.
     * @return the initialized component instance
     */
    public TextField get_FromVerse() {
        if (fromVerse == null) {
            // NUMERIC with a maximum of 3 characters, so typed verse numbers are at most 999. The
            // same applies to the To field and the sura number field.
            fromVerse = new TextField("From Verse", "", 3, TextField.NUMERIC);
        }
        return fromVerse;
    }

    /**
     * Returns an initialized instance of ToVerse component.
     * @return the initialized component instance
     */
    public TextField get_ToVerse() {
        if (toVerse == null) {
            toVerse = new TextField("To Verse", null, 3, TextField.NUMERIC);
        }
        return toVerse;
    }

    /**
     * Returns an initialized instance of cmdRangeOk component.
     * @return the initialized component instance
     */
    public Command get_cmdRangeOk() {
        if (cmdRangeOk == null) {
            cmdRangeOk = new Command("OK", Command.OK, 1);
        }
        return cmdRangeOk;
    }

    /**
     * Returns an initialized instance of lstMain component.
     * @return the initialized component instance
     */
    public List get_lstMain() {
        if (lstMain == null) {
            // Item order must match the switch cases in commandAction: Go2Sura, Sura List,
            // Bookmark, Settings, About, Exit.
            lstMain = new List(null, Choice.IMPLICIT, new String[]{"Go2Sura       ", "Sura List", "Bookmark   ", "Settings   ", "About", "Exit"}, new Image[]{null, null, null, null, null, null});
            lstMain.addCommand(get_BackToVerse());
            lstMain.setCommandListener(this);
            lstMain.setSelectedFlags(new boolean[]{false, false, false, false, false, false});
        }
        return lstMain;
    }

    /**
     * Returns an initialized instance of frmGotoSura component.
     * @return the initialized component instance
     */
    public Form get_frmGotoSura() {
        if (frmGotoSura == null) {
            frmGotoSura = new Form(null, new Item[]{get_txtSuraNo()});
            frmGotoSura.addCommand(get_cmdGotoOk());
            frmGotoSura.setCommandListener(this);
            frmGotoSura.addCommand(get_cmdHome());
        }
        return frmGotoSura;
    }

    /**
     * Returns an initialized instance of cmdSuraOk component.
     * @return the initialized component instance
     */
    public Command get_cmdSuraOk() {
        if (cmdSuraOk == null) {
            // Shared by the sura list (also its select command) and the settings form;
            // commandAction tells them apart by screen.
            cmdSuraOk = new Command("OK", Command.OK, 1);
        }
        return cmdSuraOk;
    }

    /**
     * Returns an initialized instance of cmdGotoOk component.
     * @return the initialized component instance
     */
    public Command get_cmdGotoOk() {
        if (cmdGotoOk == null) {
            cmdGotoOk = new Command("OK", Command.OK, 1);
        }
        return cmdGotoOk;
    }

    /**
     * Returns an initialized instance of txtSuraNo component.
     * @return the initialized component instance
     */
    public TextField get_txtSuraNo() {
        if (txtSuraNo == null) {
            txtSuraNo = new TextField("Enter Sura No", null, 3, TextField.NUMERIC);
        }
        return txtSuraNo;
    }

    /**
     * Returns an initialized instance of cmdHome component.
     * @return the initialized component instance
     */
    public Command get_cmdHome() {
        if (cmdHome == null) {
            // Shared by the sura list and the Go2Sura form; both handlers return to the main menu.
            cmdHome = new Command("Home", Command.BACK, 1);
        }
        return cmdHome;
    }

    /**
     * Returns an initialized instance of About component.
     * @return the initialized component instance
     */
    public Alert get_About() {
        if (aboutAlert == null) {
            aboutAlert = new Alert("About Jane Roe", "Islamic Mobile Books Library \n\nVisit Our Site: library.example ", null, AlertType.INFO);
            // FOREVER makes the alert modal until the user dismisses it.
            aboutAlert.setTimeout(Alert.FOREVER);
        }
        return aboutAlert;
    }

    /**
     * Returns an initialized instance of RangeOff component.
     * @return the initialized component instance
     */
    public Command get_RangeOff() {
        if (cmdRangeOff == null) {
            cmdRangeOff = new Command("Find Off ", Command.SCREEN, 1);
        }
        return cmdRangeOff;
    }

    /**
     * Returns an initialized instance of EditRange component.
     * @return the initialized component instance
     */
    public Command get_EditRange() {
        if (cmdEditRange == null) {
            cmdEditRange = new Command("Edit Find ", Command.SCREEN, 1);
        }
        return cmdEditRange;
    }

    /**
     * Returns an initialized instance of cmdRangeCancel component.
     * @return the initialized component instance
     */
    public Command get_cmdRangeCancel() {
        if (cmdRangeCancel == null) {
            // Shared as Back on the range form and as Cancel on the settings form.
            cmdRangeCancel = new Command("Back  ", Command.CANCEL, 1);
        }
        return cmdRangeCancel;
    }

    /**
     * Returns an initialized instance of frmWait component.
     * @return the initialized component instance
     */
    public Form get_frmWait() {
        if (frmWait == null) {
            // Shown by loadSura for the duration of a resource read; the ticker gives visible
            // activity while it runs.
            frmWait = new Form("please wait", new Item[]{get_waitText()});
            frmWait.setTicker(get_ticker());
        }
        return frmWait;
    }

    /**
     * Returns an initialized instance of ticker component.
     * @return the initialized component instance
     */
    public Ticker get_ticker() {
        if (ticker == null) {
            ticker = new Ticker("Loading ...");
        }
        return ticker;
    }

    /**
     * Returns an initialized instance of BackToVerse component.
     * @return the initialized component instance
     */
    public Command get_BackToVerse() {
        if (cmdBackToVerse == null) {
            cmdBackToVerse = new Command("Home", Command.BACK, 1);
        }
        return cmdBackToVerse;
    }

    /**
     * Returns an initialized instance of waitText component.
     * @return the initialized component instance
     */
    public StringItem get_waitText() {
        if (waitText == null) {
            waitText = new StringItem("", "Loading  sura..\n");
        }
        return waitText;
    }

    /**
     * Returns an initialized instance of frmAlert component.
     * @return the initialized component instance
     */
    public Alert get_frmAlert() {
        if (frmAlert == null) {
            frmAlert = new Alert(null, "<Enter Text>", null, AlertType.INFO);
            // Two-second timeout for validation and status messages, after which showAlert's
            // chosen screen follows.
            frmAlert.setTimeout(1000 * 2);
        }
        return frmAlert;
    }

    /**
     * Returns an initialized instance of frmSettings component.
     * @return the initialized component instance
     */
    public Form get_frmSettings() {
        if (frmSettings == null) {
            frmSettings = new Form(null, new Item[]{get_chkSettingsFontSize(), get_chkSettingsFontFace(), get_chkSettingsOthers()});
            frmSettings.addCommand(get_cmdSuraOk());
            frmSettings.addCommand(get_cmdRangeCancel());
            frmSettings.setCommandListener(this);
        }
        return frmSettings;
    }

    /**
     * Returns an initialized instance of chkSettingsFontSize component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_chkSettingsFontSize() {
        if (chkFontSize == null) {
            // The initial selection is overwritten from fontSize each time the main menu opens
            // settings.
            chkFontSize = new ChoiceGroup("Font size", Choice.EXCLUSIVE, new String[]{"Small", "Medium", "Large"}, new Image[]{null, null, null});
            chkFontSize.setSelectedFlags(new boolean[]{false, true, false});
        }
        return chkFontSize;
    }

    /**
     * Returns an initialized instance of chkSettingsFontFace component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_chkSettingsFontFace() {
        if (chkFontFace == null) {
            chkFontFace = new ChoiceGroup("Font Face", Choice.EXCLUSIVE, new String[]{"System", "Monospace", "Proportional"}, new Image[]{null, null, null});
            chkFontFace.setSelectedFlags(new boolean[]{false, false, false});
        }
        return chkFontFace;
    }

    /**
     * Returns an initialized instance of chkSettingsOthers component.
     * @return the initialized component instance
     */
    public ChoiceGroup get_chkSettingsOthers() {
        if (chkOthers == null) {
            // MULTIPLE allows any combination; item order is fixed by the settings save and load
            // code.
            chkOthers = new ChoiceGroup("Other Settings", Choice.MULTIPLE, new String[]{"Font Bold", "Display range info", "On Start, Load BookMark   "}, new Image[]{null, null, null});
            chkOthers.setSelectedFlags(new boolean[]{false, false, false});
        }
        return chkOthers;
    }

    /**
     * Returns an initialized instance of SaveState component.
     * @return the initialized component instance
     */
    public Command get_SaveState() {
        if (cmdSaveState == null) {
            cmdSaveState = new Command("BookMark+ ", Command.SCREEN, 1);
        }
        return cmdSaveState;
    }

    /**
     * Called by the system to indicate to a suite that it is being started anew
     * (as if for the very first time). State information for the MIDlet is held by
     * the system and is available through a call to getAppProperty. The MIDlet
     * must re-acquire resources (such as threads) that it needs.
     * At any time while the MIDlet is in the Active state, it can call the MIDlet
     * method notifyDestroyed to enter the Destroyed state.
     */
    public void startApp() {
        // MIDP calls startApp again on resume from pause, so settings and the start screen are
        // restored each time.
        restoreState();
    }

    /**
     * Called by the system to indicate to a running MIDlet it is to enter the
     * Paused state (if, for example, a PDA user has accessed one of the device's
     * phone features). During the transition, a MIDlet might free shared resources
     * and perform other actions to prepare for becoming inactive.
     * During this method, the MIDlet can still request services from the native
     * system, and query the value of system properties.
     * At any time while the MIDlet is in the Active state, it can call the MIDlet
     * method notifyDestroyed to enter the Destroyed state.
     */
    public void pauseApp() {
    }

    /**
     * Called by the system as part of the transition to the Destroyed state,
     * allowing the MIDlet to clean up.
     * @param unconditional true, if unconditional is true, the MIDlet must cleanup
     * and release all resources. If unconditional is false the MIDlet may throw
     * a MIDletStateChangeException to indicate it does not want to be destroyed at this time.
     */
    public void destroyApp(boolean unconditional) {
        try {
            // Saves only if the verse form is the current screen; see saveBookmark.
            saveBookmark(getDisplay().getCurrent());
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }
}
