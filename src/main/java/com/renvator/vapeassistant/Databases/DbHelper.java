package com.renvator.vapeassistant.Databases;

import android.app.Application;

/**
 * Application base class that opens the app's greenDAO database, which holds the flavours and
 * the purchases tables, so that every screen reaches both through one session.
 */
public class DbHelper extends Application {
    private DaoSession daoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(this, "vapeassistant-db");
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public DaoSession getFlavoursSession() {
        return daoSession;
    }

    public DaoSession getExpensesSession() {
        return daoSession;
    }
}
