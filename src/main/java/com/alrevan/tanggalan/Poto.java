/*
 * Holds one list item: a number, an index string, a favourite flag, an image filename built from
 * the number, and one display text. The constructor sets that text to '#' plus the number, and
 * setEdisi, setTema and setJarak each overwrite it, so the last call wins.
 */
package com.alrevan.tanggalan;

import java.util.Locale;

/**
 * Template class for list items.
 */
public class Poto {
    private String mText= null;
    private String mIndex ="";
    private boolean isLoved=false;
    private String imageFilename = "";
    private final int nomer;
    public Poto(int nomer, String index) {

        this.nomer = nomer;
        // Zero-pads to at least two digits: 7 gives t107.jpg, 123 gives t1123.jpg.
        String nomerstr = String.format("t1%02d", nomer);
        this.imageFilename=nomerstr+".jpg" ;
        this.mIndex = index;
        this.mText="#"+nomer;

    }
    public String getIndex() {
        return mIndex;
    }
    public int getNo() {
        return nomer;
    }
    public void toggleFavorite() { isLoved=!isLoved; }
    public void faveThis() { isLoved=true; }
    public boolean getFaved(){ return isLoved; }
    /**
     * tanggal must have at least 8 characters, read as year at 2–3, month at 4–5 and day at 6–7.
     * For example, "20190305" with code "jp" gives "JP-05.03.19".
     */
    public void setEdisi(String tanggal, String kode){
        String sKode = kode.toUpperCase();
        String th = tanggal.substring(2,4);
        String bl = tanggal.substring(4,6);
        String dy = tanggal.substring(6,8);
        mText = sKode +"-" + dy + "."+ bl + "." + th;
    }
    public void setTema(String teks){
        String tema = teks.toUpperCase();
        // A text over 18 characters becomes its first 16 plus '...', 19 in all.
        if (tema.length()> 18)
        {
            tema=tema.substring(0,16)+"...";
        }
        mText=tema;
    }

    public String getImageFilename() {
        return imageFilename;
    }
    public String getText() {
        return mText;
    }
    public void setJarak (double j){
        String jarak;
        // From 1 km up the value rounds half up to whole km; below that it truncates to metres.
        // The German locale groups thousands with a dot, so 1234.6 gives '1.235 km' and 0.4567
        // gives '456 meter'.
        if (j>=1.0) {
            jarak = String.format(Locale.GERMANY, "%,d km", (int) (j + 0.5d));
        } else {
            jarak = String.format(Locale.GERMANY, "%,d meter", (int) (j * 1000));
        }
        mText = jarak;
    }


}
