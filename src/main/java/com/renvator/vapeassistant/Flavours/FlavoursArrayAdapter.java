/*
 * Supplies FlavourModelAdapter items to a list view, showing each name with a bold prefix chosen
 * by manufacturer, and filters them by name. The constructor copies the items into originalItems,
 * so every filtering pass searches the full starting set. Meanwhile the adapter's own contents are
 * cleared and refilled with the matches. A chosen result converts to text as its name alone.
 */
package com.renvator.vapeassistant.Flavours;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.renvator.vapeassistant.R;

import java.util.ArrayList;
import java.util.List;

public class FlavoursArrayAdapter extends ArrayAdapter<FlavourModelAdapter> {

    private List<FlavourModelAdapter> originalItems;
    private LayoutInflater inflater;
    private int resource;

    public FlavoursArrayAdapter(Context context, int resource, List<FlavourModelAdapter> items) {
        super(context, resource, items);
        this.resource = resource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Copy made before any filtering; later clear() and addAll() calls change the adapter's
        // contents but not this list.
        this.originalItems = new ArrayList<>(items.size());
        this.originalItems.addAll(items);
    }

    /**
     * Для фильтрации ароматизаторов
     */
    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * A field initializer, so the filter exists as soon as the instance is built and getFilter
     * never returns null.
     */
    private Filter filter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return ((FlavourModelAdapter) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // A null or empty constraint leaves values null and count 0.
            if (constraint != null && constraint.toString().length() > 0) {
                ArrayList<FlavourModelAdapter> filtered = new ArrayList<>();
                for (FlavourModelAdapter item : originalItems) {
                    if (item.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filtered.add(item);
                    }
                }
                filterResults.values = filtered;
                filterResults.count = filtered.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Always clears first, so an empty constraint or no match, for example typing text
            // that no name contains, leaves the adapter empty instead of restoring originalItems.
            clear();
            if (results != null && results.count > 0) {
                addAll((ArrayList<FlavourModelAdapter>) results.values);
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        // Reuses a recycled row when one is given and inflates the constructor's resource layout
        // only when convertView is null.
        if (convertView == null) {
            v = inflater.inflate(resource, parent, false);
        } else {
            v = convertView;
        }

        TextView name = (TextView) v.findViewById(R.id.atvFlavourName);
        FlavourModelAdapter model = getItem(position);

        // Выделение названия производителя жирным шрифтом
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(model.getName());

        String manufacturerNameStr = model.getManufacturer();

        // Unlike FlavoursAdapter.bind, the favourites case here bolds the start of the item's own
        // name rather than building a label plus " | ", and has no separate Bulgarian branch: only
        // the Ukrainian configuration uses 6 characters, every other uses 9.
        if (manufacturerNameStr.equals(getContext().getString(R.string.favourites))) {
            if (getContext().getResources().getBoolean(R.bool.isUkraine)) {
                StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
                strBuilder.setSpan(boldSubstring, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
                strBuilder.setSpan(boldSubstring, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (manufacturerNameStr.equals("TPA") || manufacturerNameStr.equals("Capella")) {
            StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
            strBuilder.setSpan(boldSubstring, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (manufacturerNameStr.equals("FlavourArt")) {
            StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
            strBuilder.setSpan(boldSubstring, 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (manufacturerNameStr.equals("Flavor West")) {
            StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
            strBuilder.setSpan(boldSubstring, 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (manufacturerNameStr.equals("Flavorah")) {
            StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
            strBuilder.setSpan(boldSubstring, 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (manufacturerNameStr.equals("Real Flavors")) {
            StyleSpan boldSubstring = new StyleSpan(Typeface.BOLD);
            strBuilder.setSpan(boldSubstring, 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        name.setText(strBuilder);

        return v;
    }
}
