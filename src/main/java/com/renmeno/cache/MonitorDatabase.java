/*
 * Keeps a local store of observed Wi-Fi access points, cell towers, the links between them and
 * their neighbouring cells, per-type application fingerprints and a queue of outgoing XML
 * messages. The constructor creates or upgrades the MonitorDB schema through the profile manager
 * and passes itself in, so getRow supplies the upgrade statements. Store methods write with INSERT
 * OR REPLACE, so storing the same key again overwrites the row. Get methods read the main row
 * first and read the linked rows only after it is found. MAC addresses and cell ids are encrypted
 * with the shared cipher before they are written or used in a WHERE clause, and are decrypted on
 * reading. With a null cipher they pass through unchanged.
 */
package com.renmeno.cache;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.Crypto;
import com.renmeno.clientAPI.CellInfo;
import com.renmeno.clientAPI.NeighborCell;
import com.renmeno.clientAPI.ProfileManager;
import com.renmeno.clientAPI.ObjectBuffer;
import com.renmeno.clientAPI.ValueWriter;
import com.renmeno.clientAPI.Cursor2;
import com.renmeno.clientAPI.RowProvider;
import com.renmeno.clientAPI.Connection;
import com.renmeno.location.AppInfo;
import com.renmeno.location.CellKeyMap;
import com.renmeno.location.ContactList;
import com.renmeno.location.Logger;
import com.renmeno.error.ApiException;

import java.util.Date;
import java.util.Enumeration;

public final class MonitorDatabase implements RowProvider{
	/**
	 * Profile manager obtained in the constructor; it stays null if that call throws, and every
	 * later method uses it.
	 */
	private ProfileManager db;
	private Crypto cipher;
	/**
	 * Last queue key handed out by nextTime, shared by enqueue and requeue so that queue times
	 * keep increasing within this instance.
	 */
	private long lastTime;
	
	public MonitorDatabase(ClientApi api, Crypto cipher){
		this.cipher = cipher;
		try{
			db = api.getProfileManager();
			ContactList statements = new ContactList();
			statements.add("CREATE TABLE WifiTable (mac TEXT PRIMARY KEY, ssid TEXT, hidden INTEGER, count INTEGER," +
					"first_time INTEGER,last_time INTEGER)");
			statements.add("CREATE TABLE WifiCellTable (mac TEXT, cell_id TEXT," +
					"count INTEGER, first_time INTEGER,last_time INTEGER, PRIMARY KEY (mac, cell_id))");
			statements.add("CREATE TABLE CellTable (cell_id TEXT PRIMARY KEY, mcc TEXT, mnc TEXT, count INTEGER," +
					"net_type TEXT,first_time INTEGER,last_time INTEGER)");
			statements.add("CREATE TABLE CellNeighborTable (cell_id TEXT, neighbor_id TEXT," +
					"count INTEGER, first_time INTEGER,last_time INTEGER, PRIMARY KEY (cell_id, neighbor_id))");
			// The ApplicationHash schema comes from one helper, so creation and the version-2
			// upgrade build the same table.
			statements.add(applicationHashSchema());
			statements.add("CREATE TABLE UnsentMessages (time INTEGER PRIMARY KEY, xml TEXT)");

			// Version 2 here pairs with the oldVersion < 2 check in getRow, so the two numbers must
			// be raised together.
			db.load("MonitorDB", 2, statements, this);
		}
		catch(ApiException e)
		{
			e.printStackTrace();
			Logger.error("m_db.openOrCreate",e);
		}
	}
	// Upgrade statements for databases older than version 2
	@Override
	public ContactList getRow(int oldVersion){
		ContactList statements = new ContactList();
		// Upgrading from version 1 drops the fingerprint table with its rows and recreates it,
		// leaving the other tables as they are; at version 2 or later the list is empty.
		if(oldVersion < 2){
			statements.add("DROP TABLE ApplicationHash");
			statements.add(applicationHashSchema());
		}
		return statements;
	}
//Wifi
	public void storeWifi(WifiRecord w){
		try{
			Connection s = db.getSettings("INSERT OR REPLACE INTO WifiTable VALUES (?,?,?,?,?,?)");
			s.flush();
			// The MAC is stored encrypted, so lookups in getWifi only match when the cipher gives
			// the same output for the same input every time.
			s.sendString(1,encryptString(cipher,w.mac));
			s.sendString(2,encryptString(cipher,w.ssid));
			// Hidden is stored inverted: true becomes 0 and false becomes 1, and getWifi maps 0
			// back to true.
			s.sendLong(3,w.hidden == true ? 0 : 1);
			s.sendLong(4,w.count); 
			s.sendLong(5,w.firstTime.getTime());
			s.sendLong(6,w.lastTime.getTime());
			s.open();
			s.close();
			// Link rows are written only for records that have cells; links already stored for
			// this MAC but no longer in the map stay in the table.
			if(w.cells.size() > 0){
				s = db.getSettings("INSERT OR REPLACE INTO WifiCellTable VALUES (?,?,?,?,?)");
				// Encrypted once and reused as the first key of every link row.
				String k = encryptString(cipher,w.mac);
				Enumeration e = w.cells.elements();
				while(e.hasMoreElements()){
					s.flush();
					NeighborCell n = (NeighborCell)e.nextElement();
					s.sendString(1,k);
					s.sendString(2,encryptLong(cipher,n.key));
					// The neighbour's level goes into the count column, and getWifi reads it back
					// from there into level.
					s.sendLong(3,n.level); 
					s.sendLong(4,n.firstSeen.getTime());
					s.sendLong(5,n.lastSeen.getTime());
					s.open();
				}
				
				s.close();
			}
		}
		catch(ApiException e)
		{
			Logger.warning("storeWifi",e);
		}
	}
	
	public WifiRecord getWifi(String mac)throws ApiException{
		Cursor2 c = null;
		WifiRecord w = null;
		StringBuffer sb = new StringBuffer();
		// Encryption runs outside the try, so a cipher failure here reaches the caller as
		// ApiException, while query failures below are only logged.
		sb.append("SELECT * FROM WifiTable WHERE mac = ")
			.append(db.quote(encryptString(cipher,mac)));

		try{
			c = db.query(sb.toString());
			if(c != null && c.moveToFirst()){
				w = new WifiRecord();
				// If decryption fails here, the ApiException is logged, but w already exists, so a
				// partly filled record goes on to the cell query and is returned.
				w.mac = decryptString(cipher,c.getReader().getString(c.getReader().getColumnIndex("mac")));
				w.ssid = decryptString(cipher,c.getReader().getString(c.getReader().getColumnIndex("ssid")));
				w.hidden = c.getReader().getInt(c.getReader().getColumnIndex("hidden")) == 0 ? true : false;
				w.count = c.getReader().getInt(c.getReader().getColumnIndex("count"));
				w.firstTime = new Date(c.getReader().getLong(c.getReader().getColumnIndex("first_time")));
				w.lastTime = new Date(c.getReader().getLong(c.getReader().getColumnIndex("last_time")));
			}
		}catch(ApiException e){
			Logger.warning("getWifi1",e);			
		}
		finally{
			try{			
			if(c != null)
				c.rewind();
			}catch(ApiException e){
				
			}
		}
		// Cell links are read only when the main row was found; if this second query fails, the
		// record is returned with the cells read so far.
		if(w != null){
			sb = new StringBuffer();
			sb.append("SELECT * FROM WifiCellTable WHERE mac = ")
			.append(db.quote(encryptString(cipher,mac)));
			c = null;
			try{
				c = db.query(sb.toString());
				if(c != null && c.moveToFirst()){
					int cId = c.getReader().getColumnIndex("cell_id");
					int cCount = c.getReader().getColumnIndex("count");
					int cfTime = c.getReader().getColumnIndex("first_time");
					int clTime = c.getReader().getColumnIndex("last_time");
					do{
						NeighborCell n = new NeighborCell(decryptLong(cipher,c.getReader().getString(cId)));
						n.level = c.getReader().getInt(cCount);
						n.firstSeen = new Date(c.getReader().getLong(cfTime));
						n.lastSeen = new Date(c.getReader().getLong(clTime));
						w.cells.put(n.key, n);
					}while(c.moveNext());
				}
			}catch(ApiException e){
				Logger.warning("getWifi2",e);			
			}
			finally{
				try{
					if(c != null)
						c.rewind();
				}catch(ApiException e){
					
				}
			}
		}
		return w;
	}	
//Wifi

//Cell
	
	public void storeCell(CellInfo cell){
		try{
			String k = encryptLong(cipher,cell.cellId);
			Connection s = db.getSettings("INSERT OR REPLACE INTO CellTable VALUES (?,?,?,?,?,?,?)");
			s.flush();
			// The cell id is encrypted as its decimal string, so 1234 is stored as the ciphertext
			// of "1234".
			s.sendString(1,k);
			// Values go by position, so level lands in the mcc column, signal in mnc, type in
			// count and operator in net_type; getCell reads them back from those same columns.
			s.sendLong(2,cell.level);
			s.sendLong(3,cell.signal);
			s.sendLong(4,cell.type);
			s.sendString(5,cell.operator);
			s.sendLong(6,cell.firstSeen.getTime());
			s.sendLong(7,cell.lastSeen.getTime());
			s.open();
			s.close();
			if(cell.neighbors.size() > 0){
				s = db.getSettings("INSERT OR REPLACE INTO CellNeighborTable VALUES (?,?,?,?,?)");
				Enumeration e = cell.neighbors.elements();
				while(e.hasMoreElements()){
					s.flush();
					NeighborCell n = (NeighborCell)e.nextElement();
					s.sendString(1,k);
					s.sendString(2,encryptLong(cipher,n.key));
					s.sendLong(3,n.level); 
					s.sendLong(4,n.firstSeen.getTime());
					s.sendLong(5,n.lastSeen.getTime());
					s.open();
				}

				s.close();
			}
		}
		catch(ApiException e)
		{
			Logger.warning("storeCell",e);
		}
	}
	
	public CellInfo getCell(long cellId)throws ApiException{
		Cursor2 c = null;
		CellInfo info = null;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM CellTable WHERE cell_id = ")
			.append(db.quote(encryptLong(cipher,cellId)));

		try{
			c = db.query(sb.toString());
			if(c != null && c.moveToFirst()){
				info = new CellInfo();
				// A decryption failure is logged, but info already exists, so a partly filled
				// CellInfo still gets its neighbours and is returned.
				info.cellId = decryptLong(cipher,c.getReader().getString(c.getReader().getColumnIndex("cell_id")));
				info.level = c.getReader().getInt(c.getReader().getColumnIndex("mcc"));
				info.signal = c.getReader().getInt(c.getReader().getColumnIndex("mnc"));
				info.type = c.getReader().getInt(c.getReader().getColumnIndex("count"));
				info.operator = c.getReader().getString(c.getReader().getColumnIndex("net_type"));
				info.firstSeen = new Date(c.getReader().getLong(c.getReader().getColumnIndex("first_time")));
				info.lastSeen = new Date(c.getReader().getLong(c.getReader().getColumnIndex("last_time")));
			}
		}catch(ApiException e)
		{
			Logger.warning("getCell1",e);			
		}
		finally{
			try{
				if(c != null)
					c.rewind();
			}catch(ApiException e){
				
			}
		}
		if(info != null){
			sb = new StringBuffer();
			sb.append("SELECT * FROM CellNeighborTable WHERE cell_id = ")
			.append(db.quote(encryptLong(cipher,cellId)));
			c = null;
			try{
				c = db.query(sb.toString());
				if(c != null && c.moveToFirst()){
					int cId = c.getReader().getColumnIndex("neighbor_id");
					int cCount = c.getReader().getColumnIndex("count");
					int cfTime = c.getReader().getColumnIndex("first_time");
					int clTime = c.getReader().getColumnIndex("last_time");
					do{
						NeighborCell n = new NeighborCell(decryptLong(cipher,c.getReader().getString(cId)));
						n.level = c.getReader().getInt(cCount);
						n.firstSeen = new Date(c.getReader().getLong(cfTime));
						n.lastSeen = new Date(c.getReader().getLong(clTime));
						info.neighbors.put(n.key, n);
					}while(c.moveNext());
				}
			}catch(ApiException e){
				Logger.warning("getCell2",e);			
			}
			finally{
				try{
					if(c != null)
						c.rewind();
				}catch(ApiException e){
					
				}
			}
		}
		return info;
	}	
//Cell
	private static String applicationHashSchema(){
		return "CREATE TABLE ApplicationHash (app_id TEXT PRIMARY KEY, fingerprint TEXT, type INTEGER)";
	}
	public void storeApplicationFingerprint(AppInfo info, int type){
		try{
			
			Connection  s = db.getSettings("INSERT OR REPLACE INTO ApplicationHash VALUES (?,?,?)");
			s.flush();
			// App id and fingerprint are stored as given, without the encryption used for MACs and
			// cell ids.
			s.sendString(1,info.appId);
			s.sendString(2,info.fingerprint);
			s.sendLong(3,type);
			s.open();
			s.close();
		}
		catch(ApiException e)
		{
			Logger.warning("storeApplicationFingerprint",e);
		}
	}
	
	public CellKeyMap getApplicationsFingerprint(int type){
		// Starts empty and is returned even when the query fails, so callers get an empty map
		// rather than null.
		CellKeyMap fingerprint = new CellKeyMap(10);
		Cursor2 c = null;
		try{
			// type is an int, so the concatenation always yields a plain numeric literal.
			c = db.query("SELECT * FROM ApplicationHash WHERE type = "+type);
			if(c != null && c.moveToFirst()){
				int cAppId = c.getReader().getColumnIndex("app_id");
				int cFingerprint = c.getReader().getColumnIndex("fingerprint");
				do{
					fingerprint.put(c.getReader().getString(cAppId), c.getReader().getString(cFingerprint));
				}while(c.moveNext());
			}
		}catch(ApiException e){
			Logger.warning("getApplicationsFingerprint",e);		
		}
		finally{
			try{
				if(c != null)
					c.rewind();
			}catch(ApiException e){
				
			}
		}
		return fingerprint;
	}
	
	public void deleteApplicationFingerprint(String appId, int type ){
		try{
			StringBuffer sb = new StringBuffer();
			// Only the row matching both the app id and the type is removed; the same app id under
			// another type stays.
			sb.append("DELETE FROM ApplicationHash WHERE app_id = ")
				.append(db.quote(appId))
				.append(" AND type = ").append(type);
			db.select(sb.toString());
		}catch(ApiException e){
			Logger.warning("deleteApplicationFingerprint "+appId+" "+type,e);
		}
	}
//Unsent message queue	
	public void addUnsentMessage(String xml){
		try{
			ValueWriter v =db.getStore();
			v.putString("xml", xml);
			// The time column is the primary key and sets the queue order; nextTime keeps it
			// unique.
			v.putLong("time", nextTime());
			db.saveValues("UnsentMessages", v);
		}catch(ApiException e){
			Logger.warning("addUnsentMessage",e);
		}
	}
	
	public String getNextUnsentMessage(){
		String xml = null;
		Cursor2 c = null;
		
		try{
			StringBuffer sb = new StringBuffer();
			// The oldest time comes first, which gives first-in, first-out order; xml stays null
			// when the queue is empty.
			sb.append("SELECT xml FROM UnsentMessages ORDER BY time ASC LIMIT 1");
			c = db.query(sb.toString());
			if(c.moveToFirst()){
				xml = c.getReader().getString(c.getReader().getColumnIndex("xml"));
			}
		}catch(ApiException e){
			Logger.warning("getNextUnsentMessage",e);			
		}
		finally{
			try{
				if(c != null)
					c.rewind();
			}catch(ApiException e){
				
			}
		}
		
		return xml;
	}
	
	public void setSendSuccessful(String xml){
		try{
			StringBuffer sb = new StringBuffer();
			// Rows are matched by their XML text, so every queued copy of the same message is
			// removed at once.
			sb.append("DELETE FROM UnsentMessages WHERE xml = ").append(db.quote(xml));
			db.select(sb.toString());
		}catch(ApiException e){
			Logger.warning("setSendSuccessful",e);
		}
	}
	
	public void setSendFailed(String xml){
		try{
			StringBuffer sb = new StringBuffer();
			sb.append("UPDATE UnsentMessages SET time = ? WHERE xml = ?");
			ObjectBuffer b = new ObjectBuffer();
			// A fresh, larger time moves the failed message behind every message queued so far, so
			// other messages are returned before it is retried.
			b.add(nextTime());
			b.add(xml);
			db.loadValues(sb.toString(), b);
		}catch(ApiException e){
			Logger.warning("setSendFailed",e);
		}
	}
	//Unsent message queue
	
	/** The time is the key: a second message in the same millisecond takes the next one. */
	private synchronized long nextTime(){
		// If lastTime is 5000 and the clock reads 5000 or less, the result is 5001; if the clock
		// reads 6000, it is 6000. Being synchronized keeps two callers from getting the same key.
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}
	
	private static String encryptLong(Crypto c,long l)throws ApiException{
		return encryptString(c,String.valueOf(l));
	}
	private static long decryptLong(Crypto c, String s)throws ApiException{
		return Long.parseLong(decryptString(c,s));
	}
	
	private static String encryptString(Crypto c, String s)throws ApiException{
		try{
			// The text is UTF-8 encoded, encrypted and then Base64 encoded so that it fits a TEXT
			// column; any failure is logged and rethrown as ApiException.
			return c == null ? s : c.toBase64(c.encrypt(s.getBytes("UTF8")));
		}catch(Exception e){
			Logger.warning("encrypt",e);
			throw new ApiException(e);
		}
	}
	private static String decryptString(Crypto c, String s)throws ApiException{
		try{
			// This reverses encryptString: Base64 decode, decrypt, then read the bytes as UTF-8.
			return c == null ? s : new String(c.decrypt(c.fromBase64(s)),"UTF8");
		}catch(Exception e){
			Logger.warning("decryptString",e);
			throw new ApiException(e);
		}
	}
}
