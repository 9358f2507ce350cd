/*
 * Wraps one SQLite file holding accounts, currencies, payments, per-account split shares and
 * name/value properties, and hands screens Cursors and Bundles to read and edit them. open must
 * run first: it builds the helper, which creates the five tables in a new file, and keeps the
 * writable connection that the query methods use until close. Editors read a record as a Bundle
 * from a get…Info method or newPaymentInfo and write it back through the matching apply…Info
 * method. There, a present "id" key means update and its absence means insert. Saving a payment
 * also stores its currency as the default for the next new payment. The two reports widen their
 * column list with one sub-query per account.
 */
package com.selronex.splitthetab.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

public class Database
{
    /**
     * Plain holder filled by fetchAccountNamesAndIds; it is an inner class, so each instance keeps
     * a reference to the Database that built it.
     */
    public class AccountNameAndId
    {
        public long id;
        public String name;
    }

    private static final int DATABASE_VERSION = 1;

    /**
     * Property name whose value is the id of the currency last saved with a payment, stored as
     * decimal text and read back with Long.parseLong.
     */
    private static final String PROP_CURRENCY_ID = "currency_id";
    
    private String dbName;
    /**
     * Created anew by each open; its onCreate runs only when the file does not yet exist.
     */
    private DatabaseHelper helper;
    /**
     * The single connection shared by every query; it is null before open and closed after close.
     */
    private SQLiteDatabase db;

    /*
     * The following statements are compiled on first use and reused
     * by later calls until close() closes them.
     */
    
    private SQLiteStatement countCurrencyReferencesStatement = null;
    /**
     * Compiled together by countAccountReferences, so checking only the first for null covers
     * both.
     */
    private SQLiteStatement countAccountReferencesStatement1 = null;
    private SQLiteStatement countAccountReferencesStatement2 = null;
    
    private SQLiteStatement firstAccountStatement = null;
    private SQLiteStatement firstCurrencyStatement = null;
    
    private final Context context;

    /** Constructor requires a live context for the database to work 
     */
    public Database(Context ctx) {
        this.context = ctx;
    }

    /**
     * Static so that the nested DatabaseHelper can log through it too; all messages go to the
     * debug log under the tag "Database".
     */
    private final static void msg(String aMsg)
    {
        Log.d("Database",aMsg);
    }
    
    /**
     * getWritableDatabase is what creates the file and runs DatabaseHelper.onCreate on first use.
     * Returning this lets a caller open and keep the object in one expression.
     */
    public Database open(String dbName) throws SQLException
    {
        this.dbName = dbName;
        msg("Opening database "+dbName);
        helper = new DatabaseHelper(context,dbName);
        db = helper.getWritableDatabase(); 
        return this;        
    }

    public String getName()
    {
        return dbName;
    }
    
    public void close()
    {
        msg("Closing database "+dbName);
        // After close, open must be called again before any other method. The cached statements
        // belong to this connection, so they are closed too and compiled again on first use.
        for (SQLiteStatement statement : new SQLiteStatement[] {countCurrencyReferencesStatement,
                countAccountReferencesStatement1, countAccountReferencesStatement2,
                firstAccountStatement, firstCurrencyStatement})
            if (statement != null) statement.close();
        countCurrencyReferencesStatement = countAccountReferencesStatement1 = countAccountReferencesStatement2 = null;
        firstAccountStatement = firstCurrencyStatement = null;
        db.close();
        // Cleared so that getName returns null until the next open.
        dbName = null;
    }

    public SQLiteDatabase getDb()
    {
        return db;
    }

    
    /**
     * Creates the SQL view defined by the sql_createview string resource
     */
    public void createTempView(Context ctx)
    {
    	// Runs on each call whatever SQL the resource holds, against the open connection.
    	db.execSQL(ctx.getString(R.string.sql_createview));
    }
    
    /**
     * Allows the current database's transactions to be fetched. Don't forget to close the 
     * Cursor!
     * @return Cursor to iterate through
     */
    public Cursor fetchTransactions()
    {
        // The extra column joins timestamp, ": ", currency name, the amount rounded to two places
        // and the payer's name in parentheses, for example "<timestamp>: GBP 12.5 (Flat)".
        // Payments flagged isDeleted are skipped, and the inner joins also drop any payment whose
        // currency or paying account row no longer exists.
        String sqlCode = "SELECT payment.id as _id," +
          			"payment.description as description, " +
        		    "payment.timestamp || ': ' || currency.name || ' ' || round(payment.amount,2) || ' (' || account.name || ')' AS extra "+
        		    "FROM payment,currency,account " +
        		    "WHERE isDeleted=0 AND currency.id=payment.currency_id AND account.id=payment.account_id " +
        		    "ORDER BY timestamp";
        return db.rawQuery(sqlCode, null);
    }

    /**
     * Allows the split data for all accounts to be fetched.
     * Don't forget to close the Cursor!
     * @return Cursor with all split data of all accounts. Has the following columns:
     * id,name and parties
     */
    public Cursor fetchSplitData()
    {
    	// The parties column holds each account's default share, which newPaymentInfo copies into
    	// a new payment's splits.
    	final String sql="SELECT id as _id,name, parties FROM account ORDER BY name";
    	return db.rawQuery(sql, null);
    }
    
    
    
    /**
     * Reports on the full database's contents. This will return the payment table
     * in full (including payments flagged as deleted). 
     * @return Cursor with the transactions ordered chronologically
     */
    public Cursor fetchDetailedReport()
    {
        // Result columns are timestamp, description, amount, currency name, amount in the
        // exchange-rate unit and payer name, followed by one balance column per account in the
        // name order of fetchAccounts. Readers must map those trailing columns by that same order.
        StringBuilder SQL = new StringBuilder();
        SQL.append("SELECT "); 
        SQL.append("payment.timestamp,");
        SQL.append("payment.description,");
        SQL.append("payment.amount,");
        SQL.append("currency.name,");
        SQL.append("payment.amount*currency.exchange_rate,");
        SQL.append("account.name");
                        
        // use sub-queries to find the value of the 'credit' or 'debit' in the current account
        Cursor accounts = fetchAccounts();
        accounts.moveToFirst();
        while (!accounts.isAfterLast())
        {
            int accID = accounts.getInt(0);
            // For this account the sub-query gives rate times (amount if it paid, else 0, minus
            // amount times its share over the sum of all shares). Example: amount 30, rate 2,
            // shares A=1 and B=2, A paid. A gets 2*(30-30*1/3)=40 and B gets 2*(0-30*2/3)=-40.
            // With no split row for the account the column is NULL.
            SQL.append(",(SELECT currency.exchange_rate*((case payment.account_id="+accID+" when 1 then payment.amount else 0 end) -payment.amount*split.split/(SELECT sum(split2.split) FROM split AS split2 where split2.payment_id=payment.id)) FROM split WHERE split.payment_id=payment.id AND split.account_id="+accID+")");
            // Advances one row; the loop ends once the cursor passes the last account, and an
            // empty account table runs it zero times.
            accounts.move(1);
        }
        accounts.close();
        
        // Each sub-query brings its own leading comma, so with no accounts the list ends at
        // account.name.
        SQL.append(" FROM payment, currency, account ");
        SQL.append("WHERE currency.id=payment.currency_id AND account.id=payment.account_id ");
        SQL.append("ORDER BY payment.timestamp"); 
        
        msg(SQL.toString());
        
        return db.rawQuery(SQL.toString(), null);
    }


    public Cursor fetchExportReport()
    {
        // Same layout as fetchDetailedReport but starting with payment.id. The per-account columns
        // hold the raw share numbers rather than balances, again in fetchAccounts name order.
        StringBuilder SQL = new StringBuilder();
        SQL.append("SELECT "); 
        SQL.append("payment.id, ");
        SQL.append("payment.timestamp,");
        SQL.append("payment.description,");
        SQL.append("payment.amount,");
        SQL.append("currency.name,");
        SQL.append("payment.amount*currency.exchange_rate,");
        SQL.append("account.name");

        // sub-queries for split data
        Cursor accounts = fetchAccounts();
        accounts.moveToFirst();
        while (!accounts.isAfterLast())
        {
            int accID = accounts.getInt(0);
            // Gives the account's share for this payment, or NULL when it has no split row.
            SQL.append(",(SELECT split.split FROM split WHERE split.payment_id=payment.id AND split.account_id="+accID+")");
            accounts.move(1);
        }
        accounts.close();
        
        SQL.append(" FROM payment, currency, account ");
        SQL.append("WHERE currency.id=payment.currency_id AND account.id=payment.account_id ");
        SQL.append("ORDER BY payment.timestamp"); 
        
        msg(SQL.toString());
        
        return db.rawQuery(SQL.toString(), null);
    }

    

    
    /**
     * Returns true if the generic property (denoted by name) exists in the database.
     */
    public boolean haveProperty(String name)
    {
        // The statement is compiled for this one call and closed before returning.
        SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM property WHERE name=?");
        statement.bindString(1, String.valueOf(name));
        long numRows = statement.simpleQueryForLong();
        statement.close();
        // name is the table's primary key, so the count is 0 or 1.
        return (numRows==1);
    }
    
    /**
     * Gets a generic property value from the database (or null if non-existant)
     */
    public String getProperty(String name)
    {
        String retVal;
        // Only the first matching row is read; because name is the primary key there is at most
        // one.
        Cursor c = db.rawQuery("SELECT value FROM property WHERE name=?",new String[] {name});
        c.moveToFirst();
        if (!c.isAfterLast())
        {
            retVal = c.getString(0);
            msg("getProperty("+name+"): "+retVal);
        } else
        {
            msg("getProperty("+name+"): null");
            retVal = null;
        }
        c.close();
        return retVal;
    }
    
    /**
     * Sets a generic property value in the database (or creates it if non-existant)
     */
    public void setProperty(String name,String value)
    {
        // Reading first picks one of three paths: insert when absent, update when the text
        // differs, or no write when it is equal. A stored value can never come back as null here,
        // so an existing property is never inserted twice.
        String oldValue = getProperty(name);
        if (oldValue == null)
        {
            msg("setProperty("+name+","+value+"): create");
            db.execSQL("INSERT INTO property (name, value) VALUES (?,?)",new Object[] {name,value});
        } else if (!oldValue.contentEquals(value))
        {
            msg("setProperty("+name+","+value+"): update");
            db.execSQL("UPDATE property SET value=? WHERE name=?",new Object[] {value,name});
        } else
            msg("setProperty("+name+","+value+"): not required");
    }
    
    // currency queries
    public Cursor fetchCurrencies()
    {
        // the id column is exposed as "_id" for list adapters
        String SQL = "SELECT id as _id,name, exchange_rate FROM currency ORDER BY name";
        // Each row is an id, name and exchange rate, sorted by name.
        return db.rawQuery(SQL, null);
    }
    
    public Cursor fetchCurrencyInfo()
    {
        final String sql = "SELECT id as _id,name, exchange_rate FROM currency ORDER BY name";
        // Returns the same columns and order as fetchCurrencies.
        return db.rawQuery(sql, null);
    }

    /**
     * Counts payments using the currency; deleteCurrency does not check this itself, so callers
     * can use the count to keep referenced currencies.
     */
    public long countCurrencyReferences(long currencyId)
    {
        if (countCurrencyReferencesStatement==null)
            countCurrencyReferencesStatement = db.compileStatement("SELECT COUNT(*) FROM payment WHERE currency_id=?");
        countCurrencyReferencesStatement.bindLong(1, currencyId);
        return countCurrencyReferencesStatement.simpleQueryForLong();
    }

    public long getDefaultCurrencyId()
    {
    	/*
    	 * The last used currency is stored in properties; without it the
    	 * currency with the lowest id is used
    	 */
        String s = getProperty(PROP_CURRENCY_ID);
        if (s==null)
        {
            if (firstCurrencyStatement==null)
                firstCurrencyStatement = db.compileStatement("SELECT id FROM currency ORDER BY id LIMIT 1");
            // simpleQueryForLong throws SQLiteDoneException when the query has no row, so an empty
            // currency table fails here.
            return firstCurrencyStatement.simpleQueryForLong();
        } else
            return Long.parseLong(s);
    }

    public void setDefaultCurrencyId(long currencyId)
    {
    	// Called by applyPaymentInfo after each save, so getDefaultCurrencyId then returns the
    	// currency last used.
    	setProperty(PROP_CURRENCY_ID,String.valueOf(currencyId));
    }
    
    public long getCurrencyCount()
    {
    	final String sql = "SELECT COUNT(*) FROM currency";
    	// Compiled and closed on each call, unlike the cached statements.
    	SQLiteStatement statement = db.compileStatement(sql); 
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    public void deleteCurrency(long currencyId)
    {
    	// Removes only the currency row; payments still pointing at it then vanish from
    	// fetchTransactions and both reports through their inner joins.
    	db.execSQL("DELETE FROM currency WHERE id=?", new Object[] {currencyId});
    }

    public Bundle getCurrencyInfo(long currencyId)
    {
        Bundle retVal = new Bundle();
        // The id must exist: with no row the cursor stays after the last row and the getLong below
        // throws.
        Cursor c = db.rawQuery("SELECT id, name, exchange_rate FROM currency WHERE id=?", new String[] {String.valueOf(currencyId)});
        c.moveToFirst();
        retVal.putLong("id",c.getLong(0));
        retVal.putString("name",c.getString(1));
        // Stored as a float, matching what applyCurrencyInfo reads back.
        retVal.putFloat("exchange_rate", c.getFloat(2));
        c.close();
        return retVal;
    }

    public void applyCurrencyInfo(Bundle currency)
    {
        String currencyName = currency.getString("name");
        float currencyExchangeRate = currency.getFloat("exchange_rate");
        // A missing "name" becomes NULL, and a missing "exchange_rate" becomes 0 through Bundle's
        // float default.
        if (currency.containsKey("id"))
        {
            long currencyId = currency.getLong("id");
            db.execSQL("UPDATE currency SET name=?, exchange_rate=? WHERE id=?",new Object[] {currencyName,currencyExchangeRate,currencyId});
        } else
            db.execSQL("INSERT INTO currency (name, exchange_rate) VALUES (?,?)", new Object[] {currencyName,currencyExchangeRate});
    }

    public void renameCurrency(long currencyId,String newName)
    {
    	db.execSQL("UPDATE currency SET name=? WHERE id=?", new Object[] {newName,currencyId});
    }

    
    public Cursor fetchAccounts()
    {
        final String SQL_accounts = "SELECT id as _id,name FROM account ORDER BY name";
        // The id is exposed as "_id" so the cursor can feed list adapters; the reports read it as
        // column 0.
        return db.rawQuery(SQL_accounts, null);
    }
    
    /**
     * This is a way of providing a full list of accounts and the ID as an array of
     * AccountNameAndId.
     * @see #fetchAccounts() for a way of fetching a Cursor
     * @return List of account names and IDs.
     */
    public AccountNameAndId[] fetchAccountNamesAndIds()
    {
    	Cursor accounts = fetchAccounts();
    	// The array size comes from the row count, and the loop fills each slot in name order, so
    	// no slot stays null.
    	AccountNameAndId[] retVal = new AccountNameAndId[accounts.getCount()];
    	accounts.moveToFirst();
    	int ix=0;
    	while (!accounts.isAfterLast())
    	{
    	    retVal[ix] = new AccountNameAndId();
    	    retVal[ix].id = accounts.getLong(0);
    	    retVal[ix].name = accounts.getString(1);
    	    ix++;
    	    accounts.move(1);
    	}
    	accounts.close();
    	return retVal;
    }

    public long getAccountCount()
    {
    	// Compiled and closed on each call.
    	SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM account"); 
        long count = statement.simpleQueryForLong();
        statement.close();
        return count;
    }

    public long getDefaultAccountId()
    {
        if (firstAccountStatement==null)
            firstAccountStatement = db.compileStatement("SELECT id FROM account ORDER BY name LIMIT 1");
        return firstAccountStatement.simpleQueryForLong();
    }

    public long countAccountReferences(long accountId)
    {
        if (countAccountReferencesStatement1==null)
        {
            countAccountReferencesStatement1 = db.compileStatement("SELECT COUNT(*) FROM payment WHERE account_id=?");
            countAccountReferencesStatement2 = db.compileStatement("SELECT COUNT(*) FROM split WHERE account_id=?");
        }
        countAccountReferencesStatement1.bindLong(1, accountId);
        countAccountReferencesStatement2.bindLong(1, accountId);
        // Payments the account paid plus split rows naming it; for example, paying two payments
        // and sharing in three gives 5. Zero means no payment or split refers to the account.
        return countAccountReferencesStatement1.simpleQueryForLong() +
               countAccountReferencesStatement2.simpleQueryForLong();
        
    }

    public void deleteAccount(long accountId)
    {
        // Removes only the account row; its payments and split rows stay, and payments it paid
        // then drop out of the join-based listings and reports.
        db.execSQL("DELETE FROM account WHERE id=?", new Object[] {accountId});
    }

    public Bundle getAccountInfo(long accountId)
    {
        Bundle retVal = new Bundle();
        // As with getCurrencyInfo, the id must exist or the reads below throw.
        Cursor c = db.rawQuery("SELECT id, name, parties FROM account WHERE id=?", new String[] {String.valueOf(accountId)});
        c.moveToFirst();
        retVal.putLong("id",c.getLong(0));
        retVal.putString("name",c.getString(1));
        retVal.putInt("parties", c.getInt(2));
        c.close();
        return retVal;
    }
    
    public void applyAccountInfo(Bundle account)
    {
        String accName = account.getString("name");
        int accParties = account.getInt("parties");
        // The "id" key decides update or insert. A missing "parties" is stored as 0 through
        // Bundle's int default.
        if (account.containsKey("id"))
        {
            long accId = account.getLong("id");
            db.execSQL("UPDATE account SET name=?, parties=? WHERE id=?",new Object[] {accName,accParties,accId});
        } else
            db.execSQL("INSERT INTO account (name, parties) VALUES (?,?)", new Object[] {accName,accParties});
    }
    
    public void renameAccount(long accountId,String newName)
    {
    	db.execSQL("UPDATE account SET name=? WHERE id=?", new Object[] {newName,accountId});
    }

    public void deletePayment(long paymentId)
    {
    	// Removes the payment and then its split rows, rather than setting isDeleted.
    	db.execSQL("DELETE FROM payment WHERE id=?", new Object[] {paymentId});
    	db.execSQL("DELETE FROM split WHERE payment_id=?", new Object[] {paymentId});
    }
    
    public Bundle getPaymentInfo(long paymentId)
    {
        Bundle retVal = new Bundle();
        // The id must exist, or the cursor reads below throw on an empty result.
        Cursor c = db.rawQuery("SELECT id, timestamp, description, amount, currency_id, account_id FROM payment WHERE id=?", new String[] {String.valueOf(paymentId)});
        c.moveToFirst();
        retVal.putLong("id", c.getLong(0));                                                  // id
        retVal.putString("timestamp", c.getString(1));                                 // timestamp
        retVal.putString("description", c.getString(2));                               // desc
        retVal.putFloat("amount",c.getFloat(3));                                   // amount
        retVal.putInt("currency_id", c.getInt(4));                                  // currency
        retVal.putInt("account_id", c.getInt(5));                                  // account
        c.close();

        // Crossing every account with this one payment and left-joining split yields one row per
        // account, with split NULL for accounts that had no share. The three arrays below stay
        // parallel by index.
        Cursor splitCursor = db.rawQuery("SELECT account.id, account.name, split.split FROM account, payment "+
                "LEFT OUTER JOIN split ON  account.id=split.account_id AND payment.id=split.payment_id WHERE payment.id=?", 
                new String[] {String.valueOf(paymentId)});
        int count = splitCursor.getCount();
        String[] account_names = new String[count];
        long[] account_ids = new long[count];
        int[] splits = new int[count];
        splitCursor.moveToFirst();
        int ix=0;
        while (!splitCursor.isAfterLast())
        {
            msg("Found name="+splitCursor.getString(1));
            account_ids[ix] = splitCursor.getLong(0);
            account_names[ix] = splitCursor.getString(1);
            splits[ix] = splitCursor.getInt(2);
            splitCursor.move(1);
            ix++;
        }
        splitCursor.close();
        // These three keys match what applyPaymentInfo reads back.
        retVal.putLongArray("split_account_ids", account_ids);
        retVal.putStringArray("split_account_names", account_names);
        retVal.putIntArray("split_splits", splits);
        return retVal;    	
    }

    private String getTimestamp()
    {
        // Fields run from year down to minute and are zero-padded, so these strings sort by time
        // as text; the queries rely on that when ordering by timestamp.
        CharSequence s = DateFormat.format("yyyy-MM-dd kk:mm",new Date());
        return s.toString();
    }

    public Bundle newPaymentInfo()
    {
        Bundle retVal = new Bundle();
        // A fresh Bundle has no "id" key, so applyPaymentInfo will insert it as a new payment.
        retVal.putString("timestamp", getTimestamp());                                 // timestamp
        retVal.putString("description", "");                               // desc
        retVal.putFloat("amount",0);                                   // amount
        // The ids are narrowed to int because the payment Bundle keeps currency_id and account_id
        // as ints.
        retVal.putInt("currency_id", (int)getDefaultCurrencyId());                                  // currency
        retVal.putInt("account_id", (int)getDefaultAccountId());                                  // account
        
        // Unlike getPaymentInfo, each account's default parties count becomes its starting share.
        Cursor splitCursor = db.rawQuery("SELECT id, name, parties FROM account",null);
        int count = splitCursor.getCount();
        String[] account_names = new String[count];
        long[] account_ids = new long[count];
        int[] splits = new int[count];
        splitCursor.moveToFirst();
        int ix=0;
        while (!splitCursor.isAfterLast())
        {
            account_ids[ix] = splitCursor.getLong(0);
            account_names[ix] = splitCursor.getString(1);
            splits[ix] = splitCursor.getInt(2);
            splitCursor.move(1);
            ix++;
        }
        splitCursor.close();
        retVal.putLongArray("split_account_ids", account_ids);
        retVal.putStringArray("split_account_names", account_names);
        retVal.putIntArray("split_splits", splits);
        return retVal;  
    }
    
    public void applyPaymentInfo(Bundle payment)
    {
        String timeStamp = payment.getString("timestamp");
        String description = payment.getString("description");
        float amount = payment.getFloat("amount");
        int currencyId = payment.getInt("currency_id");
        int accountId = payment.getInt("account_id");

        msg("applying data for description="+description);
        msg("currency_id="+currencyId);
        msg("account_id="+accountId);

        long paymentId;
        // An id present means update in place; otherwise db.insert returns the new row id, which
        // the split rows below need.
        if (payment.containsKey("id"))
        {
            paymentId = payment.getLong("id");
            db.execSQL("UPDATE payment SET timestamp=?, description=?, amount=?, currency_id=?, account_id=? WHERE id=?",new Object[] {timeStamp,description,amount,currencyId,accountId,paymentId});
        } else
        {
           ContentValues cv = new ContentValues(5);
           cv.put("timestamp",timeStamp);
           cv.put("description",description);
           cv.put("amount", amount);
           cv.put("currency_id",currencyId);
           cv.put("account_id",accountId);
           cv.put("isDeleted", 0);           // can never be deleted when initially created
           paymentId = db.insert("payment", "id", cv);
           msg("new record "+paymentId);
        }

        // replace the split data
        db.execSQL("DELETE FROM split WHERE payment_id=?",new Object[] {paymentId});
        long[] account_ids = payment.getLongArray("split_account_ids");
        int[] splits = payment.getIntArray("split_splits");
        ContentValues cv = new ContentValues(3);
        cv.put("payment_id",paymentId);
        // Keeps accounts with a positive share and always the payer, even at zero. Example: ids
        // [1,2,3], shares [2,0,1], payer 2 inserts (1,2), (2,0) and (3,1). The two arrays must be
        // the same length.
        for (int ix=0;ix<account_ids.length;ix++)
        {
            if (splits[ix]>0 || account_ids[ix]==accountId)
            {
                msg("Inserting split data");
                // The one ContentValues is reused: payment_id stays, and account_id and split are
                // overwritten before each insert.
                cv.put("account_id", account_ids[ix]);
                cv.put("split", splits[ix]);
                db.insert("split", "payment_id", cv);
            }        
        }
        setDefaultCurrencyId(currencyId);
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context ctx,String name)
        {
            // The version is fixed at DATABASE_VERSION, so onUpgrade runs only when an existing
            // file has another version.
            super(ctx,name,null,DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
           msg("Creating database");
           // Five tables: accounts with default party counts, currencies with exchange rates,
           // payments, split shares per payment and account, and unique named properties.
           db.execSQL("CREATE TABLE account (id INTEGER PRIMARY KEY,name STRING,parties INTEGER)");
           db.execSQL("CREATE TABLE currency (id INTEGER PRIMARY KEY,name STRING,exchange_rate FLOAT)");
           db.execSQL("CREATE TABLE payment (id INTEGER PRIMARY KEY,timestamp DATETIME,description STRING,amount FLOAT,currency_id INTEGER,account_id INTEGER,isDeleted INTEGER DEFAULT 0)");
           db.execSQL("CREATE TABLE split (payment_id INTEGER,account_id INTEGER,split INTEGER)");
           db.execSQL("CREATE TABLE property (name STRING PRIMARY KEY,value STRING)");
           
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            msg("Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }
    }

}
