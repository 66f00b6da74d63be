/*
 * Reads the bundled reader channel list from a raw resource, decodes it as UTF-8 and maps the JSON
 * array to ReaderChannel objects.
 */
package com.qualeto.android.util;

import android.content.Context;

import com.qualeto.android.R;
import com.qualeto.android.activity.domain.ReaderChannel;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.type.TypeReference;

public class AppUtils extends Utils {
    public static List<ReaderChannel> getReaderChannelsFromLocal(Context context, JacksonMapper jacksonMapper) throws IOException {
        InputStream is = context.getResources().openRawResource(R.raw.reader_channels);

        try {
            String content = IOUtils.toString(is, "UTF-8");
            return jacksonMapper.fromJson(content, new TypeReference<ArrayList<ReaderChannel>>() {
            });
        } finally {
            // The stream is closed whether parsing succeeds or throws, and IOExceptions still
            // reach the caller.
            IOUtils.closeQuietly(is);
        }
    }
}
