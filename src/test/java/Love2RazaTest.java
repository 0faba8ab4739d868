/*
 * Checks the Love2Raza MIDlet end to end by starting it inside a headless MicroEmulator and
 * driving it through its own commandAction, the way the emulator would on a key press. All tests
 * share one static app instance. Before each test, the app is relaunched if the Exit test ended
 * it, any lingering alert is waited out, and the "bookmark" and "settings" record stores are
 * deleted before startApp runs. Every UI step goes through onEventThread, so the screen has
 * settled before the test reads the current displayable, the alert text or the verse label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

/** Each job through Love2Raza's own commandAction, on MicroEmulator's MIDP in-process. */
public class Love2RazaTest {

    /**
     * Reassigned whenever the MIDlet is relaunched, so helpers read it fresh instead of keeping
     * their own copy.
     */
    private static Love2Raza app;

    @BeforeClass
    public static void startEmulator() {
        // The arguments keep record stores in memory and name the MIDlet class to launch.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "Love2Raza"});
        app = (Love2Raza) MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void startOnMainList() throws Exception {
        // JUnit gives no fixed test order, so any test may run after the one that selects Exit.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof Love2Raza)) {
            // the Exit test ended the MIDlet: launch it again
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
            app = (Love2Raza) MIDletBridge.getCurrentMIDlet();
        }
        // let a timed alert of the test before go, then start without bookmark or settings
        waitFor(null);
        onEventThread(() -> {
            // A store that does not exist yet throws RecordStoreException, which is ignored.
            // Deleting must come before startApp, because startApp reopens a saved bookmark.
            for (String store : new String[]{"bookmark", "settings"}) {
                try {
                    RecordStore.deleteRecordStore(store);
                } catch (RecordStoreException notThere) {
                }
            }
            app.startApp();
        });
    }

    @Test
    public void startShowsTheMainList() throws Exception {
        assertSame(app.get_lstMain(), current());
        assertEquals("Sura List", app.get_lstMain().getString(1));
    }

    @Test
    public void go2SuraOpensTheSuraOrAlerts() throws Exception {
        // Each go2Sura starts again from main-list item 0. The numbers tried are an empty entry,
        // one above 114, and a valid sura.
        go2Sura("");
        assertAlert("Enter a Sura Number");
        go2Sura("115");
        assertAlert("Sura number should be between 1 and 114");
        go2Sura("113");
        assertVerse("113:1", "Say, \"I seek refuge in the Lord of daybreak");
        assertSame(app.get_frmVerseDisplay(), current());
    }

    @Test
    public void go2SuraNotInstalledAlertsThenShowsTheMainList() throws Exception {
        go2Sura("113");
        go2Sura("115");
        // Sura 2 is within 1 to 114 but is not among the four installed suras listed in the Sura
        // List test.
        go2Sura("2");
        assertAlert("Sura not installed or out of range");
        waitFor(app.get_lstMain());

        // neither number took the place of the sura being read
        onEventThread(() -> app.commandAction(app.get_BackToVerse(), app.get_lstMain()));
        // Getting 113:2 here proves that 113:1 was still the verse being read.
        verse(app.get_cmdNext());
        assertVerse("113:2", "From the evil of that which He created");
    }

    @Test
    public void suraListListsTheInstalledSurasAndOpensOne() throws Exception {
        selectMain(1);
        List suras = app.get_lstSura();
        assertSame(suras, current());
        // Index 2 of this list is sura 113, which openFromSuraList opens below.
        assertEquals(4, suras.size());
        assertEquals("1. Al-Fatiha|112. Al-Ikhlas|113. Al-Falaq|114. An-Nas",
                suras.getString(0) + "|" + suras.getString(1) + "|" + suras.getString(2) + "|" + suras.getString(3));
        openFromSuraList(2);
        assertVerse("113:1", "Say, \"I seek refuge in the Lord of daybreak");
        assertSame(app.get_frmVerseDisplay(), current());
    }

    @Test
    public void nextWrapsPrevStopsAtTheFirstAndHomeReturns() throws Exception {
        go2Sura("112");
        // Previous at the first verse leaves it at 112:1.
        verse(app.get_Previous());
        assertVerse("112:1", "Say, \"He is Allah, [who is] One");
        verse(app.get_cmdNext());
        verse(app.get_cmdNext());
        verse(app.get_cmdNext());
        assertVerse("112:4", "Nor is there to Him any equivalent");
        verse(app.get_Previous());
        assertEquals("112:3", app.get_txtVerse().getLabel());
        // Sura 112 has four verses, so Next from 112:3 reaches 112:4 and the following Next wraps
        // to 112:1.
        verse(app.get_cmdNext());
        verse(app.get_cmdNext());
        assertEquals("112:1", app.get_txtVerse().getLabel());
        verse(app.get_cmdBacktoIndex());
        assertSame(app.get_lstMain(), current());
    }

    @Test
    public void go2VerseShowsTheRangeAndRefusesBadOnes() throws Exception {
        go2Sura("1");
        // Later attempts pass null and answer the form that is already open, without reopening it.
        range(app.get_RangeOn(), "5", "3");
        assertAlert("Range from cannot be Greater than To Range");
        range(null, "1", "8");
        assertAlert("Range to is Greater than no of verse in Sura");
        range(null, "0", "3");
        assertAlert("From range cannot less than or equal to zero");
        range(null, "2", "4");
        // The label reads sura:(from-current-to).
        assertVerse("1:(2-2-4)", "[All] praise is [due] to Allah, Lord of the worlds");
        verse(app.get_cmdNext());
        // Two Nexts move the current verse from 2 to 4, and a third wraps back to the range start.
        verse(app.get_cmdNext());
        assertEquals("1:(2-4-4)", app.get_txtVerse().getLabel());
        verse(app.get_cmdNext());
        assertEquals("1:(2-2-4)", app.get_txtVerse().getLabel());

        verse(app.get_RangeOff());
        // An empty "to" runs to the last verse of the sura, 7 here, since "8" was refused above.
        range(app.get_RangeOn(), "6", "");
        assertEquals("1:(6-6-7)", app.get_txtVerse().getLabel());
    }

    @Test
    public void findMovesTheWindowWrapsAndIsEditedAndEnded() throws Exception {
        go2Sura("1");
        range(app.get_RangeOn(), "1", "3");
        // The three-verse window moves forward by its own size: 1-3, then 4-6, then 7-7 cut at the
        // sura end, then wrapping back to 1-3.
        verse(app.get_RangeForward());
        assertVerse("1:(4-4-6)", "Sovereign of the Day of Recompense");
        verse(app.get_RangeForward());
        assertEquals("1:(7-7-7)", app.get_txtVerse().getLabel());
        verse(app.get_RangeForward());
        assertEquals("1:(1-1-3)", app.get_txtVerse().getLabel());

        // Edit refills the form with the current window, 1 and 3.
        verse(app.get_EditRange());
        assertEquals("1", app.get_FromVerse().getString());
        assertEquals("3", app.get_ToVerse().getString());
        range(null, "2", "5");
        assertEquals("1:(2-2-5)", app.get_txtVerse().getLabel());

        verse(app.get_RangeOff());
        // With the range off, Next continues from the range's current verse 2 and gives the plain
        // label 1:3.
        verse(app.get_cmdNext());
        assertEquals("1:3", app.get_txtVerse().getLabel());
    }

    @Test
    public void findBackKeepsTheFirstWindowAndMovesALaterOneBack() throws Exception {
        go2Sura("1");
        range(app.get_RangeOn(), "2", "4");
        // Back on the first window changes nothing. Sura 113's window 3-4 moves back by two verses
        // to 1-2.
        verse(app.get_RangeBackward());
        assertEquals("1:(2-2-4)", app.get_txtVerse().getLabel());

        go2Sura("113");
        range(app.get_RangeOn(), "3", "4");
        verse(app.get_RangeBackward());
        assertVerse("113:(1-1-2)", "Say, \"I seek refuge in the Lord of daybreak");
    }

    @Test
    public void bookmarkFromTheMenuReopensSuraVerseAndRange() throws Exception {
        go2Sura("1");
        range(app.get_RangeOn(), "2", "4");
        verse(app.get_cmdNext());
        assertSame(app.get_frmVerseDisplay(), current());

        // BookMark+ the way a user picks it: through MicroEmulator's own Menu list
        onEventThread(() -> CommandManager.getInstance().commandAction(CommandManager.CMD_MENU));
        List menu = (List) current();
        int entry = 0;
        while (!menu.getString(entry).startsWith("BookMark+")) {
            entry++;
        }
        // entry is changed in the loop, so the lambda needs this final copy.
        final int bookmarkEntry = entry;
        onEventThread(() -> {
            menu.setSelectedIndex(bookmarkEntry, true);
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, menu);
        });
        assertAlert("Bookmark is Saved");

        go2Sura("114");
        verse(app.get_cmdBacktoIndex());
        // Main item 2 opens the bookmark, with sura, current verse and range as they were when
        // saved, not the sura 114 opened afterwards.
        selectMain(2);
        assertVerse("1:(2-3-4)", "The Entirely Merciful, the Especially Merciful");
        assertSame(app.get_frmVerseDisplay(), current());
    }

    @Test
    public void settingsAreSavedShownAgainAndLoadTheBookmarkOnStart() throws Exception {
        go2Sura("113");
        verse(app.get_cmdNext());
        // Saves 113:2 as the bookmark that startApp loads further down.
        verse(app.get_SaveState());

        selectMain(3);
        assertSame(app.get_frmSettings(), current());
        onEventThread(() -> {
            app.get_chkSettingsFontSize().setSelectedIndex(0, true);
            app.get_chkSettingsFontFace().setSelectedIndex(1, true);
            app.get_chkSettingsOthers().setSelectedFlags(new boolean[]{true, false, true});
            // The same cmdSuraOk command object confirms the settings form.
            app.commandAction(app.get_cmdSuraOk(), app.get_frmSettings());
        });
        assertSame(app.get_lstMain(), current());

        // choices left with Back are not saved
        selectMain(3);
        onEventThread(() -> {
            app.get_chkSettingsFontSize().setSelectedIndex(2, true);
            app.get_chkSettingsFontFace().setSelectedIndex(2, true);
            app.get_chkSettingsOthers().setSelectedFlags(new boolean[]{false, true, false});
            // cmdRangeCancel serves as Back here, so these choices must be dropped.
            app.commandAction(app.get_cmdRangeCancel(), app.get_frmSettings());
        });

        onEventThread(() -> app.startApp());
        assertVerse("113:2", "From the evil of that which He created");
        assertSame(app.get_frmVerseDisplay(), current());

        verse(app.get_cmdBacktoIndex());
        selectMain(3);
        boolean[] others = new boolean[3];
        app.get_chkSettingsOthers().getSelectedFlags(others);
        // The expected values are the first choices: index 0, index 1, and flags true/false/true.
        assertEquals("Small Monospace true false true", app.get_chkSettingsFontSize().getString(app.get_chkSettingsFontSize().getSelectedIndex())
                + " " + app.get_chkSettingsFontFace().getString(app.get_chkSettingsFontFace().getSelectedIndex())
                + " " + others[0] + " " + others[1] + " " + others[2]);
    }

    @Test
    public void aboutShowsItsAlertAndExitDestroysTheMidlet() throws Exception {
        // Main items 4 and 5 are About and Exit.
        selectMain(4);
        assertSame(app.get_About(), current());
        assertTrue(app.get_About().getString().startsWith("Islamic Mobile Books Library"));
        selectMain(5);
        // After Exit the current MIDlet is no longer this instance, and @Before launches a new
        // one.
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    private static Displayable current() {
        return app.getDisplay().getCurrent();
    }

    /** Runs the app's calls on MicroEmulator's event thread, then lets the screen changes they queued land. */
    private static void onEventThread(Runnable calls) throws Exception {
        // The lambda cannot assign a local variable, so a failure on the event thread is kept in
        // this one-element array.
        final Throwable[] thrown = new Throwable[1];
        Display display = app.getDisplay();
        // The calls run first, followed by two empty rounds. Each round is awaited for up to 5 s,
        // so work queued by the calls gets its turn before the test reads the screen.
        for (Runnable r : new Runnable[]{calls, () -> {}, () -> {}}) {
            CountDownLatch done = new CountDownLatch(1);
            display.callSerially(() -> {
                try {
                    r.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                } finally {
                    done.countDown();
                }
            });
            assertTrue("event thread stuck", done.await(5, TimeUnit.SECONDS));
            // Once the MIDlet has exited, the remaining rounds are skipped.
            if (MIDletBridge.getCurrentMIDlet() != app) {
                break; // the MIDlet exited: its display takes no more calls
            }
        }
        if (thrown[0] != null) {
            // Rethrown here so that an exception on the event thread fails the test.
            throw new AssertionError(thrown[0]);
        }
    }

    /** Waits for that screen to be current, or for no alert to be current where it is null. */
    private static void waitFor(Displayable screen) throws InterruptedException {
        // Gives up after 100 polls of 50 ms. In the null case the test then goes on without
        // asserting.
        for (int i = 0; i < 100 && (screen == null ? current() instanceof Alert : current() != screen); i++) {
            Thread.sleep(50);
        }
        if (screen != null) {
            assertSame(screen, current());
        }
    }

    private static void assertAlert(String text) {
        assertTrue("no alert: " + current(), current() instanceof Alert);
        // The comparison ignores leading and trailing whitespace in the alert text.
        assertEquals(text, ((Alert) current()).getString().trim());
    }

    private static void assertVerse(String label, String text) {
        assertEquals(label, app.get_txtVerse().getLabel());
        assertEquals(text, app.get_txtVerse().getText());
    }

    /**
     * Main-list items by index: 0 go to sura, 1 sura list, 2 bookmark, 3 settings, 4 about, 5
     * exit.
     */
    private static void selectMain(int index) throws Exception {
        onEventThread(() -> {
            app.get_lstMain().setSelectedIndex(index, true);
            app.commandAction(List.SELECT_COMMAND, app.get_lstMain());
        });
    }

    private static void go2Sura(String number) throws Exception {
        selectMain(0);
        onEventThread(() -> {
            app.get_txtSuraNo().setString(number);
            // The number is typed into the field before OK is sent to the go-to form.
            app.commandAction(app.get_cmdGotoOk(), app.get_frmGotoSura());
        });
    }

    private static void openFromSuraList(int index) throws Exception {
        onEventThread(() -> {
            app.get_lstSura().setSelectedIndex(index, true);
            app.commandAction(app.get_cmdSuraOk(), app.get_lstSura());
        });
    }

    /** Opens the range form with that verse command (null: it is open already) and answers it. */
    private static void range(Command opening, String from, String to) throws Exception {
        if (opening != null) {
            verse(opening);
        }
        onEventThread(() -> {
            app.get_FromVerse().setString(from);
            app.get_ToVerse().setString(to);
            // Both fields are set before OK, so an empty string stands for an empty entry.
            app.commandAction(app.get_cmdRangeOk(), app.get_RangeAccept());
        });
    }

    private static void verse(Command command) throws Exception {
        // Every verse command is sent with the verse display as its source, which is the screen
        // these commands belong to.
        onEventThread(() -> app.commandAction(command, app.get_frmVerseDisplay()));
    }
}
