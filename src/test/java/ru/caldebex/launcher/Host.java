package ru.caldebex.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** What a device does for the launcher and Robolectric does not: Firebase's start, a signed package. */
final class Host {
    private Host() {
    }

    static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {new Signature("0102")});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        return app;
    }
}
