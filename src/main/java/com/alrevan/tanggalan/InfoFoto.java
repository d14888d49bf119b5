/*
 * Stores and restores photo details for one month, mostly camera shot settings, as a single
 * pipe-delimited string in the app's default SharedPreferences. The constructor fixes the month
 * and builds the storage key. save() writes the public fields in a fixed order ending in "#End|",
 * and load() splits that string back into the same fields by position, using a built-in record for
 * the month when nothing is stored. delete() removes the stored record. The label methods turn
 * integer codes into display text and use no instance state.
 */
package com.alrevan.tanggalan;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public final class InfoFoto
{
    /**
     * Static, so it is shared by every instance: each valid construction replaces it for all
     * objects, including ones built earlier.
     */
    private static Context m_Context;
    /**
     * Prepended to keyfoto, so the record for key K is stored under "I" + K.
     */
    private final static String prefix = "I";
    /**
     * Stays -1 when the constructor rejects its input; load() uses it to pick the fallback record
     * from defaultInfo.
     */
    private int m_nBulan = -1;
    /**
     * Stays empty when the constructor rejects its input, which makes save() return false.
     */
    private String keyfoto = "";
    public String  kode    = "";
    public String  geo     = "";
    public boolean no_kode = false;
    public boolean no_geo  = false;
    /**
     * Placeholder until load() reads the stored ratio.
     */
    public String ratio    = "~:~";

    public long datestamp   = 0;
    public String maker     = "";
    public String model     = "";
    public String software  = "";
    public String iso       = "";
    public double f         = 0;
    public double ss        = 0;
    public double fl        = 0;
    /**
     * These int fields hold -1 until load() fills them, and string fields hold "".
     */
    public int fl35         = -1;
    public int flash        = -1;
    public int expos        = -1;
    public int meter        = -1;
    public int wb           = -1;
    public int source       = -1;
    public String scene     = "";
    public String artis     = "";
    public String copyright = "";
    public String res_unit  = "";
    public String res_x     = "";
    public String res_y     = "";

    /**
     * Twelve records, one per month, indexed by month minus one. Each uses the same 26-part layout
     * that save() writes, and load() falls back to it when no value is stored.
     */
    private static final String[] defaultInfo = new String[]
    {
        "HK-07.06.16|-6.188161373138428,106.8729019165039|false|false|4:3|1459671430000|FUJIFILM|X-S1|Digital Camera X-S1 Ver1.01|320|3.6|0.0667|16.3|-1|16|3|5|1|0|0|||2|72/1|72/1|#End|",
        "HK-18.02.14|1.2870924472808838,103.85324096679688|false|false|4:3|1391343950000|FUJIFILM |X-S1|RAW FILE CONVERTER EX powered by SILKYPIX 3.2.6.0|200|8.0|1.5|12.0|-1|16|4|3|-1|0|0|||2|300/1|300/1|#End|",
        "KK-30.10.18|-7.0372114181518555,110.34761810302734|false|false|4:3|1525926971000|SONY|DSC-RX10M3|DSC-RX10M3 v1.00|100|8.0|0.02|42.08|115|16|3|5|0|0|0|Dewi Sari|Lensaku|2|350/1|350/1|#End|",
        "HK-21.05.19|50.08757019042969,14.42180347442627|false|false|4:3|1525061062000|SONY|DSC-RX10M3|DSC-RX10M3 v1.00|160|7.1|0.0015625|17.55|48|16|1|5|0|0|0|Dewi Sari Pratama|Lensaku|2|350/1|350/1|#End|",
        "HK-02.08.16|-7.612035274505615,110.20814514160156|false|false|4:3|1443400699000|FUJIFILM |X-S1|RAW FILE CONVERTER EX 2.0 powered by SILKYPIX 4.2.11.1|100|6.4|0.004|158.6|-1|16|3|5|-1|0|0|||2|300/1|300/1|#End|",
        "HK-30.04.19|47.80182647705078,13.04222297668457|false|false|4:3|1555995951000|SONY|DSC-RX10M3|DSC-RX10M3 v1.00|100|13.0|0.05|36.72|100|16|1|5|0|0|0|Dewi Sari|Lensaku|2|350/1|350/1|#End|",
        "JG-19.04.20|-8.154354095458984,110.62026977539062|false|false|4:3|1414313088000|FUJIFILM|X-S1|RAW FILE CONVERTER EX 2.0 powered by SILKYPIX 4.2.11.1|100|6.4|0.0025|8.5|-1|16|3|5|0|0|0|||2|300/1|300/1|#End|",
        "HK-27.08.19|-6.482252597808838,106.6554946899414|false|false|4:3|1564182090000|SONY|DSC-RX10M3|Adobe Photoshop Camera Raw 10.5 (Windows)|1600|2.4|0.01|8.8|24|16|1|5|0|0|0|Dewi Sari|Lensaku|2|300/1|300/1|#End|",
        "HK-31.07.18|-7.630837917327881,111.12538146972656|false|false|4:3|1525650994000|SONY|DSC-RX10M3|Adobe Photoshop Camera Raw 12.0 (Windows)|100|5.0|2.0|8.8|24|16|1|5|0|0|0|Dewi Sari|Lensaku|2|300/1|300/1|#End|",
        "HK-14.05.19|47.516204833984375,19.076433181762695|false|false|4:3|1556430834000|SONY|DSC-RX10M3|DSC-RX10M3 v1.00|400|2.8|0.0333|11.03|30|16|1|5|0|0|0|Dewi Sari|Lensaku|2|350/1|350/1|#End|",
        "HK-12.06.18|-28.026874542236328,153.4298095703125|false|false|4:3|1518118362000|SONY|DSC-RX10M3|DSC-RX10M3 v1.00|100|5.0|0.04|220.0|600|16|4|5|0|0|0|Dewi Sari|Lensaku|2|350/1|350/1|#End|",
        "JB-20.10.19|48.62781524658203,-1.5072908401489258|false|false|4:3|1523950509000|SONY|DSC-RX10M3|DSC-RX10M3 v1.00|100|5.6|0.002|24.79|68|16|1|5|0|0|0|Dewi Sari|Lensaku|2|350/1|350/1|#End|"
    };

    public InfoFoto(Context pCon, int pBulan)
    {
        // The early return leaves keyfoto empty, m_nBulan at -1 and the shared static context
        // unchanged.
        if ((pCon == null) || (pBulan <= 0) || (pBulan > 12)) return;
        m_nBulan = pBulan;
        m_Context = pCon;
        // %02d pads the month to two digits, so month 3 gives getAnnualPrefix() followed by "03".
        keyfoto = String.format("%s%02d", ((MyApplication)m_Context.getApplicationContext()).getAnnualPrefix(), pBulan);
    }

    public String getKey()
    {
        return keyfoto;
    }

    public boolean save()
    {
        // An empty key means the constructor rejected its input, so there is nothing valid to
        // write under.
        if (keyfoto.isEmpty()) return false;
        // The static context may also come from another instance, because any valid construction
        // sets it.
        if (m_Context == null) return false;
        SharedPreferences prefdata = PreferenceManager.getDefaultSharedPreferences(m_Context);
        if (prefdata == null) return false;
        String sv = "";
        // The write order is the contract with load(): indexes 0 to 24 there must match these
        // lines, so reordering or inserting a field shifts every later value. Booleans become
        // "true" or "false", and doubles use Java's default text form, e.g. 0.0667. No field value
        // may contain "|", because that would split it into extra parts.
        sv += this.kode    + "|";
        sv += this.geo     + "|";
        sv += this.no_kode + "|";
        sv += this.no_geo  + "|";
        sv += this.ratio   + "|";
        sv += this.datestamp   + "|";
        sv += this.maker     + "|";
        sv += this.model     + "|";
        sv += this.software  + "|";
        sv += this.iso       + "|";
        sv += this.f         + "|";
        sv += this.ss        + "|";
        sv += this.fl        + "|";
        sv += this.fl35      + "|";
        sv += this.flash     + "|";
        sv += this.expos     + "|";
        sv += this.meter     + "|";
        sv += this.wb        + "|";
        sv += this.source    + "|";
        sv += this.scene     + "|";
        sv += this.artis     + "|";
        sv += this.copyright + "|";
        sv += this.res_unit  + "|";
        sv += this.res_x     + "|";
        sv += this.res_y     + "|";
        sv += "#End|"; // Sign of completeness
        // Apply sv to prefdata
        String key = prefix + keyfoto;
        // apply() writes in the background, so true is returned before the value reaches disk.
        prefdata.edit().putString(key, sv).apply();
        Log.d("INFOFOTO", "Saving with key="+key+"\n"+sv);
        return true;
    }

    public boolean delete()
    {
        if (m_Context == null) return false;
        SharedPreferences prefdata = PreferenceManager.getDefaultSharedPreferences(m_Context);
        if (prefdata == null) return false;
        // This is the same key that save() and load() use. If the constructor rejected its input,
        // keyfoto is empty and the key is just "I".
        String key = prefix + keyfoto;
        prefdata.edit().remove(key).apply();
        return true;
    }

    public int load()
    {
        // Find preference
        if (m_Context == null) { Log.d("INFOFOTO", "Loading fail bcoz no context"); return -1; }
        SharedPreferences prefdata = PreferenceManager.getDefaultSharedPreferences(m_Context);
        if (prefdata == null) { Log.d("INFOFOTO", "Loading fail bcoz no prefs"); return -1; }
        String key = prefix + keyfoto;
        // A null default lets a missing entry and an empty stored string take the same fallback
        // path.
        String data = prefdata.getString(key, null);
        if ((data == null) || data.isEmpty())
        {
            // Without this check, an instance whose month was rejected (m_nBulan -1) would index
            // defaultInfo at -2.
            if ((m_nBulan < 1)||(m_nBulan > 12)) return -1;
            data = defaultInfo[m_nBulan - 1];
            Log.d("INFOFOTO", "Loading default " + data);
        }
        // Parse data
        Log.d("INFOFOTO", "\"" + data + "\"");
        // split() takes a regex, so the pipe is escaped. Trailing empty strings are dropped, so
        // the final "|" after "#End" adds no element, and a full record yields 26 parts with
        // "#End" at index 25.
        String parts[] = data.split("\\|");
        int nlen = parts.length;
        // Extract data
        this.kode    = parts[0];
        // Each later field is set only if its part exists, so a short record leaves the remaining
        // fields with their earlier values. Non-numeric text in a numeric position throws
        // NumberFormatException out of load().
        if (nlen > 1) geo     = parts[1];
        if (nlen > 2) no_kode = parts[2].equals("true");
        if (nlen > 3) no_geo  = parts[3].equals("true");
        if (nlen > 4) ratio   = parts[4];
        if (nlen > 5) datestamp   = Long.parseLong(parts[5]);
        if (nlen > 6) maker     = parts[6];
        if (nlen > 7) model     = parts[7];
        if (nlen > 8) software  = parts[8];
        if (nlen > 9) iso       = parts[9];
        if (nlen > 10) f        = Double.parseDouble(parts[10]);
        if (nlen > 11) ss       = Double.parseDouble(parts[11]);
        if (nlen > 12) fl       = Double.parseDouble(parts[12]);
        if (nlen > 13) fl35     = Integer.parseInt(parts[13]);
        if (nlen > 14) flash    = Integer.parseInt(parts[14]);
        if (nlen > 15) expos    = Integer.parseInt(parts[15]);
        if (nlen > 16) meter    = Integer.parseInt(parts[16]);
        if (nlen > 17) wb       = Integer.parseInt(parts[17]);
        if (nlen > 18) source   = Integer.parseInt(parts[18]);
        if (nlen > 19) scene    = parts[19];
        if (nlen > 20) artis    = parts[20];
        if (nlen > 21) copyright = parts[21];
        // For example, with 24 parts res_unit and res_x are set but res_y keeps its old value.
        if (nlen > 22)
        {
            res_unit = parts[22];
            if (nlen > 23) res_x = parts[23];
            if (nlen > 24) res_y = parts[24];
        }
        // A full record returns 26 and a failure returns -1. load() does not check for "#End", so
        // callers can compare the count to detect a truncated record.
        return nlen;
    }

    /**
     * Codes 1 to 9 have labels. Any other value, including 0 and the unset default -1, gives
     * "Proprietary Program". For example, the default records store 3 in expos, which gives
     * "Aperture Exposure".
     */
    public String exposureType(int pExposureProgram)
    {
        String result = "";
        switch (pExposureProgram)
        {
            case 1: result = "Manual"; break;
            case 2: result = "Auto"; break;
            case 3: result = "Aperture Exposure"; break;
            case 4: result = "Shutter Priority"; break;
            case 5: result = "Creative Program"; break;
            case 6: result = "Action Program"; break;
            case 7: result = "Portrait"; break;
            case 8: result = "Landscape"; break;
            case 9: result = "Bulb"; break;
            default: result = "Proprietary Program"; break;
        }
        return result;
    }

    /**
     * An unmatched code, including the unset -1, returns an empty string. In this table, adding 64
     * to a code adds "Red-eye reduction" to its label: 25 is "Auto, Fired" and 89 is "Auto, Fired,
     * Red-eye reduction". The default records store 16, which gives "Off, Did not fire".
     */
    public String flashType(int pFlashStatus)
    {
        String result = "";
        switch (pFlashStatus)
        {
            case 0: result="No Flash"; break;
            case 1: result="Fired"; break;
            case 5: result="Fired, Return not detected"; break;
            case 7: result="Fired, Return detected"; break;
            case 8: result="On, Did not fire"; break;
            case 9: result="On, Fired"; break;
            case 13: result="On, Return not detected"; break;
            case 15: result="On, Return detected"; break;
            case 16: result="Off, Did not fire"; break;
            case 20: result="Off, Did not fire, Return not detected"; break;
            case 24: result="Auto, Did not fire"; break;
            case 25: result="Auto, Fired"; break;
            case 29: result="Auto, Fired, Return not detected"; break;
            case 31: result="Auto, Fired, Return detected"; break;
            case 32: result="No flash function"; break;
            case 48: result="Off, No flash function"; break;
            case 65: result="Fired, Red-eye reduction"; break;
            case 69: result="Fired, Red-eye reduction, Return not detected"; break;
            case 71: result="Fired, Red-eye reduction, Return detected"; break;
            case 73: result="On, Red-eye reduction"; break;
            case 77: result="On, Red-eye reduction, Return not detected"; break;
            case 79: result="On, Red-eye reduction, Return detected"; break;
            case 80: result="Off, Red-eye reduction"; break;
            case 88: result="Auto, Did not fire, Red-eye reduction"; break;
            case 89: result="Auto, Fired, Red-eye reduction"; break;
            case 93: result="Auto, Fired, Red-eye reduction, Return not detected"; break;
            case 95: result="Auto, Fired, Red-eye reduction, Return detected"; break;
        }
        return result;
    }

    /**
     * Gaps such as 5 to 8, values from 25 to 254, and the unset -1 all return an empty string.
     */
    public String lightSource(int pLightSource)
    {
        String result = "";
        switch (pLightSource)
        {
            case 0: result="Unknown"; break;
            case 1: result="Daylight"; break;
            case 2: result="Fluorescent"; break;
            case 3: result="Tungsten"; break;
            case 4: result="Flash"; break;
            case 9: result="Fine"; break;
            case 10: result="Cloudy"; break;
            case 11: result="Shade"; break;
            case 12: result="Daylight Fluorescent"; break;
            case 13: result="Day White Fluorescent"; break;
            case 14: result="Cool White Fluorescent"; break;
            case 15: result="White Fluorescent"; break;
            case 16: result="Warm White Fluorescent"; break;
            case 17: result="Standard Light A"; break;
            case 18: result="Standard Light B"; break;
            case 19: result="Standard Light C"; break;
            case 20: result="D55"; break;
            case 21: result="D65"; break;
            case 22: result="D75"; break;
            case 23: result="D50"; break;
            case 24: result="ISO Studio Tungsten"; break;
            case 255: result="Other"; break;
        }
        return result;
    }

    /**
     * Unlike the other label methods, this one starts from "Unknown", so 0, -1 and any unlisted
     * value give "Unknown" instead of an empty string. The default records store 5, which gives
     * "Pattern".
     */
    public String meteringMode(int pMeteringMode)
    {
        String result = "Unknown";
        switch (pMeteringMode)
        {
            case 1: result="Average"; break;
            case 2: result="Center Weighted"; break;
            case 3: result="Spot"; break;
            case 4: result="Multi Segment"; break;
            case 5: result="Pattern"; break;
            case 6: result="Partial"; break;
            case 255: result="Other"; break;
        }
        return result;
    }

    /**
     * Only 1 to 3 are mapped, and everything else gives "". res_unit is held as text (the defaults
     * store "2"), so it must be converted to an int before this call; 2 then gives "in".
     */
    public String resUnit(int pResUnit)
    {
        String result = "";
        switch (pResUnit)
        {
            case 1: result="None"; break;
            case 2: result="in"; break;
            case 3: result="cm"; break;
        }
        return result;
    }

    /**
     * Codes 0 to 4 are mapped and anything else returns "". For example, the default records store
     * scene as "0", which once converted gives "Standard".
     */
    public String sceneCaptureType(int pSceneCapType)
    {
        String result = "";
        switch (pSceneCapType)
        {
            case 0: result="Standard"; break;
            case 1: result="Landscape"; break;
            case 2: result="Portrait"; break;
            case 3: result="Night Sight"; break;
            case 4: result="Miscellaneous"; break;
        }
        return result;
    }
}
