package com.norrazo.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.security.MessageDigest;

public class SignatureVerifier {
    private static SignatureVerifier instance = null;
    private String signatureHash = "";
    private boolean useAltKeys = false;
    private SignatureVerifier(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] messageDigest = md.digest(signature.toByteArray());
                String encrypted = Base64.encodeToString(messageDigest, Base64.DEFAULT);
                if (!encrypted.isEmpty()) {
                    setSignatureHash(encrypted);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }

        if (signatureHash.isEmpty()) {
            // Fall back to a key derived from the package name and switch to the alternative keys
            String key = Base64.encodeToString((context.getPackageName() + "xxxxx").getBytes(), Base64.DEFAULT);
            Log.d("LgnS", " " + key.length());
            if (key.isEmpty()) {
                Log.d("LgnS", "Pkg is zero!");
            }
            else if (key.length() != 25) {
                Log.d("LgnS", "Pkg is invalid!");
            }

            setSignatureHash(key);
            setUseAltKeys(true);
        }
    }

    public static SignatureVerifier getInstance(Context context) {
        if (instance == null) {
            instance = new SignatureVerifier(context);
        }
        return instance;
    }

    public void setSignatureHash(String signatureHash) {
        this.signatureHash = signatureHash;
    }

    public String decryptPrimary() {
        if (signatureHash.isEmpty())
            return "";

        if (useAltKeys) {
            return StringCipher.decryptWithKey("", signatureHash);
        }
        else {
            return StringCipher.decryptWithKey("", signatureHash);
        }
    }

    public String decryptSecondary() {
        if (signatureHash.isEmpty())
            return "";
        
        if (useAltKeys) {
            return StringCipher.decryptWithKey("", signatureHash);
        }
        else {
            return StringCipher.decryptWithKey("", signatureHash);
        }
    }

    public String getSignatureHash() {
        return signatureHash;
    }

    public void setUseAltKeys(boolean useAltKeys) {
        this.useAltKeys = useAltKeys;
    }
}
