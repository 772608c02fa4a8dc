/*
 * RecyclerView adapter for the recordings list, keeping two lists. records is the visible list,
 * which is the caller's own list and is mutated in place; allRecords is the adapter's copy of the
 * full set. filter rebuilds records from allRecords, addRecord prepends to both lists, and a
 * placeholder item plus the showEmpty flag turn an empty result into one "not found" row. Row
 * taps, long presses and action-button taps are forwarded to OnItemActionListener. In selection
 * mode a checkbox replaces the action button.
 */
package com.dallavan.voicerecorder.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dallavan.voicerecorder.model.RecordItem;

import go.audio.voicerecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordAdapter extends RecyclerView.Adapter {

    /**
     * This is the list handed to the constructor, not a copy, so clear and add calls here are
     * visible to its owner.
     */
    private List<RecordItem> records;
    /**
     * The full set that filter draws from. removeRecord and addRecord keep it in step with
     * records.
     */
    private List<RecordItem> allRecords;
    private Context context;
    private OnItemActionListener listener;
    private boolean selectionMode = false;
    /**
     * True only while records holds the single placeholder item added by filter.
     */
    private boolean showEmpty = false;

    public RecordAdapter(Context context, List<RecordItem> records, OnItemActionListener listener) {
        this.context = context;
        this.records = records;
        this.listener = listener;
        allRecords = new ArrayList<>();
        allRecords.addAll(records);
    }

    public interface OnItemActionListener {

        void onRecordSelected(RecordItem record);

        /**
         * position comes from getAdapterPosition at click time, which RecyclerView reports as
         * NO_POSITION (-1) while the row is not laid out.
         */
        void onActionClick(RecordItem record, int position);

        void onRecordLongClick(RecordItem record);

    }

    public RecordViewHolder createRecordHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_record, parent, false);
        return new RecordViewHolder(view);
    }

    public void bindItem(final RecordViewHolder holder, int position) {
        // While showEmpty is true, records holds only a placeholder whose fields are never read.
        if (showEmpty) {
            holder.notFoundView.setVisibility(View.VISIBLE);
            holder.recordLayout.setVisibility(View.GONE);
        } else {
            holder.notFoundView.setVisibility(View.GONE);
            holder.recordLayout.setVisibility(View.VISIBLE);
            final RecordItem record = records.get(position);
            holder.titleText.setText(record.getTitle());
            holder.durationText.setText(record.getDuration());
            holder.sizeText.setText(record.getSize());
            // The last row hides its divider but keeps its space, since INVISIBLE still takes up
            // layout space.
            if (position == getItemCount() - 1) {
                holder.divider.setVisibility(View.INVISIBLE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            // Both branches color the title the same way, so highlighting looks identical with or
            // without selection mode.
            if (selectionMode) {
                holder.checkBox.setChecked(record.isSelected());
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);
                if (record.isHighlighted()) {
                    holder.titleText.setTextColor(
                            ContextCompat.getColor(context, R.color.colorAccent));
                } else {
                    holder.titleText.setTextColor(
                            ContextCompat.getColor(context, R.color.white));
                }
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.VISIBLE);
                if (record.isHighlighted()) {
                    holder.titleText.setTextColor(
                            ContextCompat.getColor(context, R.color.colorAccent));
                } else {
                    holder.titleText.setTextColor(
                            ContextCompat.getColor(context, R.color.white));
                }
            }
            // Listeners are rebound on every bind so that a recycled holder captures the record it
            // now shows rather than the one it showed before.
            holder.actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onActionClick(record, holder.getAdapterPosition());
                }
            });
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onRecordSelected(record);
                }
            });
            holder.rowLayout.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    listener.onRecordLongClick(record);
                    // Consumed, so lifting the finger does not click the row as well.
                    return true;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecordHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecordViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public void addRecord(RecordItem record) {
        // The "not found" placeholder gives way to the new record.
        if (showEmpty) {
            records.clear();
            showEmpty = false;
        }
        // New records always go to index 0, so they appear first whatever the current sort is,
        // until the next filter re-sorts.
        records.add(0, record);
        allRecords.add(0, record);
        notifyDataSetChanged();
    }

    /**
     * Removes the first element equal to record from each list. No change notification is sent, so
     * the rows refresh only on the next notify.
     */
    public void removeRecord(RecordItem record) {
        records.remove(record);
        allRecords.remove(record);
    }

    /**
     * Replaces only the full set. The visible rows stay the same until filter is called.
     */
    public void setRecords(List<RecordItem> records) {
        allRecords.clear();
        allRecords.addAll(records);
    }

    /**
     * Returns the live list, so callers see later changes and filter's re-sorting.
     */
    public List<RecordItem> getAllRecords() {
        return allRecords;
    }

    /**
     * Sends no notification, so rows switch between checkbox and action button only when they are
     * next rebound.
     */
    public void setSelectionMode(boolean mode) {
        selectionMode = mode;
    }

    /**
     * Matches a case-insensitive substring of the title, so an empty text matches every record.
     * With no matches, getItemCount returns 1 and bindItem shows only "not found". The rows keep
     * the current sort.
     */
    public void filter(String text) {
        text = text.toLowerCase();
        // Sorts allRecords in place using RecordItem's natural ordering, which callers of
        // getAllRecords also see.
        Collections.sort(allRecords);
        records.clear();
        for (RecordItem record : allRecords) {
            // For example, the text "Memo" is lowered to "memo" and matches the title "Voice memo
            // 3".
            if (record.getTitle().toLowerCase().contains(text)) {
                records.add(record);
            }
        }
        showEmpty = false;
        if (records.isEmpty()) {
            // placeholder item so that the "not found" row is shown
            records.add(new RecordItem());
            showEmpty = true;
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view once per inflated row so that binding does not repeat findViewById.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView durationText;
        TextView sizeText;
        View actionButton;
        View rowLayout;
        View notFoundView;
        View recordLayout;
        CheckBox checkBox;
        View divider;

        RecordViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.text_title);
            durationText = (TextView) itemView.findViewById(R.id.text_duration);
            sizeText = (TextView) itemView.findViewById(R.id.text_size);
            actionButton = itemView.findViewById(R.id.btn_action);
            rowLayout = itemView.findViewById(R.id.item_record);
            notFoundView = itemView.findViewById(R.id.text_not_found);
            recordLayout = itemView.findViewById(R.id.record_layout);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
            divider = itemView.findViewById(R.id.divider);

        }
    }

}
