/*
 * Lists the flavours whose manufacturer is "TPA", read through greenDAO and sorted by name, in a
 * RecyclerView. Each row's menu can edit the density and drops per ml in a dialog, or copy the
 * flavour into the favourites manufacturer group. Submitting a search filters the adapter.
 * onCreateView sets the inherited context, activity and recycler fields, then loadFlavours sets
 * flavourDao and adapter, which the menu callbacks use later. Edits and new favourites are
 * announced through LocalBroadcastManager so other screens can reload.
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

public class TPAFragment extends FlavourAbstractFragment{

    /**
     * Handed to FlavoursAdapter so that tapping a row's menu opens a popup anchored to that row.
     * The position is captured when the menu opens and is used again when each item is clicked.
     */
    FlavoursAdapter.onOpenMenuClickListener onOpenMenuClickListener = new FlavoursAdapter.onOpenMenuClickListener() {
        @Override
        public void onOpenMenu(View view, final int position) {

            // The final array lets the anonymous listeners below assign a builder. Only the first
            // slot is filled here.
            final AlertDialog.Builder[] dialogBuilders = new AlertDialog.Builder[2];

            PopupMenu popupMenu = new PopupMenu(view.getContext(),view);
            popupMenu.inflate(R.menu.flavour_menu);
            popupMenu.setGravity(Gravity.RIGHT);
            popupMenu.getMenu().findItem(R.id.editFlavour).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Inflated without a parent because AlertDialog.Builder.setView attaches it to
                    // the dialog.
                    LinearLayout customEditFlavour = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.custom_view_ad_edit_flavour,null);

                    // Builds a title bar in code that shows the flavour's name in bold, centred
                    // white text on the action bar colour.
                    LinearLayout customTitleHeader = new LinearLayout(context);
                    LinearLayout.LayoutParams customTitleHeaderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    customTitleHeader.setLayoutParams(customTitleHeaderParams);
                    TextView tvTitleCustomDialog = new TextView(context);
                    tvTitleCustomDialog.setText(adapter.getFlavour(position).getFlavourName());
                    customTitleHeader.setBackgroundColor(ContextCompat.getColor(context,R.color.actionbar_color));
                    tvTitleCustomDialog.setTypeface(Typeface.DEFAULT_BOLD);
                    tvTitleCustomDialog.setGravity(Gravity.CENTER);
                    tvTitleCustomDialog.setTextColor(Color.WHITE);
                    tvTitleCustomDialog.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.custom_title_header_text_size));
                    // The header and the text view hold the same LayoutParams object, so the
                    // vertical margins set here apply to that shared object.
                    customTitleHeaderParams.setMargins(0,(int)getResources().getDimension(R.dimen.margin_bottom_15),0,(int)getResources().getDimension(R.dimen.margin_bottom_15));
                    tvTitleCustomDialog.setLayoutParams(customTitleHeaderParams);

                    customTitleHeader.addView(tvTitleCustomDialog);

                    final TextInputLayout tilFlavourDensityEdit = (TextInputLayout)customEditFlavour.findViewById(R.id.tilFlavourDensityEdit);
                    final TextInputLayout tilFlavoursDropsPerMlEdit = (TextInputLayout)customEditFlavour.findViewById(R.id.tilFlavourDropsPerMlEdit);
                    // The density field only accepts input that passes DensityInputFilter with
                    // these arguments.
                    tilFlavourDensityEdit.getEditText().setFilters(new InputFilter[]{new DensityInputFilter(1,6)});

                    dialogBuilders[0] = new AlertDialog.Builder(context,LocaleUtils.alertDialogStyle);
                    dialogBuilders[0].setCustomTitle(customTitleHeader);
                    dialogBuilders[0].setView(customEditFlavour);

                    // A null listener is used because the real handler is attached in onShow. The
                    // default handler would dismiss the dialog even when validation fails.
                    dialogBuilders[0].setPositiveButton(R.string.yes,null);

                    dialogBuilders[0].setNegativeButton(R.string.cancel,null);

                    final AlertDialog alertDialog = dialogBuilders[0].create();

                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialogInterface) {
                            // Reads the model at show time. The same object is changed and saved
                            // below, so the adapter's copy is already updated when
                            // notifyItemChanged runs.
                            final FlavourModel updatedFlavour = adapter.getFlavour(position);
                            final String updatedFlavourDensity = updatedFlavour.getFlavourDensity();

                            tilFlavourDensityEdit.getEditText().setText(updatedFlavourDensity);
                            // A stored "n/a" leaves the drops field blank instead of showing the
                            // placeholder.
                            if (!updatedFlavour.getFlavourDropsPerMl().equals("n/a")){
                                tilFlavoursDropsPerMlEdit.getEditText().setText(updatedFlavour.getFlavourDropsPerMl());
                            }

                            // getButton only returns the button once the dialog has been shown,
                            // which is why this is done inside onShow.
                            Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);

                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    boolean isChanged = false;
                                    if (!updatedFlavourDensity.equals(tilFlavourDensityEdit.getEditText().getText().toString())){
                                        isChanged = true;
                                    }
                                    // A blank drops field never counts as a change. For example,
                                    // stored "n/a" with an empty field leaves isChanged false,
                                    // while stored "n/a" with "30" typed sets it true.
                                    if (!updatedFlavour.getFlavourDropsPerMl().equals(tilFlavoursDropsPerMlEdit.getEditText().getText().toString()) && !tilFlavoursDropsPerMlEdit.getEditText().getText().toString().trim().isEmpty()){
                                        isChanged = true;
                                    }
                                    if (isChanged){
                                        // Saving needs a non-empty density and both
                                        // isErrorEnabled() checks to come back false. Otherwise a
                                        // toast is shown and the dialog stays open.
                                        if (!tilFlavourDensityEdit.getEditText().getText().toString().isEmpty() && !tilFlavourDensityEdit.isErrorEnabled() && !tilFlavoursDropsPerMlEdit.isErrorEnabled()){
                                            updatedFlavour.setFlavourDensity(tilFlavourDensityEdit.getEditText().getText().toString());
                                            // A blank drops entry keeps the stored value, such as
                                            // "n/a", instead of overwriting it with an empty
                                            // string.
                                            if (!tilFlavoursDropsPerMlEdit.getEditText().getText().toString().trim().isEmpty()) updatedFlavour.setFlavourDropsPerMl(tilFlavoursDropsPerMlEdit.getEditText().getText().toString());
                                            flavourDao.update(updatedFlavour);
                                            adapter.notifyItemChanged(position);
                                            // Other screens listening on the local broadcast
                                            // manager for "flavoursUpdated" can reload their data.
                                            Intent intent = new Intent("flavoursUpdated");
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                            Toast.makeText(context,R.string.information_updated,Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(context,R.string.Fill_in_all__necessary_data,Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                    }
                                    // The dialog also closes when nothing changed, so the Yes
                                    // button acts as a plain close in that case.
                                    dialogInterface.dismiss();
                                }
                            });
                        }
                    });
                    alertDialog.show();
                    return true;
                }
            });
            popupMenu.getMenu().findItem(R.id.toFavFlavours).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The favourite copy keeps only the part of the name after its tenth
                    // character, with the same density and drops per ml.
                    String flavourName = adapter.getFlavour(position).getFlavourName();
                    flavourName = flavourName.substring(10);    //отбрасываем первые 10 символов названия ароматизатора
                    FlavourModel favouriteFlavour = new FlavourModel(getString(R.string.favourites),flavourName,
                            adapter.getFlavour(position).getFlavourDensity(),adapter.getFlavour(position).getFlavourDropsPerMl());

                    // Inserts only when no equal row already exists under the favourites
                    // manufacturer. On insert, "updateUsersFlavours" is broadcast so lists of user
                    // flavours can refresh.
                    if (!isFavourite(favouriteFlavour)){
                        flavourDao.insert(favouriteFlavour);
                        Intent intent = new Intent("updateUsersFlavours");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        Toast.makeText(context, R.string.flavor_added_to_favorites, Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, R.string.flavor_already_in_list, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });
            popupMenu.show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view;
        // context and activity must be set before loadFlavours, which reads the application
        // through activity and builds the adapter.
        context = getContext();
        // Inflates through a ContextThemeWrapper so the layout uses the theme chosen by
        // Helper.getThemeId instead of the host's default.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),Helper.getThemeId(context)));

        view = themedInflater.inflate(R.layout.flavours_storage_fragment, container, false);
        activity = getActivity();
        layoutManager = new LinearLayoutManager(context);

        recyclerView = (RecyclerView)view.findViewById(R.id.rvFlavoursStorage);
        // Turning off nested scrolling lets an enclosing scrolling parent handle the scroll
        // instead of the list.
        recyclerView.setNestedScrollingEnabled(false);
        loadFlavours();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu_flavours, menu);
        final MenuItem myActionMenuItem = menu.findItem( R.id.searchFlavour);
        // The host must be a FavouriteFlavoursActivity. Otherwise this cast throws, because the
        // SearchView is themed from that activity's support action bar.
        SearchView searchView = new SearchView(((FavouriteFlavoursActivity) getActivity()).getSupportActionBar().getThemedContext());
        // COLLAPSE_ACTION_VIEW makes the item expand into the SearchView when tapped and collapse
        // back afterwards.
        myActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        myActionMenuItem.setActionView(searchView);
        // The fragment receives the query callbacks, so filtering happens in onQueryTextSubmit.
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.name_tablerow));
        searchView.setOnSearchClickListener(null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads every row under the favourites manufacturer and checks membership with List.contains.
     * The result therefore depends on how FlavourModel.equals compares two models.
     */
    protected boolean isFavourite(FlavourModel favouriteFlavour){
        QueryBuilder<FlavourModel> qb = flavourDao.queryBuilder();
        qb.where(FlavourModelDao.Properties.FlavourManufacturer.eq(getString(R.string.favourites)));
        List<FlavourModel> favouriteFlavoursList = qb.build().list();
        //check for duplicate
        return favouriteFlavoursList.contains(favouriteFlavour);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Filtering happens only on submit. Returning false lets the SearchView also run its
        // default submit handling.
        adapter.getFilter().filter(s);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the search item is handled here: its action view fades in over 600 ms. Any other
        // item returns false so other handlers can process it.
        if (id == R.id.searchFlavour) {
            Animation enterAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            enterAnim.setDuration(600);
            item.getActionView().startAnimation(enterAnim);
            return true;
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing alone does not filter the list. The text is only applied when the query is
        // submitted.
        return true;
    }

    public void loadFlavours(){
        // The application object must be a DbHelper, because the flavour DAO session is taken from
        // it.
        DbHelper baseApplication = (DbHelper)activity.getApplication();
        daoSession = baseApplication.getFlavoursSession();
        flavourDao = daoSession.getFlavourModelDao();
        QueryBuilder<FlavourModel> qb = flavourDao.queryBuilder();
        // Only rows whose manufacturer is the literal "TPA" are shown, sorted by name in ascending
        // order.
        qb.where(FlavourModelDao.Properties.FlavourManufacturer.eq("TPA"));
        qb.orderAsc(FlavourModelDao.Properties.FlavourName);
        query = qb.build();

        flavours = new ArrayList<>();
        flavours = query.list();
        // The adapter is given the query result list and the row menu listener defined above.
        adapter = new FlavoursAdapter(flavours,getLayoutInflater(),onOpenMenuClickListener);
        // Adds spacing between cards using the two card margin dimensions.
        CustomItemDecoration customItemDecoration = new CustomItemDecoration((int)getResources().getDimension(R.dimen.card_margin_3_5dp),(int)getResources().getDimension(R.dimen.card_margin_2dp),true);
        recyclerView.addItemDecoration(customItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

}
