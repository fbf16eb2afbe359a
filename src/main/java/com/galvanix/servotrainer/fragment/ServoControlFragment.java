/*
 * Controls eight servos, indexed 0 to 7, from one screen. Each servo has a name field, an enable
 * switch, a seek bar, step buttons, a delay spinner and limit buttons, and the fragment itself is
 * the listener for all of them, so every callback branches on view id and passes the index to
 * per-servo helpers. A bar's progress becomes an absolute position: the stored minimum plus
 * progress times Utils.STEP. Moves go out through the host's FragmentListener, either at once or,
 * when the servo's delay is not "0", one unit at a time on a MoveServoAsync thread. Per-servo
 * limits and names live in the activity's private SharedPreferences. Setting or reading limits
 * waits for the device's reply before they are stored and the bar is rescaled.
 */
package com.galvanix.servotrainer.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.galvanix.domotics.R;
import com.galvanix.servotrainer.domain.SequenceItem;
import com.galvanix.servotrainer.util.GlobalState;
import com.galvanix.servotrainer.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * The fragment implements five listener interfaces, so one instance receives the events of all
 * eight servos' widgets. Each callback tells the servos apart only by comparing view ids against
 * the R.id constants.
 */
public class ServoControlFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        View.OnKeyListener,
        View.OnLongClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Argument key for the section title. onCreateView compares the stored string with the
     * servo_control and sequence_control resources to decide which of the two layouts is visible.
     */
    public static final String FRAGMENT_TITLE = "NombreDeSeccion";

    /**
     * Also read by the static AwaitResponse class. That is possible because this is a static
     * constant and not an instance field.
     */
    private static final String TAG = "ServoControlFragment: ";

    /**
     * Assigned in onAttach. Every device command, every awaited reply and every sequence addition
     * in this fragment goes through this reference.
     */
    private FragmentListener fragmentListener;
    /**
     * The application object cast to GlobalState in onCreateView. It supplies the input and output
     * streams copied into the fields below.
     */
    private GlobalState globalState;
    /**
     * Opened in initPrefs on the same activity preferences as prefs. Writes use apply, so reads
     * through prefs see the new value at once, even before the disk write finishes.
     */
    private SharedPreferences.Editor editor;
    /**
     * Read by getMin, getMax, getPosition and initServoNames. It must be set by initPrefs before
     * any of those run, otherwise they throw on a null reference.
     */
    private SharedPreferences prefs;
    /**
     * Cancelled in onDestroy when it is non-null. cancel(false) does not interrupt a running
     * doInBackground, so an ongoing sleep and read still complete.
     */
    private AwaitResponse awaitResponse;
    /**
     * Registered in onCreateView and unregistered in onDestroy. onCreateView unregisters any
     * earlier instance first, so at most one receiver from this fragment is registered at a time.
     */
    private ServoAsyncMoveBroadcast servoAsyncMoveBroadcast;
    /**
     * Holds only the most recently started mover. A new drag release on any bar replaces the
     * reference, and onDestroy interrupts whichever instance is held at that moment.
     */
    private MoveServoAsync moveServoAsync;
    /**
     * Copied from GlobalState in onCreateView, together with inputStream below.
     */
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Captured in onAttach so that onDestroy unregisters the receiver on the same Activity object
     * that registered it through getActivity().
     */
    private Activity activity;
    /**
     * Bound to the looper of the thread that constructs the fragment. MoveServoAsync posts its
     * label updates through this handler rather than touching views from its worker thread.
     */
    private Handler progressBarHandler = new Handler();

    /**
     * Read from the arguments in onCreateView. It is compared by exact string equality with two
     * string resources.
     */
    private String fragmentTitle;

    /**
     * End points of delayed moves, one per servo, as absolute positions. Each is written in
     * onStopTrackingTouch just before a MoveServoAsync is started toward it.
     */
    private int targetPos0, targetPos1, targetPos2, targetPos3, targetPos4, targetPos5, targetPos6, targetPos7;
    /**
     * Start points of delayed moves. Each is captured in onStartTrackingTouch, before the drag
     * changes the bar, and only when that servo's delay is not "0".
     */
    private int currentPos0, currentPos1, currentPos2, currentPos3, currentPos4, currentPos5, currentPos6, currentPos7;

    /**
     * Only the visibility of these two containers is switched, based on fragmentTitle. The
     * per-servo widgets are looked up from the same inflated view in either case.
     */
    private LinearLayout layoutSequence;
    private LinearLayout layoutServoControl;

    /**
     * Widget set for servo 0. The seven groups that follow repeat the same set for servos 1 to 7,
     * and every per-index helper picks from these fields with an index comparison.
     */
    private AppCompatEditText txtServo0;
    private SwitchCompat swEnableServo0;
    private ImageButton btnSeqServo0;
    private AppCompatTextView tvPosServo0;
    private ImageButton btnDownServo0;
    private ImageButton btnUpServo0;
    private SeekBar sbarServo0;
    private AppCompatSpinner spDelayServo0;
    private ImageButton btnSaveMinServo0;
    private ImageButton btnSaveMaxServo0;
    private ImageButton btnResetServo0;
    private ImageButton btnLimitsServo0;

    private AppCompatEditText txtServo1;
    private SwitchCompat swEnableServo1;
    private ImageButton btnSeqServo1;
    private AppCompatTextView tvPosServo1;
    private ImageButton btnDownServo1;
    private ImageButton btnUpServo1;
    private SeekBar sbarServo1;
    private AppCompatSpinner spDelayServo1;
    private ImageButton btnSaveMinServo1;
    private ImageButton btnSaveMaxServo1;
    private ImageButton btnResetServo1;
    private ImageButton btnLimitsServo1;

    private AppCompatEditText txtServo2;
    private SwitchCompat swEnableServo2;
    private ImageButton btnSeqServo2;
    private AppCompatTextView tvPosServo2;
    private ImageButton btnDownServo2;
    private ImageButton btnUpServo2;
    private SeekBar sbarServo2;
    private AppCompatSpinner spDelayServo2;
    private ImageButton btnSaveMinServo2;
    private ImageButton btnSaveMaxServo2;
    private ImageButton btnResetServo2;
    private ImageButton btnLimitsServo2;

    private AppCompatEditText txtServo3;
    private SwitchCompat swEnableServo3;
    private ImageButton btnSeqServo3;
    private AppCompatTextView tvPosServo3;
    private ImageButton btnDownServo3;
    private ImageButton btnUpServo3;
    private SeekBar sbarServo3;
    private AppCompatSpinner spDelayServo3;
    private ImageButton btnSaveMinServo3;
    private ImageButton btnSaveMaxServo3;
    private ImageButton btnResetServo3;
    private ImageButton btnLimitsServo3;

    private AppCompatEditText txtServo4;
    private SwitchCompat swEnableServo4;
    private ImageButton btnSeqServo4;
    private AppCompatTextView tvPosServo4;
    private ImageButton btnDownServo4;
    private ImageButton btnUpServo4;
    private SeekBar sbarServo4;
    private AppCompatSpinner spDelayServo4;
    private ImageButton btnSaveMinServo4;
    private ImageButton btnSaveMaxServo4;
    private ImageButton btnResetServo4;
    private ImageButton btnLimitsServo4;

    private AppCompatEditText txtServo5;
    private SwitchCompat swEnableServo5;
    private ImageButton btnSeqServo5;
    private AppCompatTextView tvPosServo5;
    private ImageButton btnDownServo5;
    private ImageButton btnUpServo5;
    private SeekBar sbarServo5;
    private AppCompatSpinner spDelayServo5;
    private ImageButton btnSaveMinServo5;
    private ImageButton btnSaveMaxServo5;
    private ImageButton btnResetServo5;
    private ImageButton btnLimitsServo5;

    private AppCompatEditText txtServo6;
    private SwitchCompat swEnableServo6;
    private ImageButton btnSeqServo6;
    private AppCompatTextView tvPosServo6;
    private ImageButton btnDownServo6;
    private ImageButton btnUpServo6;
    private SeekBar sbarServo6;
    private AppCompatSpinner spDelayServo6;
    private ImageButton btnSaveMinServo6;
    private ImageButton btnSaveMaxServo6;
    private ImageButton btnResetServo6;
    private ImageButton btnLimitsServo6;

    private AppCompatEditText txtServo7;
    private SwitchCompat swEnableServo7;
    private ImageButton btnSeqServo7;
    private AppCompatTextView tvPosServo7;
    private ImageButton btnDownServo7;
    private ImageButton btnUpServo7;
    private SeekBar sbarServo7;
    private AppCompatSpinner spDelayServo7;
    private ImageButton btnSaveMinServo7;
    private ImageButton btnSaveMaxServo7;
    private ImageButton btnResetServo7;
    private ImageButton btnLimitsServo7;

    /**
     * Resolves the host as the FragmentListener. If the host does not implement it, the method
     * throws a ClassCastException whose message names the offending context, so the error appears
     * at attach time rather than at the first command.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            fragmentListener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListener");
        }
        // The host must also be an Activity; any other Context type fails this cast with a
        // ClassCastException.
        this.activity = (Activity) context;
    }

    /**
     * Builds the screen in a fixed order. Preferences come first, then the widgets, then the bar
     * ranges, then the initial progress, and only after that are the listeners attached.
     * Reordering these steps either dereferences null fields or sends commands during setup.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main_content, container, false);
        // Asks the host to close its drawer whenever this view is created.
        fragmentListener.closeDrawer();

        // Must run before setCustomMax, initServoNames and any getPosition call, because all of
        // them read prefs. On first launch it also seeds the default limits that setCustomMax
        // needs.
        initPrefs();

        // onCreateView can run several times over one fragment's life. Unregistering the earlier
        // receiver here keeps registrations from piling up before a fresh one is made.
        if (servoAsyncMoveBroadcast != null) getActivity().unregisterReceiver(servoAsyncMoveBroadcast);
        servoAsyncMoveBroadcast = new ServoAsyncMoveBroadcast();

        // The filter matches only this exact action string, which is the same string the receiver
        // compares again in onReceive.
        getActivity().registerReceiver(servoAsyncMoveBroadcast, new IntentFilter("ACTION_MOVE_SERVO_ASYNC"));

        // The streams are read again each time the view is created, so later changes to
        // GlobalState's streams are picked up on the next onCreateView.
        this.globalState = (GlobalState) getActivity().getApplication();
        this.inputStream = globalState.getInputStream();
        this.outputStream = globalState.getOutputStream();

        // Binds every widget field. The setCustomMax, setProgress, initServoNames and
        // initListeners calls below all dereference these fields.
        initControls(view);
        setHasOptionsMenu(true);
        // Each bar is sized from its stored limits before its progress is set. That way, the
        // setProgress calls below are clamped against the real range and not against the layout's
        // default maximum.
        setCustomMax(0);
        setCustomMax(1);
        setCustomMax(2);
        setCustomMax(3);
        setCustomMax(4);
        setCustomMax(5);
        setCustomMax(6);
        setCustomMax(7);
        // Loads names before any listener is attached, so setting the text triggers neither the
        // key listener nor the text watcher.
        initServoNames();

        // No seek-bar listener is attached yet, so these calls only place the thumbs and send no
        // position command. A servo's first position is sent later, when its switch is turned on.
        sbarServo0.setProgress(Utils.DEF_POSITION);
        sbarServo1.setProgress(Utils.DEF_POSITION);
        sbarServo2.setProgress(Utils.DEF_POSITION);
        sbarServo3.setProgress(Utils.DEF_POSITION);
        sbarServo4.setProgress(Utils.DEF_POSITION);
        sbarServo5.setProgress(Utils.DEF_POSITION);
        sbarServo6.setProgress(Utils.DEF_POSITION);
        sbarServo7.setProgress(Utils.DEF_POSITION);

        // Attached only after the initial progress and names are set. Calling this earlier would
        // route each setProgress above through onProgressChanged and moveServo, sending eight
        // position commands during setup.
        initListeners();

        // Every servo starts with its controls disabled and grey. Because the switches are not in
        // enablePositionControls, they stay usable, and turning one on is the only way to unlock
        // its servo.
        enablePositionControls(0, false);
        enablePositionControls(1, false);
        enablePositionControls(2, false);
        enablePositionControls(3, false);
        enablePositionControls(4, false);
        enablePositionControls(5, false);
        enablePositionControls(6, false);
        enablePositionControls(7, false);

        //recibir de argument en el String el nombre de la seccion
        fragmentTitle = getArguments().getString(FRAGMENT_TITLE);

        // Matched against the localized resource text, so the caller must pass exactly the
        // resource string. If the title matches neither resource, both layouts keep the visibility
        // set in the layout file.
        if (fragmentTitle.equals(getString(R.string.servo_control))) {
            layoutServoControl.setVisibility(View.VISIBLE);
            layoutSequence.setVisibility(View.GONE);
        }
        // Sequence section: the servo controls are hidden and the sequence container is shown. The
        // servo widgets still exist and keep their listeners.
        if (fragmentTitle.equals(getString(R.string.sequence_control))) {
            layoutServoControl.setVisibility(View.GONE);
            layoutSequence.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Long-pressing any of the seven button kinds shows a short tip for it. The tip depends only
     * on the button kind, so the eight servo blocks differ only in the ids they compare.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();

        // These if statements are independent, not chained. Because view ids are unique, at most
        // one of them matches, but every comparison is evaluated on every long press.
        if (id == R.id.btn_limitsServo0) showShortToast(getString(R.string.tip_btn_limits));
        if (id == R.id.btn_seqServo0) showShortToast(getString(R.string.tip_btn_sequence));
        if (id == R.id.btn_resetServo0) showShortToast(getString(R.string.tip_btn_reset));
        if (id == R.id.btn_saveMaxServo0) showShortToast(getString(R.string.tip_btn_max));
        if (id == R.id.btn_saveMinServo0) showShortToast(getString(R.string.tip_btn_min));
        if (id == R.id.btn_downServo0) showShortToast(getString(R.string.tip_btn_down));
        if (id == R.id.btn_upServo0) showShortToast(getString(R.string.tip_btn_up));

        if (id == R.id.btn_limitsServo1) showShortToast(getString(R.string.tip_btn_limits));
        if (id == R.id.btn_seqServo1) showShortToast(getString(R.string.tip_btn_sequence));
        if (id == R.id.btn_resetServo1) showShortToast(getString(R.string.tip_btn_reset));
        if (id == R.id.btn_saveMaxServo1) showShortToast(getString(R.string.tip_btn_max));
        if (id == R.id.btn_saveMinServo1) showShortToast(getString(R.string.tip_btn_min));
        if (id == R.id.btn_downServo1) showShortToast(getString(R.string.tip_btn_down));
        if (id == R.id.btn_upServo1) showShortToast(getString(R.string.tip_btn_up));

        if (id == R.id.btn_limitsServo2) showShortToast(getString(R.string.tip_btn_limits));
        if (id == R.id.btn_seqServo2) showShortToast(getString(R.string.tip_btn_sequence));
        if (id == R.id.btn_resetServo2) showShortToast(getString(R.string.tip_btn_reset));
        if (id == R.id.btn_saveMaxServo2) showShortToast(getString(R.string.tip_btn_max));
        if (id == R.id.btn_saveMinServo2) showShortToast(getString(R.string.tip_btn_min));
        if (id == R.id.btn_downServo2) showShortToast(getString(R.string.tip_btn_down));
        if (id == R.id.btn_upServo2) showShortToast(getString(R.string.tip_btn_up));

        if (id == R.id.btn_limitsServo3) showShortToast(getString(R.string.tip_btn_limits));
        if (id == R.id.btn_seqServo3) showShortToast(getString(R.string.tip_btn_sequence));
        if (id == R.id.btn_resetServo3) showShortToast(getString(R.string.tip_btn_reset));
        if (id == R.id.btn_saveMaxServo3) showShortToast(getString(R.string.tip_btn_max));
        if (id == R.id.btn_saveMinServo3) showShortToast(getString(R.string.tip_btn_min));
        if (id == R.id.btn_downServo3) showShortToast(getString(R.string.tip_btn_down));
        if (id == R.id.btn_upServo3) showShortToast(getString(R.string.tip_btn_up));

        if (id == R.id.btn_limitsServo4) showShortToast(getString(R.string.tip_btn_limits));
        if (id == R.id.btn_seqServo4) showShortToast(getString(R.string.tip_btn_sequence));
        if (id == R.id.btn_resetServo4) showShortToast(getString(R.string.tip_btn_reset));
        if (id == R.id.btn_saveMaxServo4) showShortToast(getString(R.string.tip_btn_max));
        if (id == R.id.btn_saveMinServo4) showShortToast(getString(R.string.tip_btn_min));
        if (id == R.id.btn_downServo4) showShortToast(getString(R.string.tip_btn_down));
        if (id == R.id.btn_upServo4) showShortToast(getString(R.string.tip_btn_up));

        if (id == R.id.btn_limitsServo5) showShortToast(getString(R.string.tip_btn_limits));
        if (id == R.id.btn_seqServo5) showShortToast(getString(R.string.tip_btn_sequence));
        if (id == R.id.btn_resetServo5) showShortToast(getString(R.string.tip_btn_reset));
        if (id == R.id.btn_saveMaxServo5) showShortToast(getString(R.string.tip_btn_max));
        if (id == R.id.btn_saveMinServo5) showShortToast(getString(R.string.tip_btn_min));
        if (id == R.id.btn_downServo5) showShortToast(getString(R.string.tip_btn_down));
        if (id == R.id.btn_upServo5) showShortToast(getString(R.string.tip_btn_up));

        if (id == R.id.btn_limitsServo6) showShortToast(getString(R.string.tip_btn_limits));
        if (id == R.id.btn_seqServo6) showShortToast(getString(R.string.tip_btn_sequence));
        if (id == R.id.btn_resetServo6) showShortToast(getString(R.string.tip_btn_reset));
        if (id == R.id.btn_saveMaxServo6) showShortToast(getString(R.string.tip_btn_max));
        if (id == R.id.btn_saveMinServo6) showShortToast(getString(R.string.tip_btn_min));
        if (id == R.id.btn_downServo6) showShortToast(getString(R.string.tip_btn_down));
        if (id == R.id.btn_upServo6) showShortToast(getString(R.string.tip_btn_up));

        if (id == R.id.btn_limitsServo7) showShortToast(getString(R.string.tip_btn_limits));
        if (id == R.id.btn_seqServo7) showShortToast(getString(R.string.tip_btn_sequence));
        if (id == R.id.btn_resetServo7) showShortToast(getString(R.string.tip_btn_reset));
        if (id == R.id.btn_saveMaxServo7) showShortToast(getString(R.string.tip_btn_max));
        if (id == R.id.btn_saveMinServo7) showShortToast(getString(R.string.tip_btn_min));
        if (id == R.id.btn_downServo7) showShortToast(getString(R.string.tip_btn_down));
        if (id == R.id.btn_upServo7) showShortToast(getString(R.string.tip_btn_up));

        // Returns true even when no id matched. Marking the long press as consumed stops the same
        // press from also reaching onClick when the finger lifts.
        return true;
    }

    /**
     * Eight independent if/else chains, one per servo. Since ids are unique, at most one branch
     * across all chains runs for a tap.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Tapping the name field shows its cursor. onKey hides it again once Enter saves the name.
        // The branches that follow handle step down/up, saving the current position as the minimum
        // or maximum, resetting, reading limits from the device, and adding to the sequence.
        if (id == R.id.txt_servo0) {
            txtServo0.setCursorVisible(true);
        } else if (id == R.id.btn_downServo0) moveWithPrecision(0, false);
        else if (id == R.id.btn_upServo0) moveWithPrecision(0, true);
        else if (id == R.id.btn_saveMinServo0)
            saveServoLimit(0, getPosition(0, sbarServo0.getProgress()), true);
        else if (id == R.id.btn_saveMaxServo0)
            saveServoLimit(0, getPosition(0, sbarServo0.getProgress()), false);
        else if (id == R.id.btn_resetServo0) resetLimits(0);
        else if (id == R.id.btn_limitsServo0) readLimits(0);
        else if (id == R.id.btn_seqServo0) {
            // Adds the current position of servo 0, together with its selected delay, as a new
            // sequence step.
            addItemToSequence(0);
        }

        // Servo 1 uses the same branch set. Its save branches convert the progress of sbarServo1
        // using servo 1's own stored minimum.
        if (id == R.id.txt_servo1) {
            txtServo1.setCursorVisible(true);
        } else if (id == R.id.btn_downServo1) moveWithPrecision(1, false);
        else if (id == R.id.btn_upServo1) moveWithPrecision(1, true);
        else if (id == R.id.btn_saveMinServo1)
            saveServoLimit(1, getPosition(1, sbarServo1.getProgress()), true);
        else if (id == R.id.btn_saveMaxServo1)
            saveServoLimit(1, getPosition(1, sbarServo1.getProgress()), false);
        else if (id == R.id.btn_resetServo1) resetLimits(1);
        else if (id == R.id.btn_limitsServo1) readLimits(1);
        else if (id == R.id.btn_seqServo1) {
            addItemToSequence(1);
        }

        // Servo 2 uses the same branch set. Each limit save computes the position before
        // saveServoLimit changes the stored minimum and rescales the bar.
        if (id == R.id.txt_servo2) {
            txtServo2.setCursorVisible(true);
        } else if (id == R.id.btn_downServo2) moveWithPrecision(2, false);
        else if (id == R.id.btn_upServo2) moveWithPrecision(2, true);
        else if (id == R.id.btn_saveMinServo2)
            saveServoLimit(2, getPosition(2, sbarServo2.getProgress()), true);
        else if (id == R.id.btn_saveMaxServo2)
            saveServoLimit(2, getPosition(2, sbarServo2.getProgress()), false);
        else if (id == R.id.btn_resetServo2) resetLimits(2);
        else if (id == R.id.btn_limitsServo2) readLimits(2);
        else if (id == R.id.btn_seqServo2) {
            addItemToSequence(2);
        }

        // Servo 3 uses the same branch set, driven by sbarServo3 and the S3 preference keys.
        if (id == R.id.txt_servo3) {
            txtServo3.setCursorVisible(true);
        } else if (id == R.id.btn_downServo3) moveWithPrecision(3, false);
        else if (id == R.id.btn_upServo3) moveWithPrecision(3, true);
        else if (id == R.id.btn_saveMinServo3)
            saveServoLimit(3, getPosition(3, sbarServo3.getProgress()), true);
        else if (id == R.id.btn_saveMaxServo3)
            saveServoLimit(3, getPosition(3, sbarServo3.getProgress()), false);
        else if (id == R.id.btn_resetServo3) resetLimits(3);
        else if (id == R.id.btn_limitsServo3) readLimits(3);
        else if (id == R.id.btn_seqServo3) {
            addItemToSequence(3);
        }

        // Servo 4 uses the same branch set, driven by sbarServo4 and the S4 preference keys.
        if (id == R.id.txt_servo4) {
            txtServo4.setCursorVisible(true);
        } else if (id == R.id.btn_downServo4) moveWithPrecision(4, false);
        else if (id == R.id.btn_upServo4) moveWithPrecision(4, true);
        else if (id == R.id.btn_saveMinServo4)
            saveServoLimit(4, getPosition(4, sbarServo4.getProgress()), true);
        else if (id == R.id.btn_saveMaxServo4)
            saveServoLimit(4, getPosition(4, sbarServo4.getProgress()), false);
        else if (id == R.id.btn_resetServo4) resetLimits(4);
        else if (id == R.id.btn_limitsServo4) readLimits(4);
        else if (id == R.id.btn_seqServo4) {
            addItemToSequence(4);
        }

        // Servo 5 uses the same branch set, driven by sbarServo5 and the S5 preference keys.
        if (id == R.id.txt_servo5) {
            txtServo5.setCursorVisible(true);
        } else if (id == R.id.btn_downServo5) moveWithPrecision(5, false);
        else if (id == R.id.btn_upServo5) moveWithPrecision(5, true);
        else if (id == R.id.btn_saveMinServo5)
            saveServoLimit(5, getPosition(5, sbarServo5.getProgress()), true);
        else if (id == R.id.btn_saveMaxServo5)
            saveServoLimit(5, getPosition(5, sbarServo5.getProgress()), false);
        else if (id == R.id.btn_resetServo5) resetLimits(5);
        else if (id == R.id.btn_limitsServo5) readLimits(5);
        else if (id == R.id.btn_seqServo5) {
            addItemToSequence(5);
        }

        // Servo 6 uses the same branch set, driven by sbarServo6 and the S6 preference keys.
        if (id == R.id.txt_servo6) {
            txtServo6.setCursorVisible(true);
        } else if (id == R.id.btn_downServo6) moveWithPrecision(6, false);
        else if (id == R.id.btn_upServo6) moveWithPrecision(6, true);
        else if (id == R.id.btn_saveMinServo6)
            saveServoLimit(6, getPosition(6, sbarServo6.getProgress()), true);
        else if (id == R.id.btn_saveMaxServo6)
            saveServoLimit(6, getPosition(6, sbarServo6.getProgress()), false);
        else if (id == R.id.btn_resetServo6) resetLimits(6);
        else if (id == R.id.btn_limitsServo6) readLimits(6);
        else if (id == R.id.btn_seqServo6) {
            addItemToSequence(6);
        }

        // Servo 7 uses the same branch set. It is the last chain, and no else clause catches ids
        // that match none of the servos.
        if (id == R.id.txt_servo7) {
            txtServo7.setCursorVisible(true);
        } else if (id == R.id.btn_downServo7) moveWithPrecision(7, false);
        else if (id == R.id.btn_upServo7) moveWithPrecision(7, true);
        else if (id == R.id.btn_saveMinServo7)
            saveServoLimit(7, getPosition(7, sbarServo7.getProgress()), true);
        else if (id == R.id.btn_saveMaxServo7)
            saveServoLimit(7, getPosition(7, sbarServo7.getProgress()), false);
        else if (id == R.id.btn_resetServo7) resetLimits(7);
        else if (id == R.id.btn_limitsServo7) readLimits(7);
        else if (id == R.id.btn_seqServo7) {
            addItemToSequence(7);
        }
    }

    /**
     * Builds a SequenceItem from the servo index, its current absolute position and its spinner's
     * delay, then hands it to the host. For example, with a stored minimum of 1000 and a step of
     * 5, progress 10 and spinner "20" give SequenceItem(0, 1050, 20). parseInt requires the
     * spinner entries to be decimal text. An index outside 0 to 7 adds nothing and shows no toast.
     */
    private void addItemToSequence(int index) {
        if (index == 0) {
            // The position is the absolute value from getPosition, not the raw bar progress, so a
            // sequence step stays tied to the limits stored at the moment it was added.
            SequenceItem sequenceItem = new SequenceItem(0,
                    getPosition(0, sbarServo0.getProgress()),
                    Integer.parseInt(spDelayServo0.getSelectedItem().toString()));
            // The toast below follows the host call without checking anything, so it appears
            // whenever addSequenceItem returns normally.
            fragmentListener.addSequenceItem(sequenceItem);
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.msg_pos_added),
                    Toast.LENGTH_SHORT).show();
        }
        // Servo 1 uses the same construction, reading sbarServo1 and spDelayServo1.
        if (index == 1) {
            SequenceItem sequenceItem = new SequenceItem(1,
                    getPosition(1, sbarServo1.getProgress()),
                    Integer.parseInt(spDelayServo1.getSelectedItem().toString()));
            fragmentListener.addSequenceItem(sequenceItem);
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.msg_pos_added),
                    Toast.LENGTH_SHORT).show();
        }
        // Servo 2 uses the same construction, reading sbarServo2 and spDelayServo2.
        if (index == 2) {
            SequenceItem sequenceItem = new SequenceItem(2,
                    getPosition(2, sbarServo2.getProgress()),
                    Integer.parseInt(spDelayServo2.getSelectedItem().toString()));
            fragmentListener.addSequenceItem(sequenceItem);
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.msg_pos_added),
                    Toast.LENGTH_SHORT).show();
        }
        // Servo 3 uses the same construction, reading sbarServo3 and spDelayServo3.
        if (index == 3) {
            SequenceItem sequenceItem = new SequenceItem(3,
                    getPosition(3, sbarServo3.getProgress()),
                    Integer.parseInt(spDelayServo3.getSelectedItem().toString()));
            fragmentListener.addSequenceItem(sequenceItem);
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.msg_pos_added),
                    Toast.LENGTH_SHORT).show();
        }
        // Servo 4 uses the same construction, reading sbarServo4 and spDelayServo4.
        if (index == 4) {
            SequenceItem sequenceItem = new SequenceItem(4,
                    getPosition(4, sbarServo4.getProgress()),
                    Integer.parseInt(spDelayServo4.getSelectedItem().toString()));
            fragmentListener.addSequenceItem(sequenceItem);
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.msg_pos_added),
                    Toast.LENGTH_SHORT).show();
        }
        // Servo 5 uses the same construction, reading sbarServo5 and spDelayServo5.
        if (index == 5) {
            SequenceItem sequenceItem = new SequenceItem(5,
                    getPosition(5, sbarServo5.getProgress()),
                    Integer.parseInt(spDelayServo5.getSelectedItem().toString()));
            fragmentListener.addSequenceItem(sequenceItem);
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.msg_pos_added),
                    Toast.LENGTH_SHORT).show();
        }
        // Servo 6 uses the same construction, reading sbarServo6 and spDelayServo6.
        if (index == 6) {
            SequenceItem sequenceItem = new SequenceItem(6,
                    getPosition(6, sbarServo6.getProgress()),
                    Integer.parseInt(spDelayServo6.getSelectedItem().toString()));
            fragmentListener.addSequenceItem(sequenceItem);
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.msg_pos_added),
                    Toast.LENGTH_SHORT).show();
        }
        // Servo 7 uses the same construction, reading sbarServo7 and spDelayServo7.
        if (index == 7) {
            SequenceItem sequenceItem = new SequenceItem(7,
                    getPosition(7, sbarServo7.getProgress()),
                    Integer.parseInt(spDelayServo7.getSelectedItem().toString()));
            fragmentListener.addSequenceItem(sequenceItem);
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.msg_pos_added),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the device for a servo's minimum and then its maximum, keeping only the digits of each
     * reply. If both parse and neither equals Utils.DEF_SAVED_POS_VALUE, it stores them under that
     * servo's keys and rescales the bar. Otherwise it shows the error toast and stores nothing.
     */
    private void readLimits(int index) {
        try {
            // All non-digits are removed and the remaining digits are joined. A reply of
            // "min=1500\r" becomes 1500, and "a1b2" becomes 12. An empty reply, a reply with no
            // digits, or more digits than an int holds makes parseInt throw, which the catch turns
            // into the error toast.
            int minLimitAsInt = Integer.parseInt(readMinLimit(index).replaceAll("\\D+", ""));
            // The maximum is queried only after the minimum reply has parsed. If the first parse
            // throws, no maximum query is sent.
            int maxLimitAsInt = Integer.parseInt(readMaxLimit(index).replaceAll("\\D+", ""));

            // Either limit equal to the DEF_SAVED_POS_VALUE sentinel counts as a failed read, so
            // neither limit is stored, even if the other one is valid.
            if (minLimitAsInt == Utils.DEF_SAVED_POS_VALUE || maxLimitAsInt == Utils.DEF_SAVED_POS_VALUE) {
                Toast.makeText(getActivity(), getString(R.string.error_reading_limits),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Stored under the same S<n>Min/S<n>Max keys that getPosition and setCustomMax
                // read. The bar's progress is left as it is, so after rescaling the same progress
                // can map to a different absolute position. Nothing is sent to move the servo.
                if (index == 0) {
                    savePosition("S0Min", minLimitAsInt);
                    savePosition("S0Max", maxLimitAsInt);
                    setCustomMax(index);
                    showShortToast(getString(R.string.msg_read_limits0));
                }
                // Servo 1 stores under S1Min/S1Max and shows its own msg_read_limits1 text.
                if (index == 1) {
                    savePosition("S1Min", minLimitAsInt);
                    savePosition("S1Max", maxLimitAsInt);
                    setCustomMax(index);
                    showShortToast(getString(R.string.msg_read_limits1));
                }
                // Servo 2 stores under S2Min/S2Max and shows msg_read_limits2.
                if (index == 2) {
                    savePosition("S2Min", minLimitAsInt);
                    savePosition("S2Max", maxLimitAsInt);
                    setCustomMax(index);
                    showShortToast(getString(R.string.msg_read_limits2));
                }
                // Servo 3 stores under S3Min/S3Max and shows msg_read_limits3.
                if (index == 3) {
                    savePosition("S3Min", minLimitAsInt);
                    savePosition("S3Max", maxLimitAsInt);
                    setCustomMax(index);
                    showShortToast(getString(R.string.msg_read_limits3));
                }
                // Servo 4 stores under S4Min/S4Max and shows msg_read_limits4.
                if (index == 4) {
                    savePosition("S4Min", minLimitAsInt);
                    savePosition("S4Max", maxLimitAsInt);
                    setCustomMax(index);
                    showShortToast(getString(R.string.msg_read_limits4));
                }
                // Servo 5 stores under S5Min/S5Max and shows msg_read_limits5.
                if (index == 5) {
                    savePosition("S5Min", minLimitAsInt);
                    savePosition("S5Max", maxLimitAsInt);
                    setCustomMax(index);
                    showShortToast(getString(R.string.msg_read_limits5));
                }
                // Servo 6 stores under S6Min/S6Max and shows msg_read_limits6.
                if (index == 6) {
                    savePosition("S6Min", minLimitAsInt);
                    savePosition("S6Max", maxLimitAsInt);
                    setCustomMax(index);
                    showShortToast(getString(R.string.msg_read_limits6));
                }
                // Servo 7 stores under S7Min/S7Max and shows msg_read_limits7.
                if (index == 7) {
                    savePosition("S7Min", minLimitAsInt);
                    savePosition("S7Max", maxLimitAsInt);
                    setCustomMax(index);
                    showShortToast(getString(R.string.msg_read_limits7));
                }
            }
        } catch (NumberFormatException e) {
            // Only a NumberFormatException is caught here. readMinLimit and readMaxLimit already
            // swallow exceptions from the host and return "", and this catch turns that "" into
            // the same toast.
            Toast.makeText(getContext(),
                    getString(R.string.error_reading_limits),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Saves a servo's name when Enter is pressed in its name field. Only the name fields register
     * this listener, so v is always one of them.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int id = v.getId();
        // Stays false for every key except an Enter key-down, so typing and other key events go on
        // to the text field's own handling.
        boolean response = false;

        // Logs every key event that reaches the first name field, both down and up events, before
        // any filtering.
        if (id == R.id.txt_servo0) {
            Log.d(TAG, "escribiendo.....");
        }

        // Acts once per Enter press, on the down event. The matching up event fails this test and
        // returns false.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
            if (id == R.id.txt_servo0) {
                // Stores the typed text and then reloads it from prefs. apply has already updated
                // the in-memory map, so the field shows the value just saved, and the cursor is
                // hidden until the next tap.
                saveServoName("S0_NAME", txtServo0.getText().toString());
                txtServo0.setText(prefs.getString("S0_NAME", "Servo 0"));
                txtServo0.setCursorVisible(false);
                showShortToast(getString(R.string.msg_saved_servo_name));
            }
            if (id == R.id.txt_servo1) {
                // Servo 1 stores under S1_NAME, with "Servo 1" as the fallback text.
                saveServoName("S1_NAME", txtServo1.getText().toString());
                txtServo1.setText(prefs.getString("S1_NAME", "Servo 1"));
                txtServo1.setCursorVisible(false);
                showShortToast(getString(R.string.msg_saved_servo_name));
            }
            if (id == R.id.txt_servo2) {
                // Servo 2 stores under S2_NAME, with "Servo 2" as the fallback text.
                saveServoName("S2_NAME", txtServo2.getText().toString());
                txtServo2.setText(prefs.getString("S2_NAME", "Servo 2"));
                txtServo2.setCursorVisible(false);
                showShortToast(getString(R.string.msg_saved_servo_name));
            }
            if (id == R.id.txt_servo3) {
                // Servo 3 stores under S3_NAME, with "Servo 3" as the fallback text.
                saveServoName("S3_NAME", txtServo3.getText().toString());
                txtServo3.setText(prefs.getString("S3_NAME", "Servo 3"));
                txtServo3.setCursorVisible(false);
                showShortToast(getString(R.string.msg_saved_servo_name));
            }
            if (id == R.id.txt_servo4) {
                // Servo 4 stores under S4_NAME, with "Servo 4" as the fallback text.
                saveServoName("S4_NAME", txtServo4.getText().toString());
                txtServo4.setText(prefs.getString("S4_NAME", "Servo 4"));
                txtServo4.setCursorVisible(false);
                showShortToast(getString(R.string.msg_saved_servo_name));
            }
            if (id == R.id.txt_servo5) {
                // Servo 5 stores under S5_NAME, with "Servo 5" as the fallback text.
                saveServoName("S5_NAME", txtServo5.getText().toString());
                txtServo5.setText(prefs.getString("S5_NAME", "Servo 5"));
                txtServo5.setCursorVisible(false);
                showShortToast(getString(R.string.msg_saved_servo_name));
            }
            if (id == R.id.txt_servo6) {
                // Servo 6 stores under S6_NAME, with "Servo 6" as the fallback text.
                saveServoName("S6_NAME", txtServo6.getText().toString());
                txtServo6.setText(prefs.getString("S6_NAME", "Servo 6"));
                txtServo6.setCursorVisible(false);
                showShortToast(getString(R.string.msg_saved_servo_name));
            }
            if (id == R.id.txt_servo7) {
                // Servo 7 stores under S7_NAME, with "Servo 7" as the fallback text.
                saveServoName("S7_NAME", txtServo7.getText().toString());
                txtServo7.setText(prefs.getString("S7_NAME", "Servo 7"));
                txtServo7.setCursorVisible(false);
                showShortToast(getString(R.string.msg_saved_servo_name));
            }

            // Hides the soft keyboard for the window holding the view that received Enter.
            // HIDE_NOT_ALWAYS leaves it up if the user opened it explicitly.
            InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Consuming the Enter key-down stops the field from inserting a newline or moving
            // focus.
            response = true;
        }

        return response;
    }

    /**
     * The one place where bar movement turns into servo commands, apart from the step-by-step walk
     * in MoveServoAsync. Whether the command is sent now depends on who changed the bar and on the
     * delay spinner.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();

        // A user drag moves the servo on every progress change only when the servo's delay is "0".
        // With any other delay the drag just moves the thumb, and onStartTrackingTouch and
        // onStopTrackingTouch run the move as a stepped walk instead.
        if (fromUser) {
            if (id == R.id.sbar_servo0) {
                if (isOnMinDelay(0)) {
                    // The position is derived at the moment of the change, so it reflects the
                    // limits stored right now. With minimum 600 and step 4, progress 25 sends 700.
                    int position = getPosition(0, progress);
                    moveServo(0, position, true);
                }
            }
            // Servo 1 follows the same immediate-move rule, using spDelayServo1 and servo 1's
            // stored minimum.
            if (id == R.id.sbar_servo1) {
                if (isOnMinDelay(1)) {
                    int position = getPosition(1, progress);
                    moveServo(1, position, true);
                }
            }
            // Servo 2 follows the same immediate-move rule, using spDelayServo2.
            if (id == R.id.sbar_servo2) {
                if (isOnMinDelay(2)) {
                    int position = getPosition(2, progress);
                    moveServo(2, position, true);
                }
            }
            // Servo 3 follows the same immediate-move rule, using spDelayServo3.
            if (id == R.id.sbar_servo3) {
                if (isOnMinDelay(3)) {
                    int position = getPosition(3, progress);
                    moveServo(3, position, true);
                }
            }
            // Servo 4 follows the same immediate-move rule, using spDelayServo4.
            if (id == R.id.sbar_servo4) {
                if (isOnMinDelay(4)) {
                    int position = getPosition(4, progress);
                    moveServo(4, position, true);
                }
            }
            // Servo 5 follows the same immediate-move rule, using spDelayServo5.
            if (id == R.id.sbar_servo5) {
                if (isOnMinDelay(5)) {
                    int position = getPosition(5, progress);
                    moveServo(5, position, true);
                }
            }
            // Servo 6 follows the same immediate-move rule, using spDelayServo6.
            if (id == R.id.sbar_servo6) {
                if (isOnMinDelay(6)) {
                    int position = getPosition(6, progress);
                    moveServo(6, position, true);
                }
            }
            // Servo 7 follows the same immediate-move rule, using spDelayServo7.
            if (id == R.id.sbar_servo7) {
                if (isOnMinDelay(7)) {
                    int position = getPosition(7, progress);
                    moveServo(7, position, true);
                }
            }
        } else {
            // Covers changes made from code: the step buttons, limit saves and resets. These send
            // the new position at once whatever delay is selected, and they also update the ms
            // label.
            if (id == R.id.sbar_servo0) {
                int position = getPosition(0, progress);
                moveServo(0, position, true);
            }
            if (id == R.id.sbar_servo1) {
                int position = getPosition(1, progress);
                moveServo(1, position, true);
            }
            if (id == R.id.sbar_servo2) {
                int position = getPosition(2, progress);
                moveServo(2, position, true);
            }
            if (id == R.id.sbar_servo3) {
                int position = getPosition(3, progress);
                moveServo(3, position, true);
            }
            if (id == R.id.sbar_servo4) {
                int position = getPosition(4, progress);
                moveServo(4, position, true);
            }
            if (id == R.id.sbar_servo5) {
                int position = getPosition(5, progress);
                moveServo(5, position, true);
            }
            if (id == R.id.sbar_servo6) {
                int position = getPosition(6, progress);
                moveServo(6, position, true);
            }
            if (id == R.id.sbar_servo7) {
                int position = getPosition(7, progress);
                moveServo(7, position, true);
            }
        }

    }

    /**
     * Records where a delayed drag starts, before any progress change. A zero-delay servo skips
     * this, because its moves were already sent during the drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();

        // The position is captured from the bar's progress at touch-down. This is the value the
        // stepped walk later starts from, not the last position actually sent.
        if (id == R.id.sbar_servo0) if (!isOnMinDelay(0))
            currentPos0 = getPosition(0, seekBar.getProgress());

        if (id == R.id.sbar_servo1) if (!isOnMinDelay(1))
            currentPos1 = getPosition(1, seekBar.getProgress());

        if (id == R.id.sbar_servo2) if (!isOnMinDelay(2))
            currentPos2 = getPosition(2, seekBar.getProgress());

        if (id == R.id.sbar_servo3) if (!isOnMinDelay(3))
            currentPos3 = getPosition(3, seekBar.getProgress());

        if (id == R.id.sbar_servo4) if (!isOnMinDelay(4))
            currentPos4 = getPosition(4, seekBar.getProgress());

        if (id == R.id.sbar_servo5) if (!isOnMinDelay(5))
            currentPos5 = getPosition(5, seekBar.getProgress());

        if (id == R.id.sbar_servo6) if (!isOnMinDelay(6))
            currentPos6 = getPosition(6, seekBar.getProgress());

        if (id == R.id.sbar_servo7) if (!isOnMinDelay(7))
            currentPos7 = getPosition(7, seekBar.getProgress());
    }

    /**
     * When the finger lifts on a servo whose delay is not "0", this starts a MoveServoAsync. The
     * mover walks from the position captured at touch-down to the bar's final position, sleeping
     * the chosen delay between single-unit steps.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();
        int delay;

        // The delay branch mirrors the test in onStartTrackingTouch. Changing the spinner between
        // touch-down and release pairs a stale or default start position with the new end.
        if (id == R.id.sbar_servo0) if (!isOnMinDelay(0)) {
            // The cast requires the spinner's items to be Strings holding decimal integers. The
            // parsed value is handed to Thread.sleep as milliseconds per unit step.
            delay = Integer.parseInt((String) spDelayServo0.getSelectedItem());
            targetPos0 = getPosition(0, seekBar.getProgress());

            // The new mover replaces the field without stopping the previous one. A walk still
            // running for another servo keeps going until it reaches its target or the fragment is
            // detached.
            moveServoAsync = new MoveServoAsync(0, currentPos0, targetPos0, delay);
            moveServoAsync.start();
        }

        // Servo 1 uses the same delayed-move start, with currentPos1 as the start point and
        // targetPos1 as the end point.
        if (id == R.id.sbar_servo1) if (!isOnMinDelay(1)) {
            delay = Integer.parseInt((String) spDelayServo1.getSelectedItem());
            targetPos1 = getPosition(1, seekBar.getProgress());

            moveServoAsync = new MoveServoAsync(1, currentPos1, targetPos1, delay);
            moveServoAsync.start();
        }

        // Servo 2 uses the same delayed-move start, with currentPos2 and targetPos2.
        if (id == R.id.sbar_servo2) if (!isOnMinDelay(2)) {
            delay = Integer.parseInt((String) spDelayServo2.getSelectedItem());
            targetPos2 = getPosition(2, seekBar.getProgress());

            moveServoAsync = new MoveServoAsync(2, currentPos2, targetPos2, delay);
            moveServoAsync.start();
        }

        // Servo 3 uses the same delayed-move start, with currentPos3 and targetPos3.
        if (id == R.id.sbar_servo3) if (!isOnMinDelay(3)) {
            delay = Integer.parseInt((String) spDelayServo3.getSelectedItem());
            targetPos3 = getPosition(3, seekBar.getProgress());

            moveServoAsync = new MoveServoAsync(3, currentPos3, targetPos3, delay);
            moveServoAsync.start();
        }

        // Servo 4 uses the same delayed-move start, with currentPos4 and targetPos4.
        if (id == R.id.sbar_servo4) if (!isOnMinDelay(4)) {
            delay = Integer.parseInt((String) spDelayServo4.getSelectedItem());
            targetPos4 = getPosition(4, seekBar.getProgress());

            moveServoAsync = new MoveServoAsync(4, currentPos4, targetPos4, delay);
            moveServoAsync.start();
        }

        // Servo 5 uses the same delayed-move start, with currentPos5 and targetPos5.
        if (id == R.id.sbar_servo5) if (!isOnMinDelay(5)) {
            delay = Integer.parseInt((String) spDelayServo5.getSelectedItem());
            targetPos5 = getPosition(5, seekBar.getProgress());

            moveServoAsync = new MoveServoAsync(5, currentPos5, targetPos5, delay);
            moveServoAsync.start();
        }

        // Servo 6 uses the same delayed-move start, with currentPos6 and targetPos6.
        if (id == R.id.sbar_servo6) if (!isOnMinDelay(6)) {
            delay = Integer.parseInt((String) spDelayServo6.getSelectedItem());
            targetPos6 = getPosition(6, seekBar.getProgress());

            moveServoAsync = new MoveServoAsync(6, currentPos6, targetPos6, delay);
            moveServoAsync.start();
        }

        // Servo 7 uses the same delayed-move start, with currentPos7 and targetPos7.
        if (id == R.id.sbar_servo7) if (!isOnMinDelay(7)) {
            delay = Integer.parseInt((String) spDelayServo7.getSelectedItem());
            targetPos7 = getPosition(7, seekBar.getProgress());

            moveServoAsync = new MoveServoAsync(7, currentPos7, targetPos7, delay);
            moveServoAsync.start();
        }
    }

    /**
     * Turns a servo on or off on the device and unlocks or locks its controls to match.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();

        // In each block the else binds to the inner isChecked test, so a block runs only for its
        // own switch. Both directions send "ES" through sendRawText, then a two-character code
        // (index followed by E to enable or D to disable) through sendTextWithCR.
        if (id == R.id.sw_enableServo0) if (isChecked) {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("0E");

            // The initial setProgress in onCreateView sent nothing, so a bar still at DEF_POSITION
            // gets its position sent here when the servo is turned on. A bar that has already been
            // moved is not re-sent.
            if (sbarServo0.getProgress() == Utils.DEF_POSITION) {
                int position = getPosition(0, Utils.DEF_POSITION);
                moveServo(0, position, true);
            }

            // The controls are enabled after the commands, so no bar or button input for this
            // servo can reach the device before the enable code.
            enablePositionControls(0, true);
        } else {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("0D");

            // Disabling greys out the servo's controls but leaves the switch itself usable, so the
            // servo can be turned on again.
            enablePositionControls(0, false);
        }
        // Servo 1 sends "1E" or "1D", and repositions from sbarServo1 when it is at DEF_POSITION.
        if (id == R.id.sw_enableServo1) if (isChecked) {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("1E");

            if (sbarServo1.getProgress() == Utils.DEF_POSITION) {
                int position = getPosition(1, Utils.DEF_POSITION);
                moveServo(1, position, true);
            }

            enablePositionControls(1, true);
        } else {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("1D");

            enablePositionControls(1, false);
        }
        // Servo 2 sends "2E" or "2D".
        if (id == R.id.sw_enableServo2) if (isChecked) {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("2E");

            if (sbarServo2.getProgress() == Utils.DEF_POSITION) {
                int position = getPosition(2, Utils.DEF_POSITION);
                moveServo(2, position, true);
            }

            enablePositionControls(2, true);
        } else {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("2D");

            enablePositionControls(2, false);
        }
        // Servo 3 sends "3E" or "3D".
        if (id == R.id.sw_enableServo3) if (isChecked) {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("3E");

            if (sbarServo3.getProgress() == Utils.DEF_POSITION) {
                int position = getPosition(3, Utils.DEF_POSITION);
                moveServo(3, position, true);
            }

            enablePositionControls(3, true);
        } else {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("3D");

            enablePositionControls(3, false);
        }
        // Servo 4 sends "4E" or "4D".
        if (id == R.id.sw_enableServo4) if (isChecked) {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("4E");

            if (sbarServo4.getProgress() == Utils.DEF_POSITION) {
                int position = getPosition(4, Utils.DEF_POSITION);
                moveServo(4, position, true);
            }

            enablePositionControls(4, true);
        } else {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("4D");

            enablePositionControls(4, false);
        }
        // Servo 5 sends "5E" or "5D".
        if (id == R.id.sw_enableServo5) if (isChecked) {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("5E");

            if (sbarServo5.getProgress() == Utils.DEF_POSITION) {
                int position = getPosition(5, Utils.DEF_POSITION);
                moveServo(5, position, true);
            }

            enablePositionControls(5, true);
        } else {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("5D");

            enablePositionControls(5, false);
        }
        // Servo 6 sends "6E" or "6D".
        if (id == R.id.sw_enableServo6) if (isChecked) {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("6E");

            if (sbarServo6.getProgress() == Utils.DEF_POSITION) {
                int position = getPosition(6, Utils.DEF_POSITION);
                moveServo(6, position, true);
            }

            enablePositionControls(6, true);
        } else {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("6D");

            enablePositionControls(6, false);
        }
        // Servo 7 sends "7E" or "7D".
        if (id == R.id.sw_enableServo7) if (isChecked) {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("7E");

            if (sbarServo7.getProgress() == Utils.DEF_POSITION) {
                int position = getPosition(7, Utils.DEF_POSITION);
                moveServo(7, position, true);
            }

            enablePositionControls(7, true);
        } else {
            fragmentListener.sendRawText("ES");
            fragmentListener.sendTextWithCR("7D");

            enablePositionControls(7, false);
        }
    }

    /**
     * Stops background work and the receiver when the fragment itself is destroyed. This happens
     * after all view recreations, so it runs once per fragment instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // With false, a doInBackground already running is not interrupted. Only its result
        // delivery is affected.
        if (awaitResponse != null) awaitResponse.cancel(false);
        // Interrupting the mover makes its current or next Thread.sleep throw
        // InterruptedException. run catches that and the walk ends.
        if (moveServoAsync != null) moveServoAsync.stop();

        // Pairs with the registration made in the last onCreateView call. It uses the Activity
        // saved in onAttach, which is the same object that getActivity() returned then.
        activity.unregisterReceiver(servoAsyncMoveBroadcast);
    }

    /**
     * Sends "SP", the index and the position as decimal text, in that order, through sendCommands.
     * The send is skipped when the target equals the bar's current progress value. display decides
     * whether the ms label is updated. MoveServoAsync calls this from its worker thread and passes
     * false, so no view is touched off the main thread.
     */
    private void moveServo(int index, int target, boolean display) {
        // Reads the bar's progress; from the worker thread this is a read only.
        if (index == 0) if (target != sbarServo0.getProgress()) {
            fragmentListener.sendCommands("SP", "0", String.valueOf(target));
            if (display) displayPosition(0, target);
        }
        // Servo 1 sends "SP", "1" and the position, comparing against sbarServo1.
        if (index == 1) if (target != sbarServo1.getProgress()) {
            fragmentListener.sendCommands("SP", "1", String.valueOf(target));
            if (display) displayPosition(1, target);
        }
        // Servo 2 sends "SP", "2" and the position.
        if (index == 2) if (target != sbarServo2.getProgress()) {
            fragmentListener.sendCommands("SP", "2", String.valueOf(target));
            if (display) displayPosition(2, target);
        }
        // Servo 3 sends "SP", "3" and the position.
        if (index == 3) if (target != sbarServo3.getProgress()) {
            fragmentListener.sendCommands("SP", "3", String.valueOf(target));
            if (display) displayPosition(3, target);
        }
        // Servo 4 sends "SP", "4" and the position.
        if (index == 4) if (target != sbarServo4.getProgress()) {
            fragmentListener.sendCommands("SP", "4", String.valueOf(target));
            if (display) displayPosition(4, target);
        }
        // Servo 5 sends "SP", "5" and the position.
        if (index == 5) if (target != sbarServo5.getProgress()) {
            fragmentListener.sendCommands("SP", "5", String.valueOf(target));
            if (display) displayPosition(5, target);
        }
        // Servo 6 sends "SP", "6" and the position.
        if (index == 6) if (target != sbarServo6.getProgress()) {
            fragmentListener.sendCommands("SP", "6", String.valueOf(target));
            if (display) displayPosition(6, target);
        }
        // Servo 7 sends "SP", "7" and the position. Any index above 7 matches no block, so nothing
        // is sent.
        if (index == 7) if (target != sbarServo7.getProgress()) {
            fragmentListener.sendCommands("SP", "7", String.valueOf(target));
            if (display) displayPosition(7, target);
        }
    }

    /**
     * Shows an absolute position converted by getPosInMs, followed by " ms". For example, position
     * 1730 gives 34600 / 865 = 40.0, shown as "40.0 ms". It must run on the main thread, which is
     * why MoveServoAsync posts its calls.
     */
    private void displayPosition(int index, int position) {
        if (index == 0) tvPosServo0.setText(String.valueOf(getPosInMs(position)) + " ms");
        if (index == 1) tvPosServo1.setText(String.valueOf(getPosInMs(position)) + " ms");
        if (index == 2) tvPosServo2.setText(String.valueOf(getPosInMs(position)) + " ms");
        if (index == 3) tvPosServo3.setText(String.valueOf(getPosInMs(position)) + " ms");
        if (index == 4) tvPosServo4.setText(String.valueOf(getPosInMs(position)) + " ms");
        if (index == 5) tvPosServo5.setText(String.valueOf(getPosInMs(position)) + " ms");
        if (index == 6) tvPosServo6.setText(String.valueOf(getPosInMs(position)) + " ms");
        if (index == 7) tvPosServo7.setText(String.valueOf(getPosInMs(position)) + " ms");
    }

    /**
     * Asks the device to store the given position as the servo's minimum or maximum and waits for
     * the reply. Only a reply containing "OKSetPos" leads to the local store, the bar rescale and
     * the bar move. Any other reply or any exception leaves preferences unchanged and shows the
     * error toast.
     */
    private void saveServoLimit(int index, int position, boolean min) {
        String indexStr = String.valueOf(index);
        String positionStr = String.valueOf(position);
        String response;

        try {
            if (index == 0) {
                if (min) {
                    // Sends four parts: "SC", the index, the position, and "I" for a minimum ("F"
                    // for a maximum in the other branch). Success is recognised only by the
                    // substring "OKSetPos" anywhere in the returned text.
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "I"); //obtener
                    if (response.contains("OKSetPos")) {
                        // The new minimum is stored before setCustomMax, so the bar is rescaled
                        // against it. Moving to progress 0 then maps back to exactly this position
                        // and fires onProgressChanged, which sends it.
                        savePosition("S0Min", position);
                        setCustomMax(index);
                        sbarServo0.setProgress(0);

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                } else {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "F"); //obtener
                    if (response.contains("OKSetPos")) {
                        // The maximum is stored first, so setCustomMax sees the new span when it
                        // recomputes the bar length.
                        savePosition("S0Max", position);
                        setCustomMax(index);
                        // The rescaled bar's end maps to min + ((max - min) / STEP) * STEP. That
                        // equals the saved maximum only when the span divides evenly. With min
                        // 1000, max 2005 and a step of 10, the bar max is 100 and its end maps to
                        // 2000.
                        sbarServo0.setProgress(sbarServo0.getMax());

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                }
            }
            // Servo 1 uses the same request and store sequence, with keys S1Min/S1Max and bar
            // sbarServo1.
            if (index == 1) {
                if (min) {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "I"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S1Min", position);
                        setCustomMax(index);
                        sbarServo1.setProgress(0);

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                } else {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "F"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S1Max", position);
                        setCustomMax(index);
                        sbarServo1.setProgress(sbarServo1.getMax());

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                }
            }
            // Servo 2 uses the same sequence, with keys S2Min/S2Max and bar sbarServo2.
            if (index == 2) {
                if (min) {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "I"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S2Min", position);
                        setCustomMax(index);
                        sbarServo2.setProgress(0);

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                } else {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "F"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S2Max", position);
                        setCustomMax(index);
                        sbarServo2.setProgress(sbarServo2.getMax());

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                }
            }
            // Servo 3 uses the same sequence, with keys S3Min/S3Max and bar sbarServo3.
            if (index == 3) {
                if (min) {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "I"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S3Min", position);
                        setCustomMax(index);
                        sbarServo3.setProgress(0);

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                } else {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "F"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S3Max", position);
                        setCustomMax(index);
                        sbarServo3.setProgress(sbarServo3.getMax());

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                }
            }
            // Servo 4 uses the same sequence, with keys S4Min/S4Max and bar sbarServo4.
            if (index == 4) {
                if (min) {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "I"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S4Min", position);
                        setCustomMax(index);
                        sbarServo4.setProgress(0);

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                } else {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "F"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S4Max", position);
                        setCustomMax(index);
                        sbarServo4.setProgress(sbarServo4.getMax());

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                }
            }
            // Servo 5 uses the same sequence, with keys S5Min/S5Max and bar sbarServo5.
            if (index == 5) {
                if (min) {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "I"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S5Min", position);
                        setCustomMax(index);
                        sbarServo5.setProgress(0);

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                } else {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "F"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S5Max", position);
                        setCustomMax(index);
                        sbarServo5.setProgress(sbarServo5.getMax());

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                }
            }
            // Servo 6 uses the same sequence, with keys S6Min/S6Max and bar sbarServo6.
            if (index == 6) {
                if (min) {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "I"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S6Min", position);
                        setCustomMax(index);
                        sbarServo6.setProgress(0);

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                } else {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "F"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S6Max", position);
                        setCustomMax(index);
                        sbarServo6.setProgress(sbarServo6.getMax());

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                }
            }
            // Servo 7 uses the same sequence, with keys S7Min/S7Max and bar sbarServo7.
            if (index == 7) {
                if (min) {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "I"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S7Min", position);
                        setCustomMax(index);
                        sbarServo7.setProgress(0);

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                } else {
                    response = fragmentListener.createAwaitResponse("SC", indexStr, positionStr, "F"); //obtener
                    if (response.contains("OKSetPos")) {
                        savePosition("S7Max", position);
                        setCustomMax(index);
                        sbarServo7.setProgress(sbarServo7.getMax());

                        showShortToast(getString(R.string.msg_saved_min_limit));
                    } else {
                        showShortToast(getString(R.string.msg_saved_max_limit_err));
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure lands here and ends in the error toast with nothing stored. That
            // includes an exception from the host call and a null reply reaching contains.
            ex.printStackTrace();
            showShortToast(getString(R.string.msg_saved_max_limit_err));
        }
    }

    /**
     * Reads the switch state for the index. The nested ternary returns false for any index outside
     * 0 to 7.
     */
    public boolean isServoEnabled(int index) {
        return (index == 0) ? swEnableServo0.isChecked() :
                (index == 1) ? swEnableServo1.isChecked() :
                        (index == 2) ? swEnableServo2.isChecked()
                                : (index == 3) ? swEnableServo3.isChecked()
                                : (index == 4) ? swEnableServo4.isChecked()
                                : (index == 5) ? swEnableServo5.isChecked()
                                : (index == 6) ? swEnableServo6.isChecked()
                                : (index == 7) ? swEnableServo7.isChecked()
                                : false;
    }

    /**
     * True only when the servo's spinner shows exactly "0". Drag moves for that servo are then
     * sent on every progress change instead of being walked step by step. Any index outside 0 to 7
     * gives false.
     */
    public boolean isOnMinDelay(int index) {
        return (index == 0) ? spDelayServo0.getSelectedItem().toString().equals("0") :
                (index == 1) ? spDelayServo1.getSelectedItem().toString().equals("0") :
                        (index == 2) ? spDelayServo2.getSelectedItem().toString().equals("0")
                                : (index == 3) ? spDelayServo3.getSelectedItem().toString().equals("0")
                                : (index == 4) ? spDelayServo4.getSelectedItem().toString().equals("0")
                                : (index == 5) ? spDelayServo5.getSelectedItem().toString().equals("0")
                                : (index == 6) ? spDelayServo6.getSelectedItem().toString().equals("0")
                                : (index == 7) ? spDelayServo7.getSelectedItem().toString().equals("0")
                                : false;
    }

    /**
     * Shifts the bar by one progress unit, which equals one Utils.STEP in absolute position.
     * SeekBar clamps the result to 0..max, and the change reaches onProgressChanged as non-user,
     * so the servo moves at once even when a delay is selected.
     */
    private void moveWithPrecision(int index, boolean increment) {
        if (index == 0) {
            if (increment) sbarServo0.setProgress(sbarServo0.getProgress() + 1);
            else sbarServo0.setProgress(sbarServo0.getProgress() - 1);
        }
        if (index == 1) {
            if (increment) sbarServo1.setProgress(sbarServo1.getProgress() + 1);
            else sbarServo1.setProgress(sbarServo1.getProgress() - 1);
        }
        if (index == 2) {
            if (increment) sbarServo2.setProgress(sbarServo2.getProgress() + 1);
            else sbarServo2.setProgress(sbarServo2.getProgress() - 1);
        }
        if (index == 3) {
            if (increment) sbarServo3.setProgress(sbarServo3.getProgress() + 1);
            else sbarServo3.setProgress(sbarServo3.getProgress() - 1);
        }
        if (index == 4) {
            if (increment) sbarServo4.setProgress(sbarServo4.getProgress() + 1);
            else sbarServo4.setProgress(sbarServo4.getProgress() - 1);
        }
        if (index == 5) {
            if (increment) sbarServo5.setProgress(sbarServo5.getProgress() + 1);
            else sbarServo5.setProgress(sbarServo5.getProgress() - 1);
        }
        if (index == 6) {
            if (increment) sbarServo6.setProgress(sbarServo6.getProgress() + 1);
            else sbarServo6.setProgress(sbarServo6.getProgress() - 1);
        }
        if (index == 7) {
            if (increment) sbarServo7.setProgress(sbarServo7.getProgress() + 1);
            else sbarServo7.setProgress(sbarServo7.getProgress() - 1);
        }
    }

    /**
     * Uses the fragment's context at call time. Every confirmation and error message in this class
     * goes through this method or an equivalent direct Toast call.
     */
    public void showShortToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Restores the default span, Utils.MIN to Utils.MAX, rescales the bar and returns it to
     * DEF_POSITION. The setProgress call fires onProgressChanged, which sends the recentred
     * position. Unlike saveServoLimit, no limit command is sent to the device, so only the local
     * preferences change.
     */
    public void resetLimits(int index) {
        if (index == 0) {
            savePosition("S0Min", Utils.MIN);
            savePosition("S0Max", Utils.MAX);
            setCustomMax(index);
            sbarServo0.setProgress(Utils.DEF_POSITION);

            showShortToast(getActivity().getString(R.string.servo0_reset));
        }
        // Servo 1 is reset under S1Min/S1Max and shows servo1_reset.
        if (index == 1) {
            savePosition("S1Min", Utils.MIN);
            savePosition("S1Max", Utils.MAX);
            setCustomMax(index);
            sbarServo1.setProgress(Utils.DEF_POSITION);

            showShortToast(getActivity().getString(R.string.servo1_reset));
        }
        // Servo 2 is reset under S2Min/S2Max and shows servo2_reset.
        if (index == 2) {
            savePosition("S2Min", Utils.MIN);
            savePosition("S2Max", Utils.MAX);
            setCustomMax(index);
            sbarServo2.setProgress(Utils.DEF_POSITION);

            showShortToast(getActivity().getString(R.string.servo2_reset));
        }
        // Servo 3 is reset under S3Min/S3Max and shows servo3_reset.
        if (index == 3) {
            savePosition("S3Min", Utils.MIN);
            savePosition("S3Max", Utils.MAX);
            setCustomMax(index);
            sbarServo3.setProgress(Utils.DEF_POSITION);

            showShortToast(getActivity().getString(R.string.servo3_reset));
        }
        // Servo 4 is reset under S4Min/S4Max and shows servo4_reset.
        if (index == 4) {
            savePosition("S4Min", Utils.MIN);
            savePosition("S4Max", Utils.MAX);
            setCustomMax(index);
            sbarServo4.setProgress(Utils.DEF_POSITION);

            showShortToast(getActivity().getString(R.string.servo4_reset));
        }
        // Servo 5 is reset under S5Min/S5Max and shows servo5_reset.
        if (index == 5) {
            savePosition("S5Min", Utils.MIN);
            savePosition("S5Max", Utils.MAX);
            setCustomMax(index);
            sbarServo5.setProgress(Utils.DEF_POSITION);

            showShortToast(getActivity().getString(R.string.servo5_reset));
        }
        // Servo 6 is reset under S6Min/S6Max and shows servo6_reset.
        if (index == 6) {
            savePosition("S6Min", Utils.MIN);
            savePosition("S6Max", Utils.MAX);
            setCustomMax(index);
            sbarServo6.setProgress(Utils.DEF_POSITION);

            showShortToast(getActivity().getString(R.string.servo6_reset));
        }
        // Servo 7 is reset under S7Min/S7Max and shows servo7_reset.
        if (index == 7) {
            savePosition("S7Min", Utils.MIN);
            savePosition("S7Max", Utils.MAX);
            setCustomMax(index);
            sbarServo7.setProgress(Utils.DEF_POSITION);

            showShortToast(getActivity().getString(R.string.servo7_reset));
        }
    }

    /**
     * Sends the single-part query "<index>I" and returns the reply text. It returns "" when the
     * host call throws or the index is outside 0 to 7, and readLimits relies on that "" failing
     * parseInt so it shows its error toast.
     */
    private String readMinLimit(int index) {
        // The "" default is what reaches the caller for an out-of-range index or a failed call.
        String response = "";
        try {
            if (index == 0) {
                response = fragmentListener.createAwaitResponse("0I"); //min
            }
            if (index == 1) {
                response = fragmentListener.createAwaitResponse("1I"); //min
            }
            if (index == 2) {
                response = fragmentListener.createAwaitResponse("2I"); //min
            }
            if (index == 3) {
                response = fragmentListener.createAwaitResponse("3I"); //min
            }
            if (index == 4) {
                response = fragmentListener.createAwaitResponse("4I"); //min
            }
            if (index == 5) {
                response = fragmentListener.createAwaitResponse("5I"); //min
            }
            if (index == 6) {
                response = fragmentListener.createAwaitResponse("6I"); //min
            }
            if (index == 7) {
                response = fragmentListener.createAwaitResponse("7I"); //min
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return response;
    }

    /**
     * Sends the single-part query "<index>F" and returns the reply text. As with readMinLimit, an
     * exception or an unknown index yields "", which readLimits rejects.
     */
    private String readMaxLimit(int index) {
        String response = "";
        try {
            if (index == 0) {
                response = fragmentListener.createAwaitResponse("0F"); //max
            }
            if (index == 1) {
                response = fragmentListener.createAwaitResponse("1F"); //max
            }
            if (index == 2) {
                response = fragmentListener.createAwaitResponse("2F"); //max
            }
            if (index == 3) {
                response = fragmentListener.createAwaitResponse("3F"); //max
            }
            if (index == 4) {
                response = fragmentListener.createAwaitResponse("4F"); //max
            }
            if (index == 5) {
                response = fragmentListener.createAwaitResponse("5F"); //max
            }
            if (index == 6) {
                response = fragmentListener.createAwaitResponse("6F"); //max
            }
            if (index == 7) {
                response = fragmentListener.createAwaitResponse("7F"); //max
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return response;
    }

    /**
     * Enables or disables all of a servo's controls except its switch, and swaps each button's
     * icon between the black and grey drawables to match. The else-if chain means an index outside
     * 0 to 7 changes nothing.
     */
    private void enablePositionControls(int index, boolean enabled) {
        if (index == 0) {
            if (enabled) {
                // The name field is included, so a disabled servo's name cannot be edited or saved
                // through onKey.
                txtServo0.setEnabled(true);
                sbarServo0.setEnabled(true);
                btnSeqServo0.setEnabled(true);
                btnDownServo0.setEnabled(true);
                btnUpServo0.setEnabled(true);
                btnSaveMinServo0.setEnabled(true);
                btnSaveMaxServo0.setEnabled(true);
                btnLimitsServo0.setEnabled(true);
                btnResetServo0.setEnabled(true);
                tvPosServo0.setEnabled(true);
                spDelayServo0.setEnabled(true);

                // Icons are set explicitly for each state. Changing the enabled flag above does
                // not by itself choose among these drawables.
                btnSeqServo0.setImageResource(R.drawable.ic_add_black_24dp);
                btnDownServo0.setImageResource(R.drawable.ic_navigate_before_black_36dp);
                btnUpServo0.setImageResource(R.drawable.ic_navigate_next_black_36dp);
                btnSaveMinServo0.setImageResource(R.drawable.ic_keyboard_arrow_down_black_36dp);
                btnSaveMaxServo0.setImageResource(R.drawable.ic_keyboard_arrow_up_black_36dp);
                btnLimitsServo0.setImageResource(R.drawable.ic_file_upload_black_24dp);
                btnResetServo0.setImageResource(R.drawable.ic_cancel_black_24dp);
            } else {
                txtServo0.setEnabled(false);
                sbarServo0.setEnabled(false);
                btnSeqServo0.setEnabled(false);
                btnDownServo0.setEnabled(false);
                btnUpServo0.setEnabled(false);
                btnSaveMinServo0.setEnabled(false);
                btnSaveMaxServo0.setEnabled(false);
                btnLimitsServo0.setEnabled(false);
                btnResetServo0.setEnabled(false);
                tvPosServo0.setEnabled(false);
                spDelayServo0.setEnabled(false);

                btnSeqServo0.setImageResource(R.drawable.ic_add_gray_24dp);
                btnDownServo0.setImageResource(R.drawable.ic_navigate_before_grey_36dp);
                btnUpServo0.setImageResource(R.drawable.ic_navigate_next_grey_36dp);
                btnSaveMinServo0.setImageResource(R.drawable.ic_keyboard_arrow_down_grey_36dp);
                btnSaveMaxServo0.setImageResource(R.drawable.ic_keyboard_arrow_up_grey_36dp);
                btnLimitsServo0.setImageResource(R.drawable.ic_file_upload_grey_24dp);
                btnResetServo0.setImageResource(R.drawable.ic_cancel_gray_24dp);
            }
        } else if (index == 1) {
            // Servo 1 uses the same enable set and black icons.
            if (enabled) {
                txtServo1.setEnabled(true);
                sbarServo1.setEnabled(true);
                btnSeqServo1.setEnabled(true);
                btnDownServo1.setEnabled(true);
                btnUpServo1.setEnabled(true);
                btnSaveMinServo1.setEnabled(true);
                btnSaveMaxServo1.setEnabled(true);
                btnLimitsServo1.setEnabled(true);
                btnResetServo1.setEnabled(true);
                tvPosServo1.setEnabled(true);
                spDelayServo1.setEnabled(true);

                btnSeqServo1.setImageResource(R.drawable.ic_add_black_24dp);
                btnDownServo1.setImageResource(R.drawable.ic_navigate_before_black_36dp);
                btnUpServo1.setImageResource(R.drawable.ic_navigate_next_black_36dp);
                btnSaveMinServo1.setImageResource(R.drawable.ic_keyboard_arrow_down_black_36dp);
                btnSaveMaxServo1.setImageResource(R.drawable.ic_keyboard_arrow_up_black_36dp);
                btnLimitsServo1.setImageResource(R.drawable.ic_file_upload_black_24dp);
                btnResetServo1.setImageResource(R.drawable.ic_cancel_black_24dp);
            } else {
                // Servo 1 uses the same disable set and grey icons.
                txtServo1.setEnabled(false);
                sbarServo1.setEnabled(false);
                btnSeqServo1.setEnabled(false);
                btnDownServo1.setEnabled(false);
                btnUpServo1.setEnabled(false);
                btnSaveMinServo1.setEnabled(false);
                btnSaveMaxServo1.setEnabled(false);
                btnLimitsServo1.setEnabled(false);
                btnResetServo1.setEnabled(false);
                tvPosServo1.setEnabled(false);
                spDelayServo1.setEnabled(false);

                btnSeqServo1.setImageResource(R.drawable.ic_add_gray_24dp);
                btnDownServo1.setImageResource(R.drawable.ic_navigate_before_grey_36dp);
                btnUpServo1.setImageResource(R.drawable.ic_navigate_next_grey_36dp);
                btnSaveMinServo1.setImageResource(R.drawable.ic_keyboard_arrow_down_grey_36dp);
                btnSaveMaxServo1.setImageResource(R.drawable.ic_keyboard_arrow_up_grey_36dp);
                btnLimitsServo1.setImageResource(R.drawable.ic_file_upload_grey_24dp);
                btnResetServo1.setImageResource(R.drawable.ic_cancel_gray_24dp);
            }
        } else if (index == 2) {
            // Servo 2 applies the same enable/disable pair.
            if (enabled) {
                txtServo2.setEnabled(true);
                sbarServo2.setEnabled(true);
                btnSeqServo2.setEnabled(true);
                btnDownServo2.setEnabled(true);
                btnUpServo2.setEnabled(true);
                btnSaveMinServo2.setEnabled(true);
                btnSaveMaxServo2.setEnabled(true);
                btnLimitsServo2.setEnabled(true);
                btnResetServo2.setEnabled(true);
                tvPosServo2.setEnabled(true);
                spDelayServo2.setEnabled(true);

                btnSeqServo2.setImageResource(R.drawable.ic_add_black_24dp);
                btnDownServo2.setImageResource(R.drawable.ic_navigate_before_black_36dp);
                btnUpServo2.setImageResource(R.drawable.ic_navigate_next_black_36dp);
                btnSaveMinServo2.setImageResource(R.drawable.ic_keyboard_arrow_down_black_36dp);
                btnSaveMaxServo2.setImageResource(R.drawable.ic_keyboard_arrow_up_black_36dp);
                btnLimitsServo2.setImageResource(R.drawable.ic_file_upload_black_24dp);
                btnResetServo2.setImageResource(R.drawable.ic_cancel_black_24dp);
            } else {
                txtServo2.setEnabled(false);
                sbarServo2.setEnabled(false);
                btnSeqServo2.setEnabled(false);
                btnDownServo2.setEnabled(false);
                btnUpServo2.setEnabled(false);
                btnSaveMinServo2.setEnabled(false);
                btnSaveMaxServo2.setEnabled(false);
                btnLimitsServo2.setEnabled(false);
                btnResetServo2.setEnabled(false);
                tvPosServo2.setEnabled(false);
                spDelayServo2.setEnabled(false);

                btnSeqServo2.setImageResource(R.drawable.ic_add_gray_24dp);
                btnDownServo2.setImageResource(R.drawable.ic_navigate_before_grey_36dp);
                btnUpServo2.setImageResource(R.drawable.ic_navigate_next_grey_36dp);
                btnSaveMinServo2.setImageResource(R.drawable.ic_keyboard_arrow_down_grey_36dp);
                btnSaveMaxServo2.setImageResource(R.drawable.ic_keyboard_arrow_up_grey_36dp);
                btnLimitsServo2.setImageResource(R.drawable.ic_file_upload_grey_24dp);
                btnResetServo2.setImageResource(R.drawable.ic_cancel_gray_24dp);
            }
        } else if (index == 3) {
            // Servo 3 applies the same enable/disable pair.
            if (enabled) {
                txtServo3.setEnabled(true);
                sbarServo3.setEnabled(true);
                btnSeqServo3.setEnabled(true);
                btnDownServo3.setEnabled(true);
                btnUpServo3.setEnabled(true);
                btnSaveMinServo3.setEnabled(true);
                btnSaveMaxServo3.setEnabled(true);
                btnLimitsServo3.setEnabled(true);
                btnResetServo3.setEnabled(true);
                tvPosServo3.setEnabled(true);
                spDelayServo3.setEnabled(true);

                btnSeqServo3.setImageResource(R.drawable.ic_add_black_24dp);
                btnDownServo3.setImageResource(R.drawable.ic_navigate_before_black_36dp);
                btnUpServo3.setImageResource(R.drawable.ic_navigate_next_black_36dp);
                btnSaveMinServo3.setImageResource(R.drawable.ic_keyboard_arrow_down_black_36dp);
                btnSaveMaxServo3.setImageResource(R.drawable.ic_keyboard_arrow_up_black_36dp);
                btnLimitsServo3.setImageResource(R.drawable.ic_file_upload_black_24dp);
                btnResetServo3.setImageResource(R.drawable.ic_cancel_black_24dp);
            } else {
                txtServo3.setEnabled(false);
                sbarServo3.setEnabled(false);
                btnSeqServo3.setEnabled(false);
                btnDownServo3.setEnabled(false);
                btnUpServo3.setEnabled(false);
                btnSaveMinServo3.setEnabled(false);
                btnSaveMaxServo3.setEnabled(false);
                btnLimitsServo3.setEnabled(false);
                btnResetServo3.setEnabled(false);
                tvPosServo3.setEnabled(false);
                spDelayServo3.setEnabled(false);

                btnSeqServo3.setImageResource(R.drawable.ic_add_gray_24dp);
                btnDownServo3.setImageResource(R.drawable.ic_navigate_before_grey_36dp);
                btnUpServo3.setImageResource(R.drawable.ic_navigate_next_grey_36dp);
                btnSaveMinServo3.setImageResource(R.drawable.ic_keyboard_arrow_down_grey_36dp);
                btnSaveMaxServo3.setImageResource(R.drawable.ic_keyboard_arrow_up_grey_36dp);
                btnLimitsServo3.setImageResource(R.drawable.ic_file_upload_grey_24dp);
                btnResetServo3.setImageResource(R.drawable.ic_cancel_gray_24dp);
            }
        } else if (index == 4) {
            // Servo 4 applies the same enable/disable pair.
            if (enabled) {
                txtServo4.setEnabled(true);
                sbarServo4.setEnabled(true);
                btnSeqServo4.setEnabled(true);
                btnDownServo4.setEnabled(true);
                btnUpServo4.setEnabled(true);
                btnSaveMinServo4.setEnabled(true);
                btnSaveMaxServo4.setEnabled(true);
                btnLimitsServo4.setEnabled(true);
                btnResetServo4.setEnabled(true);
                tvPosServo4.setEnabled(true);
                spDelayServo4.setEnabled(true);

                btnSeqServo4.setImageResource(R.drawable.ic_add_black_24dp);
                btnDownServo4.setImageResource(R.drawable.ic_navigate_before_black_36dp);
                btnUpServo4.setImageResource(R.drawable.ic_navigate_next_black_36dp);
                btnSaveMinServo4.setImageResource(R.drawable.ic_keyboard_arrow_down_black_36dp);
                btnSaveMaxServo4.setImageResource(R.drawable.ic_keyboard_arrow_up_black_36dp);
                btnLimitsServo4.setImageResource(R.drawable.ic_file_upload_black_24dp);
                btnResetServo4.setImageResource(R.drawable.ic_cancel_black_24dp);
            } else {
                txtServo4.setEnabled(false);
                sbarServo4.setEnabled(false);
                btnSeqServo4.setEnabled(false);
                btnDownServo4.setEnabled(false);
                btnUpServo4.setEnabled(false);
                btnSaveMinServo4.setEnabled(false);
                btnSaveMaxServo4.setEnabled(false);
                btnLimitsServo4.setEnabled(false);
                btnResetServo4.setEnabled(false);
                tvPosServo4.setEnabled(false);
                spDelayServo4.setEnabled(false);

                btnSeqServo4.setImageResource(R.drawable.ic_add_gray_24dp);
                btnDownServo4.setImageResource(R.drawable.ic_navigate_before_grey_36dp);
                btnUpServo4.setImageResource(R.drawable.ic_navigate_next_grey_36dp);
                btnSaveMinServo4.setImageResource(R.drawable.ic_keyboard_arrow_down_grey_36dp);
                btnSaveMaxServo4.setImageResource(R.drawable.ic_keyboard_arrow_up_grey_36dp);
                btnLimitsServo4.setImageResource(R.drawable.ic_file_upload_grey_24dp);
                btnResetServo4.setImageResource(R.drawable.ic_cancel_gray_24dp);
            }
        } else if (index == 5) {
            // Servo 5 applies the same enable/disable pair.
            if (enabled) {
                txtServo5.setEnabled(true);
                sbarServo5.setEnabled(true);
                btnSeqServo5.setEnabled(true);
                btnDownServo5.setEnabled(true);
                btnUpServo5.setEnabled(true);
                btnSaveMinServo5.setEnabled(true);
                btnSaveMaxServo5.setEnabled(true);
                btnLimitsServo5.setEnabled(true);
                btnResetServo5.setEnabled(true);
                tvPosServo5.setEnabled(true);
                spDelayServo5.setEnabled(true);

                btnSeqServo5.setImageResource(R.drawable.ic_add_black_24dp);
                btnDownServo5.setImageResource(R.drawable.ic_navigate_before_black_36dp);
                btnUpServo5.setImageResource(R.drawable.ic_navigate_next_black_36dp);
                btnSaveMinServo5.setImageResource(R.drawable.ic_keyboard_arrow_down_black_36dp);
                btnSaveMaxServo5.setImageResource(R.drawable.ic_keyboard_arrow_up_black_36dp);
                btnLimitsServo5.setImageResource(R.drawable.ic_file_upload_black_24dp);
                btnResetServo5.setImageResource(R.drawable.ic_cancel_black_24dp);
            } else {
                txtServo5.setEnabled(false);
                sbarServo5.setEnabled(false);
                btnSeqServo5.setEnabled(false);
                btnDownServo5.setEnabled(false);
                btnUpServo5.setEnabled(false);
                btnSaveMinServo5.setEnabled(false);
                btnSaveMaxServo5.setEnabled(false);
                btnLimitsServo5.setEnabled(false);
                btnResetServo5.setEnabled(false);
                tvPosServo5.setEnabled(false);
                spDelayServo5.setEnabled(false);

                btnSeqServo5.setImageResource(R.drawable.ic_add_gray_24dp);
                btnDownServo5.setImageResource(R.drawable.ic_navigate_before_grey_36dp);
                btnUpServo5.setImageResource(R.drawable.ic_navigate_next_grey_36dp);
                btnSaveMinServo5.setImageResource(R.drawable.ic_keyboard_arrow_down_grey_36dp);
                btnSaveMaxServo5.setImageResource(R.drawable.ic_keyboard_arrow_up_grey_36dp);
                btnLimitsServo5.setImageResource(R.drawable.ic_file_upload_grey_24dp);
                btnResetServo5.setImageResource(R.drawable.ic_cancel_gray_24dp);
            }
        } else if (index == 6) {
            // Servo 6 applies the same enable/disable pair.
            if (enabled) {
                txtServo6.setEnabled(true);
                sbarServo6.setEnabled(true);
                btnSeqServo6.setEnabled(true);
                btnDownServo6.setEnabled(true);
                btnUpServo6.setEnabled(true);
                btnSaveMinServo6.setEnabled(true);
                btnSaveMaxServo6.setEnabled(true);
                btnLimitsServo6.setEnabled(true);
                btnResetServo6.setEnabled(true);
                tvPosServo6.setEnabled(true);
                spDelayServo6.setEnabled(true);

                btnSeqServo6.setImageResource(R.drawable.ic_add_black_24dp);
                btnDownServo6.setImageResource(R.drawable.ic_navigate_before_black_36dp);
                btnUpServo6.setImageResource(R.drawable.ic_navigate_next_black_36dp);
                btnSaveMinServo6.setImageResource(R.drawable.ic_keyboard_arrow_down_black_36dp);
                btnSaveMaxServo6.setImageResource(R.drawable.ic_keyboard_arrow_up_black_36dp);
                btnLimitsServo6.setImageResource(R.drawable.ic_file_upload_black_24dp);
                btnResetServo6.setImageResource(R.drawable.ic_cancel_black_24dp);
            } else {
                txtServo6.setEnabled(false);
                sbarServo6.setEnabled(false);
                btnSeqServo6.setEnabled(false);
                btnDownServo6.setEnabled(false);
                btnUpServo6.setEnabled(false);
                btnSaveMinServo6.setEnabled(false);
                btnSaveMaxServo6.setEnabled(false);
                btnLimitsServo6.setEnabled(false);
                btnResetServo6.setEnabled(false);
                tvPosServo6.setEnabled(false);
                spDelayServo6.setEnabled(false);

                btnSeqServo6.setImageResource(R.drawable.ic_add_gray_24dp);
                btnDownServo6.setImageResource(R.drawable.ic_navigate_before_grey_36dp);
                btnUpServo6.setImageResource(R.drawable.ic_navigate_next_grey_36dp);
                btnSaveMinServo6.setImageResource(R.drawable.ic_keyboard_arrow_down_grey_36dp);
                btnSaveMaxServo6.setImageResource(R.drawable.ic_keyboard_arrow_up_grey_36dp);
                btnLimitsServo6.setImageResource(R.drawable.ic_file_upload_grey_24dp);
                btnResetServo6.setImageResource(R.drawable.ic_cancel_gray_24dp);
            }
        } else if (index == 7) {
            // Servo 7 applies the same enable/disable pair.
            if (enabled) {
                txtServo7.setEnabled(true);
                sbarServo7.setEnabled(true);
                btnSeqServo7.setEnabled(true);
                btnDownServo7.setEnabled(true);
                btnUpServo7.setEnabled(true);
                btnSaveMinServo7.setEnabled(true);
                btnSaveMaxServo7.setEnabled(true);
                btnLimitsServo7.setEnabled(true);
                btnResetServo7.setEnabled(true);
                tvPosServo7.setEnabled(true);
                spDelayServo7.setEnabled(true);

                btnSeqServo7.setImageResource(R.drawable.ic_add_black_24dp);
                btnDownServo7.setImageResource(R.drawable.ic_navigate_before_black_36dp);
                btnUpServo7.setImageResource(R.drawable.ic_navigate_next_black_36dp);
                btnSaveMinServo7.setImageResource(R.drawable.ic_keyboard_arrow_down_black_36dp);
                btnSaveMaxServo7.setImageResource(R.drawable.ic_keyboard_arrow_up_black_36dp);
                btnLimitsServo7.setImageResource(R.drawable.ic_file_upload_black_24dp);
                btnResetServo7.setImageResource(R.drawable.ic_cancel_black_24dp);
            } else {
                txtServo7.setEnabled(false);
                sbarServo7.setEnabled(false);
                btnSeqServo7.setEnabled(false);
                btnDownServo7.setEnabled(false);
                btnUpServo7.setEnabled(false);
                btnSaveMinServo7.setEnabled(false);
                btnSaveMaxServo7.setEnabled(false);
                btnLimitsServo7.setEnabled(false);
                btnResetServo7.setEnabled(false);
                tvPosServo7.setEnabled(false);
                spDelayServo7.setEnabled(false);

                btnSeqServo7.setImageResource(R.drawable.ic_add_gray_24dp);
                btnDownServo7.setImageResource(R.drawable.ic_navigate_before_grey_36dp);
                btnUpServo7.setImageResource(R.drawable.ic_navigate_next_grey_36dp);
                btnSaveMinServo7.setImageResource(R.drawable.ic_keyboard_arrow_down_grey_36dp);
                btnSaveMaxServo7.setImageResource(R.drawable.ic_keyboard_arrow_up_grey_36dp);
                btnLimitsServo7.setImageResource(R.drawable.ic_file_upload_grey_24dp);
                btnResetServo7.setImageResource(R.drawable.ic_cancel_gray_24dp);
            }
        }
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once. A
     * following getMin, getMax or getPosition therefore already sees the new value.
     */
    public void savePosition(String key, int position) {
        editor.putInt(key, position);
        editor.apply();
    }

    /**
     * Uses the same editor as savePosition. Names are kept under S<n>_NAME keys, separate from the
     * limit keys.
     */
    public void saveServoName(String key, String name) {
        editor.putString(key, name);
        editor.apply();
    }

    /**
     * Converts an absolute position to the millisecond figure shown in the labels, rounded to at
     * most two decimals.
     */
    private float getPosInMs(int position) {
        // The "#.##" pattern keeps at most two decimals and drops trailing zeros. DecimalFormat
        // rounds half-even by default.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        float millis;

        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
        // Forces '.' as the decimal separator because Float.parseFloat only accepts '.'. Under a
        // locale that uses ',' the parse below would otherwise throw.
        decimalFormatSymbols.setDecimalSeparator('.');
        decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);

        // For example, position 1000 gives 20000 / 865 = 23.1213..., which is formatted as "23.12"
        // and parsed back to 23.12f. Position 0 gives 0.
        millis = (position * 20f) / 865;

        return Float.parseFloat(decimalFormat.format(millis));
    }

    /**
     * Returns the stored maximum for the index. It returns 0 when the key is missing or the index
     * is outside 0 to 7.
     */
    public int getMax(int index) {
        int value = 0;

        if (index == 0) value = prefs.getInt("S0Max", 0);
        else if (index == 1) value = prefs.getInt("S1Max", 0);
        else if (index == 2) value = prefs.getInt("S2Max", 0);
        else if (index == 3) value = prefs.getInt("S3Max", 0);
        else if (index == 4) value = prefs.getInt("S4Max", 0);
        else if (index == 5) value = prefs.getInt("S5Max", 0);
        else if (index == 6) value = prefs.getInt("S6Max", 0);
        else if (index == 7) value = prefs.getInt("S7Max", 0);

        return value;
    }

    /**
     * Returns the stored minimum for the index, with the same 0 fallback as getMax.
     */
    public int getMin(int index) {
        int value = 0;

        if (index == 0) value = prefs.getInt("S0Min", 0);
        else if (index == 1) value = prefs.getInt("S1Min", 0);
        else if (index == 2) value = prefs.getInt("S2Min", 0);
        else if (index == 3) value = prefs.getInt("S3Min", 0);
        else if (index == 4) value = prefs.getInt("S4Min", 0);
        else if (index == 5) value = prefs.getInt("S5Min", 0);
        else if (index == 6) value = prefs.getInt("S6Min", 0);
        else if (index == 7) value = prefs.getInt("S7Min", 0);

        return value;
    }

    /**
     * Maps bar progress to an absolute position: stored minimum plus progress times Utils.STEP.
     * With a minimum of 600 and a step of 4, progress 25 gives 700. Any index outside 0 to 7
     * yields 0.
     */
    public int getPosition(int index, int progress) {
        int value = 0;

        if (index == 0) value = prefs.getInt("S0Min", 0) + (progress * Utils.STEP);
        else if (index == 1) value = prefs.getInt("S1Min", 0) + (progress * Utils.STEP);
        else if (index == 2) value = prefs.getInt("S2Min", 0) + (progress * Utils.STEP);
        else if (index == 3) value = prefs.getInt("S3Min", 0) + (progress * Utils.STEP);
        else if (index == 4) value = prefs.getInt("S4Min", 0) + (progress * Utils.STEP);
        else if (index == 5) value = prefs.getInt("S5Min", 0) + (progress * Utils.STEP);
        else if (index == 6) value = prefs.getInt("S6Min", 0) + (progress * Utils.STEP);
        else if (index == 7) value = prefs.getInt("S7Min", 0) + (progress * Utils.STEP);

        return value;
    }

    /**
     * Sets the bar maximum to the number of whole steps between the stored limits, using integer
     * division. With min 1000, max 2005 and a step of 10 the result is 100, and the remaining 5
     * units cannot be reached from the bar.
     */
    public void setCustomMax(int index) {
        int max;
        int min;
        int customMax;

        if (index == 0) {
            max = getMax(index);
            min = getMin(index);
            // Computed from the values in prefs at call time. Every limit change must be followed
            // by this call, otherwise the bar keeps its old range.
            customMax = (max - min) / Utils.STEP;
            sbarServo0.setMax(customMax);
        }
        if (index == 1) {
            max = getMax(index);
            min = getMin(index);
            customMax = (max - min) / Utils.STEP;
            sbarServo1.setMax(customMax);
        }
        if (index == 2) {
            max = getMax(index);
            min = getMin(index);
            customMax = (max - min) / Utils.STEP;
            sbarServo2.setMax(customMax);
        }
        if (index == 3) {
            max = getMax(index);
            min = getMin(index);
            customMax = (max - min) / Utils.STEP;
            sbarServo3.setMax(customMax);
        }
        if (index == 4) {
            max = getMax(index);
            min = getMin(index);
            customMax = (max - min) / Utils.STEP;
            sbarServo4.setMax(customMax);
        }
        if (index == 5) {
            max = getMax(index);
            min = getMin(index);
            customMax = (max - min) / Utils.STEP;
            sbarServo5.setMax(customMax);
        }
        if (index == 6) {
            max = getMax(index);
            min = getMin(index);
            customMax = (max - min) / Utils.STEP;
            sbarServo6.setMax(customMax);
        }
        if (index == 7) {
            max = getMax(index);
            min = getMin(index);
            customMax = (max - min) / Utils.STEP;
            sbarServo7.setMax(customMax);
        }
    }

    /**
     * Opens this activity's private preferences file and, on the first run only, seeds default
     * limits for all eight servos.
     */
    private void initPrefs() {
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // A second getPreferences call returns the same file, so the editor writes to what prefs
        // reads.
        editor = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        // S0Min stands as the marker for the whole seed. If it is present, the other fifteen keys
        // are assumed present too, and any one that is missing later reads as 0 through the getMin
        // and getMax defaults.
        if (prefs.contains("S0Min")) return;

        editor.putInt("S0Min", Utils.MIN);
        editor.putInt("S1Min", Utils.MIN);
        editor.putInt("S2Min", Utils.MIN);
        editor.putInt("S3Min", Utils.MIN);
        editor.putInt("S4Min", Utils.MIN);
        editor.putInt("S5Min", Utils.MIN);
        editor.putInt("S6Min", Utils.MIN);
        editor.putInt("S7Min", Utils.MIN);

        editor.putInt("S0Max", Utils.MAX);
        editor.putInt("S1Max", Utils.MAX);
        editor.putInt("S2Max", Utils.MAX);
        editor.putInt("S3Max", Utils.MAX);
        editor.putInt("S4Max", Utils.MAX);
        editor.putInt("S5Max", Utils.MAX);
        editor.putInt("S6Max", Utils.MAX);
        editor.putInt("S7Max", Utils.MAX);

        // Commits all sixteen defaults in one apply, so readers in the same process see them
        // immediately.
        editor.apply();
    }

    /**
     * Looks up every widget by id in the freshly inflated view. Each onCreateView call reassigns
     * all of these fields, so they always refer to the current view hierarchy.
     */
    private void initControls(View view) {
        // The two section containers, toggled later from fragmentTitle.
        layoutSequence = view.findViewById(R.id.layout_sequence);
        layoutServoControl = view.findViewById(R.id.layout_servo_control);

        txtServo0 = view.findViewById(R.id.txt_servo0);
        swEnableServo0 = view.findViewById(R.id.sw_enableServo0);
        btnSeqServo0 = view.findViewById(R.id.btn_seqServo0);
        tvPosServo0 = view.findViewById(R.id.tv_posServo0);
        btnDownServo0 = view.findViewById(R.id.btn_downServo0);
        btnUpServo0 = view.findViewById(R.id.btn_upServo0);
        sbarServo0 = view.findViewById(R.id.sbar_servo0);
        spDelayServo0 = view.findViewById(R.id.sp_delayServo0);
        btnSaveMinServo0 = view.findViewById(R.id.btn_saveMinServo0);
        btnSaveMaxServo0 = view.findViewById(R.id.btn_saveMaxServo0);
        btnResetServo0 = view.findViewById(R.id.btn_resetServo0);
        btnLimitsServo0 = view.findViewById(R.id.btn_limitsServo0);

        txtServo1 = view.findViewById(R.id.txt_servo1);
        swEnableServo1 = view.findViewById(R.id.sw_enableServo1);
        btnSeqServo1 = view.findViewById(R.id.btn_seqServo1);
        tvPosServo1 = view.findViewById(R.id.tv_posServo1);
        btnDownServo1 = view.findViewById(R.id.btn_downServo1);
        btnUpServo1 = view.findViewById(R.id.btn_upServo1);
        sbarServo1 = view.findViewById(R.id.sbar_servo1);
        spDelayServo1 = view.findViewById(R.id.sp_delayServo1);
        btnSaveMinServo1 = view.findViewById(R.id.btn_saveMinServo1);
        btnSaveMaxServo1 = view.findViewById(R.id.btn_saveMaxServo1);
        btnResetServo1 = view.findViewById(R.id.btn_resetServo1);
        btnLimitsServo1 = view.findViewById(R.id.btn_limitsServo1);

        txtServo2 = view.findViewById(R.id.txt_servo2);
        swEnableServo2 = view.findViewById(R.id.sw_enableServo2);
        btnSeqServo2 = view.findViewById(R.id.btn_seqServo2);
        tvPosServo2 = view.findViewById(R.id.tv_posServo2);
        btnDownServo2 = view.findViewById(R.id.btn_downServo2);
        btnUpServo2 = view.findViewById(R.id.btn_upServo2);
        sbarServo2 = view.findViewById(R.id.sbar_servo2);
        spDelayServo2 = view.findViewById(R.id.sp_delayServo2);
        btnSaveMinServo2 = view.findViewById(R.id.btn_saveMinServo2);
        btnSaveMaxServo2 = view.findViewById(R.id.btn_saveMaxServo2);
        btnResetServo2 = view.findViewById(R.id.btn_resetServo2);
        btnLimitsServo2 = view.findViewById(R.id.btn_limitsServo2);

        txtServo3 = view.findViewById(R.id.txt_servo3);
        swEnableServo3 = view.findViewById(R.id.sw_enableServo3);
        btnSeqServo3 = view.findViewById(R.id.btn_seqServo3);
        tvPosServo3 = view.findViewById(R.id.tv_posServo3);
        btnDownServo3 = view.findViewById(R.id.btn_downServo3);
        btnUpServo3 = view.findViewById(R.id.btn_upServo3);
        sbarServo3 = view.findViewById(R.id.sbar_servo3);
        spDelayServo3 = view.findViewById(R.id.sp_delayServo3);
        btnSaveMinServo3 = view.findViewById(R.id.btn_saveMinServo3);
        btnSaveMaxServo3 = view.findViewById(R.id.btn_saveMaxServo3);
        btnResetServo3 = view.findViewById(R.id.btn_resetServo3);
        btnLimitsServo3 = view.findViewById(R.id.btn_limitsServo3);

        txtServo4 = view.findViewById(R.id.txt_servo4);
        swEnableServo4 = view.findViewById(R.id.sw_enableServo4);
        btnSeqServo4 = view.findViewById(R.id.btn_seqServo4);
        tvPosServo4 = view.findViewById(R.id.tv_posServo4);
        btnDownServo4 = view.findViewById(R.id.btn_downServo4);
        btnUpServo4 = view.findViewById(R.id.btn_upServo4);
        sbarServo4 = view.findViewById(R.id.sbar_servo4);
        spDelayServo4 = view.findViewById(R.id.sp_delayServo4);
        btnSaveMinServo4 = view.findViewById(R.id.btn_saveMinServo4);
        btnSaveMaxServo4 = view.findViewById(R.id.btn_saveMaxServo4);
        btnResetServo4 = view.findViewById(R.id.btn_resetServo4);
        btnLimitsServo4 = view.findViewById(R.id.btn_limitsServo4);

        txtServo5 = view.findViewById(R.id.txt_servo5);
        swEnableServo5 = view.findViewById(R.id.sw_enableServo5);
        btnSeqServo5 = view.findViewById(R.id.btn_seqServo5);
        tvPosServo5 = view.findViewById(R.id.tv_posServo5);
        btnDownServo5 = view.findViewById(R.id.btn_downServo5);
        btnUpServo5 = view.findViewById(R.id.btn_upServo5);
        sbarServo5 = view.findViewById(R.id.sbar_servo5);
        spDelayServo5 = view.findViewById(R.id.sp_delayServo5);
        btnSaveMinServo5 = view.findViewById(R.id.btn_saveMinServo5);
        btnSaveMaxServo5 = view.findViewById(R.id.btn_saveMaxServo5);
        btnResetServo5 = view.findViewById(R.id.btn_resetServo5);
        btnLimitsServo5 = view.findViewById(R.id.btn_limitsServo5);

        txtServo6 = view.findViewById(R.id.txt_servo6);
        swEnableServo6 = view.findViewById(R.id.sw_enableServo6);
        btnSeqServo6 = view.findViewById(R.id.btn_seqServo6);
        tvPosServo6 = view.findViewById(R.id.tv_posServo6);
        btnDownServo6 = view.findViewById(R.id.btn_downServo6);
        btnUpServo6 = view.findViewById(R.id.btn_upServo6);
        sbarServo6 = view.findViewById(R.id.sbar_servo6);
        spDelayServo6 = view.findViewById(R.id.sp_delayServo6);
        btnSaveMinServo6 = view.findViewById(R.id.btn_saveMinServo6);
        btnSaveMaxServo6 = view.findViewById(R.id.btn_saveMaxServo6);
        btnResetServo6 = view.findViewById(R.id.btn_resetServo6);
        btnLimitsServo6 = view.findViewById(R.id.btn_limitsServo6);

        txtServo7 = view.findViewById(R.id.txt_servo7);
        swEnableServo7 = view.findViewById(R.id.sw_enableServo7);
        btnSeqServo7 = view.findViewById(R.id.btn_seqServo7);
        tvPosServo7 = view.findViewById(R.id.tv_posServo7);
        btnDownServo7 = view.findViewById(R.id.btn_downServo7);
        btnUpServo7 = view.findViewById(R.id.btn_upServo7);
        sbarServo7 = view.findViewById(R.id.sbar_servo7);
        spDelayServo7 = view.findViewById(R.id.sp_delayServo7);
        btnSaveMinServo7 = view.findViewById(R.id.btn_saveMinServo7);
        btnSaveMaxServo7 = view.findViewById(R.id.btn_saveMaxServo7);
        btnResetServo7 = view.findViewById(R.id.btn_resetServo7);
        btnLimitsServo7 = view.findViewById(R.id.btn_limitsServo7);
    }

    /**
     * Registers this fragment on every widget. Name fields get click and key listeners, bars get
     * seek-bar callbacks, switches get checked-change, and each of the seven buttons per servo
     * gets both click and long-click. A widget left out here produces no events for the
     * dispatchers.
     */
    private void initListeners() {
        // The click makes the cursor visible, and the key listener saves the name on Enter.
        txtServo0.setOnClickListener(this);
        txtServo0.setOnKeyListener(this);
        sbarServo0.setOnSeekBarChangeListener(this);
        swEnableServo0.setOnCheckedChangeListener(this);
        btnDownServo0.setOnClickListener(this);
        btnUpServo0.setOnClickListener(this);
        btnSaveMaxServo0.setOnClickListener(this);
        btnSaveMinServo0.setOnClickListener(this);
        btnSeqServo0.setOnClickListener(this);
        btnResetServo0.setOnClickListener(this);
        btnLimitsServo0.setOnClickListener(this);
        btnDownServo0.setOnLongClickListener(this);
        btnUpServo0.setOnLongClickListener(this);
        btnSaveMaxServo0.setOnLongClickListener(this);
        btnSaveMinServo0.setOnLongClickListener(this);
        btnSeqServo0.setOnLongClickListener(this);
        btnResetServo0.setOnLongClickListener(this);
        btnLimitsServo0.setOnLongClickListener(this);

        // Servo 1 gets the same registrations.
        txtServo1.setOnClickListener(this);
        txtServo1.setOnKeyListener(this);
        sbarServo1.setOnSeekBarChangeListener(this);
        swEnableServo1.setOnCheckedChangeListener(this);
        btnDownServo1.setOnClickListener(this);
        btnUpServo1.setOnClickListener(this);
        btnSaveMaxServo1.setOnClickListener(this);
        btnSaveMinServo1.setOnClickListener(this);
        btnSeqServo1.setOnClickListener(this);
        btnResetServo1.setOnClickListener(this);
        btnLimitsServo1.setOnClickListener(this);
        btnDownServo1.setOnLongClickListener(this);
        btnUpServo1.setOnLongClickListener(this);
        btnSaveMaxServo1.setOnLongClickListener(this);
        btnSaveMinServo1.setOnLongClickListener(this);
        btnSeqServo1.setOnLongClickListener(this);
        btnResetServo1.setOnLongClickListener(this);
        btnLimitsServo1.setOnLongClickListener(this);

        // Servo 2 gets the same registrations.
        txtServo2.setOnClickListener(this);
        txtServo2.setOnKeyListener(this);
        sbarServo2.setOnSeekBarChangeListener(this);
        swEnableServo2.setOnCheckedChangeListener(this);
        btnDownServo2.setOnClickListener(this);
        btnUpServo2.setOnClickListener(this);
        btnSaveMaxServo2.setOnClickListener(this);
        btnSaveMinServo2.setOnClickListener(this);
        btnSeqServo2.setOnClickListener(this);
        btnResetServo2.setOnClickListener(this);
        btnLimitsServo2.setOnClickListener(this);
        btnDownServo2.setOnLongClickListener(this);
        btnUpServo2.setOnLongClickListener(this);
        btnSaveMaxServo2.setOnLongClickListener(this);
        btnSaveMinServo2.setOnLongClickListener(this);
        btnSeqServo2.setOnLongClickListener(this);
        btnResetServo2.setOnLongClickListener(this);
        btnLimitsServo2.setOnLongClickListener(this);

        // Servo 3 gets the same registrations.
        txtServo3.setOnClickListener(this);
        txtServo3.setOnKeyListener(this);
        sbarServo3.setOnSeekBarChangeListener(this);
        swEnableServo3.setOnCheckedChangeListener(this);
        btnDownServo3.setOnClickListener(this);
        btnUpServo3.setOnClickListener(this);
        btnSaveMaxServo3.setOnClickListener(this);
        btnSaveMinServo3.setOnClickListener(this);
        btnSeqServo3.setOnClickListener(this);
        btnResetServo3.setOnClickListener(this);
        btnLimitsServo3.setOnClickListener(this);
        btnDownServo3.setOnLongClickListener(this);
        btnUpServo3.setOnLongClickListener(this);
        btnSaveMaxServo3.setOnLongClickListener(this);
        btnSaveMinServo3.setOnLongClickListener(this);
        btnSeqServo3.setOnLongClickListener(this);
        btnResetServo3.setOnLongClickListener(this);
        btnLimitsServo3.setOnLongClickListener(this);

        // Servo 4 gets the same registrations.
        txtServo4.setOnClickListener(this);
        txtServo4.setOnKeyListener(this);
        sbarServo4.setOnSeekBarChangeListener(this);
        swEnableServo4.setOnCheckedChangeListener(this);
        btnDownServo4.setOnClickListener(this);
        btnUpServo4.setOnClickListener(this);
        btnSaveMaxServo4.setOnClickListener(this);
        btnSaveMinServo4.setOnClickListener(this);
        btnSeqServo4.setOnClickListener(this);
        btnResetServo4.setOnClickListener(this);
        btnLimitsServo4.setOnClickListener(this);
        btnDownServo4.setOnLongClickListener(this);
        btnUpServo4.setOnLongClickListener(this);
        btnSaveMaxServo4.setOnLongClickListener(this);
        btnSaveMinServo4.setOnLongClickListener(this);
        btnSeqServo4.setOnLongClickListener(this);
        btnResetServo4.setOnLongClickListener(this);
        btnLimitsServo4.setOnLongClickListener(this);

        // Servo 5 gets the same registrations.
        txtServo5.setOnClickListener(this);
        txtServo5.setOnKeyListener(this);
        sbarServo5.setOnSeekBarChangeListener(this);
        swEnableServo5.setOnCheckedChangeListener(this);
        btnDownServo5.setOnClickListener(this);
        btnUpServo5.setOnClickListener(this);
        btnSaveMaxServo5.setOnClickListener(this);
        btnSaveMinServo5.setOnClickListener(this);
        btnSeqServo5.setOnClickListener(this);
        btnResetServo5.setOnClickListener(this);
        btnLimitsServo5.setOnClickListener(this);
        btnDownServo5.setOnLongClickListener(this);
        btnUpServo5.setOnLongClickListener(this);
        btnSaveMaxServo5.setOnLongClickListener(this);
        btnSaveMinServo5.setOnLongClickListener(this);
        btnSeqServo5.setOnLongClickListener(this);
        btnResetServo5.setOnLongClickListener(this);
        btnLimitsServo5.setOnLongClickListener(this);

        // Servo 6 gets the same registrations.
        txtServo6.setOnClickListener(this);
        txtServo6.setOnKeyListener(this);
        sbarServo6.setOnSeekBarChangeListener(this);
        swEnableServo6.setOnCheckedChangeListener(this);
        btnDownServo6.setOnClickListener(this);
        btnUpServo6.setOnClickListener(this);
        btnSaveMaxServo6.setOnClickListener(this);
        btnSaveMinServo6.setOnClickListener(this);
        btnSeqServo6.setOnClickListener(this);
        btnResetServo6.setOnClickListener(this);
        btnLimitsServo6.setOnClickListener(this);
        btnDownServo6.setOnLongClickListener(this);
        btnUpServo6.setOnLongClickListener(this);
        btnSaveMaxServo6.setOnLongClickListener(this);
        btnSaveMinServo6.setOnLongClickListener(this);
        btnSeqServo6.setOnLongClickListener(this);
        btnResetServo6.setOnLongClickListener(this);
        btnLimitsServo6.setOnLongClickListener(this);

        // Servo 7 gets the same registrations.
        txtServo7.setOnClickListener(this);
        txtServo7.setOnKeyListener(this);
        sbarServo7.setOnSeekBarChangeListener(this);
        swEnableServo7.setOnCheckedChangeListener(this);
        btnDownServo7.setOnClickListener(this);
        btnUpServo7.setOnClickListener(this);
        btnSaveMaxServo7.setOnClickListener(this);
        btnSaveMinServo7.setOnClickListener(this);
        btnSeqServo7.setOnClickListener(this);
        btnResetServo7.setOnClickListener(this);
        btnLimitsServo7.setOnClickListener(this);
        btnDownServo7.setOnLongClickListener(this);
        btnUpServo7.setOnLongClickListener(this);
        btnSaveMaxServo7.setOnLongClickListener(this);
        btnSaveMinServo7.setOnLongClickListener(this);
        btnSeqServo7.setOnLongClickListener(this);
        btnResetServo7.setOnLongClickListener(this);
        btnLimitsServo7.setOnLongClickListener(this);

        // Only the first name field gets a text watcher. Its callbacks have empty bodies, so name
        // edits take effect only when Enter reaches onKey.
        txtServo0.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows each saved name, falling back to "Servo n" for a servo whose name was never saved.
     */
    private void initServoNames() {
        txtServo0.setText(prefs.getString("S0_NAME", "Servo 0"));
        txtServo1.setText(prefs.getString("S1_NAME", "Servo 1"));
        txtServo2.setText(prefs.getString("S2_NAME", "Servo 2"));
        txtServo3.setText(prefs.getString("S3_NAME", "Servo 3"));
        txtServo4.setText(prefs.getString("S4_NAME", "Servo 4"));
        txtServo5.setText(prefs.getString("S5_NAME", "Servo 5"));
        txtServo6.setText(prefs.getString("S6_NAME", "Servo 6"));
        txtServo7.setText(prefs.getString("S7_NAME", "Servo 7"));
    }

    /**
     * Contract the host activity must implement; onAttach enforces it. All device traffic and
     * sequence building in this fragment goes through these six methods.
     */
    public interface FragmentListener {
        /**
         * Called here either with one part (a limit query such as "0I") or with four parts ("SC",
         * the index, the position, "I" or "F"). The returned text is either searched for
         * "OKSetPos" or stripped to its digits.
         */
        String createAwaitResponse(String... message);

        /**
         * Receives one SequenceItem per tap on a servo's sequence button.
         */
        void addSequenceItem(SequenceItem sequenceItem);

        /**
         * Used with three parts: "SP", the servo index and the absolute position, each as decimal
         * text.
         */
        void sendCommands(String... command);

        /**
         * Used before sendTextWithCR when a switch changes, always with "ES".
         */
        void sendRawText(String text);

        /**
         * Carries the enable or disable code, such as "3E" or "3D".
         */
        void sendTextWithCR(String text);

        /**
         * Called at the start of every onCreateView.
         */
        void closeDrawer();
    }

    /**
     * Receiver for the ACTION_MOVE_SERVO_ASYNC broadcast. It logs the INDEX and PROGRESS extras
     * and changes no state. Being an inner class, it holds a reference to this fragment for as
     * long as it stays registered.
     */
    private class ServoAsyncMoveBroadcast extends BroadcastReceiver {
        public ServoAsyncMoveBroadcast() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check guards the equalsIgnoreCase call. The comparison ignores case, while
            // the registration filter already matched the exact action.
            if (intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("ACTION_MOVE_SERVO_ASYNC")) {
                    // Both extras default to -1 when absent, so a broadcast without extras logs -1
                    // for each.
                    int index = intent.getIntExtra("INDEX", -1);
                    int progress = intent.getIntExtra("PROGRESS", -1);

                    Log.d(TAG, "index: " + index + ", progress: " + progress);
                }
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment. It writes a command to the given output
     * stream, waits Utils.TIMEOUT milliseconds, and returns whatever bytes have arrived by then as
     * a String.
     */
    public static class AwaitResponse extends AsyncTask<String, Void, String> {
        private byte[] buffer;
        private String stringBuffer;
        private InputStream inputStream;
        private OutputStream outputStream;

        /**
         * Keeps references to the streams it is given. It does not open or close them, so their
         * lifetime is managed by their owner.
         */
        public AwaitResponse(InputStream inputStream, OutputStream outputStream) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is required; an empty call fails here with an index exception before the
            // try block. Up to three further parts are used, and any parts beyond the fourth are
            // ignored.
            String command0 = params[0];
            String command1 = null;
            String command2 = null;
            String command3 = null;

            if (params.length > 1) command1 = params[1];
            if (params.length > 2) command2 = params[2];
            if (params.length > 3) command3 = params[3];

            Log.d(TAG, "*** params: " + command0 + ", " + command1 + ", " + command2 + ", " + command3);

            try {
                Log.d(TAG, "enviar comandos......");

                // The first part is written with no terminator, and each following part is
                // followed by a carriage return. So ("SC","0","1500","I") goes out as
                // SC0\r1500\rI\r, and a single part such as "0I" goes out with no terminator at
                // all.
                outputStream.write(command0.getBytes());
                if (command1 != null) {
                    outputStream.write(command1.getBytes());
                    outputStream.write("\r".getBytes()); // Carriage Return
                }
                if (command2 != null) {
                    outputStream.write(command2.getBytes());
                    outputStream.write("\r".getBytes()); // Carriage Return
                }
                if (command3 != null) {
                    outputStream.write(command3.getBytes());
                    outputStream.write("\r".getBytes()); // Carriage Return
                }

                // A fixed wait instead of a read loop. Only bytes that arrive within Utils.TIMEOUT
                // are seen, and a slower reply is left in the stream for whoever reads next.
                Thread.sleep(Utils.TIMEOUT);

                // available() decides whether to read at all, which avoids a read that would block
                // when nothing has arrived.
                int bytesAvailable = inputStream.available();

                // A single read of at most 50 bytes. A longer reply is cut off, and its remaining
                // bytes stay in the stream.
                buffer = new byte[50];
                if (bytesAvailable > 0) {
                    inputStream.read(buffer);
                }

                // The whole array is decoded with the platform charset. Bytes the read did not
                // fill stay zero and appear as NUL characters after the reply, and with nothing
                // available the result consists only of NULs.
                stringBuffer = new String(buffer);
                Log.d(TAG, "Recibido: " + stringBuffer);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If an exception occurs before stringBuffer is assigned, the field's earlier value is
            // returned, which is null on a new task.
            return stringBuffer;
        }
    }

    /**
     * Walks one servo from currentPos to targetPos in single absolute units on its own thread,
     * sending each position and sleeping delay milliseconds between steps. Label updates are
     * posted to progressBarHandler. Being an inner class, it calls the fragment's moveServo and
     * displayPosition directly.
     */
    private class MoveServoAsync implements Runnable {
        /**
         * Last position the walk reached. It is written by the worker thread and exposed through
         * getPosition.
         */
        private int position = 0;
        private int currentPos, targetPos;
        private int delay;
        private int index;
        private Thread asyncThread;

        public MoveServoAsync(int index, int current, int target, int delay) {
            this.currentPos = current;
            this.delay = delay;
            this.index = index;
            this.targetPos = target;
        }

        public int getPosition() {
            return position;
        }

        /**
         * Starts at most one thread per instance; a second call does nothing. A new walk therefore
         * needs a new MoveServoAsync.
         */
        public void start() {
            if (asyncThread == null) {
                asyncThread = new Thread(this);
                asyncThread.start();
            }
        }

        /**
         * Only interrupts. The thread stops the next time Thread.sleep sees the interrupt, so at
         * most one further position can be sent after this call.
         */
        public void stop() {
            if (asyncThread != null) {
                asyncThread.interrupt();
            }
        }

        @Override
        public void run() {
            try {
                // Equal start and end send nothing and end the thread at once.
                if (currentPos != targetPos) {
                    if (targetPos < currentPos) {
                        // The walk starts at the position captured at touch-down, so the first
                        // command re-sends that start point before moving on.
                        position = currentPos;

                        // Both ends are included. From 1004 down to 1000 with delay 20, positions
                        // 1004, 1003, 1002, 1001 and 1000 are sent over about 100 ms. isAdded is
                        // checked before each step, so the walk stops once the fragment is
                        // detached.
                        while (position >= targetPos && isAdded()) {
                            // display is false because this runs on the worker thread. The label
                            // is updated through the post below, while sendCommands itself is
                            // invoked on this worker thread.
                            moveServo(index, position, false);
                            Thread.sleep(delay);
                            // Copied to a final local because the posted Runnable runs later,
                            // after position has already been decremented.
                            final int step = position;

                            progressBarHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    displayPosition(index, step);
                                }
                            });

                            // Steps by one absolute unit, not by Utils.STEP, so the walk passes
                            // through positions the bar itself cannot select.
                            position--;
                        }

                    }
                    // Ascending counterpart of the loop above. A span of N units sends N+1
                    // positions and sleeps N+1 times; with N = 100 and delay 20 that takes about 2
                    // seconds.
                    if (targetPos > currentPos) {
                        position = currentPos;

                        while (position <= targetPos && isAdded()) {
                            moveServo(index, position, false);
                            Thread.sleep(delay);
                            // Captured for the same reason as in the descending loop: the Runnable
                            // must show the position sent in this iteration.
                            final int step = position;

                            progressBarHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    displayPosition(index, step);
                                }
                            });

                            position++;
                        }

                    }
                }
            } catch (Exception ex) {
                // Interrupts from stop arrive here through Thread.sleep and end the walk.
                // Exceptions raised by the host's sendCommands also end it here.
                ex.printStackTrace();
            }
        }
    }
}
