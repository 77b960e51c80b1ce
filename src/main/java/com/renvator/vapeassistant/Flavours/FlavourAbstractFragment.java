/*
 * Holds the state shared by the flavour list fragments: context and activity, the recycler view
 * with its adapter and layout manager, and the greenDAO session, DAO, query and loaded list.
 * Subclasses fill these fields and act as their SearchView's query listener.
 */
package com.renvator.vapeassistant.Flavours;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;

import com.renvator.vapeassistant.Databases.DaoSession;
import com.renvator.vapeassistant.Databases.FlavourModel;
import com.renvator.vapeassistant.Databases.FlavourModelDao;

import java.util.List;

import org.greenrobot.greendao.query.Query;

public abstract class FlavourAbstractFragment extends Fragment implements SearchView.OnQueryTextListener {

    protected Query<FlavourModel> query;

    protected Context context;
    protected Activity activity;

    protected List<FlavourModel> flavours;

    //it is placed in the XML
    protected RecyclerView recyclerView;
    protected FlavoursAdapter adapter;
    protected LinearLayoutManager layoutManager;

    protected DaoSession daoSession;
    /**
     * Comes from daoSession and serves both the reads that fill the list and the updates and
     * inserts made from item menus.
     */
    protected FlavourModelDao flavourDao;

}
