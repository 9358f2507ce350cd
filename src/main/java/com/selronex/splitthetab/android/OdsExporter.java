/*
 * Exports the payments to an OpenDocument spreadsheet with three sheets: an editable sheet whose
 * converted amounts, per-account shares and checks are live formulas, a sheet of plain numbers
 * from a detailed query, and a sheet of currency exchange rates. createFile builds all three
 * through createSpreadsheet and writes them to the destination file. The editable sheet's VLOOKUP
 * formulas read the currency sheet by its name. That sheet's layout (header in row 0, codes in
 * column 0, rates in column 1) and the currency count must therefore stay in step with
 * createCurrencyTable.
 */
package com.selronex.splitthetab.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selronex.opendocument.Spreadsheet;
import com.selronex.opendocument.Table;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class OdsExporter extends Exporter
{
	OdsExporter(Context context, Database database)
	{
		super(context, database);
	}

	/**
	 * Builds a formula adding the amount column of each account on one row, where amount columns
	 * sit at totalCol+2, totalCol+4 and so on. With totalCol 6 and two accounts it joins the
	 * references for columns 8 and 10 as =ref+ref. With no accounts it returns an empty string.
	 */
	private String checkSum(long fromRow, long totalCol, long accountCount)
	{
		StringBuilder sb = new StringBuilder();

		for (long i = 0; i < accountCount; i++) {
			if (i == 0)
				sb.append("=");
			else
				sb.append("+");

			sb.append(Spreadsheet.rc(fromRow, totalCol + 2 + (2 * i)));
		}

		return sb.toString();
	}

	private Table createDynamicTable()
	{
		final Table table = new Table(context.getString(R.string.ods_sheet_editable));

		table.setColumnWidth(0, 35);
		table.setColumnWidth(1, 60);
		table.setColumnWidth(2, 20);
		table.setColumnWidth(3, 17);
		table.setColumnWidth(4, 20);
		table.setColumnWidth(5, 30);
		table.setColumnWidth(6, 15);

		// Each account gets a split column and an amount column after the Splits column, in this
		// array's order, and the report cursor's split values must follow the same order.
		Database.AccountNameAndId[] accounts = database.fetchAccountNamesAndIds();
		final int accountCount = accounts.length;
		int col = 0;
		int row = 0;

		// Each heading spans both header rows, leaving row 1 free for the per-account split and
		// amount subheadings.
		for (String heading : resources.getStringArray(R.array.headings))
			table.addTextCell(row, col++, heading).setRowSpan(2);

		// The data rows below write to fixed columns 0 to 6 and start the accounts at 7, so they
		// line up with these headings only when the headings array has six entries.
		final long totalCol = col;
		table.addTextCell(row, col, context.getString(R.string.ods_splits)).setRowSpan(2);
		col++;

		for (Database.AccountNameAndId account : accounts) {
			table.setColumnWidth(col, 10);
			table.addTextCell(row, col, account.name).setColSpan(2);

			table.addTextCell(row + 1, col, context.getString(R.string.ods_split));
			col++;
			table.addTextCell(row + 1, col, context.getString(R.string.ods_amount));
			table.setColumnWidth(col, 15);
			col++;
		}

		table.addTextCell(row, col, context.getString(R.string.ods_check)).setRowSpan(2);
		row += 2;

		// Cursor columns 1 to 4 and 6 feed the payment fields, and from column 7 on there is one
		// split value per account.
		Cursor c = database.fetchExportReport();
		final int allCurrencyRows = (int)database.getCurrencyCount();
		c.moveToFirst();

		while (!c.isAfterLast()) {
			table.addTextCell(row, 0, c.getString(1));
			table.addTextCell(row, 1, c.getString(2));
			table.addNumberCell(row, 2, c.getDouble(3));
			table.addTextCell(row, 3, c.getString(4));
			// Converted amount: looks up the currency code from column 3 in the currency sheet,
			// rows 1 to the currency count, and multiplies that rate by the raw amount in column
			// 2.
			table.addFormulaCell(
				row, 4,
				String.format("=VLOOKUP(%s; %s.%s:%s;2;FALSE)*%s",
					Spreadsheet.rc(row, 3),
					context.getString(R.string.ods_sheet_currencies),
					Spreadsheet.rc(1, 0, true, true),
					Spreadsheet.rc(allCurrencyRows, 1, true, true),
					Spreadsheet.rc(row, 2)));
			table.addTextCell(row, 5, c.getString(6));
			// Column 6 holds the sum of all account splits, and each account's share below is
			// divided by this total.
			int buildingCol = 6;
			StringBuilder sb = new StringBuilder();

			// sum of the split columns of all accounts
			for (int i = 0; i < accountCount; i++) {
				sb.append(sb.length() > 0 ? "+" : "=");
				sb.append(Spreadsheet.rc(row, totalCol + 1 + i*2));
			}

			table.addFormulaCell(row, buildingCol, sb.toString(), "split");

			String totalCell = Spreadsheet.rc(row, totalCol, false, true);

			buildingCol++;

			for (int i = 0; i < accountCount; i++, buildingCol += 2) {
				Double splitAmount = c.getDouble(7+i);

				table.addNumberCell(row, buildingCol, splitAmount, "split");

				// Account amount: the full converted amount if the payer in column 5 equals the
				// account name in the heading above this split column, minus the account's
				// split/total share of it. With 30 paid by A and splits A=1, B=2, A gets 30-10=20
				// and B gets 0-20=-20.
				table.addFormulaCell(
					row, buildingCol + 1,
					String.format("=IF(%s=%s;1;0)*%s-%s/%s*%s",
						Spreadsheet.rc(row, 5, false, true),
						Spreadsheet.rc(0, buildingCol, true, false),
						Spreadsheet.rc(row, 4, false, true),
						Spreadsheet.rc(row, buildingCol),
						totalCell,
						Spreadsheet.rc(row, 4, false, true)));
			}

			// The check adds the account amounts, and it comes to 0 whenever the splits add up to
			// the total, as 20+(-20) does.
			table.addFormulaCell(row, buildingCol, checkSum(row, totalCol, accountCount));

			row++;
			c.moveToNext();
		}

		String label = context.getString(R.string.ods_balance);
		// Leaves one empty row between the last payment and the balance row.
		row += 2;
		table.addTextCell(row, 0, label, "noborder");
		// Column 7 is the first account's split column, and each SUM goes in the amount column
		// beside it. The sum runs from row 1, whose text subheading SUM ignores, down to the last
		// payment row.
		col = 7;

		for (int i = 0; i < accountCount; i++, col += 2) {
			table.addFormulaCell(
				row, col + 1,
				String.format("=SUM(%s:%s)",
					Spreadsheet.rc(1, col + 1, true),
					Spreadsheet.rc(row - 1, col + 1)),
				"noborder");
		}

		// After the loop col has reached the check column, so this adds the per-account totals
		// just written.
		table.addFormulaCell(row, col, checkSum(row, totalCol, accountCount), "noborder");

		c.close();

		return table;
	}

	/**
	 * Writes the payments as plain values: one row per payment, account k in column 6+k, and a
	 * totals row two rows below the data.
	 */
	private Table createStaticTable()
	{
		Table table = new Table(context.getString(R.string.ods_sheet_static));
		Hashtable<String, Long> nameToColumn = new Hashtable<String, Long>();
		Hashtable<Integer, Integer> idToColumn = new Hashtable<Integer, Integer>();
		SQLiteDatabase db = database.getDb();
		long col = 0;
		long row = 0;
		int prevId = -1;
		int currentId = 0;
		int accountColumn = 0;

		database.createTempView(context);

		// opening queries
		Database.AccountNameAndId[] accounts = database.fetchAccountNamesAndIds();
		double paidOut[] = new double[accounts.length];

		// static headings
		for (String heading : resources.getStringArray(R.array.headings)) {
			table.addTextCell(row, col, heading);
			col++;
		}

		// account headings...
		int count = 0;
		for (Database.AccountNameAndId account : accounts) {
			nameToColumn.put(account.name, col);
			idToColumn.put(Integer.valueOf((int)account.id), Integer.valueOf(count));
			table.addTextCell(row, col, account.name);

			count++;
			col++;
		}

		// one row per payment, one column per account
		long dataRow = 0;
		Cursor c = db.rawQuery(resources.getString(R.string.sql_query_detailed), null);
		c.moveToFirst();

		while (!c.isAfterLast()) {
			currentId = c.getInt(0);

			// A payment's query rows are consecutive, one per account, so a new payment id opens a
			// new sheet row and restarts the account scan.
			if (currentId != prevId) {
				prevId = currentId;
				dataRow++;

				table.addTextCell(dataRow, 0, c.getString(1));
				table.addTextCell(dataRow, 1, c.getString(2));
				table.addNumberCell(dataRow, 2, c.getDouble(3));
				table.addTextCell(dataRow, 3, c.getString(4));
				table.addNumberCell(dataRow, 4, c.getDouble(5));
				table.addTextCell(dataRow, 5, c.getString(6));

				// back to the first account column
				col = 6;
				accountColumn = 0;
			}

			double amount = c.getDouble(10);
			int accountId = c.getInt(9);

			// Scans forward to this row's account and moves col with it, so a payment's rows must
			// come in the accounts array's order. Trace: after account 0 is written col is 7 and
			// the index is 1. A row for account 2 steps col to 8, then col++ gives 9 and the value
			// goes to column 8.
			while (accountColumn < accounts.length && accounts[accountColumn].id != accountId) {
				col++;
				accountColumn++;
			}

			col++;

			table.addNumberCell(dataRow, col - 1, amount);
			// paidOut is indexed by account position, so each total lands in the same column as
			// that account's data.
			paidOut[accountColumn] += amount;
			c.moveToNext();
			accountColumn++;
		}

		// Totals go two rows below the last payment, starting at column 6.
		dataRow += 2;
		col = 6;

		for (double i: paidOut) {
			col++;
			table.addNumberCell(dataRow, col - 1, i);
		}

		c.close();

		return table;
	}

	/**
	 * Row 0 holds a header and each currency fills the next row, which matches the VLOOKUP range
	 * of the editable sheet starting at row 1.
	 */
	private Table createCurrencyTable()
	{
		Table table = new Table(context.getString(R.string.ods_sheet_currencies));

		table.addTextCell(0, 0, "Currency");
		table.addTextCell(0, 1, "Exchange Rate");

		Cursor c = database.fetchCurrencyInfo();
		int row = 1;

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext(), row++) {
			table.addTextCell(row, 0, c.getString(1));
			table.addNumberCell(row, 1, c.getDouble(2));
		}

		c.close();

		return table;
	}

	/**
	 * Sheets are added in this order, so the editable sheet comes first.
	 */
	private Spreadsheet createSpreadsheet()
	{
		Spreadsheet spreadsheet = new Spreadsheet();

		spreadsheet.addTable(createDynamicTable());
		spreadsheet.addTable(createStaticTable());
		spreadsheet.addTable(createCurrencyTable());

		return spreadsheet;
	}

	/**
	 * Returns true whenever writing completes, and an IOException from writeOds propagates to the
	 * caller.
	 */
	@Override
	boolean createFile(File dst) throws IOException
	{
		final Spreadsheet spreadsheet = createSpreadsheet();

		spreadsheet.writeOds(dst);

		return true;
	}
}
