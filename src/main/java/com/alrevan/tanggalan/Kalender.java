/*
 * Keeps one set of date fields for the current day and converts between Gregorian and Hijri dates
 * with Joda-Time in a fixed UTC+7 zone. Weekday and pasaran indices come from the Julian Day
 * Number. The moon methods turn a local Calendar into UT and pass it to SunMoonCalculator.
 * lunarCalc also fills the moon strings, sunrise and sunset and, through diantaraSalat, the prayer
 * times. diantaraSalat shifts the PrayTime results by minutes read from shared preferences, then
 * finds the next and previous prayer and the midpoint between them. Results are left in
 * package-visible fields for callers to read after the calls.
 */
package com.alrevan.tanggalan;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;

public class Kalender {

	// -789 means no global shift is set
	private static int m_nShiftAll = -789;
	/**
	 * Per-prayer shifts in minutes. They are static, so every instance shares the values last
	 * loaded by readCuning, and they are reloaded on each cuningWaktu call.
	 */
	static int m_nShiftAshar;
	static int m_nShiftIsya;
	static int m_nShiftLohor;
	static int m_nShiftMaghrib;
	static int m_nShiftSubuh;

	private static final String timezone = "Etc/GMT-7"; // UTC+7: the Etc zones count the other way

	/**
	 * Set once, in the constructor, to the Calendar returned by Today. Later Today calls refresh
	 * the int fields but not this one, so isHariJumat() and lunarCalc(lat, lng) keep the
	 * construction day.
	 */
	Calendar mCalendar = null;
	
	TimeZone tz;
	long lTimeNow;

	/**
	 * hari is julianDay mod 7 (0..6) and pasaran is julianDay mod 5 (0..4); only Today sets them.
	 */
	int hari ;
	int pasaran ;
	int tanggal ;
	int bulan ;
	int tahun ;
	int jam ;
	int menit ;
	int detik ;

	/**
	 * Hijri day, month and year; each conversion method writes these together with the Gregorian
	 * fields.
	 */
	int hDate ;
	int hMonth ;
	int hYear ;

	private int julianDay ;
	
	private final Context mContext;

	/**
	 * Indices into namaSolat and waktuSolat for the next, previous and nearer prayer; -1 until
	 * diantaraSalat has run.
	 */
	int iNextSolat = -1;
	int iPrevSolat = -1;
	int iMostSolat = -1;
	String sNextSolat = "";
	String sPrevSolat = "";
	String tNextSolat = "00:00";
	String tPrevSolat = "00:00";
	String tMidSolat = "00:00";
	/**
	 * Epoch milliseconds of the previous prayer, the next prayer and their midpoint. lDuration is
	 * in milliseconds: the time since the previous prayer or the time until the next, whichever is
	 * nearer.
	 */
	long lNextSolat = 0;
	long lPrevSolat = 0;
	long lMidSolat = 0;
	long lDuration = 0;
	/**
	 * Slot i of waktuSolat holds the time for namaSolat[i]. diantaraSalat fills slots 0 to 6 and
	 * lunarCalc then overwrites 1 and 4.
	 */
	String waktuSolat[] = new String[]{"00:00", "00:00", "00:00", "00:00", "00:00", "00:00", "00:00", "00:00"};
	String namaSolat[] = new String[]{"Subuh", "Terbit", "Lohor", "Ashar", "Terbenam", "Maghrib", "Isya", "Jumatan"};
	String waktuDuha = "00:00";
	/**
	 * Moon results left by lunarCalc; moonIllum updates only moonAge.
	 */
	float moonAge = 0;
	float illuMination = 0;
	String smAge = "";
	String smAzimuth="";
	String smAltitude="";

    public Kalender(Context context) {
		mContext = context;
		mCalendar = Today();
    }

	/**
	 * Reads the device clock in the default zone and refreshes the Gregorian and time-of-day
	 * fields, then derives hari and pasaran from the Julian Day Number. The Hijri fields are left
	 * as they were.
	 */
	public Calendar Today (){
		Calendar c = Calendar.getInstance();
		lTimeNow = c.getTimeInMillis();
		tanggal = c.get(Calendar.DAY_OF_MONTH);
		bulan = c.get(Calendar.MONTH) + 1;
		tahun = c.get(Calendar.YEAR);
		jam = c.get(Calendar.HOUR_OF_DAY);
		menit = c.get(Calendar.MINUTE);
		detik = c.get(Calendar.SECOND);

		julianDay = julianDay ( tahun, bulan, tanggal);
		pasaran = julianDay % 5;
		hari = julianDay % 7;
		tz = c.getTimeZone();
		return c;
	}

	/**
	 * Uses whatever Gregorian fields were set last, by Today or by a conversion.
	 */
	public void masehiToHijriah () {
		masehiToHijriah (tahun, bulan, tanggal);
	}
	public void masehiToHijriah (int pYear , int pMonth, int pDay ) {

		tahun = pYear;
		bulan = pMonth;
		tanggal = pDay;

		// The instant is midnight in the fixed UTC+7 zone, not the device zone, so the Hijri date
		// follows that zone's day whatever the phone is set to.
		DateTimeZone tzon = DateTimeZone.forID(timezone);
		Chronology islamicChronology = IslamicChronology.getInstance(tzon);
		Chronology isoChronology = ISOChronology.getInstance(tzon);
		DateTime dt = new DateTime(pYear, pMonth, pDay, 0, 0,  isoChronology);
		DateTime hc = new DateTime(dt, islamicChronology);
		hDate = hc.getDayOfMonth();
		hMonth = hc.getMonthOfYear();
		hYear = hc.getYear();
		// one-day correction for Ramadhan 1439
		if ((hYear == 1439) && (hMonth == 9)) {
			hc = hc.minusDays(1);
			hDate = hc.getDayOfMonth();
			hMonth = hc.getMonthOfYear();
		}
	}

	public void hijriahToMasehi (int pHYear, int pHMonth, int pHDay ) {
		hijriahToMasehi(pHYear, pHMonth, pHDay, 0,0);
	}

	public void hijriahToMasehi (int pHYear, int pHMonth, int pHDay, int pHHour, int pHMinute ) {

		// A month outside 1..12 returns without touching any field. The day is not checked here;
		// Joda-Time throws an IllegalFieldValueException for a day the month does not have.
		if ((pHMonth > 12) || (pHMonth <= 0)) return;

		hYear = pHYear;
		hMonth = pHMonth;
		hDate = pHDay;

		DateTimeZone tzon = DateTimeZone.forID(timezone);

		Chronology isoChronology = ISOChronology.getInstance(tzon);
		Chronology islamicChronology = IslamicChronology.getInstance(tzon);

		// the Hijri date as an instant on the Islamic chronology
		DateTime isodt = new DateTime(pHYear, pHMonth, pHDay, 0, 0, islamicChronology);

		// the same instant on the ISO chronology
		DateTime dt = new DateTime(isodt, isoChronology);
		// one-day correction for Ramadhan 1439
		if ((pHYear == 1439) && (pHMonth == 9)) {
			// Adds back the day that masehiToHijriah takes off for the same month, so both
			// directions agree.
			dt = dt.plusDays(1);
		}

		tanggal = dt.getDayOfMonth();
		bulan = dt.getMonthOfYear();
		tahun = dt.getYear();
	}

	/**
	 * Keys 0 to 8 map to second, minute, hour, Gregorian day, month and year, then Hijri day,
	 * month and year; any other key gives -1. Months here are 1-based, unlike Calendar.MONTH.
	 */
	public int get (int key) {
		int lret;
		switch (key) {
			case 0:
				lret = detik;
				break;
			case 1:
				lret = menit;
				break;
			case 2:
				lret = jam;
				break;
			case 3:
				lret = tanggal;
				break;
			case 4:
				lret = bulan;
				break;
			case 5:
				lret = tahun;
				break;
			case 6:
				lret = hDate;
				break;
			case 7:
				lret = hMonth;
				break;
			case 8:
				lret = hYear;
				break;

			default:
				lret = -1;
		}
		return lret;
	}

	/**
	 * Asks the Calendar captured at construction, not the clock now.
	 */
	public boolean isHariJumat() {
		int hari = mCalendar.get(Calendar.DAY_OF_WEEK);
		return hari == Calendar.FRIDAY;
	}

	public boolean isHariJumat(Calendar cal) {
		int hari = cal.get(Calendar.DAY_OF_WEEK);
		return hari == Calendar.FRIDAY;
	}

	/**
	 * Copies the date of mCalendar and sets 20:30 local time. cal.set(year, month, day) keeps the
	 * seconds and milliseconds that getInstance gave.
	 */
	public void lunarCalc(double lat, double lng) {
		Calendar cal = Calendar.getInstance();
		cal.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, 20 );
		cal.set(Calendar.MINUTE, 30);
		lunarCalc(cal, lat, lng);
	}

	public String getMoonPhase(Calendar pCal, double lat, double lng, int mPhase)
	{
		String sDate = "";
		// An exact zero sum of latitude and longitude returns the empty string. This covers 0,0
		// but also any pair such as 5 and -5.
		if ((lat+lng) == 0) return sDate;

		int tgl, bln, thn, jam, mnt, dtk;
		tgl = pCal.get(Calendar.DAY_OF_MONTH);
		bln = pCal.get(Calendar.MONTH) + 1;
		thn = pCal.get(Calendar.YEAR);
		jam = pCal.get(Calendar.HOUR_OF_DAY);
		mnt = pCal.get(Calendar.MINUTE);
		dtk = pCal.get(Calendar.SECOND);

		// getRawOffset leaves out daylight saving, so only the standard offset is subtracted.
		final int kOffset = pCal.getTimeZone().getRawOffset();
		// x is the offset cut to whole hours, and xOffset is the leftover minutes. Both are taken
		// off, so SunMoonCalculator gets UT: 09:02 at +7 passes 02:02 and 20:10 at +5:30 passes
		// 14:40. An hour or minute that leaves its range rolls over there.
		final int x = kOffset / 3600000 * 3600000;
		int xOffset = (kOffset - x)/Constants.SEMENIT;
		jam = jam - x / 3600000;
		mnt = mnt - xOffset;
		if (mnt < 0) {
			jam--;
			mnt += 60;
		}

		// SunMoonCalculator takes its coordinates in radians.
		double mLongitude = lng * (Math.PI / 180);
		double mLatitude = lat * (Math.PI / 180);
		try
		{
			SunMoonCalculator smc = new SunMoonCalculator(thn, bln, tgl, jam, mnt, dtk, mLongitude, mLatitude);
			smc.calcSunAndMoon();
			
			double dmPhase = smc.getMoonPhase(mPhase);
			// A result of -1 is skipped and the empty string is returned. getDate gives year,
			// month, day, hour, minute and second in that order.
			if (dmPhase != -1) {
				int[] tgPhase = SunMoonCalculator.getDate(dmPhase);
				sDate = String.format("%4d-%02d-%02d %02d:%02d:%02d",
					tgPhase[0], tgPhase[1], tgPhase[2], tgPhase[3], tgPhase[4], tgPhase[5]);
			}
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return sDate;
	}

	/**
	 * Returns the calculator's illumination, or 0 for a zero coordinate sum or a failure. It also
	 * stores moonAge, but not illuMination.
	 */
	public double moonIllum(Calendar pCal, double lat, double lng)
	{
		double retIllum = 0;

		if ((lat + lng) == 0) return retIllum;

		int tgl, bln, thn, jam, mnt, dtk;
		tgl = pCal.get(Calendar.DAY_OF_MONTH);
		bln = pCal.get(Calendar.MONTH) + 1;
		thn = pCal.get(Calendar.YEAR);
		jam = pCal.get(Calendar.HOUR_OF_DAY);
		mnt = pCal.get(Calendar.MINUTE);
		dtk = pCal.get(Calendar.SECOND);

		final int kOffset = pCal.getTimeZone().getRawOffset();
		final int x = kOffset / 3600000 * 3600000;
		int xOffset = (kOffset - x) / Constants.SEMENIT;
		jam = jam - x / 3600000;
		mnt = mnt - xOffset;
		if (mnt < 0) {
			jam--;
			mnt += 60;
		}

		double mLongitude = lng * (Math.PI / 180);
		double mLatitude = lat * (Math.PI / 180);
		try {
			SunMoonCalculator smc = new SunMoonCalculator(thn, bln, tgl, jam, mnt, dtk, mLongitude, mLatitude);
			smc.calcSunAndMoon();
			
			moonAge = (float)smc.moonAge;
			retIllum = (float)smc.moonIllumination;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return retIllum;
	}

	public void lunarCalc(Calendar pCal, double lat, double lng)
	{
		// The moon fields are cleared first, so an early return or a failure leaves zeros and an
		// empty age. smAzimuth and smAltitude keep their last values.
		moonAge = 0;
		illuMination = 0;
		smAge = "";
		if ((lat + lng) == 0) return;

		/* Azimuth(0-360 deg, NorTH=0, EAST=90 SOUTH=180 WEST=270)
           Altitude(-90-90 deg, up=+)
        */
		int tgl, bln, thn, jam, mnt, dtk;
		tgl = pCal.get(Calendar.DAY_OF_MONTH);
		bln = pCal.get(Calendar.MONTH) + 1;
		thn = pCal.get(Calendar.YEAR);
		jam = pCal.get(Calendar.HOUR_OF_DAY);
		mnt = pCal.get(Calendar.MINUTE);
		dtk = pCal.get(Calendar.SECOND);

		final int kOffset = pCal.getTimeZone().getRawOffset();
		final int x = kOffset / 3600000 * 3600000;
		int xOffset = (kOffset - x) / Constants.SEMENIT;
		jam = jam - x / 3600000;
		mnt = mnt - xOffset;
		if (mnt < 0) {
			jam--;
			mnt += 60;
		}

		double mLongitude = lng * (Math.PI / 180);
		double mLatitude = lat * (Math.PI / 180);

		try {
			SunMoonCalculator smc = new SunMoonCalculator(thn, bln, tgl, jam, mnt, dtk, mLongitude, mLatitude);
			smc.calcSunAndMoon();
			
			moonAge = (float) smc.moonAge;
			illuMination = (float) smc.moonIllumination;


			// Locale.FRANCE gives a decimal comma, so an age of 12.34 days becomes " 12,3".
			smAge = String.format(Locale.FRANCE, " %.01f", moonAge);
			float fAzimuth = (float) (smc.moonAz * (180 / Math.PI));
			float fAltitude = (float) (smc.moonEl * (180 / Math.PI));
			// Degrees are split into whole degrees, then minutes from the fraction times 60, then
			// seconds from the minutes' fraction times 60: 23.5 gives 23, 30 and 0. Java's % keeps
			// the sign of the left operand, so -10.25 gives -10 and -15, and every part carries
			// the minus.
			float dif = fAltitude % 1;
			float difMin = dif * 60;
			float difSec = (difMin % 1) * 60;
			smAltitude = String.format(" % 4d°% 03d'% 3.0f\"", (int) fAltitude, (int) difMin, difSec);
			dif = fAzimuth % 1;
			difMin = dif * 60;
			difSec = (difMin % 1) * 60;
			smAzimuth = String.format(" % 4d°% 03d'% 3.0f\"", (int)fAzimuth, (int)difMin, difSec);

			// These calendars are set in GMT because the calculator worked from the UT time built
			// above. The H:mm formatter in the default zone then shows local time.
			Calendar tSrise = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

			int[] arDate = SunMoonCalculator.getDate(smc.sunRise);
			int tglSR = arDate[2];
			int blnSR = arDate[1];
			int thnSR = arDate[0];
			int jamSR = arDate[3];
			int mntSR = arDate[4];
			int dtkSR = arDate[5];
			arDate = SunMoonCalculator.getDate(smc.sunSet);
			int tglSS = arDate[2];
			int blnSS = arDate[1];
			int thnSS = arDate[0];
			int jamSS = arDate[3];
			int mntSS = arDate[4];
			int dtkSS = arDate[5];

			Calendar cDawn = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			Calendar cDusk = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cDawn.set(thnSR, blnSR - 1, tglSR, jamSR, mntSR, dtkSR);
			cDusk.set(thnSS, blnSS - 1, tglSS, jamSS, mntSS, dtkSS);
			
			SimpleDateFormat sSolat = new SimpleDateFormat ("H:mm");
			sSolat.setTimeZone(TimeZone.getDefault());
			
			tSrise.set(thnSR, blnSR - 1, tglSR, jamSR, mntSR, dtkSR);
			
			// This fills waktuSolat[0..6] from PrayTime. Slots 1 and 4 are then overwritten with
			// the calculator's sunrise and sunset, so this call must stay before those two lines.
			// The offset goes in hours, so +5:30 passes 5.5.
			diantaraSalat(mContext, tSrise, lat, lng, kOffset / 3600000.0);
			
			waktuSolat [1] = sSolat.format(cDawn.getTime());
			waktuSolat [4] = sSolat.format(cDusk.getTime());

			// A time without a colon or with non-numeric parts throws here and lands in the catch
			// below, which leaves waktuDuha unchanged.
			String[] sterbit = waktuSolat[1].split(":");
			int terbh = Integer.parseInt(sterbit[0].trim());
			int terbm = Integer.parseInt(sterbit[1].trim());

			// waktu duha: 29 menit setelah terbit
			Calendar cnow = Calendar.getInstance();
			cnow.set(Calendar.HOUR_OF_DAY, terbh);
			cnow.set(Calendar.MINUTE, terbm);
			cnow.set(Calendar.SECOND, 1);
			cnow.set(Calendar.MILLISECOND, 0);
			cnow.add(Calendar.MINUTE, Constants.MENIT_DUHA_TERBIT);
			int duhah = cnow.get(Calendar.HOUR_OF_DAY);
			int duham = cnow.get(Calendar.MINUTE);
			waktuDuha =
					String.format("%02d:%02d", duhah, duham);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Computes the day's times with PrayTime, applies the minute shifts and copies them into
	 * waktuSolat. It then finds the next and previous prayer relative to now and fills the Solat
	 * fields. Only today's wall-clock hour and minute are compared, and offsetJam is the zone
	 * offset in hours.
	 */
	private void diantaraSalat(Context ctx, Calendar cal, double lat, double lng, double offsetJam) {

		if ((lat + lng) == 0) return;

        // Calculation Methods
        PrayTime prayers = new PrayTime();

        prayers.setTimeFormat(prayers.Time24);
        prayers.setCalcMethod(prayers.Custom);
		prayers.setAsrJuristic(prayers.Shafii);
        prayers.setAdjustHighLats(prayers.AngleBased);
        prayers.tune(prayers.offsets);

		// The list is read at indices 0 to 6 in waktuSolat order, each as H:mm text.
		ArrayList retArr = prayers.getPrayerTimes(cal, lat, lng, offsetJam);
		retArr = cuningWaktu(ctx, retArr);

		Calendar mNow = Calendar.getInstance();
		// mNowMsec keeps the real seconds while mNow is pinned to second 1, so a prayer in the
		// current minute counts as past once its first second is gone. At 12:05:30, a Lohor of
		// 12:05 is skipped and Ashar becomes next.
		long mNowMsec = mNow.getTimeInMillis();
		int hNow, mNowHour, mNowMinute;

		// tanpa waktu tersisa hari ini, berikutnya adalah Subuh
		hNow = 0;

		mNowHour = mNow.get(Calendar.HOUR_OF_DAY);
		mNowMinute = mNow.get(Calendar.MINUTE);
		mNow.set(Calendar.SECOND, 1);
		mNow.set(Calendar.MILLISECOND, 0);

		for (int i = 0; i < 7; i++) {
			waktuSolat[i] =retArr.get(i).toString();
		}

		// Picks the first time today that has not yet passed. If none is left, hNow stays 0,
		// meaning Subuh of the next day.
		for (int i = 0; i < 7; i++) {
			if (i == 4) continue;  // waktu terbenam tidak diperhatikan
			String prayerTime = retArr.get(i).toString();
			String[] waktu = prayerTime.split(":");
			int terbh = Integer.parseInt (waktu[0].trim());
			int terbm = Integer.parseInt ( waktu[1].trim());
			mNow.set (Calendar.HOUR_OF_DAY, terbh);
			mNow.set (Calendar.MINUTE, terbm);
			if (mNow.getTimeInMillis() >= mNowMsec) {
				hNow = i;
				break;
			}
		}
		if (hNow <0) {
			return;
		}


			String prayerTimeNext = retArr.get(hNow).toString();
			int hPrev = -1;
			String sNext = "", sPrev;

			String[] waktuNext = prayerTimeNext.split(":");
			int terbh = Integer.parseInt(waktuNext[0].trim());
			int terbm = Integer.parseInt(waktuNext[1].trim());

			// hNow can only be 0, 1, 2, 3, 5 or 6, and each maps to the slot before it with
			// Terbenam skipped. So Maghrib's previous prayer is Ashar and Subuh's is Isya of the
			// night before.
			switch (hNow) {
				case 0:
					hPrev = 6;
					break;
				case 2:
					hPrev = 1;
					break;
				case 3:
					hPrev = 2;
					break;
				case 5:
					hPrev = 3;
					break;
				case 6:
					hPrev = 5;
					break;
				case 1:
					hPrev = 0;
					break;
			}

			sNext = namaSolat[hNow];
			sPrev = namaSolat[hPrev];
			String prayerTimePrev = retArr.get(hPrev).toString();
			String[] waktuPrev = prayerTimePrev.split(":");
			int terbhPrev = Integer.parseInt(waktuPrev[0].trim());
			int terbmPrev = Integer.parseInt(waktuPrev[1].trim());

			Calendar calPrev = Calendar.getInstance();
			calPrev.set(Calendar.HOUR_OF_DAY, terbhPrev);
			calPrev.set(Calendar.MINUTE, terbmPrev);
			calPrev.set(Calendar.SECOND, 1);
			calPrev.set(Calendar.MILLISECOND, 0);

			long mNextSolat;
			long mPrevSolat = calPrev.getTimeInMillis();

			// Before dawn the current hour is below Isya's. At 03:00 with Isya at 19:05, the
			// previous time moves to yesterday evening, and the calendar is moved back after
			// reading it.
			if ((hNow == 0) && (mNowHour < terbhPrev)) {
				// waktu Isya sebelumnya jatuh pada hari kemarin
				calPrev.add(Calendar.DAY_OF_YEAR, -1);
				mPrevSolat = calPrev.getTimeInMillis();
				calPrev.add(Calendar.DAY_OF_YEAR, 1);
			}

			// mNowSec is cut to the minute with second 1, like the prayer instants, so the
			// comparisons below work by minute.
			calPrev.set(Calendar.HOUR_OF_DAY, mNowHour);
			calPrev.set(Calendar.MINUTE, mNowMinute);
			long mNowSec = calPrev.getTimeInMillis();

			calPrev.set(Calendar.HOUR_OF_DAY, terbh);
			calPrev.set(Calendar.MINUTE, terbm);
			mNextSolat = calPrev.getTimeInMillis();

			// After Isya, for example 23:10 with Isya at 19:05, Subuh is tomorrow, so the next
			// time moves a day ahead.
			if ((hNow == 0) && (mNowHour >= terbhPrev)) {
				// menunggu waktu subuh besok
				calPrev.add(Calendar.DAY_OF_MONTH, 1);
				mNextSolat = calPrev.getTimeInMillis();
				calPrev.add(Calendar.DAY_OF_MONTH, -1);
			}

			lNextSolat = mNextSolat;
			lPrevSolat = mPrevSolat;
			// Previous 12:00 and next 15:20 give a midpoint of 13:40.
			lMidSolat = mPrevSolat + ((mNextSolat - mPrevSolat) / 2);
			Calendar midCal = Calendar.getInstance();
			midCal.setTimeInMillis(lMidSolat);
			int mh = midCal.get(Calendar.HOUR_OF_DAY);
			int mm = midCal.get(Calendar.MINUTE);

			iNextSolat = hNow;
			iPrevSolat = hPrev;
			sNextSolat = sNext;
			sPrevSolat = sPrev;
			tNextSolat = String.format("%02d:%02d", terbh, terbm);
			tPrevSolat = String.format("%02d:%02d", terbhPrev, terbmPrev);
			tMidSolat = String.format("%02d:%02d", mh, mm);

			// In that example, at 14:00 the next prayer is nearer, so iMostSolat is the next one
			// and lDuration is 80 minutes in milliseconds. At 13:00 it would be the previous one,
			// with 60 minutes elapsed.
			iMostSolat = iPrevSolat;
			if (mNowSec > lMidSolat) {
				iMostSolat = iNextSolat;
				lDuration = lNextSolat - mNowSec;
			} else {
				lDuration = mNowSec - lPrevSolat;
			}
	}

	private static void readCuning(Context context) {
		SharedPreferences prefBasmalah = PreferenceManager.getDefaultSharedPreferences(context);

		// The global shift wins over the five separate keys whenever it is stored. When it is
		// absent, each prayer reads its own key, defaulting to 0 minutes.
		m_nShiftAll = prefBasmalah.getInt(context.getResources().getString(R.string.key_cunall), -789);
		if (m_nShiftAll != -789) {
			m_nShiftSubuh = m_nShiftAll;
			m_nShiftLohor = m_nShiftAll;
			m_nShiftAshar = m_nShiftAll;
			m_nShiftMaghrib = m_nShiftAll;
			m_nShiftIsya = m_nShiftAll;
		} else {
			m_nShiftSubuh = prefBasmalah.getInt(context.getResources().getString(R.string.key_cunsubuh), 0);
			m_nShiftLohor = prefBasmalah.getInt(context.getResources().getString(R.string.key_cunlohor), 0);
			m_nShiftAshar = prefBasmalah.getInt(context.getResources().getString(R.string.key_cunashar), 0);
			m_nShiftMaghrib = prefBasmalah.getInt(context.getResources().getString(R.string.key_cunmaghrib), 0);
			m_nShiftIsya = prefBasmalah.getInt(context.getResources().getString(R.string.key_cunisya), 0);
		}

	}

	/**
	 * Parses the text as a time on the epoch day, adds delay minutes and formats it back to HH:mm,
	 * so the result wraps past midnight. "23:50" plus 15 gives "00:05" and "00:10" minus 20 gives
	 * "23:50"; unparseable text gives the empty string.
	 */
	static String addMinutes (String strTime, int delay) {
		final String OLD_FORMAT = "HH:mm";

		String newTime="";

		SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
		try {
			Date d = sdf.parse(strTime);
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			cal.add(Calendar.MINUTE, delay);
			newTime = sdf.format(cal.getTime());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return newTime;
	}

	/**
	 * Reloads the shifts on every call, so a changed setting applies to the next calculation.
	 * Sunrise and sunset pass through unshifted, while Lohor gets one and Ashar two extra minutes
	 * on top of the user shift. For example, Ashar at 15:10 with a shift of 3 becomes 15:15.
	 */
	private static ArrayList cuningWaktu (Context ctx, ArrayList arrTime) {
		readCuning(ctx);
		ArrayList newTime = new ArrayList();
		newTime.add(addMinutes(arrTime.get(0).toString(), m_nShiftSubuh + 0));
		newTime.add(addMinutes(arrTime.get(1).toString(), 0));
		newTime.add(addMinutes(arrTime.get(2).toString(), m_nShiftLohor + 1));
		newTime.add(addMinutes(arrTime.get(3).toString(), m_nShiftAshar + 2));
		newTime.add(addMinutes(arrTime.get(4).toString(), 0));
		newTime.add(addMinutes(arrTime.get(5).toString(), m_nShiftMaghrib + 0));
		newTime.add(addMinutes(arrTime.get(6).toString(), m_nShiftIsya + 0));
		return newTime;
	}

	public int julianDay() {
		return julianDay ( tahun, bulan, tanggal);		
	}
	/**
	 * The year is counted from March: a = 1 moves January and February to the end of the previous
	 * year, so leap days fall last. For 2000-01-01, a = 1, y = 6799 and m = 10 give 2451545, so
	 * Today would store hari 5 and pasaran 0.
	 */
	public int julianDay(int pTahun, int pBulan, int pTanggal) {
		// Gregorian date to Julian Day Number
		int a = (14 - pBulan) / 12;
		int y = pTahun + 4800 - a;
		int m = pBulan + a * 12 - 3;
		return pTanggal + (m * 153 + 2) / 5 + y * 365 + y / 4 - y / 100 + y / 400 - 32045;
	}



}
