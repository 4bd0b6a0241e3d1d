package com.norrazo.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.List;

public class CarrierChecker {
    public static boolean isListedCarrier(Context context)
    {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }

        String carrierName = telephonyManager.getNetworkOperatorName();
        List<String> carriers = LocalConfig.getInstance().getPrefixedValues("uae_carrier");
        for (String carrier : carriers) {
            String carrierDecrypted = StringCipher.decrypt(carrier);
            if (carrierName.startsWith(carrierDecrypted)) {
                return true;
            }
        }

        return false;
    }
}
