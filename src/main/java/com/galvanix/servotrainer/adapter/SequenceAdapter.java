/*
 * Binds a list of servo sequence steps to RecyclerView cards, one card per SequenceItem, each with
 * a delete button. The list is kept by reference, not copied, so count and binding always read the
 * caller's current contents. A delete click passes the card's current adapter position to the
 * shared SequenceFragmentListener, and what happens next is up to that listener.
 */
package com.galvanix.servotrainer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galvanix.domotics.R;
import com.galvanix.servotrainer.domain.SequenceItem;
import com.galvanix.servotrainer.fragment.SequenceFragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

/**
 * This Custom RecyclerView Adapter link the data from a List<SequenceItem> to the
 * RecyclerView inside the {@link com.galvanix.servotrainer.fragment.SequenceFragment}
 */
public class SequenceAdapter extends RecyclerView.Adapter<SequenceAdapter.ViewHolder> {

    /**
     * Shared with the caller; getItemCount and onBindViewHolder read it directly.
     */
    private List<SequenceItem> sequenceList;
    private SequenceFragment.SequenceFragmentListener sequenceFragmentListener;
    private Context context;

    public SequenceAdapter(List<SequenceItem> sequenceList,
                           SequenceFragment.SequenceFragmentListener sequenceFragmentListener,
                           Context context) {
        this.sequenceList = sequenceList;
        this.sequenceFragmentListener = sequenceFragmentListener;
        this.context = context;
    }

    @Override
    public SequenceAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.recycler_view_sequence_item, viewGroup, false);

        // Every holder gets the same listener, so all delete clicks reach one place.
        ViewHolder viewHolder = new ViewHolder(view, this.sequenceFragmentListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SequenceAdapter.ViewHolder viewHolder, int position) {
        SequenceItem sequenceItem = this.sequenceList.get(position);

        // Conversion de la position en millisecondes, seulement les 2 premiers chiffres après la virgule
        DecimalFormat df = new DecimalFormat("#.##");
        DecimalFormatSymbols custom=new DecimalFormatSymbols();
        // A fixed '.' separator matters because Float.parseFloat below rejects the comma that some
        // locales would otherwise put in the formatted text.
        custom.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(custom);
        // The raw position is scaled by 20/865 and rounded to two decimals, for example 432 gives
        // 9.98843… which formats as "9.99" and parses to 9.99; 865 formats as "20" and prints
        // below as "20.0".
        float posInMs = Float.parseFloat(df.format(sequenceItem.getPosition() * 20.0F / 865.0F));



        // The float is printed through string concatenation, so whole values keep a ".0" and the
        // delay is shown unchanged.
        viewHolder.tvSequenceItem.setText("Servo: " + sequenceItem.getServoIndex() +
                ", Posición: " + posInMs + ", Retraso: " +sequenceItem.getDelay());

    }

    @Override
    public int getItemCount() {
        return this.sequenceList.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        private static final String TAG = "ViewHolder: ";
        public TextView tvSequenceItem;
        public ImageButton btnDeleteSequenceItem;
        public SequenceFragment.SequenceFragmentListener sequenceFragmentListener;

        public ViewHolder(View itemView, SequenceFragment.SequenceFragmentListener sequenceFragmentListener){
            super(itemView);
            this.sequenceFragmentListener = sequenceFragmentListener;

            // Setear color de la tarjeta
            CardView cardItemTitulo = (CardView) itemView;
            // The layout root must be a CardView or this cast throws; each card gets the same
            // light grey background.
            cardItemTitulo.setCardBackgroundColor(Color.parseColor("#EEEEEE"));

            this.tvSequenceItem = (TextView) itemView.findViewById(R.id.tv_sequence_item);

            this.btnDeleteSequenceItem =
                    (ImageButton) itemView.findViewById(R.id.btn_delete_sequence_item);
            btnDeleteSequenceItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the item's current index even after earlier items
                    // were removed, and returns NO_POSITION (-1) while a layout update is pending.
                    sequenceFragmentListener.deleteItem(getAdapterPosition());
                }
            });


        }
    }

}
