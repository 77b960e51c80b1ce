/*
 * Lists the flavours of one manufacturer, "Flavor West", read from a greenDAO database into a
 * RecyclerView. A toolbar SearchView filters the list when a query is submitted. Each row has a
 * popup menu that can edit the flavour's density and drops per ml, or copy the flavour into the
 * favourites manufacturer. onCreateView sets the themed view, then calls loadFlavours, which
 * fetches the DAO session from the application and builds the adapter. The popup actions and
 * isFavourite rely on the flavourDao and adapter that loadFlavours assigns. Saved edits and new
 * favourites are announced through local broadcasts.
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
import android.widget.FrameLayout;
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

import org.greenrobot.greendao.query.QueryBuilder;

public class FlavorWestFragment extends FlavourAbstractFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    context = getContext();
    // Clones the inflater with a theme wrapper, so the layout is inflated with the theme id
    // returned by Helper rather than the activity's own theme.
    inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), Helper.getThemeId(context)));
    View rootView = inflater.inflate(R.layout.flavours_storage_fragment, container, false);
    // activity must be assigned before loadFlavours runs, because loadFlavours reaches the
    // application through it.
    activity = getActivity();
    layoutManager = new LinearLayoutManager(context);

    recyclerView = (RecyclerView) rootView.findViewById(R.id.rvFlavoursStorage);
    // Stops the list from passing nested scroll events to a scrolling parent.
    recyclerView.setNestedScrollingEnabled(false);

    // Runs last, after recyclerView and layoutManager exist, since loadFlavours attaches both to
    // the list.
    loadFlavours();

    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Selecting the search item only plays a 600 ms fade-in on its action view and reports the
    // event as handled. Any other item returns false, so other handlers can still receive it.
    if (item.getItemId() == R.id.searchFlavour) {
      Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
      animation.setDuration(600);
      item.getActionView().startAnimation(animation);
      return true;
    } else
      return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call the fragment's onCreateOptionsMenu is never invoked.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    inflater.inflate(R.menu.toolbar_menu_flavours, menu);
    MenuItem searchItem = menu.findItem(R.id.searchFlavour);
    // The SearchView is built from the action bar's themed context. The cast requires the host
    // activity to be FavouriteFlavoursActivity, otherwise it throws a ClassCastException.
    SearchView searchView = new SearchView(((FavouriteFlavoursActivity) getActivity()).getSupportActionBar().getThemedContext());

    // With collapse-action-view the item expands into the search field, and it is shown in the
    // toolbar only when there is room.
    searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
    searchItem.setActionView(searchView);
    searchView.setOnQueryTextListener(this);
    searchView.setIconifiedByDefault(false);
    searchView.setQueryHint(getString(R.string.name_tablerow));
    searchView.setOnSearchClickListener(null);

    super.onCreateOptionsMenu(menu, inflater);
  }

  // Search listener callback: consumes the query without further action
  @Override
  public boolean onQueryTextChange(String newText) {
    return true;
  }

  // Search listener callback: filters the flavour list by the given text
  @Override
  public boolean onQueryTextSubmit(String query) {
    // Filtering happens only on submit. Returning false leaves the submit to the SearchView's
    // default handling.
    adapter.getFilter().filter(query);
    return false;
  }

  /**
   * The adapter calls this for a row's menu button. Each action reads the row through
   * adapter.getFlavour(position) at the moment the action runs.
   */
  FlavoursAdapter.onOpenMenuClickListener menuClickListener = new FlavoursAdapter.onOpenMenuClickListener() {
    @Override
    public void onOpenMenu(View view, final int position) {

      PopupMenu popup = new PopupMenu(view.getContext(), view);
      popup.inflate(R.menu.flavour_menu);
      // The popup aligns with the right edge of the anchor view.
      popup.setGravity(Gravity.RIGHT);

      // Edit opens a dialog whose custom header shows the flavour name in bold white on the action
      // bar colour.
      popup.getMenu().findItem(R.id.editFlavour).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

          final LinearLayout editFlavourLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_view_ad_edit_flavour, null);
          LinearLayout llTitle = new LinearLayout(context);
          LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
          llTitle.setLayoutParams(lParams);
          TextView tvTitle = new TextView(context);
          tvTitle.setText(adapter.getFlavour(position).getFlavourName());
          llTitle.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
          tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
          tvTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
          tvTitle.setTextColor(Color.WHITE);
          tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.custom_title_header_text_size));
          lParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_bottom_15), 0, (int) getResources().getDimension(R.dimen.margin_bottom_15));
          tvTitle.setLayoutParams(lParams);
          llTitle.addView(tvTitle);

          final TextInputLayout densityLayout = (TextInputLayout) editFlavourLayout.findViewById(R.id.tilFlavourDensityEdit);
          final TextInputLayout dropsLayout = (TextInputLayout) editFlavourLayout.findViewById(R.id.tilFlavourDropsPerMlEdit);
          // Input in the density field is limited by DensityInputFilter with the bounds 1 and 6.
          densityLayout.getEditText().setFilters(new InputFilter[]{new DensityInputFilter(1, 6)});

          AlertDialog.Builder modalAlertDialogBuilder = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
          modalAlertDialogBuilder.setCustomTitle(llTitle);
          modalAlertDialogBuilder.setView(editFlavourLayout);
          // The buttons get null listeners here, and the real handler is attached in onShow. An
          // AlertDialog closes itself after a builder-set listener, but not after a listener added
          // to the button later. This lets a failed validation keep the dialog open.
          modalAlertDialogBuilder.setPositiveButton(R.string.yes, null);
          modalAlertDialogBuilder.setNegativeButton(R.string.cancel, null);
          AlertDialog modalAlertDialog = modalAlertDialogBuilder.create();

          modalAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

              final FlavourModel model = adapter.getFlavour(position);
              // The density at show time is kept so the positive button can tell whether the user
              // changed it.
              final String density = model.getFlavourDensity();
              densityLayout.getEditText().setText(density);

              // "n/a" marks unknown drops per ml and is shown as an empty field instead.
              if (!model.getFlavourDropsPerMl().equals("n/a"))
                dropsLayout.getEditText().setText(model.getFlavourDropsPerMl());

              Button btYes = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
              btYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                  boolean isChanged = false;

                  // A change counts if the density text differs, or if the drops text is non-blank
                  // and differs. For example, stored drops "n/a" with an empty field is not a
                  // change, while typing "30" is.
                  if (!density.equals(densityLayout.getEditText().getText().toString())) {
                    isChanged = true;
                  }

                  if (!model.getFlavourDropsPerMl().equals(dropsLayout.getEditText().getText().toString())
                          && !dropsLayout.getEditText().getText().toString().trim().isEmpty()) {
                    isChanged = true;
                  }

                  if (isChanged) {

                    // Saving is blocked while density is empty or either field shows an error.
                    // Fields without changes skip this check and simply close the dialog.
                    if (densityLayout.getEditText().getText().toString().isEmpty()
                            || densityLayout.isErrorEnabled() || dropsLayout.isErrorEnabled()) {
                      Toast.makeText(context, R.string.Fill_in_all__necessary_data, Toast.LENGTH_SHORT).show();
                      // The early return keeps the dialog open so the user can correct the input.
                      return;
                    } else {
                      model.setFlavourDensity(densityLayout.getEditText().getText().toString());
                      // A blank drops field keeps the stored value, such as "n/a", rather than
                      // overwriting it.
                      if (!dropsLayout.getEditText().getText().toString().trim().isEmpty()) model.setFlavourDropsPerMl(dropsLayout.getEditText().getText().toString());
                      // Persists the edit first, then refreshes only that row and notifies
                      // receivers of "flavoursUpdated".
                      flavourDao.update(model);
                      adapter.notifyItemChanged(position);
                      Intent intent = new Intent("flavoursUpdated");
                      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                      Toast.makeText(context, R.string.information_updated, Toast.LENGTH_SHORT).show();
                    }
                  }
                  // Reached when nothing changed or after a successful save.
                  dialog.dismiss();
                }
              });
            }
          });
          modalAlertDialog.show();
          return true;
        }
      });

      popup.getMenu().findItem(R.id.toFavFlavours).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {

          String storedName = adapter.getFlavour(position).getFlavourName();
          // Keeps the stored name from index 14 onward, so a 20-character name gives its last 6
          // characters.
          String flavourName = storedName.substring(14);
          String favouritesManufacturer = getString(R.string.favourites);

          // The copy is filed under the localized favourites manufacturer string, with the same
          // density and drops.
          FlavourModel model = new FlavourModel(
                  favouritesManufacturer, flavourName,
                  adapter.getFlavour(position).getFlavourDensity(),
                  adapter.getFlavour(position).getFlavourDropsPerMl());

          // The duplicate check means adding the same favourite twice only shows a toast.
          if (!isFavourite(model)) {
            flavourDao.insert(model);
            Intent intent = new Intent("updateUsersFlavours");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Toast.makeText(context, R.string.flavor_added_to_favorites, Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(context, R.string.flavor_already_in_list, Toast.LENGTH_LONG).show();
          }
          return true;
        }
      });
      popup.show();
    }
  };

  /**
   * Needs activity and recyclerView to be set already. It assigns daoSession, flavourDao, query,
   * flavours and adapter, which the other members use.
   */
  public void loadFlavours() {

    daoSession = ((DbHelper) activity.getApplication()).getFlavoursSession();
    flavourDao = daoSession.getFlavourModelDao();

    QueryBuilder<FlavourModel> builder = flavourDao.queryBuilder();
    // Selects only rows whose manufacturer is exactly "Flavor West", sorted by name in ascending
    // order.
    builder.where(FlavourModelDao.Properties.FlavourManufacturer.eq("Flavor West"));
    builder.orderAsc(FlavourModelDao.Properties.FlavourName);
    query = builder.build();

    flavours = new ArrayList<>();
    // The empty list created just above is replaced at once by the query result.
    flavours = query.list();
    adapter = new FlavoursAdapter(flavours, getLayoutInflater(), menuClickListener);
    // Adds row spacing from the two card margin dimensions.
    recyclerView.addItemDecoration(new CustomItemDecoration(
            (int) getResources().getDimension(R.dimen.card_margin_3_5dp),
            (int) getResources().getDimension(R.dimen.card_margin_2dp), true));
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(adapter);
  }

  /**
   * Loads every favourite row and tests membership with List.contains, so whether a match is found
   * depends on FlavourModel's equals.
   */
  protected boolean isFavourite(FlavourModel model) {
    QueryBuilder<FlavourModel> builder = flavourDao.queryBuilder();
    builder.where(FlavourModelDao.Properties.FlavourManufacturer.eq(getString(R.string.favourites)));
    List<FlavourModel> favourites = builder.build().list();

    return favourites.contains(model);
  }
}
