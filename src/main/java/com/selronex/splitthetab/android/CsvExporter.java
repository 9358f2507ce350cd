/*
 * Builds a spreadsheet-style CSV of all expenses and writes it to a file. getCsv emits a header of
 * localized headings plus one quoted column per account. It then walks the detailed query, placing
 * each share under its account's column while summing per-account balances and payments.
 * createFile writes the result and reports success from the writer's error flag.
 */
package com.selronex.splitthetab.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CsvExporter extends Exporter {
	
	CsvExporter(Context context, Database database) {
		super(context, database);
	}
	
	private StringBuilder getCsv() {
		Database.AccountNameAndId[] accountNamesAndIds = database.fetchAccountNamesAndIds();
		int numberOfAccounts=accountNamesAndIds.length;
		SQLiteDatabase db=database.getDb();
    	database.createTempView(context);
		StringBuilder csv = new StringBuilder();
		// Both arrays are indexed like accountNamesAndIds: balance sums each account's amounts,
		// and payments sums what each account paid.
		float[] balance=new float[numberOfAccounts];
		float[] payments=new float[numberOfAccounts];
		
		String[] fields=resources.getStringArray(R.array.headings);
		boolean firstField=true;
		int numberOfFields=0;
		for (String field: fields) {
			if (!firstField) {
				csv.append(",");
			} else {
				firstField=false;
			}
			csv.append(field);
			numberOfFields++;
		}

		for (Database.AccountNameAndId accountNameAndId: accountNamesAndIds) {
			csv.append(",\"" + accountNameAndId.name + "\"");
		}
		csv.append("\n");

		Cursor result = db.rawQuery(resources.getString(R.string.sql_query_detailed), null);
		result.moveToFirst();
		int currentId=-1;
		int numberPrinted=0;
		int i=0;
		while (!result.isAfterLast()) {
			// Rows are grouped by the id in column 0, so one expense's rows must come back
			// consecutively. The first row of a group writes the expense's six fields and credits
			// its payment to the account whose id is in column 7.
			if (result.getInt(0)!=currentId) {
				if (numberPrinted!=0) {
					csv.append("\n");
				}
				currentId=result.getInt(0);
				csv.append(result.getString(1));
				csv.append(",\"" + result.getString(2) + "\"");
				csv.append(","+String.valueOf(result.getFloat(3)));
				csv.append(",\"" + result.getString(4) + "\"");
				float paid=result.getFloat(5);
				csv.append(","+String.valueOf(paid));
				csv.append(",\"" + result.getString(6) + "\"");
				for (int j=0; j<numberOfAccounts; j++) {
					if(accountNamesAndIds[j].id==result.getLong(7)) {
						payments[j]+=paid;
						break;
					}
				}
				i=0;
			}
			float amount = result.getFloat(10);
			int accountId=result.getInt(9);
			// leave empty cells up to the column of this row's account
			while (i < numberOfAccounts) {
				if (accountNamesAndIds[i].id == accountId) {
					break;
				}
				i++;
				csv.append(",");
			}
			// Example: with accounts 4, 7 and 9 and shares of 5.0 for 7 and 3.0 for 9, the cells
			// become ",,5.0,3.0". The empty cell is for account 4, and i moves past each column it
			// fills.
			balance[i]+=amount;
			csv.append("," + String.valueOf(amount));
			numberPrinted++;
			i++;
			result.moveToNext();
		}
		result.close();
		//Add balance and payments
		csv.append("\n");
		csv.append("," + resources.getString(R.string.csv_balance));
		// The leading comma and the label fill two cells, and these numberOfFields-2 commas fill
		// the rest, so the totals line up under the account columns.
		for (i=0; i<numberOfFields-2; i++) {
			csv.append(",");
		}
		for (i=0; i<numberOfAccounts; i++) {
			csv.append(",").append(String.valueOf(balance[i]));
		}
		csv.append("\n\n");
		csv.append("," + resources.getString(R.string.csv_payments));
		for (i=0; i<numberOfFields-2; i++) {
			csv.append(",");
		}
		for (i=0; i<numberOfAccounts; i++) {
			csv.append("," + String.valueOf(payments[i]));
		}
		csv.append("\n");
		return csv;
	}

	@Override
	boolean createFile(File exportFile) throws IOException {
		PrintWriter writer = null;
		// The CSV is built before the file is opened, so a failing query throws before any file is
		// created.
		StringBuilder result = getCsv();
		try {
			writer = new PrintWriter(new FileWriter(exportFile));
			writer.println(result);
			writer.flush();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		// PrintWriter keeps its IO errors to itself, so a failed write or close shows up only here.
		return !writer.checkError();
	}	
}
