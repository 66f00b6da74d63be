/*
 * Sends GET requests to the server and returns the response body as text, as a JSON tree, or as a
 * typed value read from one field. getAsString does the work. It fails fast with
 * NetworkErrorException when there is no network, builds the URL from the server address, the app
 * version, the saved token and the parameters, then reads the body. Connection problems become
 * NetworkErrorException, which QualetoAsyncTask turns into a toast. Non-200 replies become a plain
 * IOException carrying the status and the body.
 */
package com.qualeto.android.model.helper;

import android.content.pm.PackageInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.R;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectResource;

/**
 * 访问服务器：地址来自R.string.server_url，每个请求带上认证token和应用版本v
 */
@Singleton
public class HttpHelper {

    @InjectResource(R.string.server_url)
    private String serverUrl;

    @Inject
    private PackageInfo packageInfo;

    @Inject
    private NetworkHelper networkHelper;

    @Inject
    private PreferencesHelper prefHelper;

    @Inject
    private JacksonMapper jacksonMapper;

    public JsonNode get(String path, Map<String, Object> params) throws IOException {
        return jacksonMapper.readTree(getAsString(path, params));
    }

    /**
     * Parses the whole body, then JacksonMapper maps only the named field into the type.
     */
    public <T> T get(String path, Map<String, Object> params, TypeReference<T> type, String field) throws IOException {
        return jacksonMapper.fromJson(get(path, params), type, field);
    }

    public String getAsString(String path, Map<String, Object> params) throws IOException {
        if (!networkHelper.isConnected()) {
            throw new NetworkErrorException();
        }
        // v always comes first, so every later parameter can start with &. For example, path
        // user/detail gives serverUrl + user/detail?v=<versionName>.
        StringBuilder url = new StringBuilder(serverUrl).append(path).append("?v=").append(packageInfo.versionName);
        // The token is added only when one is saved, so requests before login go without it.
        String token = prefHelper.get(String.class, BaseUserService.AUTHENTICATION, null);
        if (token != null) {
            url.append("&token=").append(token);
        }
        // Only values are URL-encoded, and keys are appended as given. A null value becomes the
        // text null.
        for (Map.Entry<String, Object> param : params.entrySet()) {
            url.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        HttpURLConnection connection;
        int code;
        try {
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            // Connecting may wait 10 seconds and reading 20 seconds before timing out.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // getResponseCode sends the request. Any failure here, timeouts included, is reported
            // as a network error.
            code = connection.getResponseCode();
        } catch (IOException e) {
            throw new NetworkErrorException(e);
        }
        // Error replies are read from the error stream, which can be null; a null stream yields an
        // empty body below.
        InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
        try {
            String body = in == null ? "" : IOUtils.toString(in, "UTF-8");
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + path + ": " + body);
            }
            return body;
        } finally {
            // Both run on success and when the IOException above is thrown.
            IOUtils.closeQuietly(in);
            connection.disconnect();
        }
    }

    /**
     * 没有网络或连不上服务器
     */
    public static class NetworkErrorException extends IOException {

        private static final long serialVersionUID = 1L;

        public NetworkErrorException() {
            super("Network unavailable");
        }

        public NetworkErrorException(Throwable cause) {
            super(cause);
        }
    }
}
