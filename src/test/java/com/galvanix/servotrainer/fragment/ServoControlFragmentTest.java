/*
 * Drives servo 0's controls in the servo control section after connecting, and checks the commands
 * the board receives, the position label, the slider range and the saved preferences. It covers
 * enabling, moving by slider with and without a delay, arrow steps, saving, resetting and reading
 * limits, read and save errors, renaming, the long-press tip and adding to the sequence.
 */
package com.galvanix.servotrainer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.galvanix.domotics.R;
import com.galvanix.servotrainer.AppTestBase;
import com.galvanix.servotrainer.MainActivity;
import com.galvanix.servotrainer.domain.SequenceItem;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

public class ServoControlFragmentTest extends AppTestBase {

    private SeekBar slider;

    @Before
    public void setUp() throws Exception {
        connect();
        slider = view(R.id.sbar_servo0);
    }

    private void enableServo0() throws InterruptedException {
        // Enabling sends the enable command and then moves the servo to its start position 49.
        click(R.id.sw_enableServo0);
        assertEquals("ES 0E", board.nextCommand());
        assertEquals("SP 0 49", board.nextCommand());
    }

    /** A user's tap on the slider at the given progress. */
    private void tap(int progress) {
        // Puts x at the left padding plus the progress's share of the track width; with a maximum
        // of 136, progress 68 lands mid-track.
        float x = slider.getPaddingLeft() + progress * (slider.getWidth() - slider.getPaddingLeft()
                - slider.getPaddingRight()) / (float) slider.getMax();
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        // A down and an up 50 ms later at the same x make a tap.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
        idle();
        assertEquals(progress, slider.getProgress());
    }

    private String positionShown() {
        return ((AppCompatTextView) view(R.id.tv_posServo0)).getText().toString();
    }

    private int preference(String key) {
        // -1 means the key was never saved.
        return activity.getPreferences(Context.MODE_PRIVATE).getInt(key, -1);
    }

    @Test
    public void switchEnablesAndDisablesTheServo() throws Exception {
        // The slider stays disabled until the servo is enabled.
        assertFalse(slider.isEnabled());
        enableServo0();
        assertTrue(board.isEnabled(0));
        assertTrue(slider.isEnabled());
        // Position 49 is shown as 1.13 ms.
        assertEquals("1.13 ms", positionShown());

        click(R.id.sw_enableServo0);
        assertEquals("ES 0D", board.nextCommand());
        assertFalse(board.isEnabled(0));
        assertFalse(slider.isEnabled());
    }

    @Test
    public void sliderMovesTheServoAtOnceWithoutDelay() throws Exception {
        enableServo0();
        // With the default minimum 14, progress 100 sends position 14 + 100 = 114 in a single
        // command.
        tap(100);
        assertEquals("SP 0 114", board.nextCommand());
        assertEquals("2.64 ms", positionShown());
    }

    @Test
    public void sliderMovesTheServoStepByStepWithADelay() throws Exception {
        enableServo0();
        ((AppCompatSpinner) view(R.id.sp_delayServo0)).setSelection(1);
        // With the delay selected, tapping progress 10 targets 14 + 10 = 24, and the servo steps
        // down one position per command from 49 to 24.
        tap(10);
        for (int position = 49; position >= 24; position--) {
            assertEquals("SP 0 " + position, board.nextCommand());
        }
        assertEquals(24, board.position(0));

        // once the fragment's own move thread has ended, the label shows where the servo stopped
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Joins the fragment's private move thread through reflection, then idles so that its
        // final label update runs; 24 shows as 0.55 ms.
        Field move = ServoControlFragment.class.getDeclaredField("moveServoAsync");
        move.setAccessible(true);
        Object moveServoAsync = move.get(fragment);
        Field thread = moveServoAsync.getClass().getDeclaredField("asyncThread");
        thread.setAccessible(true);
        ((Thread) thread.get(moveServoAsync)).join(5000);
        idle();
        assertEquals("0.55 ms", positionShown());
    }

    @Test
    public void arrowsMoveTheServoOneStep() throws Exception {
        enableServo0();
        click(R.id.btn_upServo0);
        // Each arrow press moves one position: up to 50, then down to 49 and 48.
        assertEquals("SP 0 50", board.nextCommand());
        click(R.id.btn_downServo0);
        click(R.id.btn_downServo0);
        assertEquals("SP 0 49", board.nextCommand());
        assertEquals("SP 0 48", board.nextCommand());
    }

    @Test
    public void limitsAreSavedOnTheBoardReadBackAndReset() throws Exception {
        enableServo0();
        tap(20);
        // Progress 20 over the minimum 14 gives position 34.
        assertEquals("SP 0 34", board.nextCommand());
        click(R.id.btn_saveMinServo0);
        // The saved minimum is sent with I, stored as S0Min, and the slider range shrinks to 150 -
        // 34 = 116.
        assertEquals("SC 0 34 I", board.nextCommand());
        assertEquals("Límite guardado", toast());
        assertEquals(34, preference("S0Min"));
        assertEquals(150 - 34, slider.getMax());

        tap(90);
        // Progress 90 over the new minimum 34 gives 124; awaitCommand skips any commands that come
        // before it.
        awaitCommand("SP 0 124");
        click(R.id.btn_saveMaxServo0);
        awaitCommand("SC 0 124 F");
        assertEquals(124, preference("S0Max"));
        // The range becomes 124 - 34 = 90.
        assertEquals(124 - 34, slider.getMax());

        // Reset restores 14 and 150 and a range of 136, while the board keeps its limits, as the
        // next read shows.
        click(R.id.btn_resetServo0);
        assertEquals("Límites del servo 0 restablecidos", toast());
        assertEquals(14, preference("S0Min"));
        assertEquals(150, preference("S0Max"));
        assertEquals(136, slider.getMax());

        click(R.id.btn_limitsServo0);
        // Reading asks for the lower limit, then the upper one, and restores 34 and 124 with a
        // range of 90.
        awaitCommand("0I");
        assertEquals("0F", board.nextCommand());
        assertEquals("Límites del servo 0 leídos", toast());
        assertEquals(34, preference("S0Min"));
        assertEquals(124, preference("S0Max"));
        assertEquals(90, slider.getMax());

        // the limits stay when the section's view is made anew
        pickDrawerRow(1);
        assertEquals(34, preference("S0Min"));
        assertEquals(90, ((SeekBar) view(R.id.sbar_servo0)).getMax());
    }

    @Test
    public void limitsThatCantBeReadOrSavedGiveAnError() throws Exception {
        enableServo0();
        // No limit was saved on the board in this test, so reading fails and the minimum stays 14.
        click(R.id.btn_limitsServo0);
        assertEquals("0I", board.nextCommand());
        assertEquals("Error al leer los límites", toast());
        assertEquals(14, preference("S0Min"));

        // With the board closed, both reading and saving report an error and the preference is
        // unchanged.
        board.close();
        click(R.id.btn_limitsServo0);
        assertEquals("Error al leer los límites", toast());
        click(R.id.btn_saveMinServo0);
        assertEquals("Error al guardar el límite", toast());
        assertEquals(14, preference("S0Min"));
    }

    @Test
    public void renamedServoKeepsItsNameOnTheNextStart() throws Exception {
        enableServo0();
        AppCompatEditText name = view(R.id.txt_servo0);
        name.setText("Pinza");
        // Enter saves the name, and a freshly started activity shows it again.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Nombre del servo guardado", toast());

        MainActivity next = start();
        assertEquals("Pinza", ((AppCompatEditText) next.findViewById(R.id.txt_servo0)).getText().toString());
    }

    @Test
    public void longPressShowsTheButtonsTip() throws Exception {
        enableServo0();
        // Long-pressing a button shows its tip as a toast.
        view(R.id.btn_saveMaxServo0).performLongClick();
        assertEquals("Guardar la posición como límite máximo", toast());
    }

    @Test
    public void addButtonPutsThePositionAndDelayInTheSequence() throws Exception {
        enableServo0();
        ((AppCompatSpinner) view(R.id.sp_delayServo0)).setSelection(4);
        // Delay choice 4 is stored as 50 ms, together with servo 0's current position 49.
        click(R.id.btn_seqServo0);
        assertEquals("Posición añadida a la secuencia", toast());
        SequenceItem item = activity.getSequenceItems().get(0);
        assertEquals(0, item.getServoIndex());
        assertEquals(49, item.getPosition());
        assertEquals(50, item.getDelay());
    }
}
