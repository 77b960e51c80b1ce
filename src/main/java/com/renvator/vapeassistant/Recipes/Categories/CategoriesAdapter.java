/*
 * Shows categories as coloured buttons in a RecyclerView and lets the user pick, reorder and
 * delete them. The two constructors choose the mode: one wires drag-start, list-change and
 * name-click callbacks, the other a data source that also receives colours, picked per click by
 * useDataListener. The adapter and its view holders share the categories list, the context and
 * inflater captured in onCreateViewHolder, and the flags animationEnabled and highlightPending,
 * which decide how bind styles each button. Toggling animationEnabled rebinds every item into or
 * out of delete mode, and a pending highlight makes the next binds fade buttons back from the
 * error colour. Deleting writes through to two SharedPreferences files and then updates recipes
 * through RecipesAdapter.
 */
package com.renvator.vapeassistant.Recipes.Categories;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.graphics.drawable.ArgbEvaluator;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.Recipes.Categories.DragAndDrop.ItemTouchHelperAdapter;
import com.renvator.vapeassistant.Recipes.Categories.DragAndDrop.ItemTouchHelperViewHolder;
import com.renvator.vapeassistant.Recipes.Categories.DragAndDrop.OnCategoriesListChangedListener;
import com.renvator.vapeassistant.Recipes.Categories.DragAndDrop.OnStartDragListener;
import com.renvator.vapeassistant.Recipes.RecipesAdapter;

import java.util.Collections;
import java.util.List;

@SuppressLint({"ClickableViewAccessibility"})
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.CategoriesViewHolder> implements ItemTouchHelperAdapter {

    // Read only by the holder's onClick; while it is null, clicks on the item view do nothing.
    private OnItemClickListener itemClickListener;
    // Set only by the second constructor, so it is null in the drag-and-drop mode and handed to
    // every holder as is.
    private iGetCategoryData categoryDataSource;
    private OnStartDragListener dragStartListener;
    private OnCategoriesListChangedListener listChangedListener;
    private List<CategoryModel> categories;
    private LayoutInflater inflater;
    private Context context;
    // animationEnabled puts non-"All" buttons into delete mode, highlightPending fades them back
    // on the next binds, and useDataListener picks which click listener a button gets.
    private boolean highlightPending, useDataListener, animationEnabled;

    private OnCategoryClickListener categoryClickListener;


    // In this mode categoryDataSource stays null and useDataListener stays false, so every bind
    // installs nameClickListener.
    public CategoriesAdapter(List<CategoryModel> categories, OnStartDragListener dragStartListener, OnCategoriesListChangedListener listChangedListener, OnCategoryClickListener categoryClickListener) {
        this.categories = categories;
        this.categoryClickListener = categoryClickListener;
        this.dragStartListener = dragStartListener;
        this.listChangedListener = listChangedListener;
    }

    // Here dragStartListener, listChangedListener and categoryClickListener stay null, so clicks
    // report through the data source with colours.
    public CategoriesAdapter(List<CategoryModel> categories, iGetCategoryData dataSource, boolean useDataListener) {
        this.categories = categories;
        this.categoryDataSource = dataSource;
        this.useDataListener = useDataListener;
    }

    /* Receives the selected category's name, background colour and text colour. */
    public interface iGetCategoryData {
        void onCategorySelected(String catName, String bgColor, String textColor);
    }

    /* Notified when a deletion leaves a single category in the preferences. */
    public interface iCheckCategoriesAmount {
        void onLastCategory();
    }

    public int getItemCount() {
        return categories.size();
    }

    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void onBindViewHolder(CategoriesViewHolder holder, int position) {
        // The last-position flag lets bind clear highlightPending once the final row has been
        // styled.
        holder.bind(categories.get(position), categoryClickListener, categoryDataSource, position == getItemCount() - 1);
    }

    /* Add a category to RV and update it. */
    public void addCategory(CategoryModel category) {
        // Appends at the end, so for a list of 3 the item goes to index 3 and the notified
        // position is the new size 4 minus 1, also 3.
        categories.add(getItemCount(), category);
        notifyItemInserted(getItemCount() - 1);
    }

    // Every row uses the same button layout, so a single view type is enough.
    public int getItemViewType(int position) {
        return 0;
    }

    public CategoriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // One specific manufacturer and model gets its own button layout; the single & evaluates
        // both comparisons before combining them.
        if (Build.MANUFACTURER.equalsIgnoreCase("meizu") & Build.MODEL.equalsIgnoreCase("m3s")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_btn_layout_meizu, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_btn_layout, parent, false);
        }
        // The context must be stored before the holder is built, because the holder's errorColor
        // initializer reads this field.
        inflater = LayoutInflater.from(parent.getContext());
        context = parent.getContext();
        return new CategoriesViewHolder(view);
    }

    /* Set when the buttons leave the delete mode.
     * The next bind fades them from the delete colour back to their own. */
    public void setHighlightPending(boolean condition) {
        highlightPending = condition;
    }

    /* Change the positions of categories according to moves on screen
     * and pass the new order to the listener. */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        /* Ignore moves with positions outside the list. */
        if (fromPosition < categories.size() && toPosition < categories.size()) {

            // Adjacent swaps slide the item one step at a time, keeping the others in order;
            // moving 1 to 3 swaps (1,2) then (2,3), so the item lands at 3 and the old items 2 and
            // 3 shift to 1 and 2.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(categories, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(categories, i, i - 1);
                }
            }

            // Notified only once the list order already matches, so RecyclerView animates the move
            // it sees in the data.
            notifyItemMoved(fromPosition, toPosition);

            /* Send the updated list of categories to the listener. */
            listChangedListener.onCategoriesListChanged(categories);
        }
        // True is returned even when the positions were out of range and nothing moved.
        return true;
    }

    public void setAnimationEnabled(boolean condition) {
        animationEnabled = condition;
        // A full rebind is needed because every non-"All" button must re-enter bind to switch its
        // colour, text colour and click behaviour.
        notifyDataSetChanged();
    }

    public void clearHighlightPending() {
        highlightPending = false;
    }

    public void removeItem(int position) {
        // Removes by index, unlike deleteCategory, which removes the model object and also clears
        // the stored preferences.
        categories.remove(position);
        notifyItemRemoved(position);
    }


    /* == ViewHolder class === ViewHolder class === ViewHolder class === ViewHolder class === ViewHolder class === ViewHolder class == */


    class CategoriesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchHelperViewHolder {
        private AppCompatButton button;
        /**
         * Holds the button's current single-state tint, rebuilt on each bind and on every
         * animation frame.
         */
        private ColorStateList[] tintStates = new ColorStateList[1];
        private OnCategoryClickListener categoryListener;
        private iGetCategoryData dataListener;
        /**
         * Initialized before the constructor body runs, so it reads the adapter's context set in
         * onCreateViewHolder.
         */
        private final int errorColor = ContextCompat.getColor(context, R.color.text_error_color);
        private ValueAnimator colorAnimator;
        /**
         * Inside the anonymous touch listeners this refers to the listener, so the holder passes
         * itself through this field when a drag starts.
         */
        private CategoriesViewHolder self;

        @SuppressLint("InflateParams")
        public CategoriesViewHolder(View itemView) {
            super(itemView);
            // Overwrites the shared adapter context with the item view's context, which later
            // dialogs, toasts and preferences use.
            context = itemView.getContext();
            button = (AppCompatButton) itemView.findViewById(R.id.btnCategory);
            this.self = this;
            itemView.setOnClickListener(this);
        }

        /* Click listeners for categories. The first passes only the category name,
         * the second also passes the category colours. */
        View.OnClickListener nameClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // The position is read at click time, so a button that was dragged to a new place
                // still reports the category now under it.
                final String catName = categories.get(getAdapterPosition()).getName();
                if (catName.equals(context.getString(R.string.all))) {
                    categoryListener.onCategoryClick("");
                } else {
                    categoryListener.onCategoryClick(catName);
                }
            }
        };

        View.OnClickListener dataClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                final String catName = categories.get(getAdapterPosition()).getName();
                /* The "All" category is passed on with an empty name. */
                if (catName.equals(context.getString(R.string.all))) {
                    dataListener.onCategorySelected("", categories.get(getAdapterPosition()).getBackgroundColor(), categories.get(getAdapterPosition()).getTextColor());
                } else {
                    dataListener.onCategorySelected(catName, categories.get(getAdapterPosition()).getBackgroundColor(), categories.get(getAdapterPosition()).getTextColor());
                }
            }
        };

        /* Delete the category by removing it from RV and from the SharedPreferences.
         * If only one category entry is left afterwards, the context is notified
         * through iCheckCategoriesAmount. */
        private void deleteCategory() {
            // The model is captured before removal because its name and key are needed for both
            // preference files and for the recipe update.
            final CategoryModel category = categories.get(getAdapterPosition());
            SharedPreferences categoriesSP = context.getSharedPreferences("spCategories", Context.MODE_PRIVATE);
            SharedPreferences displayRV = context.getSharedPreferences("displayRV", Context.MODE_PRIVATE);
            /* Remove the entry for this category in SP displayRV */
            displayRV.edit().remove(category.getName()).apply();
            /* Remove the category from SP spCategories */
            categoriesSP.edit().remove(category.getKey()).apply();
            /* Remove the category from RV */
            categories.remove(category);

            // SharedPreferences apply() updates memory at once, so the count read below already
            // excludes the deleted key.
            Toast.makeText(context, R.string.category_deleted, Toast.LENGTH_LONG).show();

            // Exactly one remaining entry triggers the callback; zero or several entries do not.
            if (categoriesSP.getAll().entrySet().size() == 1) {
                // The context must implement iCheckCategoriesAmount, or this cast throws
                // ClassCastException.
                iCheckCategoriesAmount instance = (iCheckCategoriesAmount) context;
                instance.onLastCategory();
            }
            // The adapter position still refers to the old row here because RecyclerView has not
            // yet been told of the removal.
            notifyItemRemoved(getAdapterPosition());

            /* Let the recipes know about the deleted category */
            RecipesAdapter.updateRecipesByCategory(context, category.getName());
        }

        /* Sets up the button for the given category. */
        public void bind(CategoryModel category, OnCategoryClickListener listener,
                         iGetCategoryData categoryData, boolean isLastItem) {
            categoryListener = listener;
            dataListener = categoryData;

            // The "All" category is matched by its localized string and is never animated or put
            // into delete mode, whatever the flags say.
            if (category.getName().equals(context.getString(R.string.all))) {
                if (CategoriesAdapter.this.useDataListener) {
                    button.setOnClickListener(dataClickListener);
                } else {
                    button.setOnClickListener(nameClickListener);
                }

                button.setText(category.getName());
                // An empty state set matches every state, so the single colour applies whether the
                // button is pressed, focused or idle.
                tintStates[0] = new ColorStateList(
                        new int[][]{
                                new int[]{}
                        },
                        new int[]{
                                Integer.parseInt(category.getBackgroundColor())
                        });
                button.setSupportBackgroundTintList(tintStates[0]);
                // Colours are stored as signed decimal ARGB ints, for example "-16777216" parses
                // to 0xFF000000, opaque black; text that is not an int throws
                // NumberFormatException.
                button.setTextColor(Integer.parseInt(category.getTextColor()));

                /* Start a drag on these touch actions */
                button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false leaves the event unconsumed, so normal press and click
                        // handling still run.
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_OUTSIDE | MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_SCROLL) {
                            dragStartListener.onStartDrag(self);
                        }
                        return false;
                    }
                });
            } else {
                button.setText(category.getName());
                // In delete mode the normal click listener is replaced, so tapping a button asks
                // to delete it instead of selecting it.
                if (animationEnabled) {
                    /* Change background color animation to indicate deletion mode */
                    colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Integer.parseInt(category.getBackgroundColor()), errorColor);
                    colorAnimator.setDuration(500);
                    colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            int color = (int) animator.getAnimatedValue();
                            tintStates[0] = new ColorStateList(
                                    new int[][]{
                                            new int[]{}
                                    },
                                    new int[]{
                                            color
                                    });
                            button.setSupportBackgroundTintList(tintStates[0]);
                        }
                    });
                    colorAnimator.start();
                    // This applies whatever tintStates holds at that moment; the animator's update
                    // listener sets the tint on each frame after that.
                    button.setSupportBackgroundTintList(tintStates[0]);
                    // White text is used against the error background for the whole of delete
                    // mode.
                    button.setTextColor(Color.WHITE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The layout is inflated without a parent because the dialog owns it.
                            View dialogView = inflater.inflate(R.layout.custom_title_ad_preset_pos, null);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
                            alertDialog.setView(dialogView);
                            alertDialog.setMessage(R.string.delete_category_warning);

                            alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion happens only after confirmation; the negative
                                    // button just closes the dialog.
                                    deleteCategory();
                                }
                            });

                            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // don't do anything..
                                }
                            });
                            alertDialog.show();
                        }
                    });
                } else if (highlightPending) {
                    // Leaving delete mode restores the normal click behaviour before the fade back
                    // starts.
                    if (useDataListener) {
                        button.setOnClickListener(dataClickListener);
                    } else {
                        button.setOnClickListener(nameClickListener);
                    }
                    /* Change background color animation to indicate addition mode */
                    colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), errorColor, Integer.parseInt(category.getBackgroundColor()));
                    colorAnimator.setDuration(500);
                    colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            int color = (int) animator.getAnimatedValue();
                            tintStates[0] = new ColorStateList(
                                    new int[][]{
                                            new int[]{}
                                    },
                                    new int[]{
                                            color
                                    });
                            button.setSupportBackgroundTintList(tintStates[0]);
                        }
                    });
                    colorAnimator.start();
                    button.setTextColor(Integer.parseInt(category.getTextColor()));

                    button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            /* Start a drag on these touch actions */
                            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_OUTSIDE | MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_SCROLL) {
                                dragStartListener.onStartDrag(self);
                            }
                            return false;
                        }
                    });
                    /* Reset the highlight once the last item has been bound */
                    if (isLastItem) {
                        // Clearing the flag at the last position means later binds, such as
                        // scrolling, set colours directly without fading again.
                        highlightPending = false;
                    }
                } else {
                    // Default styling with no animation: stored colours, the normal click listener
                    // and drag on touch.
                    if (useDataListener) {
                        button.setOnClickListener(dataClickListener);
                    } else {
                        button.setOnClickListener(nameClickListener);
                    }
                    // The same single-state tint as the "All" branch, built from the stored
                    // background colour.
                    tintStates[0] = new ColorStateList(
                            new int[][]{
                                    new int[]{}
                            },
                            new int[]{
                                    Integer.parseInt(category.getBackgroundColor())
                            });
                    button.setSupportBackgroundTintList(tintStates[0]);
                    button.setTextColor(Integer.parseInt(category.getTextColor()));

                    button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            /* Start a drag on these touch actions */
                            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_OUTSIDE | (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_SCROLL)) {
                                dragStartListener.onStartDrag(self);
                            }
                            return false;
                        }
                    });
                }
            }
        }

        /* Forward item clicks to the item click listener */
        public void onClick(View v) {
            // Reports the live adapter position, which can be NO_POSITION if the row is being
            // removed.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }


    /* == Click Interfaces == Click Interfaces == Click Interfaces == Click Interfaces == */


    /* == OnItemClick Listener Interface ==*/
    public interface OnItemClickListener {
        /**
         * Receives the clicked item view and its adapter position.
         */
        void onItemClick(View view, int position);
    }


    /* Receives the name of the clicked category. */
    public interface OnCategoryClickListener {
        void onCategoryClick(String catName);
    }
}
