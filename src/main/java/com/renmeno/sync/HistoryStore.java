package com.renmeno.sync;

import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.PasswordPolicy;
import com.renmeno.clientAPI.Stream;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.Logger;
import com.renmeno.location.XmlWriter;

import java.util.Vector;

/**
 * Журнал событий на клиенте
 */
public final class HistoryStore {
	/**
	 * Хранилище параметров
	 */
	private Credentials storage;
	/**
	 * Разбор XML
	 */
	private XmlParser xmlParser;
	/**
	 * Наибольшее число хранимых сообщений
	 */
	private final int maxEntries =  30;
	/**
	 * Список сообщений в журнале
	 */
	private Vector entries = new Vector();
	
	/**
	 * Конструктор
	 *
	 * @param storage интерфейс хранилища
	 * @param xmlParser XML парсер
	 */
	public HistoryStore(Credentials storage, XmlParser xmlParser) {
		this.storage = storage;
		this.xmlParser = xmlParser;
		// Loading happens here, so a new store starts from the saved file; any read or parse
		// failure is only logged and leaves the list empty or partly filled.
		loadHistory();
	}
	
	/**
	 * Добавить сообщение
	 *
	 * @param title сообщение
	 * @param detail подробное сообщение
	 */
	public final void addEntry(String title, String detail) {
		saveHistory(new HistoryEntry(title, detail));
	}

	/**
	 * Добавить сообщение
	 *
	 * @param type тип
	 * @param detail сообщение
	 */
	public final void addEntry(int type, String detail) {
		saveHistory(new HistoryEntry(type, detail));
	}

	/**
	 * Добавить сообщение
	 *
	 * @param policy политика
	 */
	public final void addEntry(PasswordPolicy policy) {
		saveHistory(new HistoryEntry(policy));
	}

	/**
	 * Получить все сообщения
	 *
	 * @return Vector
	 */
	public final Vector getEntries() {
		// Returns the live list, not a copy, so changes made by the caller are written out on the
		// next add.
		return entries;
	}

	/**
	 * Сохранить журнал в файл
	 *
	 * @param entry сообщение
	 */
	private void saveHistory(HistoryEntry entry) {
		// The newest entry goes first, so index 0 is always the latest; once the list passes 30,
		// the entry at index 30, the oldest, is dropped.
		entries.insertElementAt(entry, 0);
		if (entries.size() > maxEntries) {
			entries.removeElementAt(maxEntries);
		}
		Stream stream = null;
		try {
			// The whole list is rewritten to the file on every add, newest first.
			XmlWriter w = new XmlWriter();
			w.startElement("file");
			for (int i = 0; i < entries.size(); ++i) {
				((HistoryEntry)entries.elementAt(i)).writeXml(w);
			}
			w.endElement("file");
			stream = storage.open("history.xml", "w");
			w.writeTo(stream);
			stream.flush();
		} catch (Exception ex) {
			Logger.warning("storeHistory", ex);
		} finally {
			// в любом случае пытаемся сохранить хеш
			if (stream != null) {
				try {
					stream.close();
				} catch (ApiException ignored) {
				}
				try {
					storage.put("HISTORY_SHA1_STORAGE", stream.readLine());
				} catch (Exception e) {
					Logger.error("storeHistory error store sha1 history.xml");
				}
			}
		}
	}

	/**
	 * Загрузить историю из файла
	 */
	private void loadHistory() {
		Stream stream = null;
		try {
			stream = storage.open("history.xml", "r");
			// The first line of the file is taken as its hash and must match the value kept under
			// HISTORY_SHA1_STORAGE, otherwise nothing is loaded.
			String sha1 = stream.readLine();
			String sha1_storage = storage.get("HISTORY_SHA1_STORAGE"); 
			
			if((sha1 != null && !sha1.equals(sha1_storage)) || (sha1 == null && sha1 != sha1_storage)) {
				Logger.error("loadHistory: fileName history.xml sha1 " + sha1 + " sha1_storage " + sha1_storage);
				throw new ApiException("sha1 of history.xml does not match stored value"); 
			}
			
			// Parsing reads the rest of the same stream, after the hash line.
			org.w3c.dom.Document document = xmlParser.parse(stream);
			org.w3c.dom.NodeList nodes = document.getElementsByTagName("history");
			for (int i = 0; i < nodes.getLength(); ++i) {
				// A bad entry throws out of the loop; entries added before it stay in the list.
				HistoryEntry entry = HistoryEntry.parseEntry(nodes.item(i).getChildNodes(), xmlParser);
				// The file is newest first and entries are appended in file order, so index 0
				// stays the latest.
				entries.addElement(entry);
			}
		} catch (Exception e) {
			Logger.warning("loadHistory error: history.xml", e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (ApiException ignored) {
				}
			}
		}
	}
}
