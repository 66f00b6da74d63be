/*
 * Reads, writes and deletes text and JSON files under the app storage directory. Every method
 * resolves its path through file(). When own is true, that method adds a users/<login user name>
 * prefix, so each user's files stay in a separate folder. All text uses UTF-8, and objects go
 * through JacksonMapper in both directions.
 */
package com.qualeto.android.model.helper;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * 存储目录下的文件；own为true时在登录用户自己的目录users/用户名下
 */
@Singleton
public class FileHelper {

    @Inject
    private Application application;

    @Inject
    private JacksonMapper jacksonMapper;

    @Inject
    private BaseUserService userService;

    /**
     * With own set, a saved login user with a user object is required, since both are dereferenced
     * here. For example, path a.json for user name reader becomes users/reader/a.json under the
     * storage directory.
     */
    private File file(String path, boolean own) {
        if (own) {
            path = Utils.filePath("users", userService.getLoginUserInfo().getUser().getName(), path);
        }
        return new File(Utils.getStorageDirectory(application), path);
    }

    /**
     * Always reads from the shared area, never from a user folder.
     */
    public String readAsString(String path) throws IOException {
        return FileUtils.readFileToString(file(path, false), "UTF-8");
    }

    public <T> T read(String path, Class<T> type, boolean own) throws IOException {
        return jacksonMapper.fromJson(FileUtils.readFileToString(file(path, own), "UTF-8"), type);
    }

    public void write(String content, String path, boolean own) throws IOException {
        FileUtils.writeStringToFile(file(path, own), content, "UTF-8");
    }

    public void write(Object value, String path, boolean own) throws IOException {
        write(jacksonMapper.toJson(value), path, own);
    }

    public void delete(String path, boolean own) {
        FileUtils.deleteQuietly(file(path, own));
    }

    public Date getFileLastModifiedTime(String path, boolean own) {
        File file = file(path, own);
        // Returns null for a missing file. The batch downloader uses that null as its not-cached
        // test.
        return file.exists() ? new Date(file.lastModified()) : null;
    }
}
