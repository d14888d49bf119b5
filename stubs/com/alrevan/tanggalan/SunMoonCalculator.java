package com.alrevan.tanggalan;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.shredzone.commons.suncalc.MoonIllumination;
import org.shredzone.commons.suncalc.MoonPhase;
import org.shredzone.commons.suncalc.MoonPosition;
import org.shredzone.commons.suncalc.SunTimes;

/*
 * Stand-in for outside code that no package registry serves: the sun and moon calculator Kalender
 * calls. Only the members Kalender uses are here; the astronomy is handed to
 * org.shredzone.commons:commons-suncalc. Angles are radians, times are UT, instants are Julian days.
 */
public class SunMoonCalculator {

	double sunRise, sunSet, moonAge, moonIllumination, moonAz, moonEl;

	private final LocalDate date;
	private final ZonedDateTime time;
	private final double lon, lat;

	public SunMoonCalculator(int year, int month, int day, int hour, int minute, int second,
			double longitude, double latitude) {
		// the fields are added up, so values outside their range roll over; the sun is that of the date given
		date = LocalDate.of(year, month, day);
		time = date.atStartOfDay(ZoneOffset.UTC)
				.plusHours(hour).plusMinutes(minute).plusSeconds(second);
		lon = Math.toDegrees(longitude);
		lat = Math.toDegrees(latitude);
	}

	public void calcSunAndMoon() {
		// the date is taken at the place's mean solar time
		ZonedDateTime dayStart = date.atStartOfDay(ZoneOffset.UTC).minusSeconds((long) (lon * 240));
		SunTimes sun = SunTimes.compute().on(dayStart).at(lat, lon).oneDay().execute();
		sunRise = toJulian(sun.getRise());
		sunSet = toJulian(sun.getSet());

		// the last new moon is the first one after time minus 30 days, or the one after that
		ZonedDateTime newMoon = nextPhase(time.minusDays(30), 0);
		ZonedDateTime following = nextPhase(newMoon.plusDays(1), 0);
		if (!following.isAfter(time)) newMoon = following;
		moonAge = Duration.between(newMoon, time).getSeconds() / 86400.0;

		moonIllumination = MoonIllumination.compute().on(time).at(lat, lon).execute().getFraction();
		MoonPosition pos = MoonPosition.compute().on(time).at(lat, lon).execute();
		moonAz = Math.toRadians(pos.getAzimuth());
		moonEl = Math.toRadians(pos.getAltitude());
	}

	/** Phases 1 to 8 are new moon, waxing crescent, ... waning crescent; -1 for any other. */
	public double getMoonPhase(int phase) {
		if (phase < 1 || phase > 8) return -1;
		return toJulian(nextPhase(time, (phase - 1) * 45));
	}

	public static int[] getDate(double julianDay) {
		ZonedDateTime t = Instant.ofEpochSecond(Math.round((julianDay - 2440587.5) * 86400)).atZone(ZoneOffset.UTC);
		return new int[] {t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond()};
	}

	private static ZonedDateTime nextPhase(ZonedDateTime from, double angle) {
		return MoonPhase.compute().on(from).phase(angle).execute().getTime();
	}

	private static double toJulian(ZonedDateTime t) {
		return t.toInstant().toEpochMilli() / 86400000.0 + 2440587.5;
	}
}
