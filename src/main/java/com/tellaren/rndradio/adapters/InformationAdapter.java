/*
 * Lists song information as label/value rows, each taken from one string in the form
 * label@@@value, where both halves may contain HTML. The adapter measures all labels once, on the
 * first row inflation, so every label column gets the same width. Values that start with an
 * underline tag become tappable. Tapping one asks the InformationHandler to refresh the
 * information for that row's label, passing along the same InformationInterface the list came
 * from.
 */
package com.tellaren.rndradio.adapters;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaren.rndradio.R;
import com.tellaren.rndradio.common.utilities.StringUtilities;
import com.tellaren.rndradio.song.info.beans.InformationInterface;
import com.tellaren.rndradio.songinfo.handlers.InformationHandler;

import java.util.ArrayList;
import java.util.List;

public class InformationAdapter extends RecyclerView.Adapter<InformationAdapter.MyViewHolder>{

    /**
     * Starts empty and stays empty when no InformationInterface is given or reading its list
     * throws.
     */
    private List<String> informationList;
    private final InformationInterface informationInterface;
    private int labelWidth;
    private final InformationHandler informationHandler;

    public InformationAdapter(final InformationInterface informationInterface, final InformationHandler informationHandler){
        this.informationList = new ArrayList<>();
        this.labelWidth = 0;
        this.informationInterface = informationInterface;
        this.informationHandler = informationHandler;
        if(informationInterface != null) {
            try{ this.informationList = informationInterface.getInformationList(); }catch(Exception e){}
        }
    }

    @Override
    public int getItemCount() {
        return informationList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder myViewHolder, int i) {
        myViewHolder.bind(this.informationList.get(i));
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.song_info_item_layout, viewGroup, false);
        TextView labelTextView = v.findViewById(R.id.infoLabel);
        this.shoudInitializeLabelWidth(labelTextView);
        return new MyViewHolder(v);
    }

    // Computes once the widest label (plus 20%) so all label columns line up
    private void shoudInitializeLabelWidth(TextView textView){
        // Zero means not yet measured; with an empty list the result is still zero, so the scan
        // repeats on the next inflation.
        if(this.labelWidth==0){
            int labelWidth = 0;
            String label;
            for(int i=0; i<informationList.size(); i++){
                // Only the part before @@@, rendered from HTML to plain text, is measured with the
                // label view's own paint so the width matches how it is drawn.
                label = StringUtilities.fromHtml(informationList.get(i).split("@@@")[0]).toString();
                Rect bounds = new Rect();
                Paint textPaint = textView.getPaint();
                textPaint.getTextBounds(label,0, label.length(),bounds);
                labelWidth = Math.max(labelWidth, bounds.width());
            }
            // For labels 80 px and 100 px wide the stored width is (int)(100 * 1.2f) = 120.
            this.labelWidth = (int)(labelWidth * 1.2f);
        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView labelTextView;
        private final TextView valueTextView;

        MyViewHolder(View v) {
            super(v);
            this.labelTextView = v.findViewById(R.id.infoLabel);
            this.valueTextView = v.findViewById(R.id.infoValue);
        }

        void bind(final String info) {
            // A string without @@@ throws on the value lookup and is swallowed, leaving the label
            // set and the rest of the row as it was from its previous bind.
            try {
                this.labelTextView.setText(StringUtilities.fromHtml(info.split("@@@")[0]));
                this.valueTextView.setText(StringUtilities.fromHtml(info.split("@@@")[1]));

                if(labelWidth>0){
                    this.labelTextView.getLayoutParams().width = labelWidth;
                }

                // Reset to white because a recycled holder may still carry the red pressed colour.
                this.valueTextView.setTextColor(Color.WHITE);

                if(info.split("@@@")[1].startsWith("<u>")){
                    this.valueTextView.setClickable(true);
                    this.valueTextView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // A press turns the value red; any other action, including move and
                            // cancel, turns it white, and only a release triggers the refresh with
                            // the label text as shown on screen.
                            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                                valueTextView.setTextColor(Color.RED);
                            }else{
                                valueTextView.setTextColor(Color.WHITE);
                                if(event.getAction() == MotionEvent.ACTION_UP){
                                    String labelString = labelTextView.getText().toString();
                                    informationHandler.refreshInformation(labelString, informationInterface);
                                }
                            }
                            valueTextView.invalidate();
                            // Returning true consumes the gesture so later events of the same
                            // touch keep arriving at this listener.
                            return true;
                        }
                    });
                }else{this.valueTextView.setClickable(false); this.valueTextView.setOnTouchListener(null);}
            }catch(Exception ignored){}
        }
    }

}
