package com.norrazo.utils;

// Note that current implementation does NOT apply padding
public class XteaCipher {
    private int roundKey0;
    private int roundKey1;
    private int roundKey2;
    private int roundKey3;
    private int roundKey4;
    private int roundKey5;
    private int roundKey6;
    private int roundKey7;
    private int roundKey8;
    private int roundKey9;
    private int roundKey10;
    private int roundKey11;
    private int roundKey12;
    private int roundKey13;
    private int roundKey14;
    private int roundKey15;
    private int roundKey16;
    private int roundKey17;
    private int roundKey18;
    private int roundKey19;
    private int roundKey20;
    private int roundKey21;
    private int roundKey22;
    private int roundKey23;
    private int roundKey24;
    private int roundKey25;
    private int roundKey26;
    private int roundKey27;
    private int roundKey28;
    private int roundKey29;
    private int roundKey30;
    private int roundKey31;

    public void setKey(byte[] key) {
        // The first 16 key bytes form four big-endian words
        int[] k = new int[4];
        int index = 0;

        for (int i = 0; i < 16; i += 4) {
            k[index++] = (key[i] << 24) + ((key[i + 1] & 255) << 16) + ((key[i + 2] & 255) << 8)
                    + (key[i + 3] & 255);
        }

        int sum = 0;
        int delta = 0x9E3779B9;
        int i = 0;
        int[] subkeys = new int[32];

        for (index = 0; i < 16; ++i) {
            subkeys[index++] = sum + k[sum & 3];
            sum += delta;
            subkeys[index++] = sum + k[sum >>> 11 & 3];
        }

        this.roundKey0 = subkeys[0];
        this.roundKey1 = subkeys[1];
        this.roundKey2 = subkeys[2];
        this.roundKey3 = subkeys[3];
        this.roundKey4 = subkeys[4];
        this.roundKey5 = subkeys[5];
        this.roundKey6 = subkeys[6];
        this.roundKey7 = subkeys[7];
        this.roundKey8 = subkeys[8];
        this.roundKey9 = subkeys[9];
        this.roundKey10 = subkeys[10];
        this.roundKey11 = subkeys[11];
        this.roundKey12 = subkeys[12];
        this.roundKey13 = subkeys[13];
        this.roundKey14 = subkeys[14];
        this.roundKey15 = subkeys[15];
        this.roundKey16 = subkeys[16];
        this.roundKey17 = subkeys[17];
        this.roundKey18 = subkeys[18];
        this.roundKey19 = subkeys[19];
        this.roundKey20 = subkeys[20];
        this.roundKey21 = subkeys[21];
        this.roundKey22 = subkeys[22];
        this.roundKey23 = subkeys[23];
        this.roundKey24 = subkeys[24];
        this.roundKey25 = subkeys[25];
        this.roundKey26 = subkeys[26];
        this.roundKey27 = subkeys[27];
        this.roundKey28 = subkeys[28];
        this.roundKey29 = subkeys[29];
        this.roundKey30 = subkeys[30];
        this.roundKey31 = subkeys[31];
    }

    public void decryptBlocks(byte[] data, int offset, int length) {
        for (int ofs = offset; ofs < offset + length; ofs += 8) {
            this.decryptBlock(data, data, ofs);
        }
    }

    private void decryptBlock(byte[] in, byte[] out, int inOff) {
        int v0 = (in[inOff] & 255) << 24
                | (in[inOff + 1] & 255) << 16
                | (in[inOff + 2] & 255) << 8
                | in[inOff + 3] & 255;
        int v1 = (in[inOff + 4] & 255) << 24
                | (in[inOff + 5] & 255) << 16
                | (in[inOff + 6] & 255) << 8
                | in[inOff + 7] & 255;

        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey31;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey30;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey29;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey28;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey27;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey26;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey25;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey24;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey23;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey22;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey21;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey20;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey19;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey18;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey17;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey16;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey15;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey14;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey13;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey12;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey11;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey10;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey9;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey8;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey7;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey6;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey5;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey4;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey3;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey2;
        v1 -= (v0 << 4 ^ v0 >>> 5) + v0 ^ this.roundKey1;
        v0 -= (v1 << 4 ^ v1 >>> 5) + v1 ^ this.roundKey0;

        out[inOff] = (byte) (v0 >> 24);
        out[inOff + 1] = (byte) (v0 >> 16);
        out[inOff + 2] = (byte) (v0 >> 8);
        out[inOff + 3] = (byte) (v0);
        out[inOff + 4] = (byte) (v1 >> 24);
        out[inOff + 5] = (byte) (v1 >> 16);
        out[inOff + 6] = (byte) (v1 >> 8);
        out[inOff + 7] = (byte) (v1);
    }

    public byte[] trimTrailingZeros(byte[] data) {
        int size = data.length;

        while (size > 0 && data[size - 1] == 0)
            size--;

        if (size > 1) {
            byte[] result = new byte[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        }

        return null;
    }
}
