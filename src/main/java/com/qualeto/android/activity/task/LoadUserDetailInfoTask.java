/*
 * Loads the login user's detail from user/detail and passes it to a callback on the main thread.
 * The result is held in a static field shared by all instances, so later tasks skip the request
 * until clearCache empties it. A failed request leaves the cache null, so the next task asks
 * again.
 */
package com.qualeto.android.activity.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.Collections;

import org.codehaus.jackson.type.TypeReference;

/**
 * 加载登录用户的详细信息，加载后缓存，clearCache后重新加载
 */
public class LoadUserDetailInfoTask extends QualetoAsyncTask<LoadUserDetailInfoTask.UserDetail> {

    /**
     * Static, so one fetched detail serves every task instance.
     */
    private static UserDetail cache;

    @Inject
    private HttpHelper httpHelper;

    private Callback callback;

    @Inject
    public LoadUserDetailInfoTask(Context context) {
        super(context);
    }

    /**
     * The callback must be set through this overload, because onSuccess calls it directly.
     */
    public void execute(Callback callback) {
        this.callback = callback;
        execute();
    }

    @Override
    public UserDetail call() throws Exception {
        if (cache == null) {
            cache = httpHelper.get("user/detail", Collections.<String, Object> emptyMap(), new TypeReference<UserDetail>() {}, "userDetail");
        }
        return cache;
    }

    @Override
    protected void onSuccess(UserDetail detail) throws Exception {
        callback.onLoaded(detail);
    }

    public void clearCache() {
        cache = null;
    }

    public interface Callback {
        void onLoaded(UserDetail detail);
    }

    /**
     * Jackson fills these public fields from the userDetail field of the response.
     */
    public static class UserDetail {
        public String name;
        public String screenName;
        public String email;
        public String city;
        public int numLikes;
    }
}
