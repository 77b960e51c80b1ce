/*
 * Shows the stored flavours whose manufacturer is "FlavourArt" in a RecyclerView, sorted by name,
 * with a toolbar search field that filters the list by text. onCreateView sets the context,
 * activity, layout manager and RecyclerView before calling loadFlavours. loadFlavours opens the
 * DAO, runs the query and attaches a FlavoursAdapter wired to menuClickListener. Each row's menu
 * has two actions: edit the flavour's density and drops per ml in a dialog, or copy the flavour
 * into the favourites group. The favourites group is the set of records stored under the localized
 * favourites manufacturer name. Positions passed to the menu index the adapter's current list,
 * which may be filtered.
 */
package com.renvator.vapeassistant.Flavours;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvator.vapeassistant.CustomItemDecoration;
import com.renvator.vapeassistant.DensityInputFilter;
import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.FlavourModel;
import com.renvator.vapeassistant.Databases.FlavourModelDao;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class FlavourArtFragment extends FlavourAbstractFragment {

    /**
     * Called by FlavoursAdapter with the row's edit button and the row's position, it builds a
     * popup from R.menu.flavour_menu and wires its edit and favourites items. The position is
     * captured by every nested listener, so each later adapter.getFlavour(position) call reads
     * whatever the shown list holds at that index when the listener runs.
     */
    FlavoursAdapter.onOpenMenuClickListener menuClickListener = new FlavoursAdapter.onOpenMenuClickListener() {
        @Override
        public void onOpenMenu(View view, final int position) {
            // An array so the nested menu listener can assign into it from inside an anonymous
            // class; only slot 0 is used.
            AlertDialog.Builder[] builder = new AlertDialog.Builder[2];
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.inflate(R.menu.flavour_menu);
            popupMenu.setGravity(Gravity.RIGHT);

            // Edit action: builds a dialog with a custom title showing the flavour name on the
            // action bar colour and a body holding the density and drops-per-ml form, then shows
            // it and consumes the click.
            popupMenu.getMenu().findItem(R.id.editFlavour).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Set flavour common info to dialog
                    LinearLayout linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_view_ad_edit_flavour, null);

                    // Custom title bar: a LinearLayout holding one bold, centered, white TextView
                    // with the flavour's name.
                    final LinearLayout ll = new LinearLayout(context);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ll.setLayoutParams(lp);

                    final TextView textView = new TextView(context);
                    textView.setText(adapter.getFlavour(position).getFlavourName());
                    ll.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.WHITE);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.custom_title_header_text_size));
                    // Vertical margin taken from a dimension resource; the int cast drops any
                    // fraction, so for example 15.75 px becomes 15.
                    int verticalMargin = (int) getResources().getDimension(R.dimen.margin_bottom_15);
                    lp.setMargins(0, verticalMargin, 0, verticalMargin);
                    textView.setLayoutParams(lp);

                    ll.addView(textView);

                    final TextInputLayout tilFlavourDensity = (TextInputLayout) linearLayout.findViewById(R.id.tilFlavourDensityEdit);
                    final TextInputLayout tilFlavourDropsPerMl = (TextInputLayout) linearLayout.findViewById(R.id.tilFlavourDropsPerMlEdit);

                    // Add input filter from custom class
                    tilFlavourDensity.getEditText().setFilters(new InputFilter[]{new DensityInputFilter(1, 6)});

                    builder[0] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle)
                            .setCustomTitle(ll)
                            .setView(linearLayout)
                            .setPositiveButton(R.string.yes, null)
                            .setNegativeButton(R.string.cancel, null);

                    // The dialog is created here, but its positive button can only be fetched once
                    // the dialog is shown, so the form is filled and the button listener installed
                    // in the OnShowListener below.
                    final AlertDialog alertDialog = builder[0].create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialogInterface) {
                            // Read from the adapter when the dialog appears; currentFlavourDensity
                            // keeps the value shown at that moment so the save handler can tell
                            // whether the user changed it.
                            final FlavourModel model = adapter.getFlavour(position);
                            final String currentFlavourDensity = model.getFlavourDensity();
                            tilFlavourDensity.getEditText().setText(currentFlavourDensity);
                            // The literal "n/a" marks a flavour with no drops-per-ml value; it is
                            // kept out of the field so the user sees an empty input instead.
                            if (!model.getFlavourDropsPerMl().equals("n/a")) {
                                tilFlavourDropsPerMl.getEditText().setText(model.getFlavourDropsPerMl());
                            }

                            // Setting the listener on the shown dialog's button replaces the
                            // default one, so pressing it no longer closes the dialog by itself.
                            // The dialog closes only through the dismiss() call at the end of
                            // onClick, which the validation failure path skips, keeping the user's
                            // input on screen.
                            Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Set when at least one field differs from the stored value;
                                    // if nothing changed, the dialog simply closes without
                                    // touching the database.
                                    boolean isChanged = false;

                                    if (!currentFlavourDensity.equals(tilFlavourDensity.getEditText().getText().toString())) {
                                        isChanged = true;
                                    }
                                    // A blank drops field never replaces the stored value, so a
                                    // flavour holding "n/a", shown with an empty field, keeps
                                    // "n/a" unless the user types something. This compares against
                                    // the model's current value, not a value captured at show
                                    // time.
                                    if (!model.getFlavourDropsPerMl().equals(tilFlavourDropsPerMl.getEditText().getText().toString())
                                            && !tilFlavourDropsPerMl.getEditText().getText().toString().trim().isEmpty()) {
                                        isChanged = true;
                                    }
                                    if (isChanged) {
                                        // Checked only after a change was detected: an empty
                                        // density, or a true result from isErrorEnabled() on
                                        // either input layout, shows a toast and returns before
                                        // dismiss(), leaving the dialog open.
                                        if (tilFlavourDensity.getEditText().getText().toString().isEmpty()
                                                || tilFlavourDensity.isErrorEnabled() || tilFlavourDropsPerMl.isErrorEnabled()) {
                                            Toast.makeText(context, R.string.Fill_in_all__necessary_data, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        // Reached only when something changed and the inputs
                                        // passed the check above; the model edited here is the
                                        // same object the adapter's list holds at position.
                                        model.setFlavourDensity(tilFlavourDensity.getEditText().getText().toString());
                                        if (!tilFlavourDropsPerMl.getEditText().getText().toString().trim().isEmpty()) model.setFlavourDropsPerMl(tilFlavourDropsPerMl.getEditText().getText().toString());
                                        flavourDao.update(model);
                                        adapter.notifyItemChanged(position);
                                        // Notify receivers that the flavour list changed
                                        Intent flavoursUpdatedIntent = new Intent("flavoursUpdated");
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(flavoursUpdatedIntent);
                                        Toast.makeText(context, R.string.information_updated, Toast.LENGTH_SHORT).show();
                                    }
                                    // Reached both after a successful save and when no field
                                    // changed.
                                    dialogInterface.dismiss();
                                }
                            });
                        }
                    });
                    alertDialog.show();
                    return true;
                }
            });

            // Настройка нажатия на добавление ароматизатора в избранные ароматизаторы
            popupMenu.getMenu().findItem(R.id.toFavFlavours).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                // Favourites action: copies the selected flavour into a new record under the
                // localized favourites manufacturer name unless an equal record already exists,
                // and reports the outcome in a long toast.
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Remove flavour manufacturer from its name
                    String fullFlavourName = adapter.getFlavour(position).getFlavourName();
                    // Drops the first 13 characters of the stored name; a name shorter than 13
                    // characters makes substring throw StringIndexOutOfBoundsException.
                    String flavourName = fullFlavourName.substring(13);

                    // Density and drops per ml are copied unchanged, including an "n/a" drops
                    // value.
                    FlavourModel flavourModel = new FlavourModel(
                            getString(R.string.favourites),
                            flavourName,
                            adapter.getFlavour(position).getFlavourDensity(),
                            adapter.getFlavour(position).getFlavourDropsPerMl());

                    // The duplicate check goes through List.contains and therefore
                    // FlavourModel.equals; when an equal record exists, nothing is inserted and a
                    // different toast is shown.
                    if (!isInFavourites(flavourModel)) {
                        flavourDao.insert(flavourModel);
                        Intent flavoursUpdatedIntent = new Intent("updateUsersFlavours");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(flavoursUpdatedIntent);
                        Toast.makeText(context, R.string.flavor_added_to_favorites, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, R.string.flavor_already_in_list, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });

            popupMenu.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getContext();
        // context must already be assigned because Helper.getThemeId reads it to pick the theme
        // this inflater clone uses, so the fragment layout inflates under that theme.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), Helper.getThemeId(context)));
        View v = inflater.inflate(R.layout.flavours_storage_fragment, container, false);

        activity = getActivity();
        layoutManager = new LinearLayoutManager(context);
        recyclerView = (RecyclerView) v.findViewById(R.id.rvFlavoursStorage);
        recyclerView.setNestedScrollingEnabled(false);

        // Called last because loadFlavours reads activity, layoutManager and recyclerView, all
        // assigned above.
        loadFlavours();
        return v;
    }

    /**
     * Inflates the flavours toolbar menu and replaces the search item's action view with a new
     * SearchView, expanded by default, whose query text goes to this fragment. The host activity
     * must be a FavouriteFlavoursActivity, or the cast throws ClassCastException.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu_flavours, menu);
        MenuItem menuItem = menu.findItem(R.id.searchFlavour);

        // Initialize search icon in toolbar
        SearchView searchView = new SearchView(((FavouriteFlavoursActivity) getActivity()).getSupportActionBar().getThemedContext());
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menuItem.setActionView(searchView);
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.name_tablerow));
        searchView.setOnSearchClickListener(null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads every record whose manufacturer equals the localized favourites string and checks for
     * one equal to the candidate; FlavourModel.equals decides what counts as a duplicate. All
     * favourites are read into memory on each call.
     */
    protected boolean isInFavourites(FlavourModel updatedFlavourModel) {
        // Получаем текущие избранные ароматизаторы
        QueryBuilder<FlavourModel> queryBuilder = flavourDao.queryBuilder();
        queryBuilder.where(FlavourModelDao.Properties.FlavourManufacturer.eq(getString(R.string.favourites)));
        Query<FlavourModel> query = queryBuilder.build();
        List<FlavourModel> list = query.list();

        // Проверка на содержимое такого ароматизатора
        boolean contains = list.contains(updatedFlavourModel);
        return contains;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        adapter.getFilter().filter(query);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * For the search item, fades its action view in over 600 ms and consumes the event; any other
     * item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.searchFlavour:
                Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                animation.setDuration(600);
                item.getActionView().startAnimation(animation);
                return true;
            default:
                break;
        }
        return false;
    }


    /**
     * Returns true and does nothing else with query.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return true;
    }

    /**
     * Opens the flavours DAO session from the application, which must be a DbHelper or the cast
     * throws, and fills the RecyclerView with FlavourArt records sorted by name. The query result
     * list itself goes to the adapter, which keeps it as both its shown and its full list.
     */
    public void loadFlavours() {
        daoSession = ((DbHelper) activity.getApplication()).getFlavoursSession();
        flavourDao = daoSession.getFlavourModelDao();

        // Находим ароматизаторы по производителю
        QueryBuilder<FlavourModel> queryBuilder = flavourDao.queryBuilder();
        queryBuilder.where(FlavourModelDao.Properties.FlavourManufacturer.eq("FlavourArt"));
        // Сортировка по имени
        queryBuilder.orderAsc(FlavourModelDao.Properties.FlavourName);
        query = queryBuilder.build();
        flavours = new ArrayList<>();
        flavours = query.list();

        // getLayoutInflater() here is the fragment's own inflater, not the themed clone made in
        // onCreateView, which is local to that method.
        adapter = new FlavoursAdapter(flavours, getLayoutInflater(), menuClickListener);

        // Card spacing from two dimension resources, truncated to whole pixels by the int casts.
        CustomItemDecoration itemDecoration = new CustomItemDecoration(
                (int) getResources().getDimension(R.dimen.card_margin_3_5dp),
                (int) getResources().getDimension(R.dimen.card_margin_2dp), true);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }
}
