// Stand-in for the Facebook SDK's GraphRequest: only the "me" request, answered locally for the
// account the token was issued to. Not the real SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** "fields": comma-separated among id, name, email (default "id,name"). */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the main looper with the requested fields; email only if the token was granted the
     * "email" permission.
     */
    public void executeAsync() {
        String fields = parameters.getString("fields", "id,name");
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            try {
                for (String field : fields.split(",")) {
                    switch (field.trim()) {
                        case "id" -> me.put("id", token.getToken());
                        case "name" -> me.putOpt("name", token.getUserName());
                        case "email" -> {
                            if (token.permissions.contains("email")) me.putOpt("email", token.getUserEmail());
                        }
                        default -> { }
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callback.onCompleted(me, new GraphResponse());
        });
    }
}
