/*
 * Gives every time as 24-hour HH:mm from fixed Subuh and Isya angles. setTimeFormat and
 * setCalcMethod only store their value, whereas in PrayTime the format chooses 12-hour or floating
 * output and the method chooses the angles.
 */
package com.alrevan.tanggalan;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;

import org.shredzone.commons.suncalc.SunPosition;
import org.shredzone.commons.suncalc.SunTimes;

/*
 * Stand-in for outside code that no package registry serves: the prayer time calculator Kalender
 * calls. Only the members Kalender uses are here; the astronomy is handed to
 * org.shredzone.commons:commons-suncalc. Times come in Kalender.namaSolat's order: Subuh, Terbit,
 * Lohor, Ashar, Terbenam, Maghrib, Isya.
 */
public class PrayTime {

	int Time24 = 0;
	int Custom = 1;
	int Shafii = 1;     // shadow length factor for Ashar
	int AngleBased = 3;

	int[] offsets = {0, 0, 0, 0, 0, 0, 0};

	private int timeFormat;
	private int calcMethod;
	private int asrJuristic;
	private int adjustHighLats;

	// Subuh and Isya: degrees of the sun below the horizon
	private final double subuhAngle = 20;
	private final double isyaAngle = 18;

	public void setTimeFormat(int format) { timeFormat = format; }

	public void setCalcMethod(int method) { calcMethod = method; }

	public void setAsrJuristic(int juristic) { asrJuristic = juristic; }

	public void setAdjustHighLats(int method) { adjustHighLats = method; }

	/** Minutes added to each of the seven times. */
	public void tune(int[] minutes) { offsets = minutes.clone(); }

	/** The day is the one the given instant falls on in the given zone. */
	public ArrayList<String> getPrayerTimes(Calendar date, double latitude, double longitude, double timeZone) {
		ZoneOffset zone = ZoneOffset.ofTotalSeconds((int) Math.round(timeZone * 3600));
		LocalDate day = date.toInstant().atZone(zone).toLocalDate();
		SunTimes.Parameters p = SunTimes.compute().on(day).timezone(zone).at(latitude, longitude).oneDay();
		SunTimes sun = p.execute();

		// Ashar: the sun where a shadow is the object times the factor plus its noon shadow
		double noonAlt = SunPosition.compute().on(sun.getNoon()).at(latitude, longitude).execute().getTrueAltitude();
		double asharAlt = Math.toDegrees(Math.atan(1 / (asrJuristic + 1 / Math.tan(Math.toRadians(noonAlt)))));

		ZonedDateTime subuh = p.copy().twilight(-subuhAngle).execute().getRise();
		ZonedDateTime isya = p.copy().twilight(-isyaAngle).execute().getSet();
		if (adjustHighLats == AngleBased && (subuh == null || isya == null)) {
			// the sun never gets that low: angle/60 of the night from sunrise or sunset
			long night = Duration.between(sun.getSet(), p.copy().on(sun.getSet()).execute().getRise()).getSeconds();
			if (subuh == null) subuh = sun.getRise().minusSeconds((long) (night * subuhAngle / 60));
			if (isya == null) isya = sun.getSet().plusSeconds((long) (night * isyaAngle / 60));
		}

		ZonedDateTime[] times = {subuh, sun.getRise(), sun.getNoon(),
				p.copy().twilight(asharAlt).execute().getSet(), sun.getSet(), sun.getSet(), isya};
		DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
		ArrayList<String> result = new ArrayList<>();
		for (int i = 0; i < times.length; i++) {
			result.add(times[i].plusMinutes(offsets[i]).withZoneSameInstant(zone).format(hhmm));
		}
		return result;
	}
}
