package com.galvanix.servotrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanix.domotics.R;
import com.galvanix.servotrainer.fragment.SequenceFragment;
import com.galvanix.servotrainer.fragment.ServoControlFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import minipro.ServoBoard;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ServoBoard board;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        board = new ServoBoard();
        activity = AppDriver.start();
    }

    @After
    public void tearDown() {
        board.close();
    }

    @Test
    public void connectsToTheBoardFoundByADiscovery() throws Exception {
        AppDriver.pickDrawerRow(activity, 3);
        board.answerDiscovery(activity);
        AppDriver.idle();

        ListView devices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        TextView name = (TextView) devices.getChildAt(0).findViewById(R.id.tv_device_name);
        TextView mac = (TextView) devices.getChildAt(0).findViewById(R.id.tv_mac_adress);
        assertEquals(ServoBoard.NAME, name.getText().toString());
        assertEquals(ServoBoard.MAC, mac.getText().toString());

        assertEquals("Conectado", AppDriver.connect(activity, board));
    }

    @Test
    public void drawerShowsThePickedSectionAndCloses() {
        DrawerLayout drawer = AppDriver.view(activity, R.id.drawer_layout);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ServoControlFragment);

        drawer.openDrawer(GravityCompat.START);
        AppDriver.pickDrawerRow(activity, 2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SequenceFragment);
        assertEquals("Secuencias", activity.getTitle().toString());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }
}
