/*
 * Holds the single database connection for the app, chosen by a configuration stored as JSON in a
 * .dbProp file in the app's files directory. init reads that file and builds the instance, so
 * saveProperties must have run earlier or construction throws; getInstance returns null until init
 * runs. getDatabase opens the connection lazily under a lock: local SQLite for mode 1, remote
 * MySQL for mode 2. It opens the connection again whenever the stored one is null or closed.
 */
package cn.dradeno.like3phone.inventory.db;

import android.content.Context;

import cn.dradeno.database.api.DbHelper;
import cn.dradeno.database.mysql.MySqlClient;
import cn.dradeno.database.mysql.MySqlHelper;
import cn.dradeno.database.SqliteDatabase;
import cn.dradeno.like3phone.inventory.member.DBProperties;
import cn.dradeno.like3phone.inventory.utils.FileUtils;
import cn.dradeno.log.FileLogger;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.File;
import java.util.Properties;

public class DBManager
{

	private static DBManager instance = null;

	private final InventoryDbHelper helper;

	private DbHelper database;

	/**
	 * Set while a connection is being opened. The lock is reentrant, so this flag is what makes a
	 * recursive call on the same thread fail instead of looping.
	 */
	private boolean isOpening;

	private final DBProperties properties;

	public static void init(Context context)
	{
		DBProperties properties = loadProperties(context);
		instance = new DBManager(context, properties);
	}

	public static DBManager getInstance()
	{
		return instance;
	}

	private DBManager(Context context, DBProperties properties)
	{
		if (properties == null) {
			throw new RuntimeException("cannot init database without props...");
		}

		this.properties = properties;

		// The SQLite helper is initialised in both modes, even when mode 2 later uses the remote
		// database.
		InventoryDbHelper.initialize(context);

		helper = InventoryDbHelper.getInstance();
	}

	/**
	 * persist database configuration to disk
	 *
	 * @param context application context
	 * @param properties database configuration
	 */
	public static void saveProperties(Context context, DBProperties properties)
	{
		Gson gson = new Gson();
		String json = gson.toJson(properties);
		if (!Strings.isNullOrEmpty(json)) {
			File file = new File(context.getFilesDir(), ".dbProp");
			FileUtils.writeString(file, json);
		}
	}

	/**
	 * read database configuration previously saved
	 *
	 * @param context application context
	 * @return database config or null if not found
	 */
	public static DBProperties loadProperties(Context context)
	{
		File file = new File(context.getFilesDir(), ".dbProp");
		// When the read gives back null or an empty string, this returns null, and the constructor
		// then throws when called from init.
		String json = FileUtils.readFileToString(file);

		if (!Strings.isNullOrEmpty(json)) {
			Gson gson = new Gson();
			return gson.fromJson(json, DBProperties.class);
		}

		return null;
	}

	/**
	 * @return database mode, 1 = local sqlite, 2 = remote database
	 */
	public int getMode()
	{
		return properties.getMode();
	}

	public DbHelper getDatabase()
	{
		synchronized (this) {
			return getDatabaseLocked();
		}
	}

	private DbHelper getDatabaseLocked()
	{
		if (database == null || database.isClosed()) {
			if (isOpening) {
				throw new IllegalStateException("getDatabase called recursively");
			}

			isOpening = true;
			DbHelper db = null;

			if (properties.getMode() == 1) {
				try {
					db = new SqliteDatabase(helper.getWritableDatabase());
				} finally {
					// a failed open must not leave the next call refused as recursive
					isOpening = false;
				}
			} else if (properties.getMode() == 2) {
				try {
					Properties prop = new Properties();
					// A null user or password makes setProperty throw; the catch below handles it
					// and leaves no connection.
					prop.setProperty("user", properties.getUser());
					prop.setProperty("password", properties.getPassword());

					MySqlClient client = new MySqlClient(properties.getHost(), prop,
							properties.getDatabase(), true);

					db = new MySqlHelper(client);
					db.setAutoCommit(true);
				} catch (Exception e) {

					e.printStackTrace();

					FileLogger logger = new FileLogger("LikeShop.DBManager");
					logger.setSubjectSuffix("getDatabaseLocked caught exception");
					logger.appendLine("cannot obtain database");
					logger.appendException(e);
					// With database left null, the next getDatabase call tries to connect again; a
					// mode other than 1 or 2 also leaves it null.
					db = null;
				}
			}

			database = db;
			isOpening = false;
		}

		return database;
	}

}
