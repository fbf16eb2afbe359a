/*
 * Turns drag and swipe gestures on a RecyclerView list into calls on the sequence fragment
 * listener. A vertical drag asks it to swap the dragged item's adapter position with the target's,
 * and a horizontal swipe asks it to remove the swiped position.
 */
package com.galvanix.servotrainer.util;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.galvanix.servotrainer.adapter.SequenceAdapter;
import com.galvanix.servotrainer.fragment.SequenceFragment;

public class SequenceTouchHelper extends ItemTouchHelper.SimpleCallback {

    private SequenceAdapter sequenceAdapter;
    private SequenceFragment.SequenceFragmentListener sequenceFragmentListener;

    public SequenceTouchHelper(SequenceAdapter sequenceAdapter, SequenceFragment.SequenceFragmentListener sequenceFragmentListener) {
        // Up and down enable drag reordering, while left and right enable swiping, and both swipe
        // directions lead to the same removal.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);

        this.sequenceAdapter = sequenceAdapter;
        this.sequenceFragmentListener = sequenceFragmentListener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        sequenceFragmentListener.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());

        // Returning true reports the move as accepted on every drag step.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        sequenceFragmentListener.remove(viewHolder.getAdapterPosition());
    }
}
