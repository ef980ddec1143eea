/*
 * Holds one journal record and converts it to and from a history XML element. A record is either
 * free text (type -1 with its own title) or typed, in which case getTitle looks the title up in
 * AppConfig by type number and getDetail may reformat the stored detail. Type 8 keeps a password
 * policy serialized as XML inside detail, and getDetail parses it back into labelled lines.
 * writeXml and parseEntry form a round trip: optional type, title and detail elements plus the
 * date in epoch milliseconds.
 */
package com.renmeno.sync;

import android.text.format.DateUtils;

import com.renmeno.clientAPI.PasswordPolicy;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.XmlWriter;

import java.util.Date;

/**
 * Cообщение об событии
 */
public final class HistoryEntry {
	/**
	 * Тип
	 */
	private int type = -1;
	/**
	 * Заголовок
	 */
	private String title;
	/**
	 * Подробное сообщение
	 */
	private String detail;
	/**
	 * Время появления записи в журнале
	 */
	private Date date;
	
	/**
	 * Конструктор по умолчанию
	 */
	public HistoryEntry() {
	}

	/**
	 * Конструктор
	 */
	public HistoryEntry(String title, String detail) {
		// Type stays -1, so getTitle returns this stored title.
		this.title = title;
		this.detail = detail;
		date = new Date();
	}

	/**
	 * Конструктор
	 */
	public HistoryEntry(int type, String detail) {
		// Title stays null, so getTitle and getDetail pick their text from the type.
		this.type = type;
		this.detail = detail;
		date = new Date();
	}

	/**
	 * Конструктор
	 */
	public HistoryEntry(PasswordPolicy policy) {
		type = 8;
		date = new Date();
		// политика сохраняется в подробном сообщении в виде XML
		XmlWriter writer = new XmlWriter();
		// The wrapper element lets getDetail parse the text back as one document whose content
		// PasswordPolicy.parseXml reads.
		writer.startElement("password_policy_status");
		policy.writeXml(writer);
		writer.endElement("password_policy_status");
		detail = writer.toString();
	}
	
	/**
	 * Записать сообщение в XML
	 *
	 * @param w точка записи
	 */
	public final void writeXml(XmlWriter w) {
		w.startElement("history");
		// -1 marks a record with no type. Leaving the element out lets parseEntry keep its default
		// of -1, so the record reads back as free text.
		if (type != -1) {
			w.startElement("type").writeInt(type).endElement("type");
		}
		if (title != null) {
			w.startElement("title").writeText(title).endElement("title");
		}
		if (detail != null) {
			w.startElement("detail").writeText(detail).endElement("detail");
		}
		// Stored as milliseconds since the epoch; parseEntry rebuilds the Date from it with
		// Long.parseLong.
		w.startElement("date").writeLong(date.getTime()).endElement("date");
		w.endElement("history");
	}
	
	/**
	 * Получить заголовок сообщения
	 *
	 * @return String
	 */
	public final String getTitle() {
		// Any type outside -1 to 10 gives an empty string rather than null.
		switch (type) {
		case -1: return title; /* пользовательское сообщение */
		case 1: return AppConfig.getInstance().historyTitleType1;
		case 2: return AppConfig.getInstance().historyTitleType2;
		case 3: return AppConfig.getInstance().historyTextType3;
		case 4: return AppConfig.getInstance().historyTextType4;
		case 5: return AppConfig.getInstance().historyTitleType5;
		case 6: return AppConfig.getInstance().historyTitleType6;
		case 7: return AppConfig.getInstance().historyTitleType7;
		case 8: return AppConfig.getInstance().passwordPolicyTitle; /* статус политики паролей */
		case 9: return AppConfig.getInstance().historyTitleType9;
		case 10: return AppConfig.getInstance().historyTitleType10;
		default : return "";
		}
	}
	
	/**
	 * Получить детализацию сообщения
	 *
	 * @param xmlParser XML парсер
	 * @return String
	 * @see XmlParser
	 */
	public final String getDetail(XmlParser xmlParser) {
		String result = "";
		switch (type) {
		case 8: // статус политики паролей
			StringBuffer buff = new StringBuffer();
			try {
				// detail holds the XML built by the policy constructor. If parsing throws
				// ApiException, the catch below shows the raw detail text instead.
				org.w3c.dom.Document document = xmlParser.parseString(detail);
				PasswordPolicy ppstatus = new PasswordPolicy();
				ppstatus.parseXml(document, xmlParser);

				buff.append(AppConfig.getInstance().minLengthLabel).append(": ").append(ppstatus.minLength).append("\r\n");
				buff.append(AppConfig.getInstance().historyLengthLabel).append(": ").append(ppstatus.historyLength).append("\r\n");
				// Expiration is divided by one day in milliseconds so the line shows days; for
				// example, 2592000000 gives 30.
				buff.append(AppConfig.getInstance().expirationLabel).append(": ").append(ppstatus.expiration / DateUtils.DAY_IN_MILLIS).append("\r\n");
				buff.append(AppConfig.getInstance().maxAttemptsLabel).append(": ").append(ppstatus.maxAttempts).append("\r\n");
				// Lock time is shown in seconds; for example, 300000 gives 300.
				buff.append(AppConfig.getInstance().lockTimeLabel).append(": ").append(ppstatus.lockTime / DateUtils.SECOND_IN_MILLIS).append("\r\n");
				buff.append(AppConfig.getInstance().complexLabel).append(": ").append(ppstatus.complex ? AppConfig.getInstance().yesText : AppConfig.getInstance().noText).append("\r\n");
				buff.append(AppConfig.getInstance().encryptionLabel).append(": ").append(ppstatus.encryption ? AppConfig.getInstance().yesText : AppConfig.getInstance().noText).append("\r\n");
				result = buff.toString();
			} catch (ApiException ex) {
				buff = new StringBuffer();
				buff.append(detail);
				result = buff.toString();
			}
			break;
		case 3:
			result = AppConfig.getInstance().historyTextType3;
			break;
		case 4:
			// The type 4 text goes before the detail, with a space between them.
			result = AppConfig.getInstance().historyTextType4 + " " + detail;
			break;
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
		case 9:
		case 10: 
		case -1: //пользовательские сообщения
			result = detail;
			break;
		default:
			result = detail;
		}
		return result;
		
	}
	
	/**
	 * Получить время возникновения сообщения 
	 *
	 * @return Date
	 * @see Date
	 */
	public final Date getDate() {
		return date;
	}
	
	/**
	 * Создать сообщение из XML
	 *
	 * @param nodes список узлов
	 * @param parser XML парсер
	 * @return HistoryEntry
	 * @exception ApiException ошибка разбора XML
	 * @see XmlParser
	 */
	static HistoryEntry parseEntry(org.w3c.dom.NodeList nodes, XmlParser parser) throws ApiException {
		HistoryEntry entry = new HistoryEntry();
		// Child nodes with an unknown name or no text are skipped, and a repeated name overwrites
		// the earlier value. Fields that never appear keep their defaults, so type stays -1 and
		// date stays null.
		for (int i = 0; i < nodes.getLength(); ++i) {
			String nodeName = nodes.item(i).getNodeName();
			String value = parser.getText(nodes.item(i));
			if (nodeName != null && value != null) {
				if (nodeName.equals("type")) {
					// Non-numeric text here throws NumberFormatException, which is not an
					// ApiException and reaches the caller unchecked.
					entry.type = Integer.parseInt(value);
				} else if (nodeName.equals("title")) {
					entry.title = value;
				} else if(nodeName.equals("detail")) {
					entry.detail = value;
				} else if(nodeName.equals("date")) {
					entry.date = new Date(Long.parseLong(value));
				}
			}
		}
		return entry;
	}
}
