/*
 * Checks the activity's drawer and its Bluetooth connect flow against the test board. A successful
 * connection lists exactly the board in the found-devices dialog, an empty discovery and a failed
 * connection each end in a toast, and picking a drawer row swaps the section, sets the title and
 * closes the drawer.
 */
package com.galvanix.servotrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanix.domotics.R;
import com.galvanix.servotrainer.fragment.SequenceFragment;
import com.galvanix.servotrainer.fragment.ServoControlFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import minipro.ServoBoard;

public class MainActivityTest extends AppTestBase {

    @Test
    public void connectsToTheBoardFoundByADiscovery() throws Exception {
        // "Conectado" is the toast that connect posts after the board answers the test command.
        assertEquals("Conectado", connect());

        ListView devices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The discovery found one device, so the dialog shows a single row with the board's name
        // and address.
        assertEquals(1, devices.getCount());
        assertEquals(ServoBoard.NAME, ((TextView) devices.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
        assertEquals(ServoBoard.MAC, ((TextView) devices.getChildAt(0).findViewById(R.id.tv_mac_adress)).getText().toString());
    }

    @Test
    public void discoveryWithoutTheBoardOrWithoutItsAnswerSaysSo() throws Exception {
        // With the board closed and nothing found, the finished broadcast gives the no-devices
        // toast instead of a dialog.
        board.close();
        pickDrawerRow(3);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertEquals("No se encontraron dispositivos", toast());

        // The dialog now appears, but connecting to the closed board fails and the worker thread
        // posts the failure toast.
        board.answerDiscovery(activity);
        idle();
        pickFoundDevice();
        assertEquals("No se pudo conectar", awaitToast());
    }

    @Test
    public void drawerShowsThePickedSectionAndCloses() {
        DrawerLayout drawer = view(R.id.drawer_layout);
        // Servo control is the section shown at start.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ServoControlFragment);

        drawer.openDrawer(GravityCompat.START);
        pickDrawerRow(2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SequenceFragment);
        assertEquals("Secuencias", activity.getTitle().toString());
        // Picking a row also closes the open drawer.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }
}
