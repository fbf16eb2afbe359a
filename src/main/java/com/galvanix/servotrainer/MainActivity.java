/*
 * Runs the app's main screen: a navigation drawer switches the content frame between the servo
 * control and sequence fragments, and its connect row starts a Bluetooth discovery. Found devices
 * are collected by a broadcast receiver and offered in a dialog when discovery finishes. Picking
 * one opens an RFCOMM socket on a worker thread and stores its streams in the GlobalState
 * application object. The fragment listener methods send commands through those stored streams.
 * The activity owns the sequence list, plays it on a background thread that posts highlight and
 * end-of-play updates through a UI-thread Handler, and saves or loads it with Java serialization
 * under the app's files directory.
 */
package com.galvanix.servotrainer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galvanix.domotics.R;
import com.galvanix.servotrainer.adapter.DiscoverDeviceAdapter;
import com.galvanix.servotrainer.domain.Device;
import com.galvanix.servotrainer.domain.DrawerItem;
import com.galvanix.servotrainer.domain.SequenceItem;
import com.galvanix.servotrainer.fragment.SequenceFragment;
import com.galvanix.servotrainer.fragment.ServoControlFragment;
import com.galvanix.servotrainer.util.GlobalState;
import com.galvanix.servotrainer.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Launcher activity: the navigation drawer with its sections, the Bluetooth link to the Mini Pro
 * board and the sequence of servo positions.
 */
public class MainActivity extends AppCompatActivity implements ServoControlFragment.FragmentListener,
        SequenceFragment.SequenceFragmentListener,
        AdapterView.OnItemClickListener {

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord in connect; the picked device must
     * offer a service record under it for socket.connect to succeed.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Drawer list positions: row 0 is the header added first in onCreate, so these values must
     * follow the order of the items added there; clicking the header matches none of them and only
     * closes the drawer.
     */
    private static final int SECTION_SERVO_CONTROL = 1;
    private static final int SECTION_SEQUENCES = 2;
    private static final int SECTION_CONNECT = 3;

    private GlobalState globalState;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private SequenceFragment sequenceFragment;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Filled by discoveryReceiver and cleared only when the connect row starts a new discovery;
     * devices are not de-duplicated, so one reported twice is listed twice.
     */
    private List<Device> foundDevices = new ArrayList<>();
    /**
     * Owned by the activity rather than by a fragment, so the sequence survives each replacement
     * of the SequenceFragment; the play thread reads it by index.
     */
    private List<SequenceItem> sequenceItems = new ArrayList<>();
    /**
     * Built during field initialisation on the UI thread, so Runnables posted from the play thread
     * run on the UI thread.
     */
    private Handler handler = new Handler();
    private Thread sequenceThread;
    /**
     * Volatile because the UI thread sets these and the play thread reads them on every pass; a
     * change to loop takes effect at the end of the current item.
     */
    private volatile boolean playing;
    private volatile boolean loop;

    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_FOUND adds the device under the broadcast's EXTRA_NAME and the address;
            // ACTION_DISCOVERY_FINISHED then shows the collected list.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                foundDevices.add(new Device(intent.getStringExtra(BluetoothDevice.EXTRA_NAME), device.getAddress()));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                showFoundDevices();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        globalState = (GlobalState) getApplication();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered for the whole life of the activity and unregistered in onDestroy, so results
        // of a discovery started from the drawer always reach foundDevices.
        registerReceiver(discoveryReceiver, filter);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();

        List<DrawerItem> drawerItems = new ArrayList<>();
        // The header row carries its text in the last argument (title) and the items in the fourth
        // (name), matching the choice made in getView below.
        drawerItems.add(new DrawerItem(Utils.DRAWER_TYPE_HEADER, null, 0, null, 0, getString(R.string.app_name)));
        drawerItems.add(new DrawerItem(Utils.DRAWER_TYPE_ITEM, null, 0, getString(R.string.servo_control), 0, null));
        drawerItems.add(new DrawerItem(Utils.DRAWER_TYPE_ITEM, null, 0, getString(R.string.sequence_control), 0, null));
        drawerItems.add(new DrawerItem(Utils.DRAWER_TYPE_ITEM, null, 0, getString(R.string.connect), 0, null));

        ListView lstDrawer = (ListView) findViewById(R.id.lst_drawer);
        lstDrawer.setAdapter(new ArrayAdapter<DrawerItem>(this, R.layout.drawer_item, drawerItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast needs R.layout.drawer_item to have a TextView as its root, as
                // ArrayAdapter's default view does.
                TextView view = (TextView) super.getView(position, convertView, parent);
                DrawerItem item = getItem(position);
                view.setText(item.getDrawerViewType() == Utils.DRAWER_TYPE_HEADER ? item.getTitle() : item.getName());
                return view;
            }
        });
        lstDrawer.setOnItemClickListener(this);

        showSection(new ServoControlFragment(), getString(R.string.servo_control));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag ends the play loop only after the current item's sleep, because no
        // interrupt is sent here.
        playing = false;
        unregisterReceiver(discoveryReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes taps on the home button to open or close the drawer; other
        // items fall through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == SECTION_SERVO_CONTROL) {
            showSection(new ServoControlFragment(), getString(R.string.servo_control));
        } else if (position == SECTION_SEQUENCES) {
            // A fresh fragment each time; the field keeps the newest one, so the sequence
            // callbacks below update the list being shown.
            sequenceFragment = new SequenceFragment();
            showSection(sequenceFragment, getString(R.string.sequence_control));
        } else if (position == SECTION_CONNECT) {
            // Old results are dropped before the new discovery; the dialog appears later, when the
            // receiver gets ACTION_DISCOVERY_FINISHED.
            foundDevices.clear();
            bluetoothAdapter.startDiscovery();
            showShortToast(getString(R.string.msg_searching_devices));
        }
        closeDrawer();
    }

    private void showSection(Fragment fragment, String title) {
        // Stops a running sequence before its fragment is replaced; the play thread's later UI
        // posts then see the fragment is no longer added and skip.
        if (playing) cancelSequence();

        Bundle arguments = new Bundle();
        // Both sections get their title under the ServoControlFragment key.
        arguments.putString(ServoControlFragment.FRAGMENT_TITLE, title);
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        setTitle(title);
    }

    private void showFoundDevices() {
        // Array snapshot, so the dialog rows and the click index refer to a fixed copy even if a
        // later discovery changes foundDevices.
        final Device[] devices = foundDevices.toArray(new Device[foundDevices.size()]);

        // An empty discovery shows a toast and no dialog.
        if (devices.length == 0) {
            showShortToast(getString(R.string.msg_no_devices_found));
            return;
        }

        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.title_found_devices)
                .setAdapter(new DiscoverDeviceAdapter(this, R.layout.device_layout, devices),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                // connect blocks on socket.connect and on the board's answer, so
                                // it runs on its own thread and the dialog click returns at once.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connect(devices[which]);
                                    }
                                }).start();
                            }
                        })
                .show();
    }

    private void connect(Device device) {
        bluetoothAdapter.cancelDiscovery();
        try {
            BluetoothSocket socket = bluetoothAdapter.getRemoteDevice(device.getMacAddress())
                    .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            // The streams are stored before the test command because createAwaitResponse reads
            // them from globalState, and every later command uses them too.
            globalState.setInputStream(socket.getInputStream());
            globalState.setOutputStream(socket.getOutputStream());

            // Success needs the answer to contain CONN_SUCCESS; an empty answer from
            // createAwaitResponse or an IOException both reach the failure toast below.
            if (createAwaitResponse(Utils.CMD_TEST_CONN).contains(Utils.CONN_SUCCESS)) {
                showShortToast(getString(R.string.msg_connected));
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        showShortToast(getString(R.string.msg_connection_failed));
    }

    private void showShortToast(final String message) {
        // connect calls this from a worker thread, so the toast is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ------------------------------------ ServoControlFragment.FragmentListener ------------------

    @Override
    public String createAwaitResponse(String... message) {
        try {
            // Runs an AwaitResponse task on the current streams and blocks the calling thread in
            // get() until it completes.
            String response = new ServoControlFragment.AwaitResponse(globalState.getInputStream(),
                    globalState.getOutputStream()).execute(message).get();
            if (response != null) return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null result or any exception gives the empty string, so callers can call contains on
        // the answer without a null check.
        return "";
    }

    @Override
    public void sendCommands(String... command) {
        // The first element is written as-is and each later one is followed by Utils.CR: ("A",
        // "1", "2") gives "A1" CR "2" CR. At least one element is needed.
        StringBuilder text = new StringBuilder(command[0]);
        for (int i = 1; i < command.length; i++) {
            text.append(command[i]).append(Utils.CR);
        }
        sendRawText(text.toString());
    }

    @Override
    public void sendRawText(String text) {
        try {
            // getBytes uses the platform's default charset; any write failure, including a null
            // stream before a connection exists, is printed and dropped.
            globalState.getOutputStream().write(text.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendTextWithCR(String text) {
        sendRawText(text + Utils.CR);
    }

    @Override
    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void addSequenceItem(SequenceItem sequenceItem) {
        sequenceItems.add(sequenceItem);
    }

    // ------------------------------------ SequenceFragment.SequenceFragmentListener --------------

    @Override
    public List<SequenceItem> getSequenceItems() {
        return sequenceItems;
    }

    @Override
    public void executeSequence(final int sequenceIndex) {
        // The flag is set and the controls are locked before the thread starts, so the UI shows
        // the playing state immediately.
        playing = true;
        sequenceFragment.disableScrolling(true);
        sequenceFragment.disableSequenceControls(true);

        sequenceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // index is the next item to play. It is advanced before the item's delay, so a
                // pause during that delay resumes at the following item.
                int index = sequenceIndex;
                try {
                    // The size is read again on every pass; the loop ends when playing is cleared
                    // or the index reaches the end.
                    while (playing && index < sequenceItems.size()) {
                        SequenceItem item = sequenceItems.get(index);
                        showPlayingItem(index++);
                        sendCommands(Utils.CMD_MOVE, String.valueOf(item.getServoIndex()),
                                String.valueOf(item.getPosition()));
                        // The item's delay in milliseconds; cancelSequence's interrupt cuts it
                        // short and lands in the catch below.
                        Thread.sleep(item.getDelay());

                        // Wrapping for loop play: with 3 items, after item 2 the index becomes 3
                        // and is reset to 0, so the next pass sends item 0 again.
                        if (loop && index == sequenceItems.size()) index = 0;
                    }
                } catch (InterruptedException e) {
                    // paused
                }
                // Also cleared here so that a sequence that ran to its end leaves the flag false.
                playing = false;
                endSequence(index);
            }
        });
        sequenceThread.start();
    }

    private void showPlayingItem(final int index) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The section may have been replaced while playing; then there is nothing to
                // update.
                if (!sequenceFragment.isAdded()) return;
                // When playback wraps to item 0, the previous highlight is restored first.
                if (index == 0) sequenceFragment.restoreLastItem();
                sequenceFragment.highlightRecyclerItem(index);
                sequenceFragment.scrollRecyclerToIndex(index);
            }
        });
    }

    private void endSequence(final int index) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!sequenceFragment.isAdded()) return;
                // Stores where the next play starts. The index equals the size after the last
                // item, so that case restarts at 0. Example: 3 items paused during item 0's delay
                // leave index 1, and the next play sends item 1.
                sequenceFragment.setSequenceIndex(index < sequenceItems.size() ? index : 0);
                sequenceFragment.restorePlayButton();
                sequenceFragment.restoreLastItem();
                sequenceFragment.disableScrolling(false);
                sequenceFragment.disableSequenceControls(false);
            }
        });
    }

    @Override
    public void cancelSequence() {
        playing = false;
        // The interrupt wakes the sleeping thread; clearing the flag alone would wait out the
        // whole delay.
        sequenceThread.interrupt();
    }

    @Override
    public void playInLoop(boolean loop) {
        this.loop = loop;
    }

    @Override
    public void remove(int position) {
        sequenceItems.remove(position);
        // The list is changed first and then the adapter is told, using the same position.
        sequenceFragment.notifyRemovedWrapper(position);
    }

    @Override
    public void deleteItem(int position) {
        remove(position);
    }

    @Override
    public void deleteAllItems() {
        sequenceItems.clear();
        sequenceFragment.refreshSequenceList();
    }

    @Override
    public void swap(int fromPosition, int toPosition) {
        Collections.swap(sequenceItems, fromPosition, toPosition);
        sequenceFragment.notifyMovedWrapper(fromPosition, toPosition);
    }

    @Override
    public void saveSequence(String filename) {
        File folder = new File(getFilesDir(), Utils.FOLDER_SAVE_NAME);
        // The result is ignored; an existing folder is fine.
        folder.mkdirs();

        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(folder, filename + Utils.SEQUENCE_FILE_EXTENSION)))) {
            // Serializes a copy of the current items as an ArrayList.
            out.writeObject(new ArrayList<>(sequenceItems));
            showShortToast(getString(R.string.msg_sequence_saved));
        } catch (IOException e) {
            e.printStackTrace();
            showShortToast(getString(R.string.msg_save_sequence_err));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SequenceItem> readSequence(String filename) {
        // The name is used as given, extension included.
        File file = new File(new File(getFilesDir(), Utils.FOLDER_SAVE_NAME), filename);

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<SequenceItem>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Read and format failures reach the caller as an unchecked exception that carries the
            // file and the cause.
            throw new IllegalStateException("Can't read " + file, e);
        }
    }
}
