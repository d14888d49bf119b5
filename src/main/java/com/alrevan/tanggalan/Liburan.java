/*
 * Answers two questions for a day. It is a holiday if it matches a fixed Gregorian date, a fixed
 * Hijri date or a key in a sorted yyyymmdd table. It is collective leave if it matches a key in a
 * second such table.
 */
package com.alrevan.tanggalan;

import android.content.Context;

import java.util.Arrays;

/**
 * Indonesian national holidays (libur) and collective leave (cuti bersama).
 * Months are 1-based, for the Gregorian and the Hijri date alike.
 */
public class Liburan {
    // The year's other holidays and its collective leave, as yyyymmdd, sorted.
    private static final int[] LIBUR = {
            20260217, 20260319, 20260403, 20260405, 20260514, 20260531
    };
    private static final int[] CUTI = {
            20260216, 20260318, 20260320, 20260323, 20260324, 20260515, 20260528, 20261224
    };

    public Liburan(Context context) {
    }

    public boolean liburkah(int tahun, int bulan, int tanggal, int hTanggal, int hBulan) {
        // Month and day are packed as mmdd, so bulan 3, tanggal 5 gives 305; the Hijri pair is
        // packed the same way below.
        int md = bulan * 100 + tanggal;
        // 1 Jan, 1 May, 1 Jun, 17 Aug, 25 Dec
        if (md == 101 || md == 501 || md == 601 || md == 817 || md == 1225) return true;
        int hmd = hBulan * 100 + hTanggal;
        // 1 Muharram, 12 Rabiulawal, 27 Rajab, 1 and 2 Syawal, 10 Zulhijah
        if (hmd == 101 || hmd == 312 || hmd == 727 || hmd == 1001 || hmd == 1002 || hmd == 1210) return true;
        // binarySearch relies on LIBUR staying sorted, and so does the CUTI lookup below.
        return Arrays.binarySearch(LIBUR, tahun * 10000 + md) >= 0;
    }

    public boolean cutiBersama(int tahun, int bulan, int tanggal) {
        return Arrays.binarySearch(CUTI, tahun * 10000 + bulan * 100 + tanggal) >= 0;
    }
}
