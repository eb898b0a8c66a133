package com.drateno.mas.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.utils.Yodo1MasExtraFieldsUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Merges extra fields into MAS POST JSON object bodies as {@code extra_fields}.
 */
final class Yodo1MasPostBodyExtraFields {

    private static final String KEY_EXTRA_FIELDS = "extra_fields";
    private static final String TAG = "[Yodo1MasPostBodyExtraFields]";

    private Yodo1MasPostBodyExtraFields() {
    }

    /**
     * @param body         JSON object body, other text, or null/empty; JSON arrays and other text are returned unchanged
     * @param extraFields  fields to merge
     * @return body with {@code extra_fields} merged when {@code extraFields} is non-empty
     */
    @NonNull
    public static String mergeIntoPostJson(@Nullable String body,
                                           @NonNull Map<String, Object> extraFields) {
        // An empty map returns the body unchanged, with null turned into "". The result is never
        // null.
        if (extraFields.isEmpty()) {
            return body != null ? body : "";
        }
        try {
            String trimmed = body == null ? "" : body.trim();
            // A top-level array cannot hold an extra_fields key, so it is returned untouched.
            if (trimmed.startsWith("[")) {
                return body != null ? body : "";
            }

            JSONObject jo;
            // A null or blank body becomes a new object that holds only extra_fields.
            if (trimmed.isEmpty()) {
                jo = new JSONObject();
            } else if (trimmed.startsWith("{")) {
                jo = new JSONObject(trimmed);
            } else {
                return body != null ? body : "";
            }

            String serialized = Yodo1MasExtraFieldsUtil.serializeToJsonString(extraFields);
            if (serialized == null) {
                // If serialization fails, a blank body becomes "{}" and any other body is returned
                // as given.
                return trimmed.isEmpty() ? "{}" : (body != null ? body : "");
            }
            // Any existing extra_fields key in the body is replaced.
            jo.put(KEY_EXTRA_FIELDS, new JSONObject(serialized));
            return jo.toString();
        } catch (Exception e) {
            Yodo1MasLog.w(TAG, "mergeIntoPostJson: skipped, " + e.getMessage());
            return body != null ? body : "";
        }
    }
}
