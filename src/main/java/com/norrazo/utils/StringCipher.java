package com.norrazo.utils;

import java.util.Locale;
import java.util.Random;

public class StringCipher {

    public static String decrypt(String ciphertext) {
        return decryptWithKey(ciphertext, "");
    }

    public static String decryptWithKey(String ciphertext, String key) {
        XteaCipher cipher = new XteaCipher();
        cipher.setKey(org.spongycastle.util.encoders.Base64.decode(key));
        byte[] buffer = org.spongycastle.util.encoders.Base64.decode(ciphertext);
        cipher.decryptBlocks(buffer, 0, buffer.length);
        byte[] resultBuffer = cipher.trimTrailingZeros(buffer);

        return new String(resultBuffer);
    }

    // Get new IP address, based on last octet
    public static String randomizeLastOctet(String addr)
    {
        String[] tokens = addr.split("\\.");
        if (tokens.length != 4) {
            return addr;
        }
        int lastOctet;
        try {
            lastOctet = Integer.parseInt(tokens[3]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return addr;
        }

        Random rand = new Random(System.currentTimeMillis());
        int newOctet = 0;
        int attempts = 0;

        do {
            // Next is 0-254
            newOctet = rand.nextInt(0xFF);
            // Offset is 1-255
            newOctet++;
            attempts++;
        } while (newOctet == lastOctet && attempts < 30);

        return String.format(Locale.ENGLISH, "%s.%s.%s.%d", tokens[0], tokens[1], tokens[2], newOctet);
    }
}
