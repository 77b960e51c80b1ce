/*
 * Runs a screen that records vape purchases. A form with name, price, date and a three-tab type
 * strip adds rows to a greenDAO table, and a RecyclerView lists them in a chosen sort order.
 * purchaseQuery holds the current ordering; refreshList, updateEmptyState and deletePurchase each
 * run it, hand the result to the adapter, then show or hide the list card and set the add card's
 * margins. Row popup menus open edit, delete and sold dialogs that write through purchaseDao and
 * reload. Text watchers and the tab listener recompute form validity, repaint the add button and
 * set isAddBtnActive; the sort mode, that flag and the form texts survive recreation through
 * Icepick and onSaveInstanceState.
 */
package com.renvator.vapeassistant.SmokelessCounter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.google.android.gms.ads.AdSize;
import com.renvator.vapeassistant.CustomItemDecoration;
import com.renvator.vapeassistant.Databases.DbHelper;
import com.renvator.vapeassistant.Databases.PurchaseModel;
import com.renvator.vapeassistant.Databases.PurchaseModelDao;
import com.renvator.vapeassistant.Helper;
import com.renvator.vapeassistant.LocaleUtils;
import com.renvator.vapeassistant.OnSetDateClickListener;
import com.renvator.vapeassistant.R;
import com.renvator.vapeassistant.util.AdViewHelper;
import com.renvator.vapeassistant.util.IabHelper;

import icepick.Icepick;
import icepick.State;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Implements IabHelper.iAdLoader: onCreateView passes the fragment to billingHelper.startSetup as
 * that loader, and its loadAd requests a banner through adViewHelper.
 */
public class ExpensesVapeEditorFragment extends Fragment

        implements IabHelper.iAdLoader {

    private NavigationTabStrip typeTabStrip;
    private RecyclerView purchasesRecycler;
    /**
     * Shared by updateEmptyState, refreshList and deletePurchase, which set its margins and
     * reapply it to addPurchaseCard. The bottom margin is main_card_margin_left when the list card
     * is hidden and card_margin_3_5dp when it is shown.
     */
    private LinearLayout.LayoutParams cardLayoutParams;
    private CardView purchasesCard;
    private CardView addPurchaseCard;
    private TextView emptyTipView;
    private TextView addButton;
    private TextInputLayout nameLayout;
    private TextInputLayout priceLayout;
    private TextInputLayout dateLayout;
    /**
     * Replaced on every reload by a fresh query result and passed to the adapter, so a position
     * handed to the row menu indexes the last loaded list.
     */
    private List<PurchaseModel> purchases;
    PurchasesAdapter purchasesAdapter;
    /**
     * Current ordering, rebuilt by applyOrder and the sort menu items and run by every reload, so
     * adds, edits and deletes keep the chosen sort.
     */
    private Query<PurchaseModel> purchaseQuery;
    private IabHelper billingHelper;
    private AdViewHelper adViewHelper;
    PurchaseModelDao purchaseDao;
    /**
     * Parses dates typed in the edit dialog, matching the dd.MM.yyyy text the form and the edit
     * dialog show; onCreateView reassigns it with the same pattern.
     */
    public static SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    Context context;
    Activity activity;

    /**
     * Sort mode kept across recreation: 0 means none chosen yet, 1 is date newest first, 2 is
     * date oldest first, 3 and 4 are price by its numeric value, cheapest or dearest
     * first. The values must match the cases in applyOrder and the sort menu handlers.
     */
    @State
    byte currentDbOrder;

    /**
     * Kept across recreation so that onActivityCreated can repaint the add button as active
     * before any text watcher fires again.
     */
    @State
    boolean isAddBtnActive;

    /**
     * Accepts a positive number with no leading zero and at most one dot, which may have nothing
     * after it; the anchors make find() test the whole text. For example 5, 12, 100, 5. and 12.50
     * match, while 0.5, 05, .5 and 1.2.3 do not. Empty text is never tested; the watchers handle
     * length 0 separately.
     */
    final Pattern pricePattern = Pattern.compile("^([1-9]+|[1-9]+[0-9]+|[1-9]+[\\.]|[1-9]+[\\.][0-9]+|[1-9]+[0-9]+[\\.]|[1-9]+[0-9]+[\\.][0-9]+)$");

    /**
     * Checks shape only: three digit groups separated by dots, with no range check on day, month
     * or year. The real parse happens when a purchase is saved or edited.
     */
    private final Pattern datePattern = Pattern.compile
            ("^([0-9]+[.][0-9]+[.][0-9]+)$");

    /**
     * Order matters: Icepick restores currentDbOrder and isAddBtnActive before setupList runs, so
     * the first load already uses the saved sort. The layout is inflated through a
     * ContextThemeWrapper carrying the theme id from Helper.getThemeId.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getContext();
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), Helper.getThemeId(context)));
        View rootView = localInflater.inflate(R.layout.expenses_vape_editor_fragment, container, false);
        activity = getActivity();
        Icepick.restoreInstanceState(this, savedInstanceState);
        adViewHelper = new AdViewHelper(context,  (LinearLayout) rootView.findViewById(R.id.expensesVapeEditorLinearLayout), this);
        dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        bindViews(rootView);
        setupList();

        billingHelper = new IabHelper(context,
                "YOUR_PLAY_BILLING_PUBLIC_KEY");

        // onDestroy disposes this helper and nulls the field.
        billingHelper.startSetup(billingHelper, this);

        return rootView;
    }

    /**
     * Looks up the views, wires the date picker, sort button, tab strip and add button, and
     * attaches the three form watchers. It must run before setupList, which uses purchasesRecycler
     * and both cards.
     */
    private void bindViews(View rootView) {

        cardLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        purchasesRecycler = (RecyclerView) rootView.findViewById(R.id.rvPurchases);
        purchasesRecycler.setNestedScrollingEnabled(false);
        purchasesCard = (CardView) rootView.findViewById(R.id.cvPurchasesList);
        addPurchaseCard = (CardView) rootView.findViewById(R.id.cvAddPurchase);
        emptyTipView = (TextView) rootView.findViewById(R.id.tvVapeEditorTip);
        nameLayout = (TextInputLayout) rootView.findViewById(R.id.tilPurchaseName);
        priceLayout = (TextInputLayout) rootView.findViewById(R.id.tilPurchasePrice);
        dateLayout = (TextInputLayout) rootView.findViewById(R.id.tilPurchaseDate);
        // Tapping the date field hands dateLayout to OnSetDateClickListener to fill in.
        dateLayout.getEditText().setOnClickListener(new OnSetDateClickListener(context, dateLayout, true));
        AppCompatImageButton sortMenuBtn = (AppCompatImageButton) rootView.findViewById(R.id.btnSortPurchases);
        sortMenuBtn.setOnClickListener(sortMenuClickListener);
        typeTabStrip = (NavigationTabStrip) rootView.findViewById(R.id.ntsCoilTypes);
        typeTabStrip.setTitles(getString(R.string.devices), getString(R.string.eliquid), getString(R.string.consumables));
        // Starting colors for tab 1, which is selected next; the value equals eliquidColor, which
        // onStartTabSelected uses for that tab.
        int activeColor = Color.parseColor("#57814e");
        typeTabStrip.setActiveColor(activeColor);
        typeTabStrip.setStripColor(activeColor);
        // Preselects the second title, R.string.eliquid, so the form starts with a type and the -1
        // checks only fail if the strip reports no selection.
        typeTabStrip.setTabIndex(1, true);
        typeTabStrip.setOnTabStripSelectedIndexListener(tabSelectedListener);
        addButton = (TextView) rootView.findViewById(R.id.btnAddPurchase);
        addButton.setOnClickListener(addClickListener);

        // The name watcher both activates and deactivates the add button. Its test needs a
        // non-blank name, non-empty price and date, no error on any of the three layouts, and a
        // selected tab.
        nameLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A name of only spaces passes the first isEmpty check but fails the trim check,
                // so it never enables the button.
                if (!nameLayout.getEditText().getText().toString().isEmpty()
                        && !nameLayout.isErrorEnabled() && !nameLayout.getEditText().getText().toString().trim().isEmpty()
                        && !priceLayout.getEditText().getText().toString().isEmpty()
                        && !priceLayout.isErrorEnabled() && !dateLayout.getEditText().getText().toString().isEmpty()
                        && !dateLayout.isErrorEnabled() && typeTabStrip.getTabIndex() != -1) {
                    addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
                    isAddBtnActive = true;
                } else {
                    addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                    isAddBtnActive = false;
                }
            }
        });

        priceLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each edit. Non-empty text that fails pricePattern turns on the error and
                // greys the button; empty text greys the button and clears any error, so an
                // emptied field shows no message. Typing 1, 12, 12x raises the error only at 12x.
                if (s.length() > 0) {
                    Matcher matcher = pricePattern.matcher(s);
                    if (!matcher.find()) {
                        priceLayout.setErrorEnabled(true);
                        priceLayout.setError(getString(R.string.incorrect_value));
                        addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                    } else {
                        priceLayout.setErrorEnabled(false);
                    }
                } else {
                    addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                    if (priceLayout.isErrorEnabled()) {
                        priceLayout.setErrorEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only sets the active state; grey paint comes from onTextChanged, and the flag is
                // cleared only by the name watcher and the tab listener.
                if (!nameLayout.getEditText().getText().toString().isEmpty()
                        && !nameLayout.isErrorEnabled() && !nameLayout.getEditText().getText().toString().trim().isEmpty()
                        && !priceLayout.getEditText().getText().toString().isEmpty()
                        && !priceLayout.isErrorEnabled() && !dateLayout.getEditText().getText().toString().isEmpty()
                        && !dateLayout.isErrorEnabled() && typeTabStrip.getTabIndex() != -1) {
                    addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
                    isAddBtnActive = true;
                }
            }
        });

        dateLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same handling as the price watcher, but tested against datePattern, so text with
                // slashes or a missing group is flagged.
                if (s.length() > 0) {
                    Matcher matcher = datePattern.matcher(s);
                    if (!matcher.find()) {
                        dateLayout.setErrorEnabled(true);
                        dateLayout.setError(getString(R.string.incorrect_value));
                        addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                    } else {
                        dateLayout.setErrorEnabled(false);
                    }
                } else {
                    addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                    if (dateLayout.isErrorEnabled()) {
                        dateLayout.setErrorEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same activation test as the name watcher; it also runs when onActivityCreated or
                // the date picker writes the field.
                if (!nameLayout.getEditText().getText().toString().isEmpty()
                        && !nameLayout.isErrorEnabled() && !nameLayout.getEditText().getText().toString().trim().isEmpty()
                        && !priceLayout.getEditText().getText().toString().isEmpty()
                        && !priceLayout.isErrorEnabled() && !dateLayout.getEditText().getText().toString().isEmpty()
                        && !dateLayout.isErrorEnabled() && typeTabStrip.getTabIndex() != -1) {
                    addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
                    isAddBtnActive = true;
                }
            }
        });
    }

    /**
     * Builds the adapter over an empty list, adds spacing between cards, and takes purchaseDao
     * from the Application, which must be a DbHelper or the cast fails. The default query is
     * newest date first, the same ordering as sort mode 1.
     */
    private void setupList() {
        purchases = new ArrayList<>();
        purchasesAdapter = new PurchasesAdapter(purchases, getLayoutInflater(), openMenuClickListener);
        purchasesRecycler.addItemDecoration(new CustomItemDecoration((int) getResources().getDimension(R.dimen.card_margin_3_5dp), (int) getResources().getDimension(R.dimen.card_margin_2dp), true));
        purchasesRecycler.setLayoutManager(new LinearLayoutManager(context));
        purchasesRecycler.setAdapter(purchasesAdapter);
        DbHelper dbHelper = (DbHelper) activity.getApplication();
        purchaseDao = dbHelper.getExpensesSession().getPurchaseModelDao();
        QueryBuilder<PurchaseModel> builder = purchaseDao.queryBuilder();
        builder.orderDesc(PurchaseModelDao.Properties.PurchaseDate);
        purchaseQuery = builder.build();

        // updateEmptyState loads the list, by the saved order if there is one, and hides the list
        // card if it is empty.
        if (currentDbOrder == 0) {
            updateEmptyState();
        } else {
            applyOrder(currentDbOrder);
        }
    }

    /**
     * Rebuilds purchaseQuery for the given sort mode and reloads through updateEmptyState, which
     * hides the list card if the result is empty. Any other value, including 0, returns before
     * building and leaves purchaseQuery and the list as they were.
     */
    private void applyOrder(byte currentOrder) {
        QueryBuilder<PurchaseModel> builder;
        switch (currentOrder) {
            case 1:
                builder = purchaseDao.queryBuilder();
                builder.orderDesc(PurchaseModelDao.Properties.PurchaseDate);
                break;

            case 2:
                builder = purchaseDao.queryBuilder();
                builder.orderAsc(PurchaseModelDao.Properties.PurchaseDate);
                break;

            case 3:
                builder = purchaseDao.queryBuilder();
                // Prices are stored as text, so raw SQL casts the column to REAL. As text, 10
                // would sort before 9. With prices 9, 10 and 2.5 the ascending order is 2.5, 9, 10
                // instead of 10, 2.5, 9.
                builder.orderRaw("CAST(" + PurchaseModelDao.Properties.PurchasePrice.columnName + " AS REAL) ASC");
                break;

            case 4:
                builder = purchaseDao.queryBuilder();
                builder.orderRaw("CAST(" + PurchaseModelDao.Properties.PurchasePrice.columnName + " AS REAL) DESC");
                break;

            default:
                return;
        }
        purchaseQuery = builder.build();
        updateEmptyState();
    }

    /**
     * Each item rebuilds purchaseQuery with its ordering, reloads through refreshList, which also
     * shows the list card if hidden, and records the mode in currentDbOrder so setupList reapplies
     * it after recreation.
     */
    View.OnClickListener sortMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            PopupMenu popMenu = new PopupMenu(context, v);
            popMenu.inflate(R.menu.sort_purchases_menu);
            popMenu.setGravity(Gravity.RIGHT);
            popMenu.getMenu().findItem(R.id.sortByDate).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    QueryBuilder<PurchaseModel> orderBuilder = purchaseDao.queryBuilder();
                    orderBuilder.orderDesc(PurchaseModelDao.Properties.PurchaseDate);
                    purchaseQuery = orderBuilder.build();
                    refreshList();
                    currentDbOrder = 1;
                    return true;
                }
            });

            popMenu.getMenu().findItem(R.id.sortByDateReverse).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    QueryBuilder<PurchaseModel> orderBuilder = purchaseDao.queryBuilder();
                    orderBuilder.orderAsc(PurchaseModelDao.Properties.PurchaseDate);
                    purchaseQuery = orderBuilder.build();
                    refreshList();
                    currentDbOrder = 2;
                    return true;
                }
            });

            popMenu.getMenu().findItem(R.id.sortByPrice).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    QueryBuilder<PurchaseModel> orderBuilder = purchaseDao.queryBuilder();
                    orderBuilder.orderRaw("CAST(" + PurchaseModelDao.Properties.PurchasePrice.columnName + " AS REAL) ASC");
                    purchaseQuery = orderBuilder.build();
                    refreshList();
                    currentDbOrder = 3;
                    return true;
                }
            });

            popMenu.getMenu().findItem(R.id.sortByPriceReverse).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    QueryBuilder<PurchaseModel> orderBuilder = purchaseDao.queryBuilder();
                    orderBuilder.orderRaw("CAST(" + PurchaseModelDao.Properties.PurchasePrice.columnName + " AS REAL) DESC");
                    purchaseQuery = orderBuilder.build();
                    refreshList();
                    currentDbOrder = 4;
                    return true;
                }
            });
            popMenu.show();
        }
    };

    /**
     * Checks the form again instead of relying on the button color, since the button keeps its
     * click listener while grey. On failure the tip text takes the error color for 2000 ms and
     * nothing is saved.
     */
    @SuppressLint("InflateParams")
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nameLayout.getEditText().getText().toString().isEmpty()
                    || priceLayout.getEditText().getText().toString().isEmpty()
                    || dateLayout.getEditText().getText().toString().isEmpty()
                    || nameLayout.isErrorEnabled() || priceLayout.isErrorEnabled() || dateLayout.isErrorEnabled()
                    || typeTabStrip.getTabIndex() == -1) {
                emptyTipView.setTextColor(ContextCompat.getColor(context, R.color.text_error_color));
                // new Handler() binds to the looper of the thread running the click, the main
                // thread here, so the color reset runs on the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        emptyTipView.setTextColor(0x76000000);
                    }
                }, 2000);
                return;
            }

            String purchaseType;

            // The type is stored as a localized string: tab 0 gives R.string.device, tab 1
            // R.string.eliquid, and any other index, including 2, R.string.consumables. Index -1
            // was already rejected above.
            switch (typeTabStrip.getTabIndex()) {
                case 0:
                    purchaseType = getString(R.string.device);
                    break;

                case 1:
                    purchaseType = getString(R.string.eliquid);
                    break;

                default:
                    purchaseType = getString(R.string.consumables);
                    break;
            }

            // A fixed time is appended to the typed date before parsing with a pattern that
            // includes time. If parsing fails, a toast is shown and the current time is stored
            // instead, so the purchase is still saved.
            SimpleDateFormat dbFormatter = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss", Locale.US);
            Date dbDate;

            try {
                dbDate = dbFormatter.parse(dateLayout.getEditText().getText().toString() + " 00:05:00");
            } catch (ParseException e) {
                Toast.makeText(context, R.string.incorrect_date, Toast.LENGTH_SHORT).show();
                dbDate = new Date(System.currentTimeMillis());
            }

            PurchaseModel purchase = new PurchaseModel(purchaseType,
                    nameLayout.getEditText().getText().toString(),
                    priceLayout.getEditText().getText().toString(),
                    dbDate);

            // The row is appended and shown at once, then inserted. refreshList then replaces
            // purchases with a fresh query result in the current sort order and shows the list
            // card if it was hidden.
            purchases.add(purchase);
            purchasesAdapter.notifyDataSetChanged();
            purchaseDao.insert(purchase);

            refreshList();
            // Clearing the fields runs their watchers: the name watcher greys the button and sets
            // isAddBtnActive to false.
            nameLayout.getEditText().setText("");
            priceLayout.getEditText().setText("");
            dateLayout.getEditText().setText("");
        }
    };

    /**
     * Row popup with edit, delete and sold actions for the row at purchasePosition. dialogBuilder
     * is a final array so the anonymous item listeners can store their builders in it: slot 0 for
     * edit, 1 for delete, 2 for sold.
     */
    PurchasesAdapter.onOpenMenuClickListener openMenuClickListener = new PurchasesAdapter.onOpenMenuClickListener() {
        @Override
        public void onOpenMenuClick(View v, final int purchasePosition) {
            PopupMenu popMenu = new PopupMenu(context, v);
            final AlertDialog.Builder dialogBuilder[] = new AlertDialog.Builder[3];
            popMenu.inflate(R.menu.vape_purchase_menu);
            popMenu.setGravity(Gravity.RIGHT);
            // Builds a title bar from the purchase name plus the edit form. The positive button
            // gets a null listener so that the real check can be installed in onShow.
            popMenu.getMenu().findItem(R.id.edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    LinearLayout editView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_view_ad_edit_purchase, null);
                    LinearLayout titleLayout = new LinearLayout(context);

                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    titleLayout.setLayoutParams(titleParams);

                    TextView titleView = new TextView(context);
                    titleView.setText(purchasesAdapter.getItem(purchasePosition).getPurchaseName());
                    titleLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
                    titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextColor(Color.WHITE);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.custom_title_header_text_size));


                    titleParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_bottom_15), 0, (int) getResources().getDimension(R.dimen.margin_bottom_15));
                    titleView.setLayoutParams(titleParams);

                    titleLayout.addView(titleView);

                    final TextInputLayout editNameLayout = (TextInputLayout) editView.findViewById(R.id.tilPurchaseNameEdit);
                    final TextInputLayout editPriceLayout = (TextInputLayout) editView.findViewById(R.id.tilPurchasePriceEdit);
                    final TextInputLayout editDateLayout = (TextInputLayout) editView.findViewById(R.id.tilPurchaseDateEdit);

                    // Validates with pricePattern like the main form but only toggles the error
                    // flag, which the OK handler then reads.
                    editPriceLayout.getEditText().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.length() > 0) {
                                Matcher matcher = pricePattern.matcher(s);
                                if (!matcher.find()) {
                                    editPriceLayout.setErrorEnabled(true);
                                    editPriceLayout.setError(getString(R.string.incorrect_value));
                                } else {
                                    editPriceLayout.setErrorEnabled(false);
                                }
                            } else {
                                if (editPriceLayout.isErrorEnabled()) {
                                    editPriceLayout.setErrorEnabled(false);
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    editDateLayout.getEditText().setOnClickListener(new OnSetDateClickListener(context, editDateLayout, true));


                    dialogBuilder[0] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle)
                            .setCustomTitle(titleLayout)
                            .setView(editView)
                            .setPositiveButton(R.string.ok, null)
                            .setNegativeButton(R.string.cancel, null);

                    final AlertDialog editDialog = dialogBuilder[0].create();
                    // A listener set on the positive button here replaces AlertDialog's own click
                    // handling, which would dismiss after any click. This handler dismisses only
                    // after its checks pass.
                    editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {

                            // The fields are refilled each time the dialog shows. name, price and
                            // date keep those starting values so the OK handler can tell which
                            // fields changed; the date is formatted in the same dd.MM.yyyy shape
                            // the parser expects.
                            final PurchaseModel purchase = purchasesAdapter.getItem(purchasePosition);

                            final String name = purchase.getPurchaseName();
                            editNameLayout.getEditText().setText(name);
                            final String price = purchase.getPurchasePrice();
                            editPriceLayout.getEditText().setText(price);
                            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                            final String date = dateFormatter.format(purchase.getPurchaseDate());
                            editDateLayout.getEditText().setText(date);

                            Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (editNameLayout.getEditText().getText().toString().isEmpty()
                                            || editNameLayout.getEditText().getText().toString().trim().isEmpty()
                                            || editPriceLayout.getEditText().getText().toString().isEmpty()
                                            || editPriceLayout.isErrorEnabled() || editDateLayout.getEditText().getText().toString().isEmpty()) {
                                        Toast.makeText(context, R.string.Fill_in_all__necessary_data, Toast.LENGTH_SHORT).show();
                                        // Есть пустой в edit text, поэтому не закрываем диалог, а только выводи Toast
                                        return;
                                    }
                                    // Only changed fields are written, and a changed name is
                                    // capitalized first, so coil becomes Coil. The update and
                                    // reload run only if something changed, but the dialog is
                                    // dismissed either way.
                                    boolean isChanged = false;

                                    if (!name.equals(editNameLayout.getEditText().getText().toString())) {
                                        purchase.setPurchaseName(StringUtils.capitalize(editNameLayout.getEditText().getText().toString()));
                                        isChanged = true;
                                    }

                                    if (!price.equals(editPriceLayout.getEditText().getText().toString())) {
                                        purchase.setPurchasePrice(editPriceLayout.getEditText().getText().toString());
                                        isChanged = true;
                                    }

                                    if (!date.equals(editDateLayout.getEditText().getText().toString())) {
                                        Date dbDate;

                                        try {
                                            // Uses the static dateFormatter; a parse failure shows
                                            // a toast and stores the current time.
                                            dbDate = ExpensesVapeEditorFragment.dateFormatter.parse(editDateLayout.getEditText().getText().toString());
                                        } catch (ParseException e) {
                                            Toast.makeText(context, R.string.incorrect_date, Toast.LENGTH_SHORT).show();
                                            dbDate = new Date(System.currentTimeMillis());
                                        }
                                        purchase.setPurchaseDate(dbDate);
                                        isChanged = true;
                                    }

                                    if (isChanged) {
                                        Toast.makeText(context, R.string.information_updated, Toast.LENGTH_SHORT).show();
                                        purchaseDao.update(purchase);
                                        refreshList();
                                    }
                                    dialog.dismiss();
                                }
                            });
                        }
                    });

                    editDialog.show();

                    return true;
                }
            });

            // deleteTitleView is a field of this listener, so it is inflated when the row popup is
            // built, not when the item is clicked.
            popMenu.getMenu().findItem(R.id.delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @SuppressLint("InflateParams")
                final LinearLayout deleteTitleView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_title_ad_delete_purchase, null);

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    dialogBuilder[1] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle)
                            .setCustomTitle(deleteTitleView)
                            .setMessage(R.string.delete_purchase_from_history)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the position captured when the row menu opened.
                                    deletePurchase(purchasePosition);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null);
                    dialogBuilder[1].show();

                    return true;
                }
            });

            // soldView, like deleteTitleView, is inflated when the row popup is built.
            popMenu.getMenu().findItem(R.id.sold).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @SuppressLint("InflateParams")
                LinearLayout soldView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.custom_view_ad_sold_purchase, null);

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    LinearLayout titleLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    titleLayout.setLayoutParams(titleParams);


                    TextView titleView = new TextView(context);
                    titleView.setText(purchasesAdapter.getItem(purchasePosition).getPurchaseName());
                    titleLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
                    titleView.setTypeface(Typeface.DEFAULT_BOLD);
                    titleView.setGravity(Gravity.CENTER);
                    titleView.setTextColor(Color.WHITE);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.custom_title_header_text_size));


                    titleParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_bottom_15), 0, (int) getResources().getDimension(R.dimen.margin_bottom_15));
                    titleView.setLayoutParams(titleParams);
                    titleLayout.addView(titleView);

                    final TextInputLayout soldPriceLayout = (TextInputLayout) soldView.findViewById(R.id.tilPurchaseSoldPrice);
                    final TextInputLayout soldDateLayout = (TextInputLayout) soldView.findViewById(R.id.tilPurchaseSoldDate);

                    soldDateLayout.getEditText().setOnClickListener(new OnSetDateClickListener(context, soldDateLayout, true));

                    soldPriceLayout.getEditText().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.length() > 0) {
                                Matcher matcher = pricePattern.matcher(s);
                                if (!matcher.find()) {
                                    soldPriceLayout.setErrorEnabled(true);
                                    soldPriceLayout.setError(getString(R.string.incorrect_value));
                                } else {
                                    soldPriceLayout.setErrorEnabled(false);
                                }
                            } else {
                                if (soldPriceLayout.isErrorEnabled()) {
                                    soldPriceLayout.setErrorEnabled(false);
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    dialogBuilder[2] = new AlertDialog.Builder(context, LocaleUtils.alertDialogStyle)
                            .setCustomTitle(titleLayout)
                            .setView(soldView)
                            .setPositiveButton(R.string.ok, null)
                            .setNegativeButton(R.string.cancel, null);

                    final AlertDialog soldDialog = dialogBuilder[2].create();
                    soldDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            // The purchase is fetched when the dialog shows; the OK handler then
                            // modifies that same object.
                            final PurchaseModel purchase = purchasesAdapter.getItem(purchasePosition);

                            Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // On failure only a toast is shown and the dialog stays open;
                                    // it is dismissed only after a successful update.
                                    if (soldPriceLayout.getEditText().getText().toString().isEmpty()
                                            || soldDateLayout.getEditText().getText().toString().isEmpty()
                                            || soldPriceLayout.isErrorEnabled() || soldDateLayout.isErrorEnabled()) {
                                        Toast.makeText(context, R.string.Fill_in_all__necessary_data, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Sale data is kept inside the type text as
                                        // type/price/date. If the type already holds a slash,
                                        // everything from the first slash on is dropped before
                                        // appending, so selling again replaces the old sale: with
                                        // price 45 and date D, type T becomes T/45/D, and a second
                                        // sale at 50 and E turns that into T/50/E.
                                        String currentType = purchase.getPurchaseType();
                                        if (currentType.contains("/")) {
                                            purchase.setPurchaseType(currentType.substring(0, currentType.indexOf("/")));
                                            purchase.setPurchaseType(purchase.getPurchaseType() + "/" + soldPriceLayout.getEditText().getText().toString() + "/" + soldDateLayout.getEditText().getText().toString());
                                        } else {
                                            purchase.setPurchaseType(currentType + "/" + soldPriceLayout.getEditText().getText().toString() + "/" + soldDateLayout.getEditText().getText().toString());
                                        }
                                        Toast.makeText(context, R.string.information_updated, Toast.LENGTH_SHORT).show();
                                        purchaseDao.update(purchase);
                                        refreshList();
                                        dialog.dismiss();
                                    }
                                }
                            });
                        }
                    });
                    soldDialog.show();
                    return true;
                }
            });
            popMenu.show();
        }
    };

    /**
     * Deletes by the row's id, then reloads through purchaseQuery so the list keeps its sort. If
     * nothing is left, the list card is hidden and the add card takes the empty-list margins. It
     * never reshows the card.
     */
    public void deletePurchase(int purchasePosition) {
        Long purchaseId = purchasesAdapter.getItem(purchasePosition).getId();
        purchaseDao.deleteByKey(purchaseId);
        purchases = purchaseQuery.list();
        purchasesAdapter.setItems(purchases);
        if (purchasesAdapter.getItemCount() == 0) {
            purchasesCard.setVisibility(View.GONE);
            purchasesRecycler.setVisibility(View.GONE);
            cardLayoutParams.setMargins((int) getResources().getDimension(R.dimen.main_card_margin_left), (int) getResources().getDimension(R.dimen.card_margin_3_5dp), (int) getResources().getDimension(R.dimen.main_card_margin_left), (int) getResources().getDimension(R.dimen.main_card_margin_left));
            addPurchaseCard.setLayoutParams(cardLayoutParams);
        }
    }

    /**
     * Reloads with the current query and shows the list card if it is hidden, restoring the add
     * card's non-empty margins. Used after adds, edits, sales and sort changes; it does not hide
     * the card when the result is empty.
     */
    public void refreshList() {
        purchases = purchaseQuery.list();
        purchasesAdapter.setItems(purchases);
        if (purchasesCard.getVisibility() != View.VISIBLE) {
            purchasesCard.setVisibility(View.VISIBLE);
            purchasesRecycler.setVisibility(View.VISIBLE);
            cardLayoutParams.setMargins((int) getResources().getDimension(R.dimen.main_card_margin_left), (int) getResources().getDimension(R.dimen.card_margin_3_5dp), (int) getResources().getDimension(R.dimen.main_card_margin_left), (int) getResources().getDimension(R.dimen.card_margin_3_5dp));
            addPurchaseCard.setLayoutParams(cardLayoutParams);
        }
    }

    /**
     * Reloads and hides the list card when the result is empty, switching the add card to the
     * empty-list margins. It never reshows a hidden card; setupList and applyOrder use it for the
     * first load.
     */
    public void updateEmptyState() {
        purchases = purchaseQuery.list();
        purchasesAdapter.setItems(purchases);
        if (purchasesAdapter.getItemCount() <= 0) {
            purchasesCard.setVisibility(View.GONE);
            purchasesRecycler.setVisibility(View.GONE);
            cardLayoutParams.setMargins((int) getResources().getDimension(R.dimen.main_card_margin_left), (int) getResources().getDimension(R.dimen.card_margin_3_5dp), (int) getResources().getDimension(R.dimen.main_card_margin_left), (int) getResources().getDimension(R.dimen.main_card_margin_left));
            addPurchaseCard.setLayoutParams(cardLayoutParams);
        }
    }

    /**
     * Strip colors per tab, applied by onStartTabSelected; eliquidColor equals the starting color
     * set in bindViews.
     */
    final int deviceColor = Color.parseColor("#4e6c96");
    final int eliquidColor = Color.parseColor("#57814e");
    final int consumablesColor = Color.parseColor("#f7bf00");

    /**
     * Recolors the strip for indexes 0 to 2 and leaves it unchanged for any other, then reruns the
     * name watcher's validity test, since the tab index is part of it.
     */
    NavigationTabStrip.OnTabStripSelectedIndexListener tabSelectedListener = new NavigationTabStrip.OnTabStripSelectedIndexListener() {
        @Override
        public void onStartTabSelected(String s, int index) {
            switch (index) {
                case 0:
                    typeTabStrip.setActiveColor(deviceColor);
                    typeTabStrip.setStripColor(deviceColor);
                    break;

                case 1:
                    typeTabStrip.setActiveColor(eliquidColor);
                    typeTabStrip.setStripColor(eliquidColor);
                    break;

                case 2:
                    typeTabStrip.setActiveColor(consumablesColor);
                    typeTabStrip.setStripColor(consumablesColor);
                    break;
            }
            if (!nameLayout.getEditText().getText().toString().isEmpty()
                    && !nameLayout.isErrorEnabled() && !nameLayout.getEditText().getText().toString().trim().isEmpty()
                    && !priceLayout.getEditText().getText().toString().isEmpty()
                    && !priceLayout.isErrorEnabled() && !dateLayout.getEditText().getText().toString().isEmpty()
                    && !dateLayout.isErrorEnabled() && typeTabStrip.getTabIndex() != -1) {
                addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
                isAddBtnActive = true;
            } else {
                addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_btn_color));
                isAddBtnActive = false;
            }
        }

        @Override
        public void onEndTabSelected(String s, int index) {
        }
    };

    /**
     * Callback for IabHelper.iAdLoader. It requests a SMART_BANNER through adViewHelper, the same
     * request onConfigurationChanged makes.
     */
    @Override
    public void loadAd() {
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }

    /**
     * Form texts and the tab index go into the bundle under fixed keys that onActivityCreated
     * reads back, so key names must match in both places. Icepick adds currentDbOrder and
     * isAddBtnActive.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("tilPurchaseName", nameLayout.getEditText().getText().toString());
        outState.putString("tilPurchasePrice", priceLayout.getEditText().getText().toString());
        outState.putString("tilPurchaseDate", dateLayout.getEditText().getText().toString());
        outState.putInt("purchaseTypeRadioGroup", typeTabStrip.getTabIndex());
        Icepick.saveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onCreateView, so the views and the Icepick fields are ready. Setting each text
     * runs its watcher, which may repaint the button and change isAddBtnActive; if the flag is
     * still true afterwards, the button is painted active again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            nameLayout.getEditText().setText(savedInstanceState.getString("tilPurchaseName"));
            priceLayout.getEditText().setText(savedInstanceState.getString("tilPurchasePrice"));
            dateLayout.getEditText().setText(savedInstanceState.getString("tilPurchaseDate"));
            typeTabStrip.setTabIndex(savedInstanceState.getInt("purchaseTypeRadioGroup"));
            if (isAddBtnActive) {
                addButton.setBackgroundColor(ContextCompat.getColor(context, R.color.actionbar_color));
            }
        }
    }

    /**
     * Destroys the ad view before super. The billing helper is disposed once and then nulled, so a
     * later call skips it; exceptions from dispose are only printed.
     */
    @Override
    public void onDestroy() {
        adViewHelper.destroy();
        super.onDestroy();
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            billingHelper = null;
        }
    }

    @Override
    public void onPause() {
        // The ad is paused before the fragment's own pause and, in onResume, resumed after
        // super.onResume.
        adViewHelper.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adViewHelper.resume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requests a new SMART_BANNER for the new configuration.
        adViewHelper.loadAd(AdSize.SMART_BANNER);
    }
}
