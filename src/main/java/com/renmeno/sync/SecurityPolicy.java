/*
 * Holds client device policy settings, read from a policy XML document by parseXml and written
 * back by toXml. Top-level settings come from the root's direct children. Three optional groups,
 * samsung_safe, signed_srv and secure_fw, each have a presence flag that parseXml sets from
 * whether the group element exists and that toXml checks before writing the group. Multi-state
 * settings are stored as small integers through paired helpers, parseOnOff with onOffToString,
 * parseBlockMode with blockModeToString, and parsePolicyMode with policyToString, so the text
 * written is the text those parsers accept.
 */
package com.renmeno.sync;

import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.XmlWriter;

import org.w3c.dom.Document;

/**
 * Политики безопасности клиента
 */
public final class SecurityPolicy {
	/**
	 * Режим WIFI
	 */
	public int wifiMode = 1;

	/**
	 * Видеокамера
	 */
	public boolean camera =  true;

	/**
	 * Режим bluetooth
	 */
	public int bluetoothMode = 1;

	/**
	 * Завершение приложений WIFI
	 */
	public boolean wifiKillApps =  true;

	/**
	 * Режим 2G
	 */
	public int mode2g = 0;

	/**
	 * Политики Samsung SAFE
	 */
	public boolean samsungSafe = false;
	/**
	 * Settings of the samsung_safe group, each read from and written to a child element of the
	 * same name; they start as true until parsed.
	 */
	public boolean factoryReset =  true;
	public boolean sdCard =  true;
	public boolean settings =  true;
	public boolean nonMarketApps =  true;
	public boolean googlePlay =  true;
	public boolean tethering =  true;
	public boolean cellularData =  true;
	public boolean usbDebug =  true;
	public boolean usbMassStorage =  true;
	public boolean usbMediaAccess =  true;
	public boolean location =  true;
	public boolean emailForward =  true;
	public boolean webBrowser =  true;
	public boolean youtube =  true;

	/**
	 * Политики signed_srv
	 */
	public boolean signedSrv = false;
	/**
	 * Settings of the signed_srv group. The int fields hold parseOnOff codes 0, 1 or 2, and the
	 * booleans use parseBoolean.
	 */
	public int gpsMode = 1;
	public int roamMode = 1;
	public int unknownSrcMode = 1;
	public boolean usbDbgSigned =  true;
	public int dataMode = 1;
	public boolean airplane =  true;

	/**
	 * Политики secure_fw
	 */
	public boolean secureFw = false;
	/**
	 * Settings of the secure_fw group. appInstallMode and usbMode hold parsePolicyMode codes 0 to
	 * 3, and confCallMode and micMode hold parseBlockMode codes 0 to 2.
	 */
	public boolean sms =  true;
	public boolean smsText =  true;
	public boolean smsBin =  true;
	public boolean smsMms =  true;
	public boolean dataSecure =  true;
	public boolean voice =  true;
	public int appInstallMode = 1;
	public int usbMode = 1;
	public boolean usbMtp = true;
	public boolean usbPtp = true;
	public boolean usbAdb = true;
	/**
	 * Stays null until a fw_password element is parsed, and toXml leaves the element out while it
	 * is null.
	 */
	public String fwPassword;
	public int confCallMode = 1;
	public int micMode = 1;
	public boolean micSingle = true;

	/**
	 * Parsing updates this object in place. Any setting whose element is missing keeps its current
	 * value, so parsing a second document over the same object merges the two. Only the three
	 * group flags are always reassigned.
	 */
	public final void parseXml(Document doc, XmlParser xmlParser) throws ApiException {
		// Takes the children of the document's first child, i.e. the root element's direct
		// children, so top-level settings nested deeper are not seen here.
		org.w3c.dom.NodeList nodes = doc.getChildNodes().item(0).getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			String nodeName = nodes.item(i).getNodeName();
			String value = xmlParser.getText(nodes.item(i));
			if (nodeName != null && value != null) {
				// Computed for every node, but each branch uses either this flag or one of the
				// mode parsers on the raw text.
				boolean flag = parseBoolean(value);
				// Both the plain and the "1"-suffixed name are accepted, while toXml writes only
				// the suffixed one.
				if (nodeName.compareTo("wifi") == 0 || nodeName.equals("wifi1")) {
					wifiMode = parseOnOff(value);
				} else if (nodeName.compareTo("camera") == 0) {
					camera = flag;
				} else if (nodeName.compareTo("bluetooth") == 0  || nodeName.equals("bluetooth1")) {
					bluetoothMode = parseOnOff(value);
				} else if (nodeName.compareTo("wfkillapps") == 0) {
					wifiKillApps = flag;
				} else if (nodeName.compareTo("_2g") == 0) {
					mode2g = parseBlockMode(value);
				}
			}
		}
		// getElementsByTagName searches the whole document at any depth, and only the first
		// matching element is read.
		org.w3c.dom.NodeList safes = doc.getElementsByTagName("samsung_safe");
		if (safes.getLength() > 0) {
			// The group element's presence alone turns the group on, even if it has no children.
			samsungSafe = true;
			nodes = safes.item(0).getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				String nodeName = nodes.item(i).getNodeName();
				String value = xmlParser.getText(nodes.item(i));
				if (nodeName != null && value != null) {
					boolean flag = parseBoolean(value);
					if (nodeName.compareTo("factory_reset") == 0) {
						factoryReset = flag;
					} else if (nodeName.compareTo("sdcard") == 0) {
						sdCard = flag;
					} else if (nodeName.compareTo("settings") == 0) {
						settings =  flag;
					} else if (nodeName.compareTo("nonmarket_apps") == 0) {
						nonMarketApps =  flag;
					} else if (nodeName.compareTo("tethering") == 0) {
						tethering =  flag;
					} else if (nodeName.compareTo("cellular_data") == 0) {
						cellularData =  flag;
					} else if (nodeName.compareTo("usb_debug") == 0) {
						usbDebug =  flag;
					} else if (nodeName.compareTo("usb_mass_storage") == 0) {
						usbMassStorage =  flag;
					} else if (nodeName.compareTo("usb_media_access") == 0 ) {
						usbMediaAccess =  flag;
					} else if (nodeName.compareTo("location") == 0) {
						location =  flag;
					} else if (nodeName.compareTo("email_forward") == 0) {
						emailForward =  flag;
					} else if (nodeName.compareTo("google_play") == 0) {
						googlePlay =  flag;
					} else if (nodeName.compareTo("web_browser") == 0) {
						webBrowser =  flag;
					} else if (nodeName.compareTo("youtube") == 0) {
						youtube = flag;
					}
				}
			}
		} else {
			// An absent group only clears its flag; its inner fields keep their earlier values,
			// and toXml skips them while the flag is false.
			samsungSafe = false;
		}
		org.w3c.dom.NodeList signeds = doc.getElementsByTagName("signed_srv");
		if (signeds.getLength() > 0) {
			signedSrv = true;
			nodes = signeds.item(0).getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				String nodeName = nodes.item(i).getNodeName();
				String value = xmlParser.getText(nodes.item(i));
				if (nodeName != null && value != null) {
					boolean flag = parseBoolean(value);
					if (nodeName.compareTo("gps") == 0) {
						gpsMode = parseOnOff(value);
					} else if (nodeName.compareTo("roam") == 0 || nodeName.equals("roam1")) {
						roamMode = parseOnOff(value);
					} else if (nodeName.compareTo("unknownsrc") == 0 || nodeName.equals("unknownsrc1")) {
						unknownSrcMode = parseOnOff(value);
					} else if (nodeName.compareTo("usbdbg") == 0) {
						usbDbgSigned = flag;
					} else if (nodeName.compareTo("data") == 0) {
						// Here "data" is an on/off mode, whereas in secure_fw an element of the
						// same name is a boolean; the separate loops keep the two apart.
						dataMode = parseOnOff(value);
					} else if (nodeName.equals("airplane")) {
						airplane = flag;
					}
				}
			}
		} else {
			signedSrv = false;
		}
		org.w3c.dom.NodeList fws = doc.getElementsByTagName("secure_fw");
		if (fws.getLength() > 0) {
			secureFw = true;
			nodes = fws.item(0).getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				String nodeName = nodes.item(i).getNodeName();
				String value = xmlParser.getText(nodes.item(i));
				if (nodeName != null && value != null) {
					boolean flag = parseBoolean(value);
					if (nodeName.compareTo("sms") == 0) {
						sms = flag;
					} else if (nodeName.compareTo("data") == 0) {
						dataSecure = flag;
					} else if (nodeName.compareTo("voice") == 0) {
						voice = flag;
					} else if (nodeName.compareTo("appinstall") == 0) {
						appInstallMode = parsePolicyMode(value);
					} else if (nodeName.compareTo("usb") == 0) {
						usbMode = parsePolicyMode(value);
					} else if (nodeName.compareTo("fw_password") == 0) {
						// Stored as the raw text, with no conversion.
						fwPassword = value;
					} else if (nodeName.compareTo("confcall") == 0) {
						confCallMode = parseBlockMode(value);
					} else if (nodeName.compareTo("mic") == 0) {
						micMode = parseBlockMode(value);
					}  else if (nodeName.compareTo("mic_single") == 0) {
						micSingle = flag;
					} else if (nodeName.compareTo("sms_text") == 0) {
						smsText = flag;
					} else if (nodeName.compareTo("sms_bin") == 0) {
						smsBin = flag;
					} else if (nodeName.compareTo("sms_mms") == 0) {
						smsMms = flag;
					} else if (nodeName.compareTo("usb_mtp") == 0) {
						usbMtp = flag;
					} else if (nodeName.compareTo("usb_ptp") == 0) {
						usbPtp = flag;
					} else if (nodeName.compareTo("usb_adb") == 0) {
						usbAdb = flag;
					}
				}
			}
		} else {
			secureFw = false;
		}
	}
	
	/**
	 * Представить политики в XML
	 *
	 * @return String
	 */
	public final String toXml() {
		// Writes every top-level setting and then each group whose flag is set, so the output
		// carries all known fields rather than only those that were parsed.
		XmlWriter w = new XmlWriter();
		w.startElement("security");
		// Writes the suffixed names that parseXml also accepts; for example, a wifiMode of 2
		// becomes "on".
		w.startElement("wifi1").writeText(onOffToString(wifiMode)).endElement("wifi1");
		w.startElement("camera").writeBoolean(camera).endElement("camera");
		w.startElement("bluetooth1").writeText(onOffToString(bluetoothMode)).endElement("bluetooth1");
		w.startElement("wfkillapps").writeBoolean(this.wifiKillApps).endElement("wfkillapps");
		w.startElement("_2g").writeText(blockModeToString(mode2g)).endElement("_2g");
		// The child elements that follow are written only when samsungSafe is true, and they sit
		// inside the samsung_safe element.
		if (samsungSafe) {
			w.startElement("samsung_safe");
		w.startElement("factory_reset").writeBoolean(factoryReset).endElement("factory_reset");
		w.startElement("sdcard").writeBoolean(sdCard).endElement("sdcard");
		w.startElement("settings").writeBoolean(settings).endElement("settings");
		w.startElement("nonmarket_apps").writeBoolean(nonMarketApps).endElement("nonmarket_apps");
		w.startElement("tethering").writeBoolean(tethering).endElement("tethering");
		w.startElement("cellular_data").writeBoolean(cellularData).endElement("cellular_data");
		w.startElement("usb_debug").writeBoolean(usbDebug).endElement("usb_debug");
		w.startElement("usb_mass_storage").writeBoolean(usbMassStorage).endElement("usb_mass_storage");
		w.startElement("usb_media_access").writeBoolean(usbMediaAccess).endElement("usb_media_access");
		w.startElement("location").writeBoolean(location).endElement("location");
		w.startElement("email_forward").writeBoolean(emailForward).endElement("email_forward");
		w.startElement("google_play").writeBoolean(googlePlay).endElement("google_play");
		w.startElement("web_browser").writeBoolean(webBrowser).endElement("web_browser");
		w.startElement("youtube").writeBoolean(youtube).endElement("youtube");
		w.endElement("samsung_safe");
		}
		if (signedSrv) {
			w.startElement("signed_srv");
			w.startElement("gps").writeText(onOffToString(gpsMode)).endElement("gps");
			w.startElement("roam1").writeText(onOffToString(roamMode)).endElement("roam1");
			w.startElement("unknownsrc1").writeText(onOffToString(unknownSrcMode)).endElement("unknownsrc1");
			w.startElement("usbdbg").writeBoolean(usbDbgSigned).endElement("usbdbg");
			w.startElement("data").writeText(onOffToString(dataMode)).endElement("data");
			w.startElement("airplane").writeBoolean(airplane).endElement("airplane");
			w.endElement("signed_srv");
		}
		if (secureFw) {
			w.startElement("secure_fw");
			w.startElement("sms").writeBoolean(sms).endElement("sms");
			w.startElement("data").writeBoolean(dataSecure).endElement("data");
			w.startElement("voice").writeBoolean(voice).endElement("voice");
			w.startElement("appinstall").writeText(policyToString(appInstallMode)).endElement("appinstall");
			w.startElement("usb").writeText(policyToString(usbMode)).endElement("usb");
			// Omitted while null, so parsing the output leaves fwPassword null.
			if (fwPassword != null) {
				w.startElement("fw_password").writeText(fwPassword).endElement("fw_password");
			}
			w.startElement("confcall").writeText(blockModeToString(confCallMode)).endElement("confcall");
			w.startElement("mic").writeText(blockModeToString(micMode)).endElement("mic");
			w.startElement("mic_single").writeBoolean(micSingle).endElement("mic_single");
			w.startElement("sms_text").writeBoolean(smsText).endElement("sms_text");
			w.startElement("sms_bin").writeBoolean(smsBin).endElement("sms_bin");
			w.startElement("sms_mms").writeBoolean(smsMms).endElement("sms_mms");
			w.startElement("usb_mtp").writeBoolean(usbMtp).endElement("usb_mtp");
			w.startElement("usb_ptp").writeBoolean(usbPtp).endElement("usb_ptp");
			w.startElement("usb_adb").writeBoolean(usbAdb).endElement("usb_adb");
			w.endElement("secure_fw");
		}
		w.endElement("security");
		return w.toString();
	}
	
	/**
	 * Разбор логического типа
	 *
	 * @param s строка
	 * @return boolean
	 */
	private static boolean parseBoolean(String s) {
		// Only the exact strings "true" and "1" give true; anything else, including "True" or
		// "yes", gives false.
		return s != null && (s.equals("true") || s.equals("1"));
	}
	
	/**
	 * Разбор политики безопастности
	 *
	 * @param s строка
	 * @return int
	 */
	private static int parsePolicyMode(String s) {
		// enabled gives 1, password 2, warn 3, and disabled or any unknown text gives 0.
		int res = 0;
		if (s.equals("enabled")) {
			res = 1;
		} else if (s.equals("password")) {
			res = 2;
		} else if (s.equals("disabled")) {
			res = 0;
		} else if (s.equals("warn")) {
			res = 3;
		}
		return res;
	}
	
	/**
	 * Разбор состояния On/Off
	 *
	 * @param s строка
	 * @return int
	 */
	private static int parseOnOff(String s) {
		// on gives 2; off, 0 and false give 0; every other string, including no, 1 and true, gives
		// 1. For example, "true" parses to 1.
		int res = 1;
		if (s.equals("on")) {
			res = 2;
		} else if (s.equals("off")) {
			res = 0;
		} else if (s.equals("0")) {
			res = 0;
		} else if (s.equals("false")) {
			res = 0;
		} else if (s.equals("no")) {
			res = 1;
		} else if (s.equals("1")) {
			res = 1;
		} else if (s.equals("true")) {
			res = 1;
		}
		return res;
	}
	
	/**
	 * Разбор политики блокировки
	 *
	 * @param s строка
	 * @return int
	 */
	private static int parseBlockMode(String s) {
		// allow gives 0, block 1, warn 2, and unknown text falls back to 0.
		int res = 0;
		if (s.equals("allow")) {
			res = 0;
		} else if (s.equals("block")) {
			res = 1;
		} else if (s.equals("warn")) {
			res = 2;
		}
		return res;
	}
	
	/**
	 * Получить текстовое описание состояния bluetooth & WIFI 
	 *
	 * @param mode режим
	 * @return String
	 */
	private static String onOffToString(int mode) {
		// Inverse of parseOnOff: 1 is written as "no", which parses back to 1, so every code
		// round-trips.
		switch (mode) {
		case 0: return "off";
		case 2: return "on";
		default: return "no";
		}
	}
	
	/**
	 * Получить текст режима блокировки 2G
	 *
	 * @param mode режим
	 * @return String
	 */
	private static String blockModeToString(int mode) {
		// Inverse of parseBlockMode; codes other than 1 and 2 are written as "allow", which parses
		// back to 0.
		switch (mode) {
		case 1: return "block";
		case 2: return "warn";
		default: return "allow";
		}
	}
	
	/**
	 * Получить текстовое описание режима политики безопасности
	 *
	 * @param mode режим
	 * @return String
	 */
	private static String policyToString(int mode) {
		// Inverse of parsePolicyMode; codes other than 1 to 3 are written as "disabled", which
		// parses back to 0.
		switch (mode) {
		case 1: return "enabled";
		case 2: return "password";
		case 3: return "warn";
		default: return "disabled";
		}
	}
}
