package com.galvanix.servotrainer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.galvanix.domotics.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import minipro.ServoBoard;

/** Drives the app as a user would, from its launcher activity. */
public class AppDriver {

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the drawer's row at position (1: servo control, 2: sequences, 3: connect). */
    public static void pickDrawerRow(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.lst_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        idle();
    }

    /** Connects through the drawer's connect row and the found devices dialog; returns the toast. */
    public static String connect(MainActivity activity, ServoBoard board) throws InterruptedException {
        pickDrawerRow(activity, 3);
        board.answerDiscovery(activity);
        idle();
        ListView devices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        idle();
        assertEquals("ST", board.nextCommand());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Skips the board's commands up to the given one; fails when it doesn't come. */
    public static void awaitCommand(ServoBoard board, String command) throws InterruptedException {
        String read;
        do {
            read = board.nextCommand();
        } while (read != null && !read.equals(command));
        assertEquals(command, read);
    }

    public static <T extends View> T view(MainActivity activity, int id) {
        return (T) activity.findViewById(id);
    }
}
