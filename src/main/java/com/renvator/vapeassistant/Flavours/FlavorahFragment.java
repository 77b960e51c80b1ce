/*
 * Shows the Flavorah flavours stored in the database as a searchable list, and lets the user edit
 * a flavour's density and drops per ml or copy it into the favourites. onCreateView inflates the
 * themed layout, then loadFlavours queries the DAO and wires up the adapter, which calls
 * menuClickListener back with the tapped item's position. The popup menu's actions read that
 * position from the adapter, write through flavourDao and send local broadcasts so other screens
 * can refresh. Searching goes through the toolbar SearchView, whose submitted query is passed to
 * the adapter's filter.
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
import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.FlavourModel;
import com.renvator.vapeassistant.Databases.FlavourModelDao;
import com.renvator.vapeassistant.DensityInputFilter;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public class FlavorahFragment extends FlavourAbstractFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //in context we have current app theme

        this.context = getContext();

        //then we clone the inflater and add current theme
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), Helper.getThemeId(context)));

        //then we put appropriate theme in our view
        View rootView = inflater.inflate(R.layout.flavours_storage_fragment, container, false);


        // activity and the recycler view must be set before loadFlavours runs, because it reads
        // the application from activity and attaches the decoration, layout manager and adapter to
        // recyclerView.
        activity = getActivity();
        layoutManager = new LinearLayoutManager(context);
        recyclerView = (RecyclerView)  rootView.findViewById(R.id.rvFlavoursStorage);
        recyclerView.setNestedScrollingEnabled(false);
        loadFlavours();

        return rootView;
    }


    /**
     * shows the popup menu of a flavour item: edit the flavour or add it to the favourites */
    FlavoursAdapter.onOpenMenuClickListener menuClickListener = new FlavoursAdapter.onOpenMenuClickListener() {
        @Override
        public void onOpenMenu(final View v, final int position) {
            final AlertDialog.Builder[] builders = new AlertDialog.Builder[2];

            //inflate menu
            PopupMenu popup = new PopupMenu(v.getContext(), v);

            popup.inflate(R.menu.flavour_menu);
            popup.setGravity(Gravity.RIGHT);

            MenuItem menuItemEditFlavour = popup.getMenu().findItem(R.id.editFlavour);

            // Editing opens a dialog with a custom coloured title bar and the density and
            // drops-per-ml fields from custom_view_ad_edit_flavour.
            menuItemEditFlavour.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final MenuItem item) {
                    LinearLayout linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_view_ad_edit_flavour, null);

                    // The custom title is a bar in the action bar colour holding the flavour's
                    // name in bold, white, centred text.
                    LinearLayout linearLayoutHeader = new LinearLayout(context);
                    LinearLayout.LayoutParams linearLayoutParamsFull = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    linearLayoutHeader.setLayoutParams(linearLayoutParamsFull);

                    TextView headerText = new TextView(context);
                    headerText.setText(adapter.getFlavour(position).getFlavourName());

                    //header color
                    linearLayoutHeader.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));

                    //style setting
                    headerText.setTypeface(Typeface.DEFAULT_BOLD);
                    headerText.setGravity(Gravity.CENTER);
                    headerText.setTextColor(Color.WHITE);
                    headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.custom_title_header_text_size));

                    //margin setting
                    linearLayoutParamsFull.setMargins(0,
                            (int) getResources().getDimension(R.dimen.margin_bottom_15),
                            0,
                            (int) getResources().getDimension(R.dimen.margin_bottom_15));


                    // The header bar and the text share one params object, so the margins set
                    // above apply to the text inside the bar as well as to the bar itself.
                    headerText.setLayoutParams(linearLayoutParamsFull);
                    linearLayoutHeader.addView(headerText);

                    final TextInputLayout tilFlavourDensity = (TextInputLayout) linearLayout.findViewById(R.id.tilFlavourDensityEdit);
                    final TextInputLayout tilFlavourDropsPerMl = (TextInputLayout) linearLayout.findViewById(R.id.tilFlavourDropsPerMlEdit);

                    // Density input passes through a DensityInputFilter built with the arguments 1
                    // and 6; the drops-per-ml field gets no filter here.
                    tilFlavourDensity.getEditText().setFilters(new InputFilter[] {new DensityInputFilter(1,6)});

                    AlertDialog.Builder builder = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
                    builder.setCustomTitle(linearLayoutHeader);
                    builder.setView(linearLayout);
                    // Both buttons get null listeners here and the positive button's real handler
                    // is attached in onShow, because a listener set through the builder would
                    // close the dialog even when validation fails.
                    builder.setPositiveButton(R.string.yes, null);
                    builder.setNegativeButton(R.string.cancel, null);
                    builders[0] = builder;

                    AlertDialog editFlavourDialog = builders[0].create();

                    editFlavourDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {

                            // The fields are filled each time the dialog is shown, from the
                            // adapter's item at the position captured when the menu was opened.
                            FlavourModel flavourModel = adapter.getFlavour(position);

                            final String density = flavourModel.getFlavourDensity();

                            tilFlavourDensity.getEditText().setText(density);
                            // A stored "n/a" leaves the drops field empty instead of showing that
                            // text.
                            if(!flavourModel.getFlavourDropsPerMl().equals("n/a")) {
                                tilFlavourDropsPerMl.getEditText().setText(flavourModel.getFlavourDropsPerMl());
                            }


                            Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Density counts as changed whenever the typed text differs
                                    // from the value shown at open, even if it was cleared; e.g.
                                    // "1.05" changed to "" is a change and then fails the empty
                                    // check below.
                                    boolean isItemChanged = false;

                                    if (!density.equals(tilFlavourDensity.getEditText().getText().toString())) {
                                        //value differs, update it in db
                                        isItemChanged = true;
                                    }
                                    // Drops count as changed only when the typed text differs and
                                    // is not blank; e.g. stored "n/a" with the field left empty
                                    // differs but is blank, so it is not a change.
                                    if (!flavourModel.getFlavourDropsPerMl().equals(tilFlavourDropsPerMl.getEditText().getText().toString())) {
                                        if (!tilFlavourDropsPerMl.getEditText().getText().toString().trim().isEmpty()) {
                                            //value differs, update it in db
                                            isItemChanged = true;
                                        }
                                    }
                                    if(isItemChanged) {
                                        // An empty density or an error shown on either field
                                        // brings up a toast and returns before dismiss, so the
                                        // dialog stays open with the user's input.
                                        if(tilFlavourDensity.getEditText().getText().toString().isEmpty() ||
                                                tilFlavourDensity.isErrorEnabled() ||
                                                tilFlavourDropsPerMl.isErrorEnabled()
                                                )
                                        {
                                            Toast.makeText(context, R.string.Fill_in_all__necessary_data, Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        else {
                                            flavourModel.setFlavourDensity(tilFlavourDensity.getEditText().getText().toString());
                                            // A blank drops field keeps the stored value, so a
                                            // previous "n/a" is left as it was.
                                            if (!tilFlavourDropsPerMl.getEditText().getText().toString().trim().isEmpty()) flavourModel.setFlavourDropsPerMl(tilFlavourDropsPerMl.getEditText().getText().toString());
                                            flavourDao.update(flavourModel);
                                            // After the database update, notifyItemChanged asks
                                            // the RecyclerView to rebind just this row.
                                            adapter.notifyItemChanged(position);

                                            // Notifies any local receivers registered for the
                                            // "flavoursUpdated" action that a stored flavour
                                            // changed.
                                            Intent i = new Intent("flavoursUpdated");
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                                            Toast.makeText(context, R.string.information_updated, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    // When nothing changed, the dialog simply closes with no
                                    // database write and no toast.
                                    dialog.dismiss();
                                }
                            });
                        }
                    });

                    editFlavourDialog.show();

                    return true;
                }
            });

            // Adding to favourites stores a copy of the flavour under the favourites manufacturer
            // instead of changing the original row.
            MenuItem menuItemToFavFlavours = popup.getMenu().findItem(R.id.toFavFlavours);

            menuItemToFavFlavours.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String storedName = adapter.getFlavour(position).getFlavourName();

                    // The favourite's name is the stored name without its first 11 characters;
                    // e.g. a 20-character name keeps its last 9. substring throws if the stored
                    // name is shorter than 11 characters.
                    String flavourName = storedName.substring(11);

                    // The copy's manufacturer is the localized favourites string, which is what
                    // isFavourite queries by; density and drops per ml are copied unchanged.
                    FlavourModel flavourModel = new FlavourModel(getString(R.string.favourites),
                            flavourName,
                            adapter.getFlavour(position).getFlavourDensity(), adapter.getFlavour(position).getFlavourDropsPerMl());
                    // The check comes before the insert, so choosing the item again for a flavour
                    // that is already listed shows a toast instead of inserting a second row.
                    if(!isFavourite(flavourModel)) {
                        flavourDao.insert(flavourModel);

                        // Tells local receivers of "updateUsersFlavours" that the favourites list
                        // has grown.
                        Intent i = new Intent("updateUsersFlavours");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                        Toast.makeText(context,
                                R.string.flavor_added_to_favorites, Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(context,
                                R.string.flavor_already_in_list, Toast.LENGTH_LONG).show();

                    }

                    return true;
                }
            });

            popup.show();//showing popup menu
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.toolbar_menu_flavours, menu);

        //initialize search menu item
        MenuItem searchMenuItem = menu.findItem(R.id.searchFlavour);
        // The host activity must be a FavouriteFlavoursActivity with a support action bar; the
        // cast fails otherwise. The action bar's themed context gives the SearchView matching
        // colours.
        SearchView searchView = new SearchView(((FavouriteFlavoursActivity) getActivity()).getSupportActionBar().getThemedContext());
        searchMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenuItem.setActionView(searchView);

        // Registering this fragment sends submit and change events to onQueryTextSubmit and
        // onQueryTextChange below.
        searchView.setOnQueryTextListener(this);
        // Not iconified by default, so the text field shows expanded rather than as a search icon
        // alone.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.name_tablerow));
        searchView.setOnSearchClickListener(null);

        super.onCreateOptionsMenu(menu, menuInflater);

    }

    /**
     * checks whether the flavour is already in the favourites list
     * @return */
    protected boolean isFavourite(FlavourModel flavourModel) {
        // Loads every favourites row and uses List.contains, so a match is decided by
        // FlavourModel.equals against each loaded row; with no favourites the list is empty and
        // the result is false.
        QueryBuilder<FlavourModel> queryBuilder = flavourDao.queryBuilder();
        queryBuilder.where(FlavourModelDao.Properties.FlavourManufacturer.eq(getString(R.string.favourites)));

        List<FlavourModel> flavourModelsList = queryBuilder.build().list();
        if (flavourModelsList.contains(flavourModel)) {
            return true;
        }
        return false;
    }

    /**
     * Filters the list when the query is submitted. Returning false leaves the SearchView's
     * default handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        this.adapter.getFilter().filter(query);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the framework would not call onCreateOptionsMenu for this fragment,
        // and the search item would never be added.
        setHasOptionsMenu(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Handle item selection
        switch (menuItem.getItemId()) {
            case R.id.searchFlavour:
                //fades the search view in
                Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                // Each tap on the search item fades its action view in over 600 ms.
                fadeIn.setDuration(600);
                menuItem.getActionView().startAnimation(fadeIn);
                return true;

            default:
                // Other items are reported as not handled, so the activity or other fragments can
                // process them.
                return false;
        }
    }

    /**
     * Typing alone does not filter; returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        return true;
    }

    public void loadFlavours() {
        // The application object must be a DbHelper. Its flavours session supplies the DAO that
        // the edit action, the favourites action and isFavourite also use, so loadFlavours has to
        // run before any of them.
        daoSession = ((DbHelper)activity.getApplication()).getFlavoursSession();
        flavourDao = daoSession.getFlavourModelDao();

        //query for the Flavorah flavours, used by the adapter and its filter
        QueryBuilder<FlavourModel> builder;

        builder = flavourDao.queryBuilder();
        // Only rows whose manufacturer is exactly "Flavorah" are listed, sorted by name in
        // ascending order; favourites copies carry a different manufacturer, so they do not appear
        // in this query.
        builder.where(FlavourModelDao.Properties.FlavourManufacturer.eq("Flavorah"));

        builder.orderAsc(FlavourModelDao.Properties.FlavourName);
        query =  builder.build();
        flavours = new ArrayList<>();
        flavours = query.list();

        adapter = new FlavoursAdapter(flavours, getLayoutInflater(), menuClickListener);

        //we add custom margins to the Recycler view
        CustomItemDecoration customItemDecoration = new CustomItemDecoration(
                (int)getResources().getDimension(R.dimen.card_margin_3_5dp),
                (int)getResources().getDimension(R.dimen.card_margin_2dp),
                true);

        // addItemDecoration appends rather than replaces, so the margins add up if loadFlavours
        // runs more than once on the same view.
        recyclerView.addItemDecoration(customItemDecoration);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }
}
