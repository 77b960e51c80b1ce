/*
 * Feeds a RecyclerView with purchase rows. The adapter holds a list of PurchaseModel items and one
 * menu listener, inflates the same row layout for each holder, and passes each item to the
 * holder's bind method. bind fills in the category, name, price and date, and for sold items adds
 * a line with the sale price and the gain or loss. The listener given to the constructor is handed
 * to every holder and is called with the clicked view and the row position when that row's delete
 * button is tapped. setItems swaps the whole list and redraws every row.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvator.vapeassistant.Databases.PurchaseModel;
import com.renvator.vapeassistant.R;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class PurchasesAdapter extends RecyclerView.Adapter<PurchasesAdapter.PurchasesViewHolder> {
    private List<PurchaseModel> items;
    private LayoutInflater inflater;
    /**
     * Passed on to each holder created; when it is null, button taps do nothing.
     */
    private onOpenMenuClickListener menuClickListener;

    public interface onOpenMenuClickListener {
        void onOpenMenuClick(View view, int position);
    }

    /**
     * Looks up the row's child views once in the constructor, so bind only sets text and colors
     * when a recycled row is reused.
     */
    class PurchasesViewHolder extends RecyclerView.ViewHolder {
        private TextView categoryView;
        private TextView nameView;
        private TextView priceView;
        private TextView dateView;
        private View typeView;
        private TextView soldView;
        private AppCompatImageButton deleteButton;


        public PurchasesViewHolder(View itemView, final onOpenMenuClickListener menuClickListener) {
            super(itemView);
            categoryView = (TextView) itemView.findViewById(R.id.tvPurchaseCategory);
            nameView = (TextView) itemView.findViewById(R.id.tvPurchaseName);
            nameView.setSelected(true);
            priceView = (TextView) itemView.findViewById(R.id.tvPurchasePrice);
            dateView = (TextView) itemView.findViewById(R.id.tvPurchaseDate);
            typeView = itemView.findViewById(R.id.vPurchaseType);
            soldView = (TextView) itemView.findViewById(R.id.tvPurchaseSold);
            deleteButton = (AppCompatImageButton) itemView.findViewById(R.id.btnDeletePurchase);
            // Below Lollipop, moves the button to the end of its parent's child order so it draws
            // above overlapping siblings.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                deleteButton.bringToFront();
            }
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menuClickListener != null) {
                        // The position is read at click time, so it reflects inserts or removals
                        // made since binding; it is RecyclerView.NO_POSITION if the row has left
                        // the adapter.
                        menuClickListener.onOpenMenuClick(v, getAdapterPosition());
                    }
                }
            });
        }
        /**
         * Compares against localized string resources, so matching follows the app's language.
         * Device and e-liquid each get their own stripe color, and any other value falls to the
         * third color.
         */
        private void setTypeColor(String purchaseType) {
            if (purchaseType.equals(itemView.getContext().getString(R.string.device))) {
                typeView.setBackgroundColor(Color.parseColor("#4e6c96"));
            } else if (purchaseType.equals(itemView.getContext().getString(R.string.eliquid))) {
                typeView.setBackgroundColor(Color.parseColor("#57814e"));
            } else {
                typeView.setBackgroundColor(Color.parseColor("#f7bf00"));
            }
        }
        @SuppressLint("SetTextI18n")
        public void bind(PurchaseModel model) {
            String purchaseType = model.getPurchaseType();
            // A sold purchase keeps "category/soldPrice/soldDate" in its type
            if (purchaseType.contains("/")) {
                soldView.setVisibility(View.VISIBLE);
                // ordinalIndexOf counts from 1, so the price is the text between the first and
                // second slash and the date is everything after the second; for "Cat/30/<date>"
                // soldPrice is "30".
                String soldPrice = purchaseType.substring(StringUtils.ordinalIndexOf(purchaseType, "/", 1) + 1, StringUtils.ordinalIndexOf(purchaseType, "/", 2));
                String soldDate = purchaseType.substring(StringUtils.ordinalIndexOf(purchaseType, "/", 2) + 1);
                Date date = null;
                try {
                    date = new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(soldDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Profit is purchase price minus sale price. It is subtracted in BigDecimal from
                // the strings, so decimal prices subtract exactly before the result becomes a
                // double. A positive value means the item sold for less than it cost.
                double profit = new BigDecimal(model.getPurchasePrice()).subtract(new BigDecimal(soldPrice)).doubleValue();
                if (profit != 0) {
                    // Positive means a loss, shown with a down triangle. For example, bought for
                    // 50 and sold for 30 gives 20 and the suffix "(20▼)", while 50.5 and 30 give
                    // "(20.5▼)".
                    if (Math.signum(profit) == 1) {
                        // profit % 1 == 0 picks whole numbers, which print through the int cast
                        // without a trailing ".0".
                        if (profit % 1 == 0) {
                            String sold = itemView.getContext().getString(R.string.sold) + " " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date) + " " + itemView.getContext().getString(R.string.sold_for) + " " + soldPrice + " (" + (int) profit + "\u25bc)";
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sold);
                            // The span covers only the triangle character found by indexOf, so
                            // only the marker is colored.
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#DD2C00")), sold.indexOf("\u25bc"), sold.indexOf("\u25bc") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            soldView.setText(spannableStringBuilder);
                        } else {
                            String sold = itemView.getContext().getString(R.string.sold) + " " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date) + " " + itemView.getContext().getString(R.string.sold_for) + " " + soldPrice + " (" + profit + "\u25bc)";
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sold);
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#DD2C00")), sold.indexOf("\u25bc"), sold.indexOf("\u25bc") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            soldView.setText(spannableStringBuilder);
                        }
                    } else {
                        // Negative means the item sold above cost, so the absolute value is shown
                        // with an up triangle; bought for 30 and sold for 45 gives -15 and the
                        // suffix "(15▲)".
                        if (profit % 1 == 0) {
                            String sold = itemView.getContext().getString(R.string.sold) + " " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date) + " " + itemView.getContext().getString(R.string.sold_for) + " " + soldPrice + " (" + (int) Math.abs(profit) + "\u25b2)";
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sold);
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#388E3C")), sold.indexOf("\u25b2"), sold.indexOf("\u25b2") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            soldView.setText(spannableStringBuilder);
                        } else {
                            String sold = itemView.getContext().getString(R.string.sold) + " " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date) + " " + itemView.getContext().getString(R.string.sold_for) + " " + soldPrice + " (" + Math.abs(profit) + "\u25b2)";
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sold);
                            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor("#388E3C")), sold.indexOf("\u25b2"), sold.indexOf("\u25b2") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            soldView.setText(spannableStringBuilder);
                        }
                    }
                } else {
                    // Equal prices show only the sale date and price, with no bracketed difference
                    // and no span.
                    String sold = itemView.getContext().getString(R.string.sold) + " " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date) + " " + itemView.getContext().getString(R.string.sold_for) + " " + soldPrice;
                    soldView.setText(sold);
                }
                // The category is the text before the first slash. It is what gets displayed and
                // what sets the stripe color, not the full encoded string.
                String category = purchaseType.substring(0, purchaseType.indexOf("/"));
                categoryView.setText(category);
                setTypeColor(purchaseType.substring(0, purchaseType.indexOf("/")));
            } else {
                // Rows are recycled, so a holder last bound to a sold item must hide the sale line
                // again.
                if (soldView.getVisibility() == View.VISIBLE) {
                    soldView.setVisibility(View.GONE);
                }
                categoryView.setText(model.getPurchaseType());
                setTypeColor(purchaseType);
            }
            nameView.setText(model.getPurchaseName());
            priceView.setText(itemView.getContext().getString(R.string.price2) + " " + model.getPurchasePrice());
            // The purchase date is held on the model as a Date and is shown in the same
            // day.month.year pattern used to parse sale dates.
            dateView.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(model.getPurchaseDate()));
        }
    }

    /**
     * Keeps the given list by reference, so later changes to it show only after a notify call.
     */
    public PurchasesAdapter(List<PurchaseModel> items, LayoutInflater inflater, final onOpenMenuClickListener menuClickListener) {
        this.items = items;
        this.inflater = inflater;
        this.menuClickListener = menuClickListener;
    }
    @Override
    public PurchasesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout params resolve.
        View view = inflater.inflate(R.layout.expenses_recycler_item, parent, false);
        return new PurchasesViewHolder(view, menuClickListener);
    }

    @Override
    public void onBindViewHolder(PurchasesViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    /**
     * Lets callers map the position reported to onOpenMenuClick back to its model.
     */
    public PurchaseModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<PurchaseModel> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
