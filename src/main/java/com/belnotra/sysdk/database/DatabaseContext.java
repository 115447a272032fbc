/*
 * Wraps a Context so database paths resolve to a mwzs/database folder under the app's files
 * directory when FileUtils.hasSDCard() is true, creating the folder and an empty file on demand.
 * Otherwise the wrapped context's default path is used. Both openOrCreateDatabase overloads open
 * whatever file getDatabasePath resolves.
 */
package com.belnotra.sysdk.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.belnotra.sysdk.utils.FileUtils;
import com.belnotra.sysdk.utils.LogUtils;
import com.belnotra.sysdk.utils.Logger;

import java.io.File;
import java.io.IOException;

public class DatabaseContext extends ContextWrapper {

	public DatabaseContext(Context base) {
		super(base);
	}

	@Override
	public File getDatabasePath(String name) {
		// For name "a.db" this builds <filesDir>/mwzs/database/a.db.
		if(FileUtils.hasSDCard()){
			StringBuffer databaseBuffer = new StringBuffer();
			databaseBuffer
					.append(getFilesDir()
							.getAbsolutePath()).append(File.separator)
					.append("mwzs").append(File.separator)
					.append("database");

			StringBuffer databaseDeviceBuffer = new StringBuffer();
			databaseDeviceBuffer.append(databaseBuffer.toString())
					.append(File.separator).append(name);

			LogUtils.d(databaseDeviceBuffer.toString());

			boolean issuccess = true;

			File directory = new File(databaseBuffer.toString());
			// The mkdirs result is not checked; if the folder is missing, createNewFile below
			// throws IOException and the default path is returned instead.
			if (!directory.exists()) {
				directory.mkdirs();
			}
			File databaseFile = new File(databaseDeviceBuffer.toString());
			if (!databaseFile.exists()) {
				try {
					issuccess = databaseFile.createNewFile();
				} catch (IOException e) {
					Logger.i("DatabaseContext", e.getMessage());
					return super.getDatabasePath(name);
				}
			}
			// issuccess stays true when the file already existed; it is false only when
			// createNewFile reports that nothing was created, and then null is returned.
			if (issuccess) {
				return databaseFile;
			} else {
				return null;
			}

		}else {
			return super.getDatabasePath(name);
		}
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		// mode and factory are not passed on; the database opens at the resolved path with no
		// cursor factory, and the next overload drops errorHandler the same way.
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory,
			DatabaseErrorHandler errorHandler) {
		return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
	}
}
