/*
 * Holds one DAO per table for a single session. Each DAO is built from its own copy of the
 * master's config, so the identity scope set here belongs to this session only. registerDao links
 * each entity class to its DAO so the session's generic calls can find it.
 */
package com.renvator.vapeassistant.Databases;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    private final FlavourModelDao flavourModelDao;
    private final PurchaseModelDao purchaseModelDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Needs DaoMaster to have registered this class; otherwise get returns null and clone
        // throws.
        DaoConfig flavourConfig = daoConfigMap.get(FlavourModelDao.class).clone();
        flavourConfig.initIdentityScope(type);
        DaoConfig purchaseConfig = daoConfigMap.get(PurchaseModelDao.class).clone();
        purchaseConfig.initIdentityScope(type);
        flavourModelDao = new FlavourModelDao(flavourConfig, this);
        purchaseModelDao = new PurchaseModelDao(purchaseConfig, this);
        registerDao(FlavourModel.class, flavourModelDao);
        registerDao(PurchaseModel.class, purchaseModelDao);
    }

    public FlavourModelDao getFlavourModelDao() {
        return flavourModelDao;
    }

    public PurchaseModelDao getPurchaseModelDao() {
        return purchaseModelDao;
    }
}
