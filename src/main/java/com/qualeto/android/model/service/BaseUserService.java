/*
 * Handles the authentication token and the login user, both stored as JSON settings through
 * PreferencesHelper. login sends the name and password to user/login and saves the returned
 * userInfo field. HttpHelper adds the saved token to every request. logoutAndClean removes the
 * user's folder under users and the saved user info but leaves the token, so checkAuthentication
 * can still be true after logout.
 */
package com.qualeto.android.model.service;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;

/**
 * 认证和登录用户。认证token和登录用户信息保存在设置中
 */
@Singleton
public class BaseUserService {

    /**
     * HttpHelper also reads the token directly under this settings key.
     */
    public static final String AUTHENTICATION = "authentication";

    private static final String LOGIN_USER_INFO = "login_user_info";

    @Inject
    private PreferencesHelper prefHelper;

    @Inject
    private HttpHelper httpHelper;

    @Inject
    private Application application;

    public boolean checkAuthentication() {
        return prefHelper.get(String.class, AUTHENTICATION, null) != null;
    }

    public void saveAuthentication(String authentication) {
        prefHelper.save(authentication, AUTHENTICATION);
    }

    /**
     * Logged in means user info is saved; the token is not checked here.
     */
    public boolean isLoggedIn() {
        return getLoginUserInfo() != null;
    }

    public LoginUserInfo getLoginUserInfo() {
        return prefHelper.get(LoginUserInfo.class, LOGIN_USER_INFO, null);
    }

    /**
     * 保存的登录信息没有用户，或者认证已不在
     */
    public boolean isUserInfoInvalid() {
        LoginUserInfo info = getLoginUserInfo();
        // For example, info saved with a user but no token gives true, while no saved info gives
        // false.
        return info != null && (info.getUser() == null || !checkAuthentication());
    }

    public void login(String name, String password) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("u", name);
        params.put("p", password);
        // A failed request throws before saving, so the previous info stays.
        prefHelper.save(httpHelper.get("user/login", params, new TypeReference<LoginUserInfo>() {}, "userInfo"), LOGIN_USER_INFO);
    }

    /**
     * 退出登录，并删除该用户自己的文件
     */
    public void logoutAndClean() {
        LoginUserInfo info = getLoginUserInfo();
        if (info != null && info.getUser() != null) {
            // The same users/<name> folder that FileHelper uses for own files.
            FileUtils.deleteQuietly(new File(Utils.getStorageDirectory(application), Utils.filePath("users", info.getUser().getName())));
        }
        // Saving null removes the entry.
        prefHelper.save(null, LOGIN_USER_INFO);
    }

    /**
     * Jackson fills the private fields directly, since there are no setters.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class LoginUserInfo {

        private User user;

        public User getUser() {
            return user;
        }
    }

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class User {

        private String name;

        private String screenName;

        public String getName() {
            return name;
        }

        public String getScreenName() {
            return screenName;
        }
    }
}
