/*
 * Checks the reports and exports that Main's menu offers for the fixed tab described below. These
 * are SummaryReport's table, DetailedReport's list, and CSV and ODS files shared through a chooser
 * and FileProvider. Setup clears FileProvider's static cache and seeds three payments out of time
 * order, so the outputs must sort by date, then opens Main. sharedUri grants the storage
 * permission, checks the chooser and its ACTION_SEND intent, and returns the shared URI. rows
 * flattens one ODS table from content.xml into strings to compare.
 */
package com.selronex.splitthetab.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Tab "trip": Ann (2 parties), Bob (1); EUR rate 1, USD rate 0.5. Lunch: Ann paid 30 EUR, split
 * 2:1 (Ann +10, Bob -10). Taxi: Bob paid 40 USD = 20, with his own split 0 (Ann -20, Bob +20).
 * Museum: Ann paid 12 EUR for herself only, leaving Bob out (both 0). Balances: Ann -10, Bob +10;
 * paid: Ann 42, Bob 20.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set in setup; the new-tab test replaces it with its own Main.
	 */
	private Main main;

	@Before
	public void trip() throws Exception {
		// FileProvider keeps the files folder it saw first, and each test here gets a new one.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();

		Database db = Ui.seedTrip();
		// Inserted as Museum, Lunch, Taxi, which is not time order, so every report has to sort
		// them itself.
		Ui.pay(db, "2024-01-12 20:00", "Museum", 12f, "EUR", "Ann", 2, 0);
		Ui.pay(db, "2024-01-10 12:00", "Lunch", 30f, "EUR", "Ann", 2, 1);
		Ui.pay(db, "2024-01-11 09:00", "Taxi", 40f, "USD", "Bob", 2, 0);
		db.close();
		// Opened after the database is closed, so Main reads the seeded file.
		main = Ui.openTrip();
	}

	private static String cell(TableRow row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void summaryShowsBalanceAndPaidPerAccount() {
		Ui.menu(main, R.string.main_summary);
		SummaryReport report = Ui.follow(main, SummaryReport.class).get();
		TableLayout table = (TableLayout) report.findViewById(R.id.table);
		// The summary has one row per account.
		assertEquals(2, table.getChildCount());
		TableRow ann = (TableRow) table.getChildAt(0);
		TableRow bob = (TableRow) table.getChildAt(1);
		// Ann's paid total of 42 is 30 for Lunch plus 12 for Museum, even though Museum moves no
		// balance; amounts show two decimals.
		assertEquals(List.of("Ann", "-10.00", "42.00"), List.of(cell(ann, R.id.name), cell(ann, R.id.amount), cell(ann, R.id.amount_paid)));
		// Bob's 20 paid is 40 USD times the 0.5 rate.
		assertEquals(List.of("Bob", "10.00", "20.00"), List.of(cell(bob, R.id.name), cell(bob, R.id.amount), cell(bob, R.id.amount_paid)));
		// The report view is made again on the same connection the next time.
		Ui.menu(main, R.string.main_summary);
		report = Ui.follow(main, SummaryReport.class).get();
		// Opening the report a second time must rebuild the same two rows.
		assertEquals(2, ((TableLayout) report.findViewById(R.id.table)).getChildCount());
	}

	@Test
	public void detailedReportListsEachPaymentInTimeOrderThenTheBalance() throws Exception {
		Ui.menu(main, R.string.main_report);
		DetailedReport report = Ui.follow(main, DetailedReport.class).get();
		// The adapter stays null until the report is done; this polls up to 500 times at 10 ms,
		// about five seconds.
		for (int i = 0; i < 500 && report.getListAdapter() == null; i++) {
			Thread.sleep(10);
			Ui.idle();
		}
		ListAdapter entries = report.getListAdapter();
		assertNotNull("the report never finished", entries);
		String fmt = context.getString(R.string.report_detailed_format);
		// Each entry gives date, title, amount, currency, converted amount and payer, then one
		// share line per account; Taxi converts 40 USD to 20.
		String[] expected = {
			String.format(fmt, "2024-01-10 12:00", "Lunch", 30f, "EUR", 30f, "Ann") + shares(10, -10),
			String.format(fmt, "2024-01-11 09:00", "Taxi", 40f, "USD", 20f, "Bob") + shares(-20, 20),
			String.format(fmt, "2024-01-12 20:00", "Museum", 12f, "EUR", 12f, "Ann") + shares(0, 0),
			context.getString(R.string.report_balance) + "\n" + shares(-10, 10).substring(1),
		};
		// Three payments plus the balance entry make four.
		assertEquals(expected.length, entries.getCount());
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], entries.getItem(i));
	}

	private static String shares(float ann, float bob) {
		// Each share line is a newline, four spaces, the name padded to 20, a colon, and the
		// amount 8 wide with 2 decimals; the balance entry drops the first newline with
		// substring(1), since its own "\n" already precedes it.
		return String.format("\n    %-20s: %8.2f\n    %-20s: %8.2f", "Ann", ann, "Bob", bob);
	}

	/**
	 * The file the chooser shares, read back through the FileProvider URI. Granting the storage
	 * permission that the export asked for opens no second chooser: the request stays the last start.
	 */
	private Uri sharedUri(String type) {
		// getNextStartedActivity pops starts in order, so the chooser was started before the
		// permission request.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// Answers the recorded request with every requested permission granted.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		// Without the read-grant flag, the receiving app could not open the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// EXTRA_STREAM carries the FileProvider URI of the exported file.
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void exportCsvWritesAndSharesTheFile() throws Exception {
		Ui.menu(main, R.string.main_csv);
		Uri uri = sharedUri("text/csv");
		// The "exports" path of the URI maps to the app's files directory, where the file is read
		// below.
		assertEquals("content://com.selronex.splitthetab.android.fileprovider/exports/trip.csv", uri.toString());
		File file = new File(context.getFilesDir(), "trip.csv");
		String csv = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Names and text are quoted and numbers are not. The Balance and Payments rows start with
		// an empty column, a blank line separates them, and the file ends with a blank line.
		assertEquals(String.join("\n",
				"Date,Description,Amount,Currency,Converted,Paid by,\"Ann\",\"Bob\"",
				"2024-01-10 12:00,\"Lunch\",30.0,\"EUR\",30.0,\"Ann\",10.0,-10.0",
				"2024-01-11 09:00,\"Taxi\",40.0,\"USD\",20.0,\"Bob\",-20.0,20.0",
				"2024-01-12 20:00,\"Museum\",12.0,\"EUR\",12.0,\"Ann\",0.0,0.0",
				",Balance,,,,,-10.0,10.0",
				"",
				",Payments,,,,,42.0,20.0",
				"", ""), csv);
	}

	@Test
	public void exportOdsWritesASpreadsheetAndSharesIt() throws Exception {
		Ui.menu(main, R.string.main_ods);
		// The ODS file is shared with the type application/zip, not the spreadsheet MIME type.
		Uri uri = sharedUri("application/zip");
		assertEquals("content://com.selronex.splitthetab.android.fileprovider/exports/trip.ods", uri.toString());
		try (ZipFile zip = new ZipFile(new File(context.getFilesDir(), "trip.ods"))) {
			for (String part : new String[] { "content.xml", "styles.xml", "META-INF/manifest.xml" })
				assertNotNull(part, zip.getEntry(part));
			ZipEntry mime = zip.getEntry("mimetype");
			assertEquals("application/vnd.oasis.opendocument.spreadsheet",
					new String(zip.getInputStream(mime).readAllBytes(), StandardCharsets.US_ASCII));
			List<List<String>> editable, fixed, currencies;
			try (InputStream in = zip.getInputStream(zip.getEntry("content.xml"))) {
				NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("table:table");
				// Three sheets, in the order Editable, Static, Currencies.
				assertEquals(3, tables.getLength());
				assertEquals(List.of("Editable", "Static", "Currencies"), List.of(
						((Element) tables.item(0)).getAttribute("table:name"),
						((Element) tables.item(1)).getAttribute("table:name"),
						((Element) tables.item(2)).getAttribute("table:name")));
				// Row list index 2 is sheet row 3, which is why the formulas below refer to row 3.
				editable = rows((Element) tables.item(0));
				fixed = rows((Element) tables.item(1));
				currencies = rows((Element) tables.item(2));
			}
			// Editable: payments in time order with their splits and formulas (Ann: G, H; Bob: I, J).
			assertEquals(List.of("2024-01-10 12:00", "Lunch", "30.0", "EUR",
					"=VLOOKUP(D3; Currencies.$A$2:$B$3;2;FALSE)*C3", "Ann", "=H3+J3",
					"2.0", "=IF($F3=H$1;1;0)*$E3-H3/$G3*$E3", "1.0", "=IF($F3=J$1;1;0)*$E3-J3/$G3*$E3",
					"=I3+K3"), editable.get(2));
			// On the Taxi row Bob's split is 0, but as payer he still gets 1*20 - 0/2*20 = 20,
			// while Ann gets 0 - 2/2*20 = -20.
			assertEquals(List.of("0.0", "=IF($F4=J$1;1;0)*$E4-J4/$G4*$E4"), editable.get(3).subList(9, 11));
			List<String> museum = editable.get(4);   // Bob is left out: his split reads 0
			assertEquals(List.of("Museum", "2.0", "0.0"), List.of(museum.get(1), museum.get(7), museum.get(9)));
			// Static: the report's numbers, then each account's balance.
			assertEquals(List.of("2024-01-11 09:00", "Taxi", "40.0", "USD", "20.0", "Bob", "-20.0", "20.0"), fixed.get(2));
			// Static row index 5 holds the balances, Ann -10 and Bob 10, in columns 6 and 7.
			assertEquals(List.of("-10.0", "10.0"), fixed.get(5).subList(6, 8));
			// The Currencies sheet has a header row, so USD sits at index 2; the VLOOKUP range
			// A2:B3 covers both currency rows.
			assertEquals(List.of("USD", "0.5"), currencies.get(2));
		}
	}

	@Test
	public void exportOdsOfANewTabWithNoAccounts() throws Exception {
		// Opening Main with PARAM_DB "new" works on a tab with no accounts or currencies.
		main = Robolectric.buildActivity(Main.class,
				new Intent(context, Main.class).putExtra(Main.PARAM_DB, "new")).setup().get();
		Ui.menu(main, R.string.main_ods);
		sharedUri("application/zip");
		// Even with no accounts, the export must write a non-empty file.
		assertTrue(new File(context.getFilesDir(), "new.ods").length() > 0);
	}

	/** Each row's cells: a formula, a number or the text (which the JDK's serializer indents). */
	private static List<List<String>> rows(Element table) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// getElementsByTagName searches all descendants, so rows are found at any depth inside the
		// table.
		NodeList trs = table.getElementsByTagName("table:table-row");
		for (int r = 0; r < trs.getLength(); r++) {
			List<String> cells = new ArrayList<String>();
			NodeList tds = ((Element) trs.item(r)).getElementsByTagName("table:table-cell");
			for (int c = 0; c < tds.getLength(); c++) {
				Element td = (Element) tds.item(c);
				// A formula wins over office:value, and office:value over text; text is trimmed to
				// drop the serializer's indentation.
				cells.add(td.hasAttribute("table:formula") ? td.getAttribute("table:formula")
						: td.hasAttribute("office:value") ? td.getAttribute("office:value")
						: td.getTextContent().trim());
			}
			rows.add(cells);
		}
		return rows;
	}
}
