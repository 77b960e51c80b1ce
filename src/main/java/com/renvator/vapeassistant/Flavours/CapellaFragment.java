/*
 * Shows the stored flavours whose manufacturer is "Capella" in a RecyclerView, sorted by name,
 * with a toolbar search that filters the adapter when a query is submitted. onCreateView sets
 * context and activity and finds the list, then loadFlavours opens the DAO session, runs the query
 * and attaches a FlavoursAdapter wired to openMenuClickListener. Each card's popup menu offers two
 * actions. One edits density and drops per ml in place, writes the row back and broadcasts
 * "flavoursUpdated". The other inserts a copy under the favourites manufacturer unless isFavourite
 * finds an equal row. The shared fields context, activity, adapter and flavourDao are set before
 * these callbacks use them.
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

/**
 * The host activity must be a FavouriteFlavoursActivity, because onCreateOptionsMenu casts to it
 * to get the action bar's themed context.
 */
public class CapellaFragment extends FlavourAbstractFragment {


    // Popup menu of a flavour card: edit its data or copy it to the favourites
    FlavoursAdapter.onOpenMenuClickListener openMenuClickListener = new FlavoursAdapter.onOpenMenuClickListener() {
        @Override
        public void onOpenMenu(View view, final int position) {
            final AlertDialog.Builder[] dialogBuilders = new AlertDialog.Builder[2];
            android.support.v7.widget.PopupMenu popupMenu = new android.support.v7.widget.PopupMenu(view.getContext(), view);
            popupMenu.inflate(R.menu.flavour_menu);
            popupMenu.setGravity(Gravity.RIGHT);

            popupMenu.getMenu().findItem(R.id.editFlavour).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The edit layout is inflated without a parent because AlertDialog.setView
                    // attaches it later.
                    LinearLayout editFlavourLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_view_ad_edit_flavour, null);

                    // A custom header replaces the plain dialog title so the flavour name shows
                    // bold, white and centred on the action bar colour.
                    LinearLayout customTitle = new LinearLayout(context);
                    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    customTitle.setLayoutParams(linearLayoutParams);
                    TextView title = new TextView(context);
                    title.setText(adapter.getFlavour(position).getFlavourName());
                    customTitle.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    title.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                    title.setTextColor(Color.WHITE);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.custom_title_header_text_size));
                    // The same params object was already given to customTitle, so these margins
                    // apply to the header as well as to the title it holds.
                    linearLayoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_bottom_15), 0, (int) getResources().getDimension(R.dimen.margin_bottom_15));
                    title.setLayoutParams(linearLayoutParams);
                    customTitle.addView(title);

                    final TextInputLayout tilDensity = editFlavourLayout.findViewById(R.id.tilFlavourDensityEdit);
                    final TextInputLayout tilDrops = editFlavourLayout.findViewById(R.id.tilFlavourDropsPerMlEdit);
                    tilDensity.getEditText().setFilters(new InputFilter[]{new DensityInputFilter(1, 6)});
                    dialogBuilders[0] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
                    dialogBuilders[0].setCustomTitle(customTitle);
                    dialogBuilders[0].setView(editFlavourLayout);
                    // Null listeners here, with the real positive listener attached in onShow,
                    // stop AlertDialog from dismissing on every tap, so invalid input can keep the
                    // dialog open.
                    dialogBuilders[0].setPositiveButton(R.string.yes, null);
                    dialogBuilders[0].setNegativeButton(R.string.cancel, null);

                    final Dialog editDialog = dialogBuilders[0].create();
                    editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialogInterface) {
                            // The model is read when the dialog appears; this same object is later
                            // mutated and passed to flavourDao.update.
                            final FlavourModel fModel = adapter.getFlavour(position);
                            final String oldDens = fModel.getFlavourDensity();

                            tilDensity.getEditText().setText(oldDens);
                            // "n/a" marks an unknown drop count, so the field then starts empty
                            // rather than showing that marker.
                            if (!fModel.getFlavourDropsPerMl().equals("n/a"))
                                tilDrops.getEditText().setText(fModel.getFlavourDropsPerMl());

                            // getButton only returns the button once the dialog is shown, which is
                            // why this wiring lives in onShow.
                            Button button = ((AlertDialog) dialogInterface).getButton(Dialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A change counts if the density text differs, or the drops
                                    // text is non-blank and differs; e.g. old density "1.05",
                                    // drops "n/a", user types "1.10" and leaves drops empty:
                                    // isChanged is true, density becomes "1.10", drops stays
                                    // "n/a".
                                    boolean isChanged = false;
                                    if (!oldDens.equals(tilDensity.getEditText().getText().toString())) {
                                        isChanged = true;
                                    }
                                    if (!fModel.getFlavourDropsPerMl().equals(tilDrops.getEditText().getText().toString())
                                            &&
                                            !tilDrops.getEditText().getText().toString().trim().isEmpty()) {
                                        isChanged = true;
                                    }
                                    if (isChanged) {
                                        // Validation runs only when something changed, so an
                                        // untouched dialog closes even if a field shows an error.
                                        if (tilDensity.getEditText().getText().toString().isEmpty()
                                                || tilDensity.isErrorEnabled() || tilDrops.isErrorEnabled()) {
                                            Toast.makeText(context, R.string.Fill_in_all__necessary_data, Toast.LENGTH_SHORT).show();
                                            // Returning without dismissing keeps the dialog open
                                            // so the user can correct the input.
                                            return;
                                        }
                                        fModel.setFlavourDensity(tilDensity.getEditText().getText().toString());
                                        // A blank drops field keeps the stored value instead of
                                        // saving an empty string.
                                        if (!tilDrops.getEditText().getText().toString().trim().isEmpty()) fModel.setFlavourDropsPerMl(tilDrops.getEditText().getText().toString());
                                        // The row is written, the card redrawn and a local
                                        // "flavoursUpdated" broadcast sent;
                                        // FavouriteFlavoursActivity listens for it to report a
                                        // change when it closes.
                                        flavourDao.update(fModel);
                                        adapter.notifyItemChanged(position);
                                        Intent intent = new Intent("flavoursUpdated");
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                        Toast.makeText(context, R.string.information_updated, Toast.LENGTH_SHORT).show();
                                    }
                                    // Reached both after a save and when nothing changed.
                                    dialogInterface.dismiss();
                                }
                            });
                        }
                    });
                    editDialog.show();
                    return true;
                }
            });

            popupMenu.getMenu().findItem(R.id.toFavFlavours).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The copy keeps density and drops per ml, takes the favourites string as
                    // manufacturer and keeps the stored name only from its eleventh character on;
                    // substring(10) throws for names shorter than ten characters.
                    String storedName = adapter.getFlavour(position).getFlavourName();
                    FlavourModel fModel = new FlavourModel(getString(R.string.favourites), storedName.substring(10),
                            adapter.getFlavour(position).getFlavourDensity(), adapter.getFlavour(position).getFlavourDropsPerMl());

                    // A row is inserted and "updateUsersFlavours" broadcast only when no equal
                    // favourite already exists.
                    if (!isFavourite(fModel)) {
                        flavourDao.insert(fModel);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // activity, layoutManager and recyclerView must all be set before loadFlavours, which uses
        // each of them.
        context = getContext();
        // Cloning the inflater into a ContextThemeWrapper applies the theme from Helper.getThemeId
        // to this fragment's views only.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), Helper.getThemeId(context));
        LayoutInflater flavourInflater = inflater.cloneInContext(themedContext);
        View root = flavourInflater.inflate(R.layout.flavours_storage_fragment, container, false);
        activity = getActivity();
        layoutManager = new LinearLayoutManager(context);
        recyclerView = root.findViewById(R.id.rvFlavoursStorage);
        recyclerView.setNestedScrollingEnabled(false);
        loadFlavours();

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu_flavours, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.searchFlavour);
        // The action bar's themed context makes the SearchView match the toolbar.
        final SearchView searchView = new SearchView(((FavouriteFlavoursActivity) getActivity()).getSupportActionBar().getThemedContext());
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        searchMenuItem.setActionView(searchView);
        searchView.setOnQueryTextListener(this);
        // With iconified-by-default off, the search field shows expanded rather than as an icon
        // when the action view opens.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.name_tablerow));
        searchView.setOnSearchClickListener(null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads every row whose manufacturer is the favourites string and checks membership with
     * List.contains, so the result rests on FlavourModel.equals; the whole favourites list is read
     * on each call.
     */
    protected boolean isFavourite(FlavourModel flavourModel) {
        QueryBuilder<FlavourModel> qb = flavourDao.queryBuilder();
        qb.where(FlavourModelDao.Properties.FlavourManufacturer.eq(getString(R.string.favourites)));
        List<FlavourModel> favFlavList = qb.build().list();
        return favFlavList.contains(flavourModel);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Filter.filter works off the UI thread and publishes its results to the adapter
        // afterwards.
        adapter.getFilter().filter(s);
        // Filtering runs on submit; returning false leaves the default handling in place.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called, so the search item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items return false so the activity, for example its home handler, still receives
        // them.
        if (item.getItemId() != R.id.searchFlavour) {
            return false;
        }
        // Selecting the search item fades its SearchView in over 600 ms.
        Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeIn.setDuration(600);
        item.getActionView().startAnimation(fadeIn);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing alone does not filter; returning true marks the change as handled.
        return true;
    }

    public void loadFlavours() {
        // The Application must be a DbHelper; flavourDao is kept in the field because the menu
        // handlers and isFavourite use it later.
        daoSession = ((DbHelper) activity.getApplication()).getFlavoursSession();
        flavourDao = daoSession.getFlavourModelDao();
        QueryBuilder<FlavourModel> qb = flavourDao.queryBuilder();
        // Only rows with manufacturer "Capella" are listed, ascending by name; the built query is
        // kept in the shared field.
        qb.where(FlavourModelDao.Properties.FlavourManufacturer.eq("Capella"));
        qb.orderAsc(FlavourModelDao.Properties.FlavourName);
        query = qb.build();
        flavours = new ArrayList<>();
        flavours = query.list();
        adapter = new FlavoursAdapter(flavours, getLayoutInflater(), openMenuClickListener);
        recyclerView.addItemDecoration(new CustomItemDecoration((int) getResources().getDimension(R.dimen.card_margin_3_5dp),
                (int) getResources().getDimension(R.dimen.card_margin_2dp), true));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }
}
