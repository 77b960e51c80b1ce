/*
 * Lists the flavours whose manufacturer is "Real Flavors" in a RecyclerView, and lets the user
 * edit one flavour's density and drops per ml, copy it into the favourites group, and filter the
 * list from a toolbar SearchView. onCreateView fills the inherited context, activity,
 * layoutManager and recyclerView fields, then calls loadFlavours. loadFlavours fills flavourDao,
 * query, flavours and adapter, and it needs those earlier fields set first. The popup listener
 * below reads adapter and flavourDao, so it only works after loadFlavours has run. Edits and new
 * favourites send Intents through LocalBroadcastManager so that other listeners can refresh.
 */
package com.renvator.vapeassistant.Flavours;

import android.app.Dialog;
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

public class RealFlavorsFragment extends FlavourAbstractFragment {

    /**
     * The adapter gets this listener in loadFlavours. Every handler below looks the flavour up
     * again with adapter.getFlavour(position), so it sees the adapter's current contents when the
     * item is clicked.
     */
    FlavoursAdapter.onOpenMenuClickListener openMenuListener = new FlavoursAdapter.onOpenMenuClickListener() {

        @Override
        public void onOpenMenu(final View v, final int position) {
            // An array is used because the anonymous listener can assign an element of a captured
            // array, but it cannot reassign a captured local variable.
            AlertDialog.Builder builder[] = new AlertDialog.Builder[2];
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.inflate(R.menu.flavour_menu);
            popupMenu.setGravity(Gravity.RIGHT);

            //редактируем информацию вкуса
            popupMenu.getMenu().findItem(R.id.editFlavour).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final LinearLayout editFlavourLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_view_ad_edit_flavour, null);

                    // Builds a custom dialog title: a container with the actionbar colour holding
                    // a bold, white, centred TextView that shows the flavour's name.
                    LinearLayout linearLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    linearLayout.setLayoutParams(layoutParams);
                    final TextView customTitle = new TextView(context);
                    customTitle.setText(adapter.getFlavour(position).getFlavourName());
                    linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
                    customTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    customTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    customTitle.setTextColor(Color.WHITE);
                    customTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.custom_title_header_text_size));
                    // This LayoutParams object was already attached to linearLayout, so these
                    // margins are set on an instance that both views share.
                    layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_bottom_15), 0, (int) getResources().getDimension(R.dimen.margin_bottom_15));
                    customTitle.setLayoutParams(layoutParams);
                    linearLayout.addView(customTitle);

                    final TextInputLayout tilFlavourDensityEdit = editFlavourLayout.findViewById(R.id.tilFlavourDensityEdit);
                    final TextInputLayout tilFlavourDropsPerMlEdit = editFlavourLayout.findViewById(R.id.tilFlavourDropsPerMlEdit);

                    tilFlavourDensityEdit.getEditText().setFilters(new InputFilter[]{ new DensityInputFilter(1, 6)});

                    builder[0] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
                    builder[0].setCustomTitle(linearLayout);
                    builder[0].setView(editFlavourLayout);
                    builder[0].setPositiveButton(R.string.yes, null);
                    builder[0].setNegativeButton(R.string.cancel, null);

                    // The positive button's listener is null in the builder. Its real click
                    // handler is attached in onShow, which lets the handler return without
                    // dismissing when the input is invalid.
                    final Dialog dialog = builder[0].create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            final FlavourModel flavourModel = adapter.getFlavour(position);
                            // The density at show time is kept so that a click can tell whether
                            // the user changed it.
                            final String startFlavourDensity = flavourModel.getFlavourDensity();
                            tilFlavourDensityEdit.getEditText().setText(startFlavourDensity);
                            // "n/a" marks an unknown drops value. It is left out of the field, so
                            // the user sees an empty input instead.
                            if (!flavourModel.getFlavourDropsPerMl().equals("n/a")) {
                                tilFlavourDropsPerMlEdit.getEditText().setText(flavourModel.getFlavourDropsPerMl());
                            }

                            Button editFlavourDialogButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                            editFlavourDialogButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // Set only when a field really differs from the stored value.
                                    // If nothing changed, the click skips saving and just
                                    // dismisses. For example, an unchanged density with a blank
                                    // drops field closes the dialog with no update.
                                    boolean isChanged = false;

                                    if (!startFlavourDensity.equals(tilFlavourDensityEdit.getEditText().getText().toString())) {
                                        isChanged = true;
                                    }
                                    if (!flavourModel.getFlavourDropsPerMl().equals(tilFlavourDropsPerMlEdit.getEditText().getText().toString())) {
                                        // A blank drops field never overwrites the stored value.
                                        // Clearing the field therefore keeps the old number, or
                                        // keeps "n/a".
                                        if (!tilFlavourDropsPerMlEdit.getEditText().getText().toString().trim().isEmpty()) {
                                            isChanged = true;
                                        }
                                    }
                                    if (isChanged) {
                                        // An empty density, or either layout's isErrorEnabled()
                                        // returning true, shows a toast and returns before
                                        // dismiss, so the dialog stays open.
                                        if (tilFlavourDensityEdit.getEditText().getText().toString().isEmpty() || tilFlavourDensityEdit.isErrorEnabled() || tilFlavourDropsPerMlEdit.isErrorEnabled()) {
                                            Toast.makeText(context, R.string.Fill_in_all__necessary_data, Toast.LENGTH_SHORT).show();
                                            // the dialog stays open so the input can be corrected
                                            return;
                                        } else {
                                            // This is reached only when at least one field changed
                                            // and the checks passed. After it, an Intent with
                                            // action "flavoursUpdated" goes out through
                                            // LocalBroadcastManager.
                                            flavourModel.setFlavourDensity(tilFlavourDensityEdit.getEditText().getText().toString());
                                            if (!tilFlavourDropsPerMlEdit.getEditText().getText().toString().trim().isEmpty()) flavourModel.setFlavourDropsPerMl(tilFlavourDropsPerMlEdit.getEditText().getText().toString());
                                            flavourDao.update(flavourModel);
                                            adapter.notifyItemChanged(position);
                                            Intent intent = new Intent("flavoursUpdated");
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                            Toast.makeText(context, R.string.information_updated, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                    return true;
                }
            });

            //добавляем вкус в избранное
            popupMenu.getMenu().findItem(R.id.toFavFlavours).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String storedName = adapter.getFlavour(position).getFlavourName();
                    // The favourite copy takes the favourites string as its manufacturer and the
                    // stored name after its "Real Flavors | " prefix. Density and drops per ml
                    // are copied unchanged.
                    FlavourModel favouriteFlavour = new FlavourModel(getString(R.string.favourites), storedName.substring(15), adapter.getFlavour(position).getFlavourDensity(), adapter.getFlavour(position).getFlavourDropsPerMl());
                    // Nothing is inserted if an equal entry is already in the favourites group.
                    // Only a new entry triggers the "updateUsersFlavours" Intent.
                    if (!isFavourite(favouriteFlavour)) {
                        flavourDao.insert(favouriteFlavour);
                        Intent intent = new Intent("updateUsersFlavours");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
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
        // The inflater is cloned with the theme id from Helper, so the fragment's layout inflates
        // with the user's chosen theme.
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), Helper.getThemeId(context)));
        View v = inflater.inflate(R.layout.flavours_storage_fragment, container, false);
        // activity must be set before loadFlavours, which reads the DbHelper session from
        // activity.getApplication().
        activity = getActivity();
        layoutManager = new LinearLayoutManager(context);
        recyclerView = (RecyclerView) v.findViewById(R.id.rvFlavoursStorage);
        // Nested scrolling is turned off so the list does not take part in a parent's nested
        // scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        loadFlavours();
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu_flavours, menu);

        final MenuItem searchItem = menu.findItem(R.id.searchFlavour);
        // The cast requires the host activity to be a FavouriteFlavoursActivity; any other host
        // throws ClassCastException here.
        SearchView searchView = new SearchView(((FavouriteFlavoursActivity) getActivity()).getSupportActionBar().getThemedContext());
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);
        // This fragment receives the query text callbacks. onQueryTextSubmit passes the text to the
        // adapter's filter, and onQueryTextChange ignores it.
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.name_tablerow));
        searchView.setOnSearchClickListener(null);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * All rows in the favourites manufacturer group are loaded, and the candidate is then checked
     * in memory with List.contains. The result therefore depends on FlavourModel.equals, and the
     * work grows with the number of favourites.
     */
    protected boolean isFavourite(FlavourModel favouriteFlavour) {
        QueryBuilder<FlavourModel> queryBuilder = flavourDao.queryBuilder();
        queryBuilder.where(FlavourModelDao.Properties.FlavourManufacturer.eq(getString(R.string.favourites)));
        Query<FlavourModel> verifyQueried = queryBuilder.build();
        List<FlavourModel> favouriteFlavours = verifyQueried.list();
        if (favouriteFlavours.contains(favouriteFlavour)) {
            return true;
        } else return false;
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.searchFlavour:
                Animation animAlpha = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                animAlpha.setDuration(600);
                item.getActionView().startAnimation(animAlpha);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        return true;
    }

    /**
     * The recyclerView and layoutManager fields must already be set. onCreateView sets them before
     * it calls this method.
     */
    public void loadFlavours() {
        daoSession = ((DbHelper) activity.getApplication()).getFlavoursSession();
        flavourDao = daoSession.getFlavourModelDao();
        QueryBuilder<FlavourModel> builder = flavourDao.queryBuilder();
        // Only rows whose manufacturer is the literal "Real Flavors" are matched. The same query
        // builder is also given the FlavourName property.
        builder.where(FlavourModelDao.Properties.FlavourManufacturer.eq("Real Flavors"));
        builder.orderAsc(FlavourModelDao.Properties.FlavourName);
        query = builder.build();
        flavours = new ArrayList<>();
        flavours = query.list();

        // The adapter wraps the query's result list, and openMenuListener ties each row's menu
        // back to the edit and favourite handlers above.
        adapter = new FlavoursAdapter(flavours, getLayoutInflater(), openMenuListener);
        // The item decoration takes its spacing from the card margin dimension resources.
        recyclerView.addItemDecoration(new CustomItemDecoration((int) getResources().getDimension(R.dimen.card_margin_3_5dp), (int) getResources().getDimension(R.dimen.card_margin_2dp), true));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }
}
