/*
 * Base for writers of an export file: a subclass implements createFile using the context,
 * resources and database that the constructor keeps.
 */
package com.selronex.splitthetab.android;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.IOException;

abstract public class Exporter {
	Context context;
	Resources resources;
	Database database;
	abstract boolean createFile(File file) throws IOException;
	
	Exporter(Context c, Database db) {
		context = c;
		resources = c.getResources();
		database = db;
	}
}
