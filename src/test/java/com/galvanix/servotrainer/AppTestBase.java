package com.galvanix.servotrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.galvanix.domotics.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import minipro.ServoBoard;

/** Starts the app with the Mini Pro stand-in switched on, and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ServoBoard board;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        board = new ServoBoard();
        activity = start();
    }

    @After
    public void switchBoardOff() {
        // Closed after each test, so every test starts with a new board.
        board.close();
    }

    protected static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void idle() {
        // Runs the main looper's pending tasks, such as runnables posted from background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the drawer's row at position (1: servo control, 2: sequences, 3: connect). */
    protected void pickDrawerRow(int position) {
        ListView drawer = view(R.id.lst_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        idle();
    }

    /** Connects through the drawer's connect row and the found devices dialog; returns the toast. */
    protected String connect() throws InterruptedException {
        pickDrawerRow(3);
        board.answerDiscovery(activity);
        idle();
        pickFoundDevice();
        // The first command the board receives after a connect is the connection test.
        assertEquals("ST", board.nextCommand());
        return awaitToast();
    }

    /** Picks the first row of the found devices dialog: the UI thread doesn't wait for the board. */
    protected void pickFoundDevice() {
        ShadowToast.reset();
        ListView devices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        // No toast yet, because the connection runs on its own thread and the click returns before
        // the board replies.
        assertNull(toast());
    }

    /** The toast that another thread posts, within 5 s. */
    protected static String awaitToast() throws InterruptedException {
        // At most 500 tries of 10 ms, which is 5 s. The looper is idled each turn so that toasts
        // posted with runOnUiThread are shown.
        for (int i = 0; i < 500 && toast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return toast();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Skips the board's commands up to the given one; fails when it doesn't come. */
    protected void awaitCommand(String command) throws InterruptedException {
        String read;
        do {
            // A null from nextCommand ends the wait and fails the assertion.
            read = board.nextCommand();
        } while (read != null && !read.equals(command));
        assertEquals(command, read);
    }
}
