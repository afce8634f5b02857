/*
 * Robolectric tests drive MainActivity through its list, confirmation dialogs, toasts and options
 * menu. They check the results against the "didyoutakemedicine" SharedPreferences file. Helpers
 * seed that file with three records and build the expected row text. Other helpers read each shown
 * row as "text|button", click a row's view and answer the latest dialog. Each helper idles the
 * main looper before anything is asserted, so posted work has run. Position 0 of the list is
 * always the header row, whose button resets; every later position is a stored record with a
 * delete button.
 */
package jp.eldeza.apli.didyoutakemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Expected header row in the rows() format: the header message, then "|", then the header
	 * button's label.
	 */
	private static final String HEADER = "〔薬を飲んだら【ココ】を押す〕|リセット";
	/**
	 * Three records stored newest first, with columns ordered as in KEYS. Index 0 and index 1
	 * share a date, so the tests expect index 0 to show count 2 and index 1 to show count 1.
	 */
	private static final String[][] SEED = {
		{"2020", "3", "4", "水", "21", "5", "9"},
		{"2020", "3", "4", "水", "8", "1", "2"},
		{"2020", "3", "3", "火", "20", "0", "0"}};
	private static final String[] KEYS = {"year", "month", "day", "youbi", "hour", "minute", "second"};

	private static SharedPreferences prefs() {
		return org.robolectric.RuntimeEnvironment.getApplication()
			.getSharedPreferences("didyoutakemedicine", Context.MODE_PRIVATE);
	}

	/**
	 * Each field is stored under key plus index: SEED[1][4] "8" goes to "hour1". "max" holds the
	 * record count, 3. commit() writes at once, so the activity launched afterwards reads the
	 * seeded values.
	 */
	private static void seed() {
		SharedPreferences.Editor editor = prefs().edit();
		for (int idx = 0; idx < SEED.length; idx++) {
			for (int k = 0; k < KEYS.length; k++) editor.putString(KEYS[k] + idx, SEED[idx][k]);
		}
		editor.putInt("max", SEED.length).commit();
	}

	/**
	 * Rebuilds the exact text of the row for SEED[idx] with the given per-day count, followed by
	 * "|" and the delete label. For example, row(2, 1) yields the 2020/3/3 date line and the
	 * 20:0:0 time line, marked as count 1.
	 */
	private static String row(int idx, int count) {
		String[] r = SEED[idx];
		return "　" + r[0] + "年 " + r[1] + "月 " + r[2] + "日(" + r[3] + ")\n　" + r[4] + "時 " + r[5] + "分 " + r[6]
			+ "秒　【" + count + "回目】\n|削除";
	}

	/**
	 * setup() takes the activity through create, start and resume, so its list is already built
	 * when the test reads it.
	 */
	private static ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Idling first lets pending list updates land. The test assumes the content view's first child
	 * is a group whose first child is the ListView.
	 */
	private static ListView listView(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/** Each shown row as "text|button". */
	private static List<String> rows(Activity activity) {
		ListView listView = listView(activity);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			rows.add(((TextView) listView.getChildAt(i).findViewById(R.id.tvMsg)).getText() + "|"
				+ ((TextView) listView.getChildAt(i).findViewById(R.id.btnDel)).getText());
		}
		return rows;
	}

	/**
	 * Positions count from the header, so position 1 is SEED[0]. Idling afterwards lets dialogs,
	 * toasts and list changes caused by the click take effect.
	 */
	private static void click(Activity activity, int position, int viewId) {
		listView(activity).getChildAt(position).findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the answered dialog so its message or title can still be checked after the click.
	 */
	private static AlertDialog answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void openListShowsHeaderAloneWhenEmpty() {
		assertEquals(List.of(HEADER), rows(launch().get()));
	}

	@Test
	public void openListShowsRecordsNewestFirstNumberedPerDayAndClosesOnPause() {
		seed();
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		assertEquals(List.of(HEADER, row(0, 2), row(1, 1), row(2, 1)), rows(activity));
		int flags = activity.getWindow().getAttributes().flags;
		// FLAG_KEEP_SCREEN_ON is expected while the activity is resumed. After pause() the flag
		// must be cleared and the activity finishing.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		controller.pause();
		assertTrue(activity.isFinishing());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void recordDoseStoresNowFirstAndCloses() {
		seed();
		MainActivity activity = launch().get();
		LocalDate today = LocalDate.now();
		// Tapping the header text records the current time.
		click(activity, 0, R.id.tvMsg);
		assertEquals("薬を飲んだ時間を記録しました", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		SharedPreferences prefs = prefs();
		// The count rises from 3 to 4 and the new record sits at index 0. The seeded records move
		// up one index, which is why they appear unchanged at list positions 2 to 4.
		assertEquals(4, prefs.getInt("max", 0));
		assertEquals(today.getYear() + "", prefs.getString("year0", null));
		assertEquals(today.getMonthValue() + "", prefs.getString("month0", null));
		assertEquals(today.getDayOfMonth() + "", prefs.getString("day0", null));
		// getValue() runs from 1 (Monday) to 7 (Sunday), so subtracting 1 indexes the
		// seven-character string.
		assertEquals("月火水木金土日".charAt(today.getDayOfWeek().getValue() - 1) + "", prefs.getString("youbi0", null));
		List<String> rows = rows(launch().get());
		assertEquals(5, rows.size());
		// Only the date and hour are compared; minutes and seconds are not checked.
		assertTrue(rows.get(1).startsWith("　" + today.getYear() + "年 " + today.getMonthValue() + "月 "
			+ today.getDayOfMonth() + "日(" + prefs.getString("youbi0", null) + ")\n　" + prefs.getString("hour0", null) + "時 "));
		assertTrue(rows.get(1).endsWith("【1回目】\n|削除"));
		assertEquals(List.of(row(0, 2), row(1, 1), row(2, 1)), rows.subList(2, 5));
	}

	@Test
	public void deleteRemovesTheTappedRecordAndRenumbers() {
		seed();
		MainActivity activity = launch().get();
		// Position 2 is SEED[1]. Deleting it leaves SEED[0] at index 0 with hour0 "21", and moves
		// SEED[2] to index 1 with day1 "3". SEED[0] is renumbered to 1 because its same-day
		// partner is gone.
		click(activity, 2, R.id.btnDel);
		AlertDialog dialog = answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("この項目を削除します。\nよろしいですか？",
			((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("削除しました", ShadowToast.getTextOfLatestToast());
		assertEquals(2, prefs().getInt("max", 0));
		assertEquals("21", prefs().getString("hour0", null));
		assertEquals("3", prefs().getString("day1", null));
		assertEquals(List.of(HEADER, row(0, 1), row(2, 1)), rows(activity));
	}

	@Test
	public void cancelledDeleteAndResetChangeNothing() {
		seed();
		// Snapshot of every stored key. It is compared after both the record delete and the header
		// reset are answered negatively.
		Map<String, ?> before = prefs().getAll();
		MainActivity activity = launch().get();
		click(activity, 1, R.id.btnDel);
		answer(AlertDialog.BUTTON_NEGATIVE);
		click(activity, 0, R.id.btnDel);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(before, prefs().getAll());
		assertEquals(List.of(HEADER, row(0, 2), row(1, 1), row(2, 1)), rows(activity));
		// A null latest toast shows that neither cancelled action displayed one.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetClearsEverything() {
		seed();
		MainActivity activity = launch().get();
		// Position 0's button is reset. Confirming it removes every key, "max" included, leaving
		// the header alone.
		click(activity, 0, R.id.btnDel);
		AlertDialog dialog = answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("リセット確認", shadowOf(dialog).getTitle().toString());
		assertEquals("リセットしました", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getAll().isEmpty());
		assertEquals(List.of(HEADER), rows(activity));
	}

	/**
	 * Triggers every menu item whose title matches, then returns the WebView found by
	 * R.id.webview. If no title matches, nothing is performed.
	 */
	private static WebView choose(MainActivity activity, String title) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
			}
		}
		return (WebView) activity.findViewById(R.id.webview);
	}

	@Test
	public void menuOpensPrivacyPolicyWithoutJavaScript() {
		WebView webView = choose(launch().get(), "プライバシーポリシー");
		assertEquals("https://apli.samplesoft.example/android_appli/ex/privacy_policy.html",
			shadowOf(webView).getLastLoadedUrl());
		assertFalse(webView.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void menuOpensHomePageWithJavaScript() {
		WebView webView = choose(launch().get(), "SampleSoft Home Page");
		assertEquals("https://apli.samplesoft.example/home/", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
	}

	/**
	 * Counts window roots whose names start with "AtchDlg:"; the test treats each as an open menu
	 * panel.
	 */
	private static long menuPanels() {
		return Arrays.stream(WindowManagerGlobal.getInstance().getViewRootNames()).filter(name -> name.startsWith("AtchDlg:")).count();
	}

	@Test
	public void openMenuIsRestoredWhenTheActivityIsRecreated() {
		ActivityController<MainActivity> controller = launch();
		controller.get().openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		long panels = menuPanels();
		// Rebuilds the activity from the saved bundle. One more panel than before means the new
		// activity reopened the menu.
		Robolectric.buildActivity(MainActivity.class).setup(saved);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(panels + 1, menuPanels());
	}
}
