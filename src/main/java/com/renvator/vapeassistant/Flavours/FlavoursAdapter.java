/*
 * Binds flavour records to RecyclerView rows that show a numbered name with a bold prefix, the
 * density and the drops per ml, and filters them by name. The adapter keeps two list references:
 * allFlavours, the list last given to the constructor or setFlavours, and flavours, the list
 * currently shown.
 * ValueFilter builds a new list from allFlavours and swaps it into flavours, and every position
 * the adapter uses, in getFlavour, getItemCount and row clicks, refers to flavours. Tapping a row
 * returns its name, drops and density to the calling Activity as a RESULT_OK result and finishes
 * that Activity. Tapping the edit button forwards the view and position to
 * onOpenMenuClickListener.
 */
package com.renvator.vapeassistant.Flavours;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.renvator.vapeassistant.Databases.FlavourModel;
import com.renvator.vapeassistant.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class FlavoursAdapter extends RecyclerView.Adapter<FlavoursAdapter.FlavoursViewHolder> implements Filterable {

    /**
     * List currently shown; replaced by the filter and by setFlavours.
     */
    private List<FlavourModel> flavours;
    /**
     * Unfiltered source; setFlavours replaces it together with flavours.
     */
    private List<FlavourModel> allFlavours;
    private LayoutInflater inflater;
    private onOpenMenuClickListener menuClickListener;
    private ValueFilter filter;

    public FlavoursAdapter(List<FlavourModel> flavours, LayoutInflater inflater, onOpenMenuClickListener menuClickListener) {
        this.flavours = flavours;
        allFlavours = flavours;
        this.inflater = inflater;
        this.menuClickListener = menuClickListener;
    }

    // Фильтрация ароматизаторов по имени
    @Override
    public Filter getFilter() {
        // Created on first request and then reused, so repeated calls share one ValueFilter.
        if (filter == null) {
            filter = new ValueFilter();
        }
        return filter;
    }

    /**
     * Listeners are attached once when the holder is created and call getAdapterPosition() each
     * time they fire, indexing flavours with its result instead of capturing a flavour at creation.
     */
    class FlavoursViewHolder extends RecyclerView.ViewHolder {

        private TextView name, density, dropsPerMl, number;
        private AppCompatImageButton editButton;

        public FlavoursViewHolder(View itemView, final onOpenMenuClickListener listener) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.tvFlavourName);
            // A TextView runs marquee scrolling only while it is selected, so the flag is set once
            // here.
            name.setSelected(true);

            density = (TextView) itemView.findViewById(R.id.tvFlavourDensity);
            dropsPerMl = (TextView) itemView.findViewById(R.id.tvFlavourDropsPerMl);
            number = (TextView) itemView.findViewById(R.id.tvFlavourNumber);

            // Настройка кнопки редактирования
            editButton = (AppCompatImageButton) itemView.findViewById(R.id.btnEditFlavour);

            // Below API 21 the button is moved to the top of its parent's drawing order so it
            // draws over the other row views.
            if (Build.VERSION.SDK_INT < 21) {
                editButton.bringToFront();
            }
            // Puts name, drops and density as String extras under the keys "name", "drops" and
            // "density" and closes the host with RESULT_OK; itemView's context must be an Activity
            // or the cast throws.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("name", flavours.get(getAdapterPosition()).getFlavourName());
                    intent.putExtra("drops", flavours.get(getAdapterPosition()).getFlavourDropsPerMl());
                    intent.putExtra("density", flavours.get(getAdapterPosition()).getFlavourDensity());
                    ((Activity) itemView.getContext()).setResult(Activity.RESULT_OK, intent);
                    ((Activity) itemView.getContext()).finish();
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener may be null, in which case the edit button does nothing.
                    if (listener != null)
                        listener.onOpenMenu(view, getAdapterPosition());
                }
            });
        }

        /**
         * Builds the displayed name with a bold prefix chosen by manufacturer. For the favourites
         * group, the localized favourites label is bolded over 6 characters in the Ukrainian or
         * Bulgarian configuration and over 9 otherwise, then " | " and the flavour name follow.
         * For the listed brands, the flavour name itself is bolded from 0 to a fixed end, for
         * example 10, the length of "FlavourArt", and 7 for both TPA and Capella. A string shorter
         * than the span end makes setSpan throw IndexOutOfBoundsException. Any other manufacturer
         * gets the plain flavour name.
         */
        public void bind(FlavourModel flavour) {
            // Выделение названия производителя жирным шрифтом
            String manufacturerNameStr = flavour.getFlavourManufacturer();
            if (manufacturerNameStr.equals(itemView.getContext().getString(R.string.favourites))) {
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(manufacturerNameStr);
                if (itemView.getContext().getResources().getBoolean(R.bool.isUkraine)) {
                    StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
                    strBuilder.setSpan(boldSubstring, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (itemView.getContext().getResources().getBoolean(R.bool.isBulgarian)) {
                    StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
                    strBuilder.setSpan(boldSubstring, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
                    strBuilder.setSpan(boldSubstring, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                strBuilder.append(" | ");
                strBuilder.append(flavour.getFlavourName());
                name.setText(strBuilder);
            } else if ((manufacturerNameStr.equals("TPA") || manufacturerNameStr.equals("Capella"))) {
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(flavour.getFlavourName());
                StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
                strBuilder.setSpan(boldSubstring, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(strBuilder);
            } else if (manufacturerNameStr.equals("FlavourArt")) {
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(flavour.getFlavourName());
                StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
                strBuilder.setSpan(boldSubstring, 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(strBuilder);
            } else if (manufacturerNameStr.equals("Flavor West")) {
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(flavour.getFlavourName());
                StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
                strBuilder.setSpan(boldSubstring, 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(strBuilder);
            } else if (manufacturerNameStr.equals("Flavorah")) {
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(flavour.getFlavourName());
                StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
                strBuilder.setSpan(boldSubstring, 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(strBuilder);
            } else if (manufacturerNameStr.equals("Real Flavors")) {
                SpannableStringBuilder strBuilder = new SpannableStringBuilder(flavour.getFlavourName());
                StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
                strBuilder.setSpan(boldSubstring, 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                name.setText(strBuilder);
            } else {
                name.setText(flavour.getFlavourName());
            }

            // getAdapterPosition() + 1 is added as integers before "." is appended, so 0 is shown
            // as "1.".
            number.setText(String.valueOf(getAdapterPosition() + 1 + "."));
            density.setText(flavour.getFlavourDensity());
            dropsPerMl.setText(flavour.getFlavourDropsPerMl());

        }
    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so the count shrinks while a filter is active.
        return flavours.size();
    }

    @Override
    public void onBindViewHolder(FlavoursViewHolder holder, int position) {
        FlavourModel flavour = flavours.get(position);
        holder.bind(flavour);
    }

    public void setFlavours(List<FlavourModel> flavours) {
        this.flavours = flavours;
        allFlavours = flavours;
        notifyDataSetChanged();
    }

    @Override
    public FlavoursViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = inflater.inflate(R.layout.flavour_recycler_item, parent, false);
        return new FlavoursViewHolder(v, menuClickListener);
    }

    /**
     * Position refers to the shown, possibly filtered list, which is the one the rows display.
     */
    public FlavourModel getFlavour(int position) {
        return flavours.get(position);
    }

    public interface onOpenMenuClickListener {
        void onOpenMenu(View view, int position);
    }

    private class ValueFilter extends Filter {
        //Invoked in a worker thread to filter the data according to the constraint.
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Case-insensitive substring match on the flavour name only, so "berry" keeps a name
            // containing "Strawberry". A null or empty constraint returns allFlavours itself,
            // restoring the full list.
            if (constraint != null && constraint.length() > 0) {
                List<FlavourModel> filterList = new ArrayList<>();
                for (int i = 0; i < allFlavours.size(); i++) {
                    if ((allFlavours.get(i).getFlavourName().toLowerCase()).contains(constraint.toString().toLowerCase())) {
                        FlavourModel flavour = allFlavours.get(i);
                        filterList.add(flavour);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = allFlavours.size();
                results.values = allFlavours;
            }
            return results;
        }


        //Invoked in the UI thread to publish the filtering results in the user interface.
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The unchecked cast is why the class carries SuppressWarnings; notifyDataSetChanged
            // rebinds every row, so the numbers restart from 1 over the filtered list.
            flavours = (List<FlavourModel>) results.values;
            notifyDataSetChanged();
        }
    }

}
