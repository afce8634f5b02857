/*
 * Checks that OneTime.getYoubiString maps 1 to 7 onto weekday characters starting from Sunday, and
 * returns null for 0 and 8.
 */
package jp.eldeza.apli.didyoutakemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class OneTimeTest {
	@Test
	public void youbiStringMapsDayOfWeekFromSundayAndNullOutside() {
		OneTime oneTime = new OneTime();
		String[] youbi = {"日", "月", "火", "水", "木", "金", "土"};
		for (int day = 1; day <= 7; day++) assertEquals(youbi[day - 1], oneTime.getYoubiString(day));
		assertNull(oneTime.getYoubiString(0));
		assertNull(oneTime.getYoubiString(8));
	}
}
