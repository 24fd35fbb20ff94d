import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Test harness: the real GameMidlet in MicroEmulator's Headless mode (system class loader, record
 * stores in memory, the phone of stubs/), keys pressed through the emulator's display as a keypad's.
 * Each test class runs in a JVM of its own, as a new phone.
 */
public final class Phone {

    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    /**
     * Keypad keys by MIDP's key codes: 5, 2, 8, 4 and 6.
     */
    static final int FIRE = 53;
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;

    /**
     * The current launch's screen; start() and relaunch() replace it.
     */
    static GameScreen screen;

    /** Starts the phone with the game on its first screen, the sound question (state 19). */
    static GameScreen start() {
        Headless.main(new String[] {"--device", "phone/device.xml", "--usesystemclassloader", "GameMidlet"});
        Launcher.addMIDletEntry(new MIDletEntry("Game", GameMidlet.class));
        screen = GameMidlet.screen;
        waitFor(19);
        return screen;
    }

    /** Goes as a player would from the sound question to the main menu (state 3), music on. */
    static GameScreen toMainMenu() {
        tap(RIGHT_SOFT);
        waitFor(1);
        tap(FIRE);
        waitFor(16);
        // Fire on the splash comes only after its last picture, images[8], has loaded.
        until(() -> screen.images[8] != null);
        tap(FIRE);
        waitFor(3);
        return screen;
    }

    /** Picks the main menu's item (0 continue, 1 new game, 2 gallery, 3 help, 4 options, 5 scores, 6 exit). */
    static void menu(int index) {
        select(index);
        tap(FIRE);
    }

    static void select(int index) {
        // Waits for the main menu first. Without a saved game, down never reaches continue (0), so
        // select(0) needs a saved game.
        waitFor(3);
        while (GameScreen.selectedIndex != index) {
            tap(DOWN);
        }
    }

    /**
     * Starts a new game from the main menu; fire there goes on through "get ready" into play, and
     * the arrangement runs before the game's first tick, with no enemy on the field.
     */
    static void play(Runnable arrangement) {
        select(1);
        // The arrangement runs right after fire is handled and before the first tick, so no tick
        // sees the unarranged field.
        pressThen(FIRE, () -> {
            clear(GameScreen.enemyXs);
            arrangement.run();
        });
        release(FIRE);
    }

    /** Picks exit in the main menu and waits until the phone is back in its launcher. */
    static void exit() {
        select(6);
        // Pressed without settle or release: this press ends the game, so the wait is on the
        // launcher's list instead.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        // The display access can be null while the launcher comes up, so it is checked before
        // getCurrent().
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher
                && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof List);
    }

    /** After the game's exit, starts it anew from the emulator's launcher on its sound question. */
    static GameScreen relaunch() {
        Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        // Cleared, so the screen read below belongs to the new launch, not the one that was
        // exited.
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
    static void onPhone(Runnable action) {
        pressThen(0, action);
    }

    /**
     * Presses the key (0: none) and runs the action on the phone's event thread right after the
     * game has handled it, before anything that the game queued meanwhile, such as its next tick.
     */
    static void pressThen(int key, Runnable action) {
        // queued holds the event thread until both the key and the action are in its queue, in
        // that order.
        CountDownLatch queued = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = {null};
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // This blocks the event thread, so the key press and the action queue back to back behind
        // it.
        display.callSerially(() -> await(queued));
        if (key != 0) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        }
        display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        queued.countDown();
        // Ten seconds without the action running means the event thread never got to it.
        if (!await(done)) {
            throw new AssertionError("the phone's event thread is stuck");
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static boolean await(CountDownLatch latch) {
        try {
            // Returns false after ten seconds if the count has not reached zero.
            return latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the events queued so far have been handled. */
    static void settle() {
        // An empty action runs only after every event queued before it.
        onPhone(() -> { });
    }

    interface Condition {
        boolean holds();
    }

    interface Value {
        int get();
    }

    static void until(Condition condition) {
        for (int i = 0; !condition.holds(); i++) {
            // About 1000 polls of 10 ms each, some 10 s in all.
            if (i > 1000) {
                throw new AssertionError("waited 10 s in state " + screen.screenState);
            }
            sleep(10);
        }
        // Settles, so the events queued along with the change that met the condition are handled
        // before the test goes on.
        settle();
    }

    static void waitFor(int state) {
        until(() -> screen.screenState == state);
    }

    /** Holds the key down for about that many ticks of the game loop. */
    static void hold(int key, int ticks) {
        press(key);
        // 40 ms per tick, so holding for 5 ticks lasts 200 ms.
        sleep(ticks * 40L);
        release(key);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void clear(int[] slots) {
        // Every slot gets the empty mark that count() and the tests skip.
        Arrays.fill(slots, -1979);
    }

    static int count(int[] slots) {
        int n = 0;
        for (int slot : slots) {
            n += slot != -1979 ? 1 : 0;
        }
        return n;
    }

    /** On the phone: puts an enemy, standing still, where it touches the player. */
    static void enemyOnThePlayer() {
        GameScreen.enemyXs[0] = GameScreen.playerX;
        // Two px below the player and at speed 0, so it touches the player and does not move away.
        GameScreen.enemyYs[0] = GameScreen.playerY + 2;
        GameScreen.enemySpeeds[0] = 0;
    }

    /** On the phone: puts the hit box (of the pickup or the bonus) where the player's is. */
    static void underThePlayer(Rect box) {
        // A 4 by 4 box at the corner of the player's hit box.
        box.setBounds(GameScreen.playerHitBox.x, GameScreen.playerHitBox.y, 4, 4);
    }

    /** Paints the current screen as the phone would, into a 128x116 picture. */
    static Image paint() {
        // Painted on the event thread, so the picture is not taken mid-tick.
        Image image = Image.createImage(128, 116);
        onPhone(() -> screen.paint(image.getGraphics()));
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, leaving 0xRRGGBB for comparison.
        return rgb[0] & 0xFFFFFF;
    }

    /** Counts the phone's vibrations from now on. */
    static int[] vibrations() {
        Device phone = DeviceFactory.getDevice();
        int[] count = {0};
        // Wraps the current device: every call goes on to it, and vibrate calls are also counted.
        // A second call wraps the wrapper.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        count[0]++;
                    }
                    return method.invoke(phone, args);
                }));
        // The count is live; read it after the events have happened.
        return count;
    }

    /** The first record of a record store, or null when the store does not exist. */
    static byte[] record(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        // MIDP returns null when there is no record store at all.
        if (names == null || !Arrays.asList(names).contains(store)) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // Takes the first id the enumeration gives, with no filter or order; the store is
            // closed even if reading fails.
            return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            rs.closeRecordStore();
        }
    }
}
