/*
 * Shows the current servo sequence in a RecyclerView and offers play/pause, loop, delete-all,
 * save-to-file and load-from-file controls over it. Every data operation goes to the hosting
 * activity through SequenceFragmentListener, so onAttach must run before onCreateView, which uses
 * that listener to build the list. Each dialog is built from a custom layout, and its buttons
 * close it through the shared alertDialog field. Public methods let outside code recolour, scroll
 * and lock the list and reset the play button, with the play button's label serving as the
 * playing/idle state.
 */
package com.galvanix.servotrainer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import com.galvanix.domotics.R;
import com.galvanix.servotrainer.adapter.LoadSequenceFilesAdapter;
import com.galvanix.servotrainer.adapter.SequenceAdapter;
import com.galvanix.servotrainer.domain.SequenceItem;
import com.galvanix.servotrainer.util.GlobalState;
import com.galvanix.servotrainer.util.SequenceTouchHelper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SequenceFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RecyclerView.OnItemTouchListener {

    public static final String FRAGMENT_TITLE = "NombreDeSeccion";
    private static final String TAG = "SequenceFragment: ";
    private Activity activity;
    private SequenceAdapter sequenceAdapter;
    /**
     * Host activity set in onAttach; it owns the sequence items and performs every change to them.
     */
    private SequenceFragmentListener sequenceFragmentListener;
    private Button btnPlaySequence;
    private Button btnDeleteAll;
    private Button btnOpenSequece;
    private Button btnSaveSequece;
    /**
     * Play and pause labels loaded in onCreateView; the play button's current text is compared
     * against these to decide whether a press starts or cancels playback.
     */
    private String play;
    private String pause;
    /**
     * Holds whichever custom dialog was created most recently; the inner button listeners dismiss
     * through this field rather than through a local.
     */
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertDialogBuilder;
    /**
     * Root of the most recently inflated dialog layout; onCreateView uses a local of the same name
     * for the fragment layout instead.
     */
    private View view;
    private LayoutInflater inflater;
    private AppCompatButton btnSaveSequenceFile;
    private AppCompatButton btnCancelSaveSequenceFile;
    private AppCompatButton btnCancelDelete;
    private AppCompatButton btnConfirmDelete;
    private AppCompatButton btnCancelLoadFiles;
    private GlobalState globalState;
    private InputStream inputStream;
    private OutputStream outputStream;
    private AppCompatEditText txtSequenceFileName;
    /**
     * Start position handed to executeSequence; onCreateView resets it to 0.
     */
    private int sequenceIndex;
    private RecyclerView recyclerView;
    private ListView lstFoundFiles;
    private RecyclerView.LayoutManager layoutManager;
    private LoadSequenceFilesAdapter adapterFoundFiles;
    private AppCompatCheckBox chkPlayInLoop;
    /**
     * Directory of saved sequence files, rebuilt on each load press as the app's internal files
     * directory plus "SavedSequences".
     */
    private String filePath;

    /**
     * The hosting activity must implement this; onAttach casts the context to it and fails
     * otherwise.
     */
    public interface SequenceFragmentListener {

        List<SequenceItem> getSequenceItems();

        void executeSequence(int sequenceIndex);

        void cancelSequence();

        void remove(int position);

        void deleteAllItems();

        void playInLoop(boolean loop);

        void swap(int fromPosition, int toPosition);

        void saveSequence(String filename);

        /**
         * Receives only a file name, not a path; the load dialog passes File.getName() of an entry
         * from the SavedSequences directory.
         */
        List<SequenceItem> readSequence(String filename);

        void addSequenceItem(SequenceItem sequenceItem);

        void deleteItem(int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is rejected immediately with a message
        // naming the context.
        try {
            sequenceFragmentListener = (SequenceFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement SequenceFragmentListener");
        }
        // Kept for building the LinearLayoutManager; this cast throws if the context is not an
        // Activity.
        this.activity = (Activity) context;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sequence, container, false);

        // Assumes the Application object is a GlobalState; the shared streams are copied into
        // fields here.
        globalState = (GlobalState) getActivity().getApplication();
        inputStream = globalState.getInputStream();
        outputStream = globalState.getOutputStream();

        play = getString(R.string.play);
        pause = getString(R.string.pause);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_sequence);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // Must run before the touch helper is built, because SequenceTouchHelper receives the
        // sequenceAdapter that this call creates.
        refreshSequenceList();

        //Configura el listener de movimiento de los elementos de la secuencia a través de la clase SequenceTouchHelper;
        ItemTouchHelper.Callback callback = new SequenceTouchHelper(sequenceAdapter, sequenceFragmentListener);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(recyclerView);

        btnPlaySequence = (Button) view.findViewById(R.id.btn_play_sequence);
        btnDeleteAll = (Button) view.findViewById(R.id.btn_delete_all);
        btnOpenSequece = (Button) view.findViewById(R.id.btn_load_sequence);
        btnSaveSequece = (Button) view.findViewById(R.id.btn_save_sequence);
        chkPlayInLoop = (AppCompatCheckBox) view.findViewById(R.id.chk_play_loop);

        btnPlaySequence.setOnClickListener(this);
        btnDeleteAll.setOnClickListener(this);
        btnOpenSequece.setOnClickListener(this);
        btnSaveSequece.setOnClickListener(this);
        chkPlayInLoop.setOnCheckedChangeListener(this);

        setHasOptionsMenu(true);
        // Each time the view is created, playback is set to begin at the first item.
        setSequenceIndex(0);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Forwards the checkbox state to the host unchanged.
        if (isChecked) {
            sequenceFragmentListener.playInLoop(true);
        } else {
            sequenceFragmentListener.playInLoop(false);
        }
    }

    @Override
    public void onClick(View v) {

        // The branches below are separate ifs, but at most one matches because each compares
        // against a different button id.
        int id = v.getId();

        if (id == R.id.btn_play_sequence) {
            playSequenceInWrapper();
        }

        if (id == R.id.btn_delete_all) {

            // With an empty sequence a toast is shown instead of the confirmation dialog.
            if (sequenceFragmentListener.getSequenceItems().size() > 0) {

                inflater = getActivity().getLayoutInflater();

                // Inflated with a null parent because the dialog supplies the container when
                // setView is used.
                view = inflater.inflate(R.layout.sequence_delete_confirm_dialog, null);

                alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle);

                // to set custom view
                alertDialogBuilder.setView(view);

                btnConfirmDelete = (AppCompatButton) view.findViewById(R.id.btn_confirm_delete);
                btnCancelDelete = (AppCompatButton) view.findViewById(R.id.btn_cancel_delete);

                btnCancelDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // alertDialog was assigned by create() before show(), so it is set by the
                        // time this button can be pressed.
                        alertDialog.dismiss();
                    }
                });

                btnConfirmDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sequenceFragmentListener.deleteAllItems();
                        alertDialog.dismiss();
                    }
                });

                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.msg_empty_sequence), Toast.LENGTH_SHORT).show();
            }
        }

        if (id == R.id.btn_save_sequence) {

            if (sequenceFragmentListener.getSequenceItems().size() > 0) {

                inflater = getActivity().getLayoutInflater();

                view = inflater.inflate(R.layout.sequence_save_file_dialog, null);

                alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle);

                // to set custom view
                alertDialogBuilder.setView(view);

                btnSaveSequenceFile = (AppCompatButton) view.findViewById(R.id.btn_save_sequence_file);
                btnCancelSaveSequenceFile = (AppCompatButton) view.findViewById(R.id.btn_cancel_save_sequence_file);
                txtSequenceFileName = (AppCompatEditText) view.findViewById(R.id.txt_sequence_filename);


                btnCancelSaveSequenceFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtSequenceFileName.getWindowToken(), 0);
                        alertDialog.dismiss();
                    }
                });

                btnSaveSequenceFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtSequenceFileName.getWindowToken(), 0);

                        // Validates before saving: an empty name or one containing any space is
                        // rejected with a toast and the dialog stays open. For example "my seq" is
                        // refused while "loop1" is saved; trim only strips other leading or
                        // trailing whitespace such as a newline.
                        String text = txtSequenceFileName.getText().toString();

                        if (text == null || text.equals("") || text.contains(" ")) {
                            Toast.makeText(getContext(), getString(R.string.sequence_filename_empty), Toast.LENGTH_SHORT).show();
                        } else {
                            sequenceFragmentListener.saveSequence(txtSequenceFileName.getText().toString().trim());
                            alertDialog.dismiss();
                        }
                    }
                });

                alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                // Focus and a forced keyboard are requested only after show(); both dialog buttons
                // hide the keyboard again using the edit field's window token.
                txtSequenceFileName.requestFocus();
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.msg_empty_sequence), Toast.LENGTH_SHORT).show();
            }
        }

        if (id == R.id.btn_load_sequence) {
            // Files are looked up flat in this one directory, for example
            // filesDir/SavedSequences/loop1.
            filePath = getActivity().getFilesDir().getAbsolutePath() + File.separator + "SavedSequences";
            File f = new File(filePath);
            // listFiles yields null when the directory does not exist, which the check below
            // treats the same as an empty directory; the array is final so the list listeners can
            // index it.
            final File files[] = f.listFiles();

            if (files != null && files.length > 0) { // Si existen archivos sí mostrar el alerta con la lista.

                inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.sequence_load_files_dialog, null);
                alertDialogBuilder = new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle);
                alertDialogBuilder.setView(view);

                lstFoundFiles = (ListView) view.findViewById(R.id.lst_found_files);

                adapterFoundFiles = new LoadSequenceFilesAdapter(getActivity(), R.layout.sequence_file_layout, files);
                lstFoundFiles.setAdapter(adapterFoundFiles);
                lstFoundFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            // position indexes the array captured when the dialog opened, so it
                            // matches the rows the adapter was given.
                            File file = files[position];
                            List<SequenceItem> sequenceItemList = sequenceFragmentListener.readSequence(file.getName());
                            // Loaded items are appended after the current sequence rather than
                            // replacing it, and the adapter is rebuilt after each one; a
                            // three-item file recreates it three times. An empty file adds nothing
                            // and the dialog still closes.
                            for (SequenceItem item : sequenceItemList) {
                                sequenceFragmentListener.addSequenceItem(item);
                                refreshSequenceList();
                            }

                            alertDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(getActivity(), getActivity().getString(R.string.msg_load_sequence_file_err), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                lstFoundFiles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                        // The delete confirmation is a separate default-styled dialog held in a
                        // local, so alertDialog still refers to the file list.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getActivity().getString(R.string.title_delete_file));
                        builder.setMessage(getActivity().getString(R.string.msg_delete_file));

                        builder.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                File file = files[position];
                                // On success the file list dialog is closed, since its rows are
                                // not refreshed; reopening it rebuilds the list from disk. A
                                // failed delete shows nothing.
                                boolean deleted = file.delete();

                                if (deleted) {
                                    Log.d(TAG, "** borrado: ");
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.msg_file_deleted), Toast.LENGTH_SHORT).show();
                                    alertDialog.dismiss();
                                }
                            }
                        });

                        builder.setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "nooo");
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();

                        alert.show();

                        // Returning true consumes the long press so the item click that loads the
                        // file does not also fire.
                        return true;
                    }
                });

                btnCancelLoadFiles = (AppCompatButton) view.findViewById(R.id.btn_cancel_load_sequence_files);
                btnCancelLoadFiles.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });

                alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.msg_no_files_found), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * true disables delete-all, save and load; the play button and loop checkbox stay usable.
     */
    public void disableSequenceControls(boolean disabled) {

        if (disabled) {
            btnDeleteAll.setEnabled(false);
            btnSaveSequece.setEnabled(false);
            btnOpenSequece.setEnabled(false);
        } else {
            btnDeleteAll.setEnabled(true);
            btnSaveSequece.setEnabled(true);
            btnOpenSequece.setEnabled(true);
        }
    }

    public void playSequenceInWrapper() {
        // The label decides the action: on the play label a non-empty sequence starts at
        // sequenceIndex and the label becomes pause; on the pause label playback is cancelled. The
        // label is not set back to play here; restorePlayButton does that.
        if (btnPlaySequence.getText().equals(play)) {

            if (sequenceFragmentListener.getSequenceItems().size() > 0) {
                btnPlaySequence.setText(pause);
                sequenceFragmentListener.executeSequence(getSequenceIndex());
                // Brings the top of the list into view when playback begins.
                recyclerView.scrollToPosition(0);
            }

        } else if (btnPlaySequence.getText().equals(pause)) {
            sequenceFragmentListener.cancelSequence();
        }
    }

    /**
     * Only notifies the adapter; the reordering itself happens in the host's data.
     */
    public void notifyMovedWrapper(int fromPosition, int toPosition) {
        sequenceAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Only notifies the adapter; removal from the data happens elsewhere.
     */
    public void notifyRemovedWrapper(int position) {
        sequenceAdapter.notifyItemRemoved(position);
    }

    /**
     * Colours the item at index green and, for index greater than 0, resets the previous item to
     * grey. For index 3, item 3 turns green and item 2 grey. A row that is not laid out has no
     * view holder, so the cast throws and is caught, leaving that step uncoloured.
     */
    public void highlightRecyclerItem(int index) {
        try {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(index);

            if (index == 0) {
                Log.d(TAG, " resaltar: " + index);
                ((CardView) holder.itemView).setCardBackgroundColor(getResources().getColor(R.color.green200));
            } else {
                ((CardView) holder.itemView).setCardBackgroundColor(getResources().getColor(R.color.green200));
                RecyclerView.ViewHolder prevHolder = recyclerView.findViewHolderForAdapterPosition(index - 1);
                ((CardView) prevHolder.itemView).setCardBackgroundColor(getResources().getColor(R.color.grey200));
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a fresh adapter over the host's current item list and replaces the one on the
     * RecyclerView, so every row is redrawn.
     */
    public void refreshSequenceList() {
        /*cracion del adaptador*/
        sequenceAdapter = new SequenceAdapter(sequenceFragmentListener.getSequenceItems(), sequenceFragmentListener, getActivity());
        recyclerView.setAdapter(sequenceAdapter);
    }

    /**
     * Puts the play label back so the next press of the button starts playback again.
     */
    public void restorePlayButton() {
        btnPlaySequence.setText(getString(R.string.play));
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    public void setSequenceIndex(int sequenceIndex) {
        this.sequenceIndex = sequenceIndex;
    }

    /**
     * Delegates to the RecyclerView; the index is an adapter position.
     */
    public void scrollRecyclerToIndex(int index) {
        recyclerView.scrollToPosition(index);
    }

    /**
     * While playing, the fragment registers itself as an item touch listener so
     * onInterceptTouchEvent can swallow move gestures; passing false removes it again.
     */
    public void disableScrolling(boolean playing) {
        if (playing) {
            recyclerView.addOnItemTouchListener(this);
        } else {
            recyclerView.removeOnItemTouchListener(this);
        }
    }

    /**
     * Resets the last item, at index size - 1, to grey; nothing is recoloured when that row has no
     * view holder, such as when it is off-screen.
     */
    public void restoreLastItem() {

        RecyclerView.ViewHolder prevItemView = recyclerView.findViewHolderForAdapterPosition(sequenceFragmentListener.getSequenceItems().size() - 1);

        if (prevItemView != null) {
            ((CardView) prevItemView.itemView).setCardBackgroundColor(getResources().getColor(R.color.grey200));
        }
    }

    /**
     * Passes the index straight to the host, which owns the item list.
     */
    public void deleteSequenceItem(int index) {
        sequenceFragmentListener.deleteItem(index);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Intercepting only ACTION_MOVE sends drags to the empty onTouchEvent, blocking scrolling
        // and dragging while taps still reach the rows.
        return e.getAction() == MotionEvent.ACTION_MOVE; // disallow move event
    }

    /**
     * Left empty so intercepted move events are dropped.
     */
    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    /**
     * Left empty, so requests from child views to stop interception are ignored.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

}
