/*
 * Gives the SDK one shared entry point for storing, querying and deleting BiBean event rows and
 * SocialUserBean account rows. Each public method bumps the use counter, fetches the helper from
 * OpenHelperManager when the static field is null, runs its DAO work and releases in finally, so
 * the helper is let go between calls. On SQLException the methods print the stack trace and return
 * null, false or nothing. addSocialUser calls getUserHistoryById from inside its own open section,
 * and the counter exists for that case: the nested release only takes it from 2 to 1, so the
 * helper stays open for the outer write.
 */
package com.obterex.sdk.db;

import android.content.Context;

import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.db.bean.SocialUserBean;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide singleton over ObterexDBHelper. Each operation increments a use counter, opens the
 * helper if needed, and calls releaseHelper in finally. When the counter returns to zero, the
 * helper goes back to OpenHelperManager and the field is nulled, so the next call acquires it
 * again.
 */
public class ObterexDBInstance {
    private static final String TAG = "DBInstance";
    private static ObterexDBHelper mDBHelper;
    private static ObterexDBInstance INSTANCE;
    /**
     * Caps how many expired rows one removeTimeOutBeans call can delete. Rows past the first 20
     * are left for later calls.
     */
    private static long maxCount = 20;
    /**
     * Goes above 1 only when one method calls another on the same thread, because every method
     * that changes it is synchronized on this instance.
     */
    private AtomicInteger mHelperUseCount = new AtomicInteger(0);
    private Context mContext;

    private ObterexDBInstance() {
        // The singleton can only be built while ContextUtils has a current activity, since a null
        // result throws here. The application context is stored rather than the activity.
        mContext = ContextUtils.getCurrentActivity().getApplicationContext();
    }

    /**
     * Static and synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized ObterexDBInstance getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ObterexDBInstance();
        }
        return INSTANCE;
    }

    public synchronized void addBiBean(BiBean bean) {
        LogUtil.d(TAG, "addBiBean:" + bean.toString());
        mHelperUseCount.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            // createIfNotExists skips the insert when a row with this bean's id is already stored.
            dao.createIfNotExists(bean);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public synchronized List<BiBean> getBiBeanByTime(int loginTime, int logoutTime, EventTag tag) {
        mHelperUseCount.incrementAndGet();
        List<BiBean> resultList = null;
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> query = dao.queryBuilder();
            // The tag only adds an equality on its suffix, and both branches share the same time
            // rule. With loginTime 100 and logoutTime 0, rows with login_time below 100 match.
            // With loginTime 100 and logoutTime 200, rows need login_time above 100 and
            // logout_time below 200, with both bounds exclusive.
            if (tag == null) {
                if (logoutTime <= 0) {
                    query.where().lt("login_time", loginTime);
                    resultList = query.query();
                } else {
                    query.where().gt("login_time", loginTime).and().lt("logout_time", logoutTime);
                    resultList = query.query();
                }
            } else {
                if (logoutTime <= 0) {
                    query.where().lt("login_time", loginTime).and().eq("tag", tag.getTagSuffix());
                    resultList = query.query();
                } else {
                    query.where().gt("login_time", loginTime).and().lt("logout_time", logoutTime).and().eq("tag", tag.getTagSuffix());
                    resultList = query.query();
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        // null rather than an empty list when the query throws.
        return resultList;
    }

    public synchronized List<BiBean> getAllBiBeans() {
        mHelperUseCount.incrementAndGet();
        List<BiBean> resultList = null;
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> query = dao.queryBuilder();
            resultList = query.query();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return resultList;
    }

    public synchronized List<BiBean> getAllBiBeansByTag(EventTag tag) {
        mHelperUseCount.incrementAndGet();
        List<BiBean> resultList = null;
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> query = dao.queryBuilder();
            // tag must not be null. Its suffix is read here, and the resulting exception is not
            // caught, although finally still releases the helper.
            query.where().eq("tag", tag.getTagSuffix());
            resultList = query.query();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return resultList;
    }

    public synchronized boolean removeTimeOutBeans(long timeoutMillis) {
        long currentTime;
        // The cutoff base is getAppLiveTime when positive, else wall-clock milliseconds, and
        // timeoutMillis must be in the same unit. For example, a base of 1,000,000 and timeoutMillis
        // of 60,000 remove rows with time_stamp below 940,000.
        if (SystemUtil.getAppLiveTime() > 0) {
            currentTime = SystemUtil.getAppLiveTime();
        } else {
            currentTime = System.currentTimeMillis();
        }
        mHelperUseCount.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> query = dao.queryBuilder();
            // At most maxCount rows are loaded and then deleted as objects, so a large backlog is
            // cleared over several calls.
            List<BiBean> timeOutList = query.limit(maxCount).where()
                    .lt("time_stamp", currentTime - timeoutMillis).query();
            if (timeOutList != null && timeOutList.size() > 0) {
                LogUtil.d(TAG, String.format("remove timeout data time%d ,removeCount%d", currentTime - timeoutMillis, timeOutList.size()));
                dao.delete(timeOutList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseHelper();
        }
        // Also true when no row was old enough. false comes only after a SQLException.
        return true;
    }

    public synchronized void deleteBiBeanById(int id) {
        mHelperUseCount.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            // Goes through the helper's cached DAO map, where the neighbouring methods call getDao
            // directly.
            Dao<BiBean, Integer> dao = mDBHelper.getBeanDao(BiBean.class);
            dao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public synchronized void deleteBiBeanByObject(BiBean obj) {
        mHelperUseCount.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            dao.delete(obj);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public synchronized void deleteBiBeanByAllObject(List<BiBean> objList) {
        mHelperUseCount.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<BiBean, Integer> dao = mDBHelper.getDao(BiBean.class);
            dao.delete(objList);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public synchronized List<SocialUserBean> getAllSocialUserByFpid(String fpid, String socialType) {
        mHelperUseCount.incrementAndGet();
        List<SocialUserBean> resultList = null;
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<SocialUserBean, Integer> dao = mDBHelper.getDao(SocialUserBean.class);
            QueryBuilder<SocialUserBean, Integer> query = dao.queryBuilder();
            query.where().eq("currentFpid", fpid).and().eq("socialType", socialType);
            resultList = query.query();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return resultList;
    }

    public synchronized SocialUserBean getSocialUserBySid(String fpid, String sid, String socialType) {
        mHelperUseCount.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<SocialUserBean, Integer> dao = mDBHelper.getDao(SocialUserBean.class);
            QueryBuilder<SocialUserBean, Integer> query = dao.queryBuilder();
            query.where().eq("currentFpid", fpid).and()
                    .eq("sid", sid)
                    .and()
                    .eq("socialType", socialType);
            List<SocialUserBean> list = query.query();
            if (list != null && list.size() > 0) {
                // Returning inside try still runs finally, so the counter is released on this path
                // too. When several rows share these three values, only the first is returned.
                return list.get(0);
            } else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return null;
    }

    public synchronized void addSocialUser(SocialUserBean userinfo) {
        mHelperUseCount.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<SocialUserBean, String> dao = mDBHelper.getDao(SocialUserBean.class);
            String uid = userinfo.getFpid();
            // This nested call raises the counter to 2, and its own release brings it back to 1,
            // so the helper and dao fetched above remain open for the write below. The lookup
            // matches the fpid column.
            SocialUserBean user = getUserHistoryById(uid);
            if (user != null) {
                // createOrUpdate keys on userinfo's own id, not on the id of the row found by
                // fpid.
                dao.createOrUpdate(userinfo);
            } else {
                dao.createIfNotExists(userinfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    public synchronized void addSocialUsers(List<SocialUserBean> users) {
        // Each bean opens and releases the helper separately. The instance lock is held for the
        // whole list, so no other call runs between two of these inserts. A null list throws.
        for (SocialUserBean bean : users) {
            addSocialUser(bean);
        }
    }

    public synchronized SocialUserBean getUserHistoryById(String id) {
        mHelperUseCount.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<SocialUserBean, Integer> dao = mDBHelper.getDao(SocialUserBean.class);
            QueryBuilder<SocialUserBean, Integer> query = dao.queryBuilder();
            List<SocialUserBean> list = query.where().eq("fpid", id).query();
            if (list != null && list.size() > 0) {
                return list.get(0);
            } else {
                return null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return null;
    }

    public synchronized boolean deleteSocialUser(String fpid, String socialType) {
        mHelperUseCount.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext, ObterexDBHelper.class);
            }
            Dao<SocialUserBean, Integer> dao = mDBHelper.getBeanDao(SocialUserBean.class);
            if (dao == null) {
                return false;
            }
            DeleteBuilder<SocialUserBean, Integer> query = dao.deleteBuilder();
            // Deletes every row matching both values, and the method still returns true when none
            // matched.
            query.where().eq("currentFpid", fpid).and().eq("socialType", socialType);
            query.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseHelper();
        }
        return true;
    }

    private void releaseHelper() {
        // The guard keeps the counter from going below zero if releases ever outnumber increments.
        if (mHelperUseCount.get() > 0) {
            int count = mHelperUseCount.decrementAndGet();
            LogUtil.d(TAG, "DB HELPER count:" + count);
        }
        // At zero the helper goes back to OpenHelperManager, whose own reference count decides
        // when it closes. Nulling the field makes the next call fetch it again.
        if (mHelperUseCount.get() == 0) {
            LogUtil.d(TAG, "DB HELPER releaseHelper");
            OpenHelperManager.releaseHelper();
            mDBHelper = null;
        }
    }

}
