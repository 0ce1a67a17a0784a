// Stand-in for Play Integrity's IntegrityManagerFactory. There is no Play Store here, so the
// manager it makes vouches for nothing: each token names the cloud project and the request hash
// and says the app is unrecognized and unlicensed.
package com.google.android.play.core.integrity;

import android.content.Context;

import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {}

    public static StandardIntegrityManager createStandard(Context context) {
        return prepare -> Tasks.forResult(request -> {
            try {
                String verdict = new JSONObject()
                        .put("cloudProjectNumber", prepare.cloudProjectNumber)
                        .put("requestHash", request.requestHash)
                        .put("appRecognitionVerdict", "UNRECOGNIZED_VERSION")
                        .put("appLicensingVerdict", "UNLICENSED").toString();
                String token = Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(verdict.getBytes(StandardCharsets.UTF_8));
                return Tasks.forResult(new StandardIntegrityManager.StandardIntegrityToken() {
                    @Override public String token() { return token; }
                });
            } catch (Exception failure) {
                return Tasks.forException(new StandardIntegrityException(-100));
            }
        });
    }
}
