/*
 * Reads the first certificate from the served library by reflection, installs both packages with
 * it, then makes binding to GetToken return a binder backed by a proxy.
 */
package com.melrator.stream.testing;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * Device stand-in: makes the device one with Google Play services, as a phone that signs in with Google has:
 * the Play services and Play Store packages installed under Google's signature (taken from the
 * served library, which checks for it), and Play services' token service answering
 * GoogleAuthUtil (a fresh token for the account it asks about).
 */
public final class PlayServicesDevice {

    private PlayServicesDevice() {
    }

    public static void install() throws Exception {
        Field certs = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
        certs.setAccessible(true);
        Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature google = new Signature((byte[]) bytes.invoke(((Object[]) certs.get(null))[0]));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{google};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }

        Class<?> service = Class.forName("com.google.android.gms.internal.zzas");
        Constructor<?> tokenData = Class.forName("com.google.android.gms.auth.TokenData")
                .getDeclaredConstructor(int.class, String.class, Long.class, boolean.class, boolean.class, java.util.List.class);
        tokenData.setAccessible(true);
        Binder binder = new Binder();
        // Answers are fixed: a three-argument call with an Account first gets a random token with
        // no expiry, and every other call except asBinder gets booleanResult true.
        Object auth = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            Bundle answer = new Bundle();
            if (method.getName().equals("asBinder")) {
                return binder;
            } else if (args != null && args.length == 3 && args[0] instanceof Account) {
                Bundle details = new Bundle();
                details.putParcelable("TokenData", (android.os.Parcelable) tokenData.newInstance(
                        1, "ya29." + UUID.randomUUID(), null, false, false, null));
                answer.putBundle("tokenDetails", details);
            } else {
                answer.putBoolean("booleanResult", true);
            }
            return answer;
        });
        binder.attachInterface((IInterface) auth, "com.google.android.auth.IAuthManagerService");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken"), binder);
    }
}
