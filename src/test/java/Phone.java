import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Test harness: the real GameMidlet in MicroEmulator's Headless mode (system class loader, record
 * stores in memory, the phone of stubs/), keys pressed through the emulator's display as a keypad's.
 * Each test class runs in a JVM of its own, as a new phone.
 */
public final class Phone {

    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;

    static GameScreen screen;

    /** Starts the phone with the game on its first screen, the sound question (state 19). */
    static GameScreen start() {
        Headless.main(new String[] {"--device", "phone/device.xml", "--usesystemclassloader", "GameMidlet"});
        Launcher.addMIDletEntry(new MIDletEntry("Game", GameMidlet.class));
        screen = GameMidlet.screen;
        waitFor(19);
        return screen;
    }

    /** Starts the phone and goes as a player would to the main menu (state 3), music on. */
    static GameScreen toMainMenu() {
        start();
        tap(RIGHT_SOFT);
        tap(FIRE);
        waitFor(16);
        tap(FIRE);
        waitFor(3);
        return screen;
    }

    /** Picks the main menu's item at index (0 continue, 1 new game, 2 gallery, 3 help, 4 options, 5 scores, 6 exit). */
    static void menu(int index) {
        waitFor(3);
        while (GameScreen.selectedIndex != index) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Starts a new game from the main menu and plays from "get ready", with no enemy on the field. */
    static void play() {
        menu(1);
        waitFor(13);
        onPhone(new Runnable() {
            public void run() {
                clear(GameScreen.enemyXs);
            }
        });
        tap(FIRE);
        waitFor(5);
    }

    /** After the game's exit (state 0), starts it anew from the emulator's launcher, as the phone would. */
    static GameScreen relaunch() {
        final Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        GameMidlet.screen = null;
        launcher.commandAction(List.SELECT_COMMAND, Display.getDisplay(launcher).getCurrent());
        screen = GameMidlet.screen;
        waitFor(19);
        return screen;
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        settle();
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        settle();
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    /** Runs the action on the phone's event thread, between two of the game's own events. */
    static void onPhone(final Runnable action) {
        final Object done = new Object();
        final boolean[] ran = {false};
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } finally {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (!ran[0]) {
            throw new AssertionError("the phone's event thread did not run the action");
        }
    }

    /** Waits until the events queued so far have been handled. */
    static void settle() {
        onPhone(new Runnable() {
            public void run() {
            }
        });
    }

    static void waitFor(int state) {
        long end = System.currentTimeMillis() + 10000;
        while (screen.screenState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + screen.screenState + ", expected " + state);
            }
            sleep(10);
        }
        settle();
    }

    /** Lets the game loop run for about that many ticks of 40 ms. */
    static void ticks(int n) {
        sleep(n * 40L + 40);
        settle();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void clear(int[] slots) {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = -1979;
        }
    }

    /** The first record of a record store, or null when the store does not exist. */
    static byte[] record(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (names == null || !java.util.Arrays.asList(names).contains(store)) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            rs.closeRecordStore();
        }
    }
}
