/*
 * Drives the sequence section through its UI after building a three-item sequence in the servo
 * control section. It covers showing, moving, swiping and deleting rows, playing with pause and
 * resume, loop play, the delete-all confirmation, the empty-sequence messages and the save, load
 * and delete of sequence files. Board commands confirm what playback sends, and the activity's
 * sequence list confirms each edit.
 */
package com.galvanix.servotrainer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanix.domotics.R;
import com.galvanix.servotrainer.AppTestBase;
import com.galvanix.servotrainer.domain.SequenceItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SequenceFragmentTest extends AppTestBase {

    /** Connects, then adds servo 0 at 49 and at 50, and servo 1 at 49, each with a delay of 100 ms. */
    @Before
    public void setUp() throws Exception {
        connect();

        // Enables servo 0 and sets its delay to 100 ms, adds it at 49, steps it up to 50 and adds
        // it again, then enables servo 1 and adds it at 49.
        click(R.id.sw_enableServo0);
        ((AppCompatSpinner) view(R.id.sp_delayServo0)).setSelection(5);
        click(R.id.btn_seqServo0);
        click(R.id.btn_upServo0);
        click(R.id.btn_seqServo0);
        click(R.id.sw_enableServo1);
        ((AppCompatSpinner) view(R.id.sp_delayServo1)).setSelection(5);
        click(R.id.btn_seqServo1);
        // Skips the board's queue up to servo 1's start position, so each test reads only the
        // commands it causes.
        awaitCommand("SP 1 49");

        // Switches to the sequence section, which shows the three items.
        pickDrawerRow(2);
    }

    private void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private RecyclerView list() {
        return view(R.id.recycler_view_sequence);
    }

    private String row(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.tv_sequence_item)).getText().toString();
    }

    private Button playButton() {
        return view(R.id.btn_play_sequence);
    }

    /** Waits until the play button is back, as it is when the sequence ends or is paused. */
    private void awaitPlayButton() throws InterruptedException {
        // Polls for up to 500 times 10 ms, idling the main looper so that the play thread's posted
        // end-of-play update can run.
        for (int i = 0; i < 500 && !playButton().getText().toString().equals("Reproducir"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Reproducir", playButton().getText().toString());
    }

    private File savedFile(String name) {
        // Folder name and extension as the app writes them.
        return new File(activity.getFilesDir(), "SavedSequences/" + name);
    }

    @Test
    public void listShowsTheItemsAndDeletesSwipesAndDragsThem() throws Exception {
        // Positions 49 and 50 are shown as 1.13 and 1.16.
        assertEquals(3, list().getChildCount());
        assertEquals("Servo: 0, Posición: 1.13, Retraso: 100", row(0));
        assertEquals("Servo: 0, Posición: 1.16, Retraso: 100", row(1));
        assertEquals("Servo: 1, Posición: 1.13, Retraso: 100", row(2));

        // the program's own touch helper, as the list's swipes and drags reach it
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        // Reads the helper's private callback field so the test can call onMove and onSwiped
        // directly; the helper is the list's first item decoration.
        callback.setAccessible(true);
        ItemTouchHelper.Callback touch = (ItemTouchHelper.Callback) callback.get(list().getItemDecorationAt(0));

        // Moving row 0 onto row 1 swaps them in the activity's list, so the item at 50 comes
        // first.
        touch.onMove(list(), list().findViewHolderForAdapterPosition(0), list().findViewHolderForAdapterPosition(1));
        idle();
        assertEquals(50, activity.getSequenceItems().get(0).getPosition());
        assertEquals("Servo: 0, Posición: 1.16, Retraso: 100", row(0));
        assertEquals("Servo: 0, Posición: 1.13, Retraso: 100", row(1));

        // A left swipe removes the first row (position 50), leaving the servo 0 item at 49 first.
        touch.onSwiped(list().findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        assertEquals(2, activity.getSequenceItems().size());
        assertEquals(49, activity.getSequenceItems().get(0).getPosition());

        // The row's delete button removes the remaining servo 0 item, leaving only servo 1.
        list().getChildAt(0).findViewById(R.id.btn_delete_sequence_item).performClick();
        idle();
        assertEquals(1, activity.getSequenceItems().size());
        assertEquals(1, activity.getSequenceItems().get(0).getServoIndex());
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void playSendsTheItemsInOrderAndPauseStopsIt() throws Exception {
        click(R.id.btn_play_sequence);
        // While playing, the button reads "Pausa" and delete-all is disabled.
        assertEquals("Pausa", playButton().getText().toString());
        assertFalse(view(R.id.btn_delete_all).isEnabled());
        assertEquals("SP 0 49", board.nextCommand());
        idle();
        int green = activity.getResources().getColor(R.color.green200);
        // After idling, the row being played shows the green highlight.
        assertEquals(green, ((CardView) list().getChildAt(0)).getCardBackgroundColor().getDefaultColor());

        // A second press pauses; the play button returns and delete-all is enabled again.
        click(R.id.btn_play_sequence);
        awaitPlayButton();
        assertTrue(view(R.id.btn_delete_all).isEnabled());

        // Playing again resumes at the second item rather than the first, because the index had
        // already moved past item 0.
        click(R.id.btn_play_sequence);
        assertEquals("SP 0 50", board.nextCommand());
        assertEquals("SP 1 49", board.nextCommand());
        awaitPlayButton();
        assertEquals(49, board.position(1));
    }

    @Test
    public void loopStartsOverAtTheEnd() throws Exception {
        // With loop on, item 0 is sent again after the third item; pressing play then stops the
        // loop.
        click(R.id.chk_play_loop);
        click(R.id.btn_play_sequence);
        assertEquals("SP 0 49", board.nextCommand());
        assertEquals("SP 0 50", board.nextCommand());
        assertEquals("SP 1 49", board.nextCommand());
        assertEquals("SP 0 49", board.nextCommand());
        click(R.id.btn_play_sequence);
        awaitPlayButton();
    }

    @Test
    public void deleteAllAsksFirstAndAnEmptySequenceSaysSo() throws Exception {
        click(R.id.btn_delete_all);
        // Cancelling the dialog keeps all three items.
        clickInDialog(R.id.btn_cancel_delete);
        assertEquals(3, activity.getSequenceItems().size());

        click(R.id.btn_delete_all);
        clickInDialog(R.id.btn_confirm_delete);
        assertTrue(activity.getSequenceItems().isEmpty());
        assertEquals(0, list().getAdapter().getItemCount());

        // With no items, delete-all and save both answer with the empty-sequence toast.
        click(R.id.btn_delete_all);
        assertEquals("La secuencia está vacía", toast());
        click(R.id.btn_save_sequence);
        assertEquals("La secuencia está vacía", toast());
    }

    @Test
    public void savedSequenceLoadsBackIntoTheList() throws Exception {
        // Copy kept for comparison after the reload.
        List<SequenceItem> saved = new ArrayList<>(activity.getSequenceItems());
        click(R.id.btn_save_sequence);
        ((AppCompatEditText) ShadowDialog.getLatestDialog().findViewById(R.id.txt_sequence_filename)).setText("rutina");
        clickInDialog(R.id.btn_save_sequence_file);
        assertEquals("Secuencia guardada", toast());
        // The file is the typed name plus the ".serv" extension.
        assertTrue(savedFile("rutina.serv").isFile());

        click(R.id.btn_delete_all);
        clickInDialog(R.id.btn_confirm_delete);
        click(R.id.btn_load_sequence);
        ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lst_found_files);
        assertEquals("rutina.serv", ((TextView) files.getChildAt(0)).getText().toString());
        files.performItemClick(files.getChildAt(0), 0, 0);
        idle();

        // Loading the file replaces the emptied list with the saved items, compared through
        // toString.
        assertEquals(saved.toString(), activity.getSequenceItems().toString());
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void badFileNamesAreRefused() throws Exception {
        click(R.id.btn_save_sequence);
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppCompatEditText name = (AppCompatEditText) dialog.findViewById(R.id.txt_sequence_filename);
        // An empty name and one with a space are both refused, and the dialog stays open.
        for (String bad : new String[]{"", "mi rutina"}) {
            name.setText(bad);
            clickInDialog(R.id.btn_save_sequence_file);
            assertEquals("Escribe un nombre de archivo sin espacios", toast());
            assertTrue(dialog.isShowing());
        }
        // list returns null because the save folder was never created.
        assertNull(savedFile("").list());
    }

    @Test
    public void savedFilesCanBeDeletedAndMissingOrBadFilesSaySo() throws Exception {
        click(R.id.btn_load_sequence);
        // Without the folder, loading reports that no sequences are saved.
        assertEquals("No hay secuencias guardadas", toast());

        savedFile("").mkdirs();
        try (FileOutputStream out = new FileOutputStream(savedFile("rota.serv"))) {
            // Bytes that are not a serialized list, so reading them fails.
            out.write("no es una secuencia".getBytes());
        }
        click(R.id.btn_load_sequence);
        ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lst_found_files);
        files.performItemClick(files.getChildAt(0), 0, 0);
        idle();
        // The failed load shows an error toast and leaves the three items in place.
        assertEquals("Error al cargar la secuencia", toast());
        assertEquals(3, activity.getSequenceItems().size());

        // A long press asks for confirmation, and the positive button deletes the file.
        files.getChildAt(0).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Archivo borrado", toast());
        assertFalse(savedFile("rota.serv").exists());

        click(R.id.btn_load_sequence);
        // With the folder now empty, loading gives the same no-sequences toast.
        assertEquals("No hay secuencias guardadas", toast());
    }
}
