/*
 * Drives a RecyclerView of saved recipes, each backed by a SharedPreferences file whose name
 * starts with "userpreset_". Each row can be opened in the calculator, edited, deleted, shared,
 * given a note or given a category. The recipe lists are static: allRecipes holds every recipe and
 * recipes holds what the rows show. Both filters read the first list, replace the second, and
 * record themselves in shownFilter and shownConstraint so setRecipes can run them again. Each view
 * holder binds a RecipeModel into text views and flavor rows. Its popup menu writes changes back
 * to the recipe's prefs file, then notifies the adapter. updateRecipesByCategory is called
 * statically and hands its rebuilt list to the context through iUpdateRV.
 */
package com.renvator.vapeassistant.Recipes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renvator.vapeassistant.CalculatorActivity;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.RecipeEditorActivity;
import com.renvator.vapeassistant.Recipes.Categories.CategoryModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class RecipesAdapter extends RecyclerView.Adapter<RecipesAdapter.RecipesViewHolder> implements Filterable {
    private LayoutInflater inflater;
    /**
     * Rows shown right now, read by getItemCount, onBindViewHolder and every menu action through
     * getAdapterPosition. Each filter's publishResults, setRecipes and the constructor replace it.
     * Being static, it is shared by all adapter instances, and the last constructor call wins.
     */
    public static List<RecipeModel> recipes;
    /**
     * Every recipe. Both filters search it and updateRecipesByCategory copies it. When no filter
     * narrows the view, it is the very same list object as recipes.
     */
    private static List<RecipeModel> allRecipes;
    /**
     * Keys gathered by Helper.addExportKeys; bind skips flavor map entries whose key is in this
     * list.
     */
    public static ArrayList<String> settingKeys;
    private ValueFilter valueFilter;
    private CategoryValueFilter categoryFilter;
    /**
     * The filter that last published results and the constraint it used, kept so setRecipes can
     * run it again on a new list. A null value means nothing is reapplied.
     */
    private static Filter shownFilter;
    private static CharSequence shownConstraint;

    /**
     * Categories store read by the category menu action and by loadCategories. It is set in
     * onCreateViewHolder, and holders come only from there, so it is set before any holder's menu
     * can run.
     */
    private SharedPreferences categoriesPrefs;

    /**
     * Points both static lists at the given list, forgets any remembered filter and rebuilds
     * settingKeys. Stable ids are turned on, with getItemId returning the position.
     */
    public RecipesAdapter(List<RecipeModel> recipes) {
        RecipesAdapter.recipes = recipes;
        this.allRecipes = recipes;
        shownFilter = null;
        settingKeys = new ArrayList<>();
        Helper.addExportKeys(settingKeys);
        setHasStableIds(true);
    }

    /**
     * Each position is its own view type, so RecyclerView reuses a holder only for the position it
     * was made for. A list of 30 recipes can have 30 separate view types.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Ids follow position, not recipe identity. After a delete, the recipe that moves into a slot
     * takes over that slot's id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecipesAdapter.RecipesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.preset_fragment, parent, false);
        // Kept for bind and for the menu dialogs, which inflate views with no parent.
        inflater = LayoutInflater.from(parent.getContext());
        // Prefs file holding one entry per category, read when the category action runs.
        categoriesPrefs = parent.getContext().getSharedPreferences("spCategories", Context.MODE_PRIVATE);
        return new RecipesAdapter.RecipesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecipesAdapter.RecipesViewHolder holder, int position) {
        RecipeModel recipe = recipes.get(position);
        // Collapses a rebound row so it does not keep the previous bind's expanded details.
        if (holder.expandLayout.isExpanded()) {
            holder.expandLayout.collapse();
        }
        holder.bind(recipe);
    }

    @Override
    public int getItemCount() {
        return recipes.size();
    }

    /**
     * newRecipes become every recipe, and the filter chosen last, if any, runs again on them.
     */
    public void setRecipes(List<RecipeModel> newRecipes) {
        recipes = allRecipes = newRecipes;
        // Filter.filter works asynchronously, so the full list is drawn first. The filtered list
        // replaces it when publishResults runs on the UI thread.
        notifyDataSetChanged();
        if (shownFilter != null) {
            shownFilter.filter(shownConstraint);
        }
    }

    /**
     * Filter that matches whole category names, created once and then reused; getFilter returns a
     * separate filter that matches recipe names.
     */
    public Filter getCategoryFilter() {
        if (categoryFilter == null) {
            categoryFilter = new CategoryValueFilter();
        }
        return categoryFilter;
    }

    @Override
    public Filter getFilter() {
        // Name search behind Filterable, created on first use and reused after that.
        if (valueFilter == null) {
            valueFilter = new ValueFilter();
        }
        return valueFilter;
    }

    /**
     * Rebuilds every recipe from allRecipes and hands the new list to the context,
     * which must implement iUpdateRV or the cast throws ClassCastException. Recipes in
     * selectedCategory are moved back to the "all" category both in their prefs file and in the
     * copy; other recipes are copied unchanged.
     */
    public static void updateRecipesByCategory(Context context, String selectedCategory) {
        List<RecipeModel> recipesList = new ArrayList<>();
        // every recipe, not only those a filter shows
        List<RecipeModel> recipes = allRecipes;
        // The copy is built index by index, so recipesList.get(i) below is always the copy of
        // recipes.get(i).
        for (int i = 0; i < recipes.size(); i++) {
            if (recipes.get(i).getCategoryName().equals(selectedCategory)) {
                SharedPreferences prefs = context.getSharedPreferences(recipes.get(i).getPresetFileName(), Context.MODE_PRIVATE);
                // In the selected category, a copy carries flavors only when its prefs file holds
                // more than 10 entries but not exactly 13. With 12 entries it keeps flavors; with
                // 13 or with 8 entries it is built without them.
                recipesList.add(prefs.getAll().entrySet().size() > 10 && prefs.getAll().entrySet().size() != 13 ?
                        new RecipeModel(recipes.get(i).getCategoryName(), recipes.get(i).getCategoryBtnColor(), recipes.get(i).getCategoryTextColor(), recipes.get(i).getPresetFileName(), recipes.get(i).getAmount(), recipes.get(i).getNicotine(),
                                recipes.get(i).getNicotineStrength(), recipes.get(i).getVg(), recipes.get(i).getPg(), recipes.get(i).getAd(), recipes.get(i).getVgNicotine(),
                                recipes.get(i).getPgNicotine(), recipes.get(i).getAdNicotine(), recipes.get(i).getFlavors(), recipes.get(i).isPercentMode()) :
                        new RecipeModel(recipes.get(i).getCategoryName(), recipes.get(i).getCategoryBtnColor(), recipes.get(i).getCategoryTextColor(), recipes.get(i).getPresetFileName(), recipes.get(i).getAmount(), recipes.get(i).getNicotine(),
                                recipes.get(i).getNicotineStrength(), recipes.get(i).getVg(), recipes.get(i).getPg(), recipes.get(i).getAd(), recipes.get(i).getVgNicotine(),
                                recipes.get(i).getPgNicotine(), recipes.get(i).getAdNicotine(), recipes.get(i).isPercentMode()));
                // Three separate editors, each applied asynchronously, reset the stored category
                // to the localized "all" name and both colors to "0".
                prefs.edit().putString("categoryName", context.getString(R.string.all)).apply();
                prefs.edit().putString("categoryBtnColor", "0").apply();
                prefs.edit().putString("categoryTextColor", "0").apply();
                // The copy gets the same reset, so the list matches the prefs without reading them
                // again.
                recipesList.get(i).setCategoryName(context.getString(R.string.all));
                recipesList.get(i).setCategoryBtnColor(0);
                recipesList.get(i).setCategoryTextColor(0);
            } else {
                SharedPreferences prefs = context.getSharedPreferences(recipes.get(i).getPresetFileName(), Context.MODE_PRIVATE);
                // For recipes outside the category the rule differs: only exactly 13 entries drop
                // the flavors, so 8 or 12 entries keep them.
                recipesList.add(prefs.getAll().entrySet().size() == 13 ?
                        new RecipeModel(recipes.get(i).getCategoryName(), recipes.get(i).getCategoryBtnColor(), recipes.get(i).getCategoryTextColor(), recipes.get(i).getPresetFileName(), recipes.get(i).getAmount(), recipes.get(i).getNicotine(),
                                recipes.get(i).getNicotineStrength(), recipes.get(i).getVg(), recipes.get(i).getPg(), recipes.get(i).getAd(), recipes.get(i).getVgNicotine(),
                                recipes.get(i).getPgNicotine(), recipes.get(i).getAdNicotine(), recipes.get(i).isPercentMode()) :
                        new RecipeModel(recipes.get(i).getCategoryName(), recipes.get(i).getCategoryBtnColor(), recipes.get(i).getCategoryTextColor(), recipes.get(i).getPresetFileName(), recipes.get(i).getAmount(), recipes.get(i).getNicotine(),
                                recipes.get(i).getNicotineStrength(), recipes.get(i).getVg(), recipes.get(i).getPg(), recipes.get(i).getAd(), recipes.get(i).getVgNicotine(),
                                recipes.get(i).getPgNicotine(), recipes.get(i).getAdNicotine(), recipes.get(i).getFlavors(), recipes.get(i).isPercentMode()));
            }
        }
        // a list filtered by the deleted category shows every recipe again, as "All" does
        if (shownFilter instanceof CategoryValueFilter && selectedCategory.contentEquals(shownConstraint)) {
            shownFilter = null;
        }
        ((iUpdateRV) context).setRecipes(recipesList);
    }

    /**
     * Filter performs performFiltering on a worker thread and publishResults on the UI thread.
     * This filter keeps recipes whose category name equals the constraint exactly.
     */
    private class CategoryValueFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint returns the full allRecipes list. Otherwise the category
            // name must equal it.
            if (constraint != null && constraint.length() > 0) {
                List<RecipeModel> filterList = new ArrayList<>();
                for (int i = 0; i < allRecipes.size(); i++) {
                    // The match is case-sensitive: a constraint of "Fruit" keeps "Fruit" but not
                    // "fruit" or "Fruits".
                    if (allRecipes.get(i).getCategoryName().equals(constraint.toString())) {
                        filterList.add(allRecipes.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = allRecipes.size();
                results.values = allRecipes;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list. With an empty constraint this is allRecipes itself, not a
            // copy.
            recipes = (List<RecipeModel>) results.values;
            // Recorded so setRecipes can reapply it, and so updateRecipesByCategory can tell a
            // category view from a name search.
            shownFilter = this;
            shownConstraint = constraint;
            notifyDataSetChanged();
        }
    }

    /**
     * Name search returned by getFilter.
     */
    private class ValueFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Same as the category filter, but a case-insensitive substring test on the recipe's
            // name, without the "userpreset_" prefix.
            if (constraint != null && constraint.length() > 0) {
                List<RecipeModel> filterList = new ArrayList<>();
                for (int i = 0; i < allRecipes.size(); i++) {
                    // A file "userpreset_Mango Ice" searched with "ICE" compares "mango ice" with
                    // "ice" and is kept. Lowercasing uses the default locale.
                    if ((allRecipes.get(i).getPresetFileName().substring(11).toLowerCase())
                            .contains(constraint.toString().toLowerCase())) {
                        filterList.add(allRecipes.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = allRecipes.size();
                results.values = allRecipes;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Same publishing as the category filter. Setting shownFilter here replaces a recorded
            // category filter, so only the filter used last is reapplied.
            recipes = (List<RecipeModel>) results.values;
            shownFilter = this;
            shownConstraint = constraint;
            notifyDataSetChanged();
        }
    }

    /**
     * Callback the host context must implement for updateRecipesByCategory to hand back its
     * rebuilt list.
     */
    public interface iUpdateRV {
        void setRecipes(List<RecipeModel> recipes);
    }

    /**
     * Holds one row's views plus per-row dialog state. categoryClickListener writes
     * selectedCategory, tintColor and textColor, and the add-category OK button reads them.
     */
    class RecipesViewHolder extends RecyclerView.ViewHolder {
        private TextView presetNameView, vgNicotineValue, pgNicotineValue, adNicotineValue, nicotineStrengthValue, amountValue,
                nicotineValue, vgValue, pgValue, adValue, categoryNameView, chosenCategoryView;
        private LinearLayout itemContainer;
        private AppCompatImageButton menuButton;
        private HashMap<String, Map.Entry<String, ?>> flavors;
        private CardView flavorCard;
        private boolean percentMode;
        private int textColor, tintColor;
        private ExpandableLayout expandLayout;
        private Context context;
        /**
         * Empty until a category button is tapped. The OK button saves only a non-blank value.
         */
        private String selectedCategory = "";
        /**
         * Matches file names starting with "userpreset_"; used by the share code to pick and
         * rename files.
         */
        private IOFileFilter presetFileFilter;

        /**
         * Shared by every category button in the add-category dialog. It takes the name from the
         * button's tag and the colors from the button's tint list and text color. It shows the
         * choice in chosenCategoryView, which the dialog assigns before adding any buttons.
         */
        @SuppressLint("SetTextI18n")
        View.OnClickListener categoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCompatButton categoryBtn = (AppCompatButton) v;
                selectedCategory = v.getTag().toString();
                // addCategoryButtons gives each button a single-state tint list, so its default
                // color is the category's background color.
                tintColor = categoryBtn.getSupportBackgroundTintList().getDefaultColor();
                textColor = categoryBtn.getCurrentTextColor();
                chosenCategoryView.setText(context.getString(R.string.selected_category) + " " + selectedCategory);
            }
        };

        @SuppressLint("InflateParams")
        public RecipesViewHolder(View itemView) {
            super(itemView);

            // Row context, used for prefs, dialogs, toasts and starting activities; the edit
            // action also casts it to Activity.
            context = itemView.getContext();
            presetFileFilter = FileFilterUtils.prefixFileFilter("userpreset_");
            itemContainer = (LinearLayout) itemView;
            menuButton = itemContainer.findViewById(R.id.presetFragMenubtn);
            flavors = new HashMap<>();
            presetNameView = itemContainer.findViewById(R.id.userPresetName);
            categoryNameView = itemContainer.findViewById(R.id.tvCategoryName);
            nicotineStrengthValue = itemContainer.findViewById(R.id.presetFragNicotineStrangeValue);
            vgNicotineValue = itemContainer.findViewById(R.id.presetFragVGnicotine);
            pgNicotineValue = itemContainer.findViewById(R.id.presetFragPGnicotine);
            adNicotineValue = itemContainer.findViewById(R.id.presetFragADnicotine);
            vgValue = itemContainer.findViewById(R.id.presetFragVGvalue);
            pgValue = itemContainer.findViewById(R.id.presetFragPGvalue);
            adValue = itemContainer.findViewById(R.id.presetFragADvalue);
            amountValue = itemContainer.findViewById(R.id.presetAmountValue);
            nicotineValue = itemContainer.findViewById(R.id.presetNicotineValue);
            flavorCard = itemContainer.findViewById(R.id.flavorCardView);
            expandLayout = (ExpandableLayout) itemContainer.findViewById(R.id.expandLayoutUserPreset);
            // The selected state lets a marquee-ellipsized TextView scroll. Tapping the name
            // toggles the details below with animation.
            presetNameView.setSelected(true);
            presetNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandLayout.isExpanded()) {
                        expandLayout.collapse(true);
                    } else {
                        expandLayout.expand(true);
                    }
                }
            });

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View mainView) {
                    // A final array lets the anonymous listeners below store the builders they
                    // create; each action writes its own slot.
                    final AlertDialog.Builder[] builder = new AlertDialog.Builder[5];
                    // A new popup with new listeners is built on every tap. Listener fields set up
                    // below, such as notePrefs, are therefore taken when the menu opens, not when
                    // an item is chosen.
                    PopupMenu popup = new PopupMenu(context, mainView);
                    popup.inflate(R.menu.presets_menu);
                    popup.setGravity(Gravity.RIGHT);
                    popup.getMenu().findItem(R.id.accept).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        // Inflated when the menu opens, before the item is chosen, and used as the
                        // confirmation dialog's title.
                        final LinearLayout titleLayout = (LinearLayout) inflater.inflate(R.layout.custom_title_ad_preset_pos,
                                null);

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            builder[0] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
                            builder[0].setCustomTitle(titleLayout);
                            builder[0].setMessage(R.string.confirm_accept_preset);
                            builder[0].setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // getAdapterPosition is read when Yes is pressed, so the row's
                                    // position at that moment picks the recipe.
                                    Intent intent = new Intent(context, CalculatorActivity.class);
                                    // drop the "userpreset_" prefix of the prefs file name
                                    intent.putExtra("preset", recipes.get(getAdapterPosition()).getPresetFileName().substring(11));
                                    context.startActivity(intent);
                                }
                            });
                            builder[0].setNegativeButton(R.string.cancel, null);
                            builder[0].show();
                            return true;
                        }
                    });
                    popup.getMenu().findItem(R.id.edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Opens the editor for a result. The context must be an Activity, and
                            // the result returns to that Activity's onActivityResult with request
                            // code 9.
                            Intent intent = new Intent(context, RecipeEditorActivity.class);
                            intent.putExtra("preset", recipes.get(getAdapterPosition()).getPresetFileName().substring(11));
                            ((Activity) context).startActivityForResult(intent, 9);
                            return true;
                        }
                    });
                    popup.getMenu().findItem(R.id.delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        final LinearLayout titleLayout = (LinearLayout) inflater.inflate(R.layout.custom_title_ad_preset_neg,
                                null);

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            builder[1] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
                            builder[1].setCustomTitle(titleLayout);
                            builder[1].setMessage(R.string.confirm_del_preset);
                            builder[1].setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The preset is removed from the shown list and from every
                                    // recipe, and its prefs XML is deleted by a fixed path under
                                    // the app's package; the deleted result is ignored.
                                    RecipeModel delPreset = recipes.get(getAdapterPosition());
                                    String pathToPreset = "data/data/com.renvator.vapeassistant/shared_prefs/" + delPreset.getPresetFileName() + ".xml";
                                    // When no filter narrows the view, recipes and allRecipes are
                                    // one list, so both removes act on that list. Otherwise the
                                    // recipe leaves the filtered list and the full list
                                    // separately.
                                    recipes.remove(delPreset);
                                    allRecipes.remove(delPreset);
                                    new File(pathToPreset).delete();
                                    Toast.makeText(context, R.string.preset_deleted, Toast.LENGTH_LONG).show();
                                    // The whole list is redrawn because ids are positions and
                                    // every later row shifts up by one.
                                    notifyDataSetChanged();
                                }
                            });
                            builder[1].setNegativeButton(R.string.cancel, null);
                            builder[1].show();

                            return true;
                        }
                    });
                    popup.getMenu().findItem(R.id.shareRecipe).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Passes the full prefs file name, prefix included, because
                            // sharePreset builds the file path from it.
                            String presetName = recipes.get(getAdapterPosition()).getPresetFileName();
                            sharePreset(presetName);
                            return true;
                        }
                    });
                    popup.getMenu().findItem(R.id.note).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        // Taken when the menu opens, from the row's position at that moment. Save
                        // and Remove both write to this file.
                        final SharedPreferences notePrefs = context.getSharedPreferences(recipes.get(getAdapterPosition()).getPresetFileName(), Context.MODE_PRIVATE);

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            LinearLayout titleLayout = (LinearLayout) inflater.inflate(R.layout.custom_title_ad_add_note,
                                    null);
                            LinearLayout customView = (LinearLayout) inflater.inflate(R.layout.custom_view_ad_add_note,
                                    null);
                            TextInputLayout tilRecipeNote = customView.findViewById(R.id.tilRecipeNote);
                            // Fills the field with the saved note, or with empty text when there
                            // is none.
                            tilRecipeNote.getEditText().setText(notePrefs.getString("note", ""));
                            builder[4] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
                            builder[4].setCustomTitle(titleLayout);
                            builder[4].setView(customView);
                            builder[4].setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saving empty text still stores the key, so the Remove button
                                    // appears the next time.
                                    notePrefs.edit().putString("note", tilRecipeNote.getEditText().getText().toString()).apply();
                                    Toast.makeText(context, R.string.note_saved, Toast.LENGTH_SHORT).show();
                                }
                            });
                            builder[4].setNegativeButton(R.string.cancel, null);
                            // Remove is offered only when a note key exists in the recipe's prefs.
                            if (notePrefs.contains("note")) {
                                builder[4].setNeutralButton(R.string.remove, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        notePrefs.edit().remove("note").apply();
                                        Toast.makeText(context, R.string.note_removed, Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                            builder[4].show();
                            return true;
                        }
                    });
                    popup.getMenu().findItem(R.id.category).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // One editor is created up front and applied by whichever dialog
                            // confirms. Cancelling leaves it unapplied, so nothing is written.
                            final SharedPreferences.Editor presetsCategoryPrefs = context.getSharedPreferences(recipes.get(getAdapterPosition()).getPresetFileName(), Context.MODE_PRIVATE).edit();
                            // Needs more than one entry in the categories store. With zero or one
                            // entry, a toast asks the user to add a category first.
                            if (categoriesPrefs.getAll().entrySet().size() > 1) {
                                // A recipe with a real category, not the localized "all" name and
                                // not blank, is offered removal; any other recipe gets the picker
                                // to add one.
                                if (!recipes.get(getAdapterPosition()).getCategoryName().equals(context.getString(R.string.all)) &&
                                        !recipes.get(getAdapterPosition()).getCategoryName().trim().isEmpty()) {
                                    LinearLayout titleLayout = (LinearLayout) inflater.inflate(R.layout.custom_title_ad_del_category,
                                            null);
                                    builder[3] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
                                    builder[3].setCustomTitle(titleLayout);
                                    builder[3].setMessage(R.string.remove_category_from_recipe);
                                    builder[3].setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Removal writes the same reset as
                                            // updateRecipesByCategory to prefs and to the shown
                                            // model: the localized "all" name and "0" for both
                                            // colors. Then only this row is redrawn.
                                            presetsCategoryPrefs.putString("categoryName", context.getString(R.string.all));
                                            presetsCategoryPrefs.putString("categoryBtnColor", "0");
                                            presetsCategoryPrefs.putString("categoryTextColor", "0");
                                            presetsCategoryPrefs.apply();
                                            recipes.get(getAdapterPosition()).setCategoryName(context.getString(R.string.all));
                                            recipes.get(getAdapterPosition()).setCategoryBtnColor(0);
                                            recipes.get(getAdapterPosition()).setCategoryTextColor(0);
                                            notifyItemChanged(getAdapterPosition());
                                        }
                                    });
                                    builder[3].setNegativeButton(R.string.cancel, null);
                                    builder[3].show();
                                } else {
                                    LinearLayout customTitle = (LinearLayout) inflater.inflate(R.layout.custom_title_ad_add_category,
                                            null);
                                    LinearLayout customView = (LinearLayout) inflater.inflate(R.layout.custom_view_ad_add_category,
                                            null);
                                    // Must be set before the buttons are added, because
                                    // categoryClickListener writes the chosen name into it.
                                    chosenCategoryView = (TextView) customView.findViewById(R.id.tvChoosedCategory);
                                    addCategoryButtons((LinearLayout) customView.findViewById(R.id.llCategoryContainer));
                                    builder[3] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
                                    builder[3].setCustomTitle(customTitle);
                                    builder[3].setView(customView);
                                    builder[3].setPositiveButton(R.string.ok, null);
                                    builder[3].setNegativeButton(R.string.cancel, null);
                                    final AlertDialog dialog = builder[3].show();
                                    // set after showing so the dialog stays open when no category is chosen
                                    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A blank choice keeps the dialog open and shows a
                                            // hint. Otherwise the name and colors go to prefs and
                                            // the model, and the colors are stored as decimal
                                            // strings: a tint of -16777216 is saved as
                                            // "-16777216".
                                            if (!selectedCategory.trim().isEmpty()) {
                                                presetsCategoryPrefs.putString("categoryName", selectedCategory);
                                                presetsCategoryPrefs.putString("categoryBtnColor", String.valueOf(tintColor));
                                                presetsCategoryPrefs.putString("categoryTextColor", String.valueOf(textColor));
                                                presetsCategoryPrefs.apply();
                                                recipes.get(getAdapterPosition()).setCategoryName(selectedCategory);
                                                recipes.get(getAdapterPosition()).setCategoryBtnColor(tintColor);
                                                recipes.get(getAdapterPosition()).setCategoryTextColor(textColor);
                                                notifyItemChanged(getAdapterPosition());
                                                dialog.dismiss();
                                            } else {
                                                Toast.makeText(context, R.string.choose_category, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            } else {
                                Toast.makeText(context, R.string.add_category_first, Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
                    popup.show();

                }
            });
        }

        /**
         * Each entry value must be a JSON string array of at least four items, passed in order as
         * CategoryModel's four arguments. A non-string value fails the String cast, and a shorter
         * array throws ArrayIndexOutOfBoundsException. The order follows the map that getAll
         * returns.
         */
        private List<CategoryModel> loadCategories() {
            Gson gson = new Gson();
            List<CategoryModel> categories = new ArrayList<>();
            for (Map.Entry<String, ?> entry : categoriesPrefs.getAll().entrySet()) {
                String[] categoryArray = gson.fromJson((String) entry.getValue(), String[].class);
                categories.add(new CategoryModel(categoryArray[0], categoryArray[1], categoryArray[2], categoryArray[3]));
            }
            return categories;
        }

        /**
         * Clears the container, then adds one full-width button per category, skipping the
         * category named like the localized "all" string. Stored colors go through
         * Integer.parseInt, so they must be decimal int strings or a NumberFormatException is
         * thrown.
         */
        private void addCategoryButtons(LinearLayout llCategoryContainer) {
            List<CategoryModel> categories = loadCategories();
            llCategoryContainer.removeAllViews();
            for (int i = 0; i < categories.size(); i++) {
                if (!(categories.get(i).getName().equals(context.getString(R.string.all)))) {
                    // A single empty state set matches every state, so the tint stays that one
                    // color whether the button is pressed, focused or idle.
                    int[][] states = new int[][]{new int[]{}};
                    ColorStateList colorStateList = new ColorStateList(states, new int[]{
                            Integer.parseInt(categories.get(i).getBackgroundColor())
                    });

                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams
                            (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    AppCompatButton categoryBtn = new AppCompatButton(context);
                    categoryBtn.setText(categories.get(i).getName());
                    categoryBtn.setSupportBackgroundTintList(colorStateList);
                    categoryBtn.setTextColor(Integer.parseInt(categories.get(i).getTextColor()));
                    // The tag carries the category name back to categoryClickListener.
                    categoryBtn.setTag(categories.get(i).getName());
                    categoryBtn.setOnClickListener(categoryClickListener);
                    // For one manufacturer and model pair, buttons get a device-specific padding
                    // plus top and bottom margins. All other devices get only the regular padding,
                    // with the layout params' default zero margins.
                    if (Build.MANUFACTURER.equalsIgnoreCase("meizu") & Build.MODEL.equalsIgnoreCase("m3s")) {
                        categoryBtn.setPadding((int) context.getResources().getDimension(R.dimen.padding_meizu),
                                (int) context.getResources().getDimension(R.dimen.padding_meizu),
                                (int) context.getResources().getDimension(R.dimen.padding_meizu),
                                (int) context.getResources().getDimension(R.dimen.padding_meizu));
                        lParams.setMargins((int) context.getResources().getDimension(R.dimen.card_margin_0dp),
                                (int) context.getResources().getDimension(R.dimen.card_margin_3dp),
                                (int) context.getResources().getDimension(R.dimen.card_margin_0dp),
                                (int) context.getResources().getDimension(R.dimen.card_margin_3dp));
                    } else {
                        categoryBtn.setPadding((int) context.getResources().getDimension(R.dimen.padding),
                                (int) context.getResources().getDimension(R.dimen.padding),
                                (int) context.getResources().getDimension(R.dimen.padding),
                                (int) context.getResources().getDimension(R.dimen.padding));
                    }
                    categoryBtn.setLayoutParams(lParams);
                    llCategoryContainer.addView(categoryBtn);
                }
            }
        }


        /**
         * Renames each "userpreset_" file directly in dir; subfolders are not searched because the
         * directory filter is null. It replaces ".xml" in the absolute path, so "userpreset_A.xml"
         * becomes "userpreset_A.recipe". A failed rename is ignored.
         */
        private void renamePresetFiles(File dir) {
            Iterator<File> presetsFiles = FileUtils.iterateFiles(dir, presetFileFilter, null);
            while (presetsFiles.hasNext()) {
                String path = presetsFiles.next().getAbsolutePath();
                File filePath = new File(path);
                filePath.renameTo(new File(path.replace(".xml", ".recipe")));
            }
        }

        /**
         * Copies the preset's prefs XML into the app files directory, renames every "userpreset_"
         * file there from .xml to .recipe and shares all of them. The directory is deleted first
         * so that only this preset is sent, and then recreated below.
         */
        private void sharePreset(String presetName) {
            Intent shareIntent = new Intent();
            ArrayList<Uri> fileUris = new ArrayList<>();
            File filesDir = new File("/data/user/0/com.renvator.vapeassistant/files/");
            File pathToPresetFile = new File("data/data/com.renvator.vapeassistant/shared_prefs/" + presetName + ".xml");
            try {
                FileUtils.deleteDirectory(filesDir);
            } catch (IOException e) {
                filesDir.delete();
            }
            // The directory is recreated whether the delete above worked or not.
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
            try {
                // A failed copy is only printed. Sharing still goes ahead with whatever preset
                // files are left in the directory, which after the delete step may be none.
                FileUtils.copyFileToDirectory(pathToPresetFile, filesDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
            renamePresetFiles(filesDir);
            // Each remaining preset file becomes a content URI. getUriForFile throws
            // IllegalArgumentException if a file lies outside the paths set up for that provider
            // authority.
            Iterator<File> presetFiles = FileUtils.iterateFiles(filesDir, presetFileFilter, null);
            while (presetFiles.hasNext()) {
                File file = presetFiles.next();
                Uri uri_path = FileProvider.getUriForFile(context, "com.renvator.vapeassistant.provider", file);
                fileUris.add(uri_path);
            }
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("application/xml");
            // Grants the receiving app read access to the content URIs in EXTRA_STREAM.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            // When no app can take the share, a toast is shown instead.
            try {
                context.startActivity(shareIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(context, context.getString(R.string.not_found_exeption), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Fills every view of the row from recipe. A holder may be bound again, so each view is
         * set or hidden here, not left over from an earlier recipe.
         */
        public void bind(RecipeModel recipe) {
            // drop the "userpreset_" prefix of the prefs file name
            String presetName = recipe.getPresetFileName().substring(11);
            this.expandLayout.collapse();
            String categoryName = recipe.getCategoryName();
            // A blank name or the localized "all" name hides the badge. INVISIBLE keeps the
            // badge's space in the layout.
            if (!categoryName.trim().isEmpty() && !categoryName.equals(context.getString(R.string.all))) {
                // The six fixed words are "all" names in several languages. If one matches and
                // differs from the current R.string.all value, the prefs file is rewritten to the
                // current value and the badge is hidden. The model in memory keeps the old name.
                if (categoryName.equals("All") || categoryName.equals("Все") || categoryName.equals("Всі")
                        || categoryName.equals("Tutti") || categoryName.equals("Alle") || categoryName.equals("Всички")) {
                    // Only the single key equal to the name triggers a write.
                    for (String itemKey : new String[]{"All", "Все", "Всі", "Tutti", "Alle", "Всички"}) {
                        if (recipe.getCategoryName().equals(itemKey)) {
                            context.getSharedPreferences(recipe.getPresetFileName(), Context.MODE_PRIVATE).edit().putString("categoryName",
                                    context.getString(R.string.all)).apply();
                        }
                    }
                    categoryNameView.setVisibility(View.INVISIBLE);
                } else {
                    // The badge shows the first letter uppercased, so "fruit" shows "F". The
                    // non-blank check above means the name has at least one character.
                    categoryNameView.setText(categoryName.substring(0, 1).toUpperCase());
                    categoryNameView.setBackgroundColor(recipe.getCategoryBtnColor());
                    categoryNameView.setTextColor(recipe.getCategoryTextColor());
                    if (categoryNameView.getVisibility() != View.VISIBLE)
                        categoryNameView.setVisibility(View.VISIBLE);
                }
            } else {
                categoryNameView.setVisibility(View.INVISIBLE);
            }
            presetNameView.setText(presetName);
            nicotineStrengthValue.setText(String.valueOf(recipe.getNicotineStrength()));
            vgNicotineValue.setText(String.valueOf(recipe.getVgNicotine()));
            pgNicotineValue.setText(String.valueOf(recipe.getPgNicotine()));
            adNicotineValue.setText(String.valueOf(recipe.getAdNicotine()));
            vgValue.setText(String.valueOf(recipe.getVg()));
            pgValue.setText(String.valueOf(recipe.getPg()));
            adValue.setText(String.valueOf(recipe.getAd()));
            amountValue.setText(String.valueOf(recipe.getAmount()));
            nicotineValue.setText(String.valueOf(recipe.getNicotine()));
            // flavors and percentMode are stored on the holder for the loop below.
            flavors = recipe.getFlavors();
            percentMode = recipe.isPercentMode();
            // Raises the menu button above its siblings in the row's drawing order.
            menuButton.bringToFront();
            // Flavor rows are appended to a layout that survives rebinding. The first flavor that
            // is drawn clears it, so old rows are removed only when at least one flavor is shown.
            // If every entry is skipped because its key is in settingKeys, the previous rows and
            // card visibility stay as they were.
            if (flavors != null) {
                int i = 0;
                for (Map.Entry<String, ?> entry : flavors.entrySet()) {
                    // Keys listed in settingKeys come from Helper.addExportKeys and are skipped,
                    // so only the remaining entries are drawn as flavor rows.
                    if (settingKeys.contains(entry.getKey())) {
                        continue;
                    }
                    if (flavorCard.getVisibility() != View.VISIBLE) {
                        flavorCard.setVisibility(View.VISIBLE);

                    }
                    // Looked up for every entry. Each row is inflated without attaching, then
                    // added at the end.
                    LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.flavor_linear);
                    View child = inflater.inflate(R.layout.preset_userflavor_fragment, linearLayout, false);
                    if (i == 0) {
                        linearLayout.removeAllViews();
                        i++;
                    }
                    TextView flavorNameView = child.findViewById(R.id.tvUserFlavorPresetName);
                    flavorNameView.setText(entry.getKey());
                    flavorNameView.setSelected(true);
                    // Values are parsed as text through String.valueOf, whatever type the map
                    // holds.
                    String storedValue = String.valueOf(entry.getValue());
                    String percentValue = "";
                    try {
                        // take the first value after the last "=[" of the stored entry
                        String valuePart = storedValue.substring(storedValue.lastIndexOf("=["));
                        // If "=[" is missing, lastIndexOf gives -1 and substring(-1) throws, so
                        // the catch shows the raw value.
                        int valueStart = valuePart.lastIndexOf("[") + 1;
                        // In percent mode the first comma becomes "%" and the text from after "["
                        // up to and including that "%" is shown. For "=[5,1]" this gives "5%". In
                        // drops mode the comma becomes the drops_preset string and the cut stops
                        // just before that string.
                        if (percentMode) {
                            valuePart = valuePart.replaceFirst(",", "%");
                            percentValue = valuePart.substring(valueStart, (valuePart.indexOf("%") + 1));
                        } else {
                            // Drops example, with the drops_preset text written as D: "=[12,0]"
                            // becomes "=[12D0]", valueStart is 2, and the cut ends at the D,
                            // giving "12".
                            valuePart = valuePart.replaceFirst(",", context.getString(R.string.drops_preset));
                            percentValue = valuePart.substring(valueStart, (valuePart.indexOf(context.getString(R.string.drops_preset))));
                        }

                    } catch (StringIndexOutOfBoundsException e) {
                        // Also reached in percent mode when there is no comma: indexOf("%") is -1,
                        // so the end index 0 is below the start and substring throws.
                        percentValue = String.valueOf(entry.getValue());
                    }
                    TextView flavorValueView = child.findViewById(R.id.tvUserFlavorPresetValue);
                    flavorValueView.setText(percentValue);
                    linearLayout.addView(child);
                }
            } else {
                // A recipe without a flavor map hides the whole flavor card.
                flavorCard.setVisibility(View.GONE);
            }
        }
    }
}
