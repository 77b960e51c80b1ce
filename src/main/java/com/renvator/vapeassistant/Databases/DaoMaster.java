/*
 * Describes the schema to greenDAO. The constructor registers the flavour and purchase DAO
 * classes, whose configs each DaoSession later copies, and createAllTables builds both tables.
 * OpenHelper opens the database file under the same SCHEMA_VERSION and creates the tables on first
 * open. Sessions come from a master built on that open database.
 */
package com.renvator.vapeassistant.Databases;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/** Knows the schema: registers both DAOs and creates their tables. */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the master and OpenHelper, so the file is opened with the same version the
     * master declares.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        FlavourModelDao.createTable(db, ifNotExists);
        PurchaseModelDao.createTable(db, ifNotExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(FlavourModelDao.class);
        registerDaoClass(PurchaseModelDao.class);
    }

    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Creates the tables when the database file is new. */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }
    }
}
