/*
 * RecyclerView adapter over the flat list built by TicketSelectionActivity, with header rows for
 * day labels and checkable rows for templates. getItemViewType maps isHeader to a view type,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder passes the
 * position to the holder's setDataOnView. Tapping a template row flips that template's checked
 * flag, which the activity reads through getTicketTemplates when scanning starts.
 */
package com.pribetec.scanner2018.Activities;

import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.pribetec.scanner2018.Entities.OakTicketTemplate;
import com.pribetec.scanner2018.R;

import java.util.List;

public class TicketSelectionListRecycleViewAdapter
        extends RecyclerView.Adapter<GenericViewHolder> {
    /**
     * Static so the static holder classes can read it. Each new adapter replaces it, so every
     * instance sees the most recently passed list.
     */
    private static List<OakTicketTemplate> ticketTemplates;

    /**
     * Returns the list itself, so the checked flags set by the holders are visible to the caller.
     */
    public List<OakTicketTemplate> getTicketTemplates() {
        return ticketTemplates;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 marks a header and 0 a template row; onCreateViewHolder branches on these values.
        return ticketTemplates.get(position).isHeader ? 1 : 0;
    }

    public TicketSelectionListRecycleViewAdapter(List<OakTicketTemplate> templates) {
        ticketTemplates = templates;
    }

    @Override
    public GenericViewHolder onCreateViewHolder(ViewGroup parent , int viewType) {
        GenericViewHolder vh = null;

        // Any type other than 0 gets the header layout and holder.
        if (viewType == 0) {
            ConstraintLayout v = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_ticket_selection_listitem, parent, false);

            vh = new MyViewHolder(v);
        } else {
            ConstraintLayout v = (ConstraintLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_ticket_selection_listitemheader, parent, false);

            vh = new MyViewHolderHeader(v);
        }
        return vh;
    }

    public static class MyViewHolder extends GenericViewHolder {
        public ConstraintLayout mLayout;
        /**
         * Set by setDataOnView when the row is bound; the click handler changes this template's
         * flag.
         */
        public OakTicketTemplate ticketTemplate;
        public CheckedTextView mCheckedTextView;

        public MyViewHolder(ConstraintLayout v) {
            super(v);
            mLayout = v;

            mCheckedTextView = v.findViewById(R.id.checkedTextView);
            mCheckedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle reads the view's checked state, which binding sets from
                    // ticketTemplate.checked.
                    updateCell(mCheckedTextView);
                }
            });
        }

        /**
         * The drawable, the view state and the model flag are changed together, so the screen and
         * the list stay in step.
         */
        private void setChecked(CheckedTextView checkedTextView) {
            checkedTextView.setCheckMarkDrawable(R.drawable.check_circle);
            checkedTextView.setChecked(true);
            ticketTemplate.checked = true;
        }

        private void setUnchecked(CheckedTextView checkedTextView) {
            checkedTextView.setCheckMarkDrawable(R.drawable.checkbox_blank_circle_outline);
            checkedTextView.setChecked(false);
            ticketTemplate.checked = false;
        }

        /**
         * Flips the row based on the view's current checked state.
         */
        public void updateCell(CheckedTextView checkedTextView) {
            if (checkedTextView.isChecked())
                setUnchecked(checkedTextView);
            else
                setChecked(checkedTextView);

        }

        @Override
        public void setDataOnView (int position) {
            CheckedTextView cTextView = mLayout.findViewById(R.id.checkedTextView);
            cTextView.setText(ticketTemplates.get(position).getName());
            // The holder is rebound to the template at this position.
            ticketTemplate = ticketTemplates.get(position);
            // A recycled row shows this template's own tick, so the toggle starts from it.
            if (ticketTemplate.checked)
                setChecked(cTextView);
            else
                setUnchecked(cTextView);
        }
    }

    public static class MyViewHolderHeader extends GenericViewHolder {
        TextView headerText;

        public MyViewHolderHeader(View v) {
            super(v);
            headerText = v.findViewById(R.id.headerText);
        }

        @Override
        public void setDataOnView (int position) {
            // The header text is the formatted day the activity stored in the description.
            headerText.setText(ticketTemplates.get(position).getDescription());
        }
    }

    @Override
    public void onBindViewHolder(GenericViewHolder holder, int position) {
        holder.setDataOnView(position);
    }

    @Override
    public int getItemCount() {
        return ticketTemplates.size();
    }
}
