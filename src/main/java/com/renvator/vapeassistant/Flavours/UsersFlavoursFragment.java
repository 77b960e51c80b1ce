/*
 * Shows the saved flavours whose manufacturer equals the localized "favourites" string, sorted by
 * name, in a RecyclerView, and swaps in a tip view when none exist. onCreateView builds the
 * greenDAO query once in loadFlavours, hands the result to the adapter in setupRecyclerView, and
 * then registers a local receiver that re-runs that same query whenever "updateUsersFlavours"
 * arrives, answering with "flavoursUpdated". Each row's popup menu can edit the flavour in a
 * dialog that writes back through the DAO, or delete it and reload the list. Submitting a search
 * passes the text to the adapter's filter.
 */
package com.renvator.vapeassistant.Flavours;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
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

import org.apache.commons.lang.StringUtils;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Фрагмент "Список смесей". A simple {@link Fragment} subclass.
 */
public class UsersFlavoursFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Each view and adapter field below is set in onCreateView or setupRecyclerView, so the
     * receiver and menu handlers depend on that method having run first.
     */
    private RecyclerView flavoursRecyclerView;
    private TextView emptyTipView;
    private FlavoursAdapter flavoursAdapter;
    /**
     * This field is reassigned to a fresh result each time the query runs, never edited in place;
     * the adapter gets each new list through setFlavours.
     */
    private List<FlavourModel> flavours;
    /**
     * Taken from the application's DbHelper session in loadFlavours; edits and deletions write
     * through this DAO.
     */
    private FlavourModelDao flavourDao;
    /**
     * Built once in loadFlavours and re-run wherever the list is refreshed, so every reload keeps
     * the same favourites filter and name order.
     */
    private Query<FlavourModel> flavoursQuery;
    /**
     * Captured in onCreateView so the menu handlers can reach the application and the layout
     * inflater later.
     */
    private Activity activity;
    /**
     * The same context is used both to register and to unregister the receiver, so they act on the
     * same LocalBroadcastManager instance.
     */
    private Context context;


    // Определяем BroadcastReceiver
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        // Runs on each "updateUsersFlavours" broadcast, which can make a previously empty list
        // non-empty, so the list is shown again before reloading.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Делаем ресайклер вью видимым

            if (flavoursRecyclerView.getVisibility() != View.VISIBLE) {
                // This only runs when the list was hidden; the views are never switched back to
                // the tip here, even if the new query result is empty.
                flavoursRecyclerView.setVisibility(View.VISIBLE);
                emptyTipView.setVisibility(View.GONE);
            }

            // Загружаем нужную нам таблицу из бд
            if (flavoursAdapter != null) {
                // Обновляем лист списка смесей
                flavours = flavoursQuery.list();
            } else {
                // Формируем список смесей
                flavours = flavoursQuery.list();
                // Запускаем адаптер
                flavoursAdapter = new FlavoursAdapter(flavours, getLayoutInflater(), menuClickListener);
            }
            // Датасеммим все данные из листа
            flavoursAdapter.setFlavours(flavours);

            // Посылаем бродкаст об обновлении списка смесей
            Intent flavoursUpdatedIntent = new Intent("flavoursUpdated");
            // Other components can listen for "flavoursUpdated" to learn that this list has been
            // reloaded from the database.
            LocalBroadcastManager.getInstance(context).sendBroadcast(flavoursUpdatedIntent);
        }
    };

    /**
     * Fragments are recreated by the framework through this no-argument constructor, so state is
     * built in lifecycle methods instead.
     */
    public UsersFlavoursFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come first, because the theme lookup and the later receiver registration both use
        // this context.
        context = getContext();

        // Создадим новый ContextWrapper с нашей темой
        ContextThemeWrapper wrappedContext = new ContextThemeWrapper(getActivity(),
                Helper.getThemeId(context));
        // Cloning the inflater with the themed wrapper makes the inflated layout use the theme id
        // from Helper rather than the activity's default theme.
        inflater = inflater.cloneInContext(wrappedContext);

        activity = getActivity();

        // Генерируем разметку с использованием нового inflater'a
        View rootView = inflater.inflate(R.layout.flavours_storage_fragment, container, false);

        // инициализируем view
        emptyTipView = (TextView) rootView.findViewById(R.id.tvEmptyFlavoursTip);
        // Both views must be found before loadFlavours and setupRecyclerView run, since those
        // methods and the visibility switch below use them.
        flavoursRecyclerView = (RecyclerView) rootView.findViewById(R.id.rvFlavoursStorage);

        // loadFlavours has to run before setupRecyclerView because the adapter is built from the
        // flavours list that loadFlavours fills.
        boolean hasFlavours = loadFlavours();
        setupRecyclerView();
        // With no favourites the empty list is hidden and the tip is shown; otherwise the layout's
        // default visibility is kept.
        if (!hasFlavours) {
            flavoursRecyclerView.setVisibility(View.GONE);
            emptyTipView.setVisibility(View.VISIBLE);
        }

        // Paired with the unregister in onDestroyView(), which uses the same context field.
        LocalBroadcastManager.getInstance(context).registerReceiver(updateReceiver,
                new IntentFilter("updateUsersFlavours"));


        // The receiver is registered last, after flavoursQuery exists, because its onReceive calls
        // flavoursQuery.list().
        return rootView;
    }

    /**
     * Builds the favourites query, stores it for later reloads, runs it once and reports whether
     * any rows came back.
     */
    private boolean loadFlavours() {
        flavourDao = ((DbHelper) activity.getApplication()).
                getFlavoursSession().getFlavourModelDao();

        // Строим запрос для выборки из таблицы избранных смесей
        QueryBuilder<FlavourModel> queryBuilder = flavourDao.queryBuilder();
        // The filter matches manufacturer against a string resource, so the rows selected depend
        // on the current locale's value of that string.
        queryBuilder.where(FlavourModelDao.Properties.FlavourManufacturer.eq(getString(R.
                string.favourites)));
        // Устанавливаем сортировку
        queryBuilder.orderAsc(FlavourModelDao.Properties.FlavourName);
        flavoursQuery = queryBuilder.build();

        flavours = new ArrayList<>();

        // Заполняем массив из БД
        flavours = flavoursQuery.list();

        // For example, three matching rows give a list of size 3 and true; no matching rows give
        // false.
        return hasFlavours();
    }

    /**
     * Reads the shared flavours field, so its answer reflects whichever query ran last.
     */
    private boolean hasFlavours() {
        return flavours.size() > 0;
    }

    @Override
    public void onDestroyView() {
        // Отмена регистрации Broadcast Receiver перед выходом
        LocalBroadcastManager.getInstance(context).unregisterReceiver(updateReceiver);
        // Unregistering before the view is gone stops onReceive from touching view fields after
        // they are torn down.
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not called, and the search item
        // would not appear.
        setHasOptionsMenu(true);
    }

    /**
     * Creates the adapter from the current flavours list and attaches it, with the row spacing, to
     * the RecyclerView.
     */
    protected void setupRecyclerView() {

        LinearLayoutManager llm = new LinearLayoutManager(context);

        // Turning off nested scrolling lets an enclosing scrolling parent handle the scroll
        // instead of the list scrolling on its own.
        flavoursRecyclerView.setNestedScrollingEnabled(false);

        // Создаем адаптер
        flavoursAdapter = new FlavoursAdapter(flavours, getLayoutInflater(), menuClickListener);

        // настраиваем отступы между родителем и топдочерним элементом в РВ
        RecyclerView.ItemDecoration itemDecoration = new CustomItemDecoration((int) (getResources().getDimension(R.dimen.card_margin_3_5dp)), (int) (getResources().getDimension(R.dimen.card_margin_2dp)), true);
        // Spacing comes from two card margin dimensions, converted from resources to whole pixels
        // by the int casts.
        flavoursRecyclerView.addItemDecoration(itemDecoration);

        flavoursRecyclerView.setLayoutManager(llm);
        flavoursRecyclerView.setAdapter(flavoursAdapter);
    }


    /**
     * Builds the search action view from the action bar's themed context, which is why the hosting
     * activity must be a FavouriteFlavoursActivity or the cast fails.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_menu_flavours, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.searchFlavour);
        SearchView searchView = new SearchView(((FavouriteFlavoursActivity) getActivity())
                .getSupportActionBar().getThemedContext());
        // COLLAPSE_ACTION_VIEW lets the item open into the search field and fold back into an
        // icon.
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchMenuItem.setActionView(searchView);
        searchView.setOnQueryTextListener(this);
        // Turning off iconified mode means that once the item opens, the text field shows at once
        // instead of a second search icon.
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(getString(R.string.name_tablerow));

        // Сбрасываем слушателя нажатия на поиск
        searchView.setOnSearchClickListener(null);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for any other item leaves it to the activity or other fragments to
        // handle.
        if (item.getItemId() != R.id.searchFlavour) {
            return false;
        }
        // Плавно показываем поле поиска
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        // A 600 ms fade-in on the expanding search field.
        animation.setDuration(600L);
        item.getActionView().startAnimation(animation);
        return true;
    }


    /**
     * Typing alone does not filter; results only change when the query is submitted.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        return true;
    }

    /**
     * The adapter's filter works on the text as given; returning false lets the SearchView carry
     * out its default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Передаем в фильтр будецый текст
        flavoursAdapter.getFilter().filter(query);
        return false;
    }

    /**
     * Handed to the adapter, which calls it with the row view and its adapter position; that
     * position is captured and used both for edit and delete.
     */
    FlavoursAdapter.onOpenMenuClickListener menuClickListener = new FlavoursAdapter.onOpenMenuClickListener() {
        @Override
        public void onOpenMenu(final View view, final int position) {
            // The popup is anchored to the tapped row view and aligned to its right edge.
            PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
            popupMenu.inflate(R.menu.user_flavour_menu);
            popupMenu.setGravity(Gravity.RIGHT);
            // Edit builds a dialog with a custom coloured title that shows the flavour's name and
            // three input fields for name, density and drops per ml.
            popupMenu.getMenu().findItem(R.id.editUserFlavour).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Редактировать
                    LinearLayout layout = (LinearLayout) activity.getLayoutInflater()
                            .inflate(R.layout.custom_view_ad_edit_user_flavour, null);
                    // Добавляем кастомный title
                    LinearLayout header = new LinearLayout(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    header.setLayoutParams(layoutParams);
                    TextView dialogHeader = new TextView(context);
                    dialogHeader.setText(flavoursAdapter.getFlavour(position).getFlavourName());
                    header.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
                    dialogHeader.setTypeface(Typeface.DEFAULT_BOLD);
                    dialogHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    dialogHeader.setTextColor(Color.WHITE);
                    dialogHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                            .getDimension(R.dimen.custom_title_header_text_size));
                    layoutParams.setMargins(0, (int) (getResources().getDimension(R.dimen.margin_bottom_15)),
                            0, (int) (getResources().getDimension(R.dimen.margin_bottom_15)));
                    dialogHeader.setLayoutParams(layoutParams);
                    header.addView(dialogHeader);
                    final TextInputLayout nameLayout = (TextInputLayout) layout.findViewById(R.id.tilUserFlavourNameEdit);
                    final TextInputLayout densityLayout = (TextInputLayout) layout.findViewById(R.id.tilUserFlavourDensityEdit);
                    final TextInputLayout dropsPerMlLayout = (TextInputLayout) layout.findViewById(R.id.tilUserFlavourDropsPerMlEdit);
                    // Фильтруем для плотности ввод количества символов и цифр после запятой
                    densityLayout.getEditText().setFilters(new InputFilter[]{new DensityInputFilter(1, 6)});

                    // Both buttons get null listeners here; the positive one is replaced in onShow
                    // so that a failed check can keep the dialog open.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle);
                    builder.setCustomTitle(header);
                    builder.setView(layout);
                    builder.setPositiveButton(R.string.yes, null);
                    builder.setNegativeButton(R.string.cancel, null);
                    final AlertDialog dialog = builder.create();
                    // Переопределим обработчик кнопки  Ок
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            // Получаем выбранную смесь
                            final FlavourModel model = flavoursAdapter.getFlavour(position);
                            // Получаем прежние значения для этих TextInputLayout
                            final String name = model.getFlavourName();
                            final String density = model.getFlavourDensity();
                            // Ставим прежние значения в поля
                            nameLayout.getEditText().setText(name);
                            densityLayout.getEditText().setText(density);

                            // A button listener set after show replaces the default one that
                            // closes the dialog, so the dialog closes only where dismiss is
                            // called.
                            Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Флаг того, были ли отредактированы какие-то данные
                                    boolean updated = false;
                                    // Обновляем имя только тогда, когда оно изменилось
                                    if (!name.equals(nameLayout.getEditText().getText().toString())) {
                                        // Example: if the name was "vanilla" and the field still
                                        // says "vanilla", this flag stays false unless density or
                                        // drops changed.
                                        updated = true;
                                    }
                                    // Обновляем плотность
                                    if (!density.equals(densityLayout.getEditText().getText().toString())) {
                                        updated = true;
                                    }
                                    // Обновляем каппи на мл
                                    if (!model.getFlavourDropsPerMl().equals(dropsPerMlLayout.getEditText().getText().toString())
                                            // Учитываем возможность очистки поля
                                            && !dropsPerMlLayout.getEditText().getText().toString().trim().isEmpty()) {
                                        // A blank drops value is not treated as a change, so
                                        // clearing that field on its own never marks the record as
                                        // updated.
                                        updated = true;
                                    }

                                    // Если была обновлена какая-то запись
                                    if (updated) {
                                        // Проверим на пустоту поля имени и плотности, плотность и имя обязательны к заполнению
                                        if (nameLayout.getEditText().getText().toString().isEmpty()
                                                || nameLayout.getEditText().getText().toString().trim().isEmpty()
                                                || densityLayout.getEditText().getText().toString().isEmpty()
                                                || densityLayout.isErrorEnabled() || dropsPerMlLayout.isErrorEnabled()) {
                                            // The early return leaves the dialog open with the
                                            // user's input, so they can correct it and press the
                                            // button again.
                                            Toast.makeText(context, R.string.Fill_in_all__necessary_data, Toast.LENGTH_SHORT)
                                                    .show();
                                            return;
                                        } else {
                                            // Обновляем запись и сообщаем об этом
                                            // обновляем запись в бд
                                            if (!name.equals(nameLayout.getEditText().getText().toString())) model.setFlavourName(StringUtils.capitalize(nameLayout.getEditText().getText().toString()));
                                            // Density is always written back once something
                                            // changed, even when only the name or drops changed.
                                            model.setFlavourDensity(densityLayout.getEditText().getText().toString());
                                            // A blank drops field keeps the stored drops value
                                            // instead of erasing it.
                                            if (!dropsPerMlLayout.getEditText().getText().toString().trim().isEmpty()) model.setFlavourDropsPerMl(dropsPerMlLayout.getEditText().getText().toString());
                                            // The update writes the same model object the adapter
                                            // returned, so notifyItemChanged redraws the row from
                                            // that edited object without re-running the query.
                                            flavourDao.update(model);
                                            // Обновим адаптер, передадим позицию с которой началось изменение
                                            flavoursAdapter.notifyItemChanged(position);
                                            // Сообщим что все ок
                                            Toast.makeText(context, R.string.information_updated,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    // Reached when nothing changed or after a successful save; a
                                    // failed check returns before this line.
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
            // Delete acts at once, with no confirmation dialog.
            popupMenu.getMenu().findItem(R.id.delUserFlavour).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Удаляем выбранную смесь
                    deleteFlavour(position);
                    return true;
                }
            });
            popupMenu.show();
        }
    };

    /**
     * Deletes by the primary key of the flavour at the given adapter position, then re-runs the
     * favourites query so the list matches the database.
     */
    protected void deleteFlavour(int position) {
        // Получим id из выбранного сложного обьекта)
        Long id = flavoursAdapter.getFlavour(position).getId();
        // удаляем выбранную смесь по найденному ID
        flavourDao.deleteByKey(id);
        // Обновляем список в фрагменте
        flavours = flavoursQuery.list();
        // Проверяем имеются ли еще смеси, если нет, то прячем RecyclerView и показываем TextView с сообщением
        if (hasFlavours()) {
            // Убедимся что флаг видимости RecyclerView установлен на Visibility
            if (flavoursRecyclerView.getVisibility() != View.VISIBLE) {
                // Restores the list if it had been hidden, for example after an earlier reload
                // left it empty.
                flavoursRecyclerView.setVisibility(View.VISIBLE);
                emptyTipView.setVisibility(View.GONE);
            }
            // Обновляем адаптер
            flavoursAdapter.setFlavours(flavours);
        } else {
            // When the last favourite is removed only the views are switched to the tip;
            // setFlavours is called only in the non-empty branch above.
            flavoursRecyclerView.setVisibility(View.GONE);
            emptyTipView.setVisibility(View.VISIBLE);
        }
    }
}
