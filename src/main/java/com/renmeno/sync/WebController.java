/*
 * Decides whether a URL may be opened, using either a whitelist of URLs and domains or a server
 * blacklist query with a ten-minute local block cache, and only while a time-and-location
 * condition holds. applyConfig rebuilds all rules from an XML tree. It can also save them to
 * webcontroller.xml, storing a SHA-1 in Credentials, and it reports the enabled state through
 * urlParser. The constructor replays the saved file through applyConfig. setUrlPrefix must be
 * called before any blacklist query, because the request URL starts with urlPrefix.
 */
package com.renmeno.sync;

import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.DeviceInfo;
import com.renmeno.clientAPI.Downloader;
import com.renmeno.clientAPI.Options;
import com.renmeno.clientAPI.Stream;
import com.renmeno.clientAPI.ValueStore;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.CellKeyMap;
import com.renmeno.location.Logger;
import com.renmeno.location.TimeLocationCondition;
import com.renmeno.location.XmlWriter;

import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class WebController
{
    /**
     * Server base plus the dei query, set by setUrlPrefix; blacklist requests append the encoded
     * URL after the trailing ampersand.
     */
    private String urlPrefix;
    /**
     * The whitelist is checked first; the blacklist is used only when no whitelist is configured.
     */
    private boolean whitelistEnabled;
    private boolean blacklistEnabled;
    /**
     * Blacklist texts keyed by lowercased language, read by getBlockedText.
     */
    private CellKeyMap blacklistTexts;
    private CellKeyMap urlWhitelist;
    private CellKeyMap domainWhitelist;
    /**
     * Maps a blocked name to the time it was blocked, in milliseconds; each blacklist
     * configuration replaces it with an empty cache.
     */
    private LruCache blacklistCache;
    /**
     * Rebuilt by every applyConfig; while it is not met, isUrlAllowed allows any URL.
     */
    private TimeLocationCondition condition;
    private Options webManager;    
    private ValueStore urlParser;
    private Downloader httpClient;
    private XmlParser xmlReader;
    private Credentials storage;
    private DeviceInfo diagnostics;
    private ConditionChecker conditionChecker;

    public WebController(Options manager,
                         ValueStore parser,
                         Downloader client,
                         Credentials store,
                         XmlParser reader,
                         DeviceInfo device,
                         ConditionChecker checker)
    {
        webManager = manager;
        urlParser = parser;
        httpClient = client;
        xmlReader = reader;
        storage = store;
        diagnostics = device;
        conditionChecker = checker;
        
        Stream fin = null;
        try
        {
            // load the stored configuration, verified against its stored SHA-1
            fin = storage.open("webcontroller.xml", "r");
            // A missing file, a read error or a SHA-1 mismatch is only logged, and the lists then
            // stay disabled.
            String sha1 = fin.readLine();
            String pref = storage.get("WEB_CONTROLLER_FILE_SHA1_STORAGE");
            if((sha1!=null && !sha1.equals(pref)) || (sha1==null && sha1!=pref))
                throw new ApiException("sha1 of webcontroller.xml does not match stored value");
            // Passing false keeps the load from writing back the file it has just read.
            applyConfig(xmlReader.parse(fin), false);
        }
        catch(Exception e) { Logger.warning("loadFromFile", e); }
        finally { if(fin != null) try { fin.close(); } catch(ApiException e) {} }
        
    }

    /**
     * Example: host "h/" and dei "42" give "h/webctrl/b?dei=42&".
     */
    public final void setUrlPrefix(String host, String dei)
    {
        StringBuffer url = new StringBuffer();
        url.append(host).append("webctrl/b?dei=").append(dei).append("&");
        urlPrefix = url.toString();
    }

    public final boolean isUrlAllowed(String url)
    {
        if (Logger.isDebugEnabled()) Logger.debug("testURL: "+url);
        boolean isAllowed = true;
        if(conditionChecker.meetsCondition(condition))
        {
            try
            {
                String name = urlParser.getValue(url);
                String trailer = urlParser.getText(url);
                int port = urlParser.getNumber(url);
                // Trailing slashes are stripped so "/a//" and "/a" match the same entry.
                while (trailer.endsWith("/"))
                    trailer = trailer.substring(0, trailer.length() - 1);
                // Allowed only when name plus trailer is in urlWhitelist or name alone is in
                // domainWhitelist; everything else is denied.
                if(whitelistEnabled)
                {
                    // look up entry
                    if(urlWhitelist.contains(name + trailer))
                        isAllowed = true;
                    else if(domainWhitelist.contains(name))
                        isAllowed = true;
                    else
                        isAllowed = false;
                }
                else if(blacklistEnabled)
                {
                    // check whether the host was blocked recently
                    Long timeOfDown = (Long) blacklistCache.get(name);
                    // Example: a name blocked five minutes ago stays denied without a request;
                    // after eleven minutes its entry is dropped and the server is asked again.
                    if(timeOfDown != null)
                    {
                        //block the host for 10 minutes, then try again
                        if(System.currentTimeMillis() - timeOfDown.longValue() < 10*60*1000)
                            isAllowed = false;
                        else
                        {
                            blacklistCache.remove(name);
                            timeOfDown = null;
                            isAllowed = true;
                        }
                    }
                    // look up entry in a blacklist on the server
                    if(timeOfDown == null)
                    {
                        StringBuffer makeurl = new StringBuffer();                        
                        makeurl.append(name);
                        // Example: port 8080 gives name:8080/path, while ports 80, 443 and -1 are
                        // left out.
                        if(port!=-1 && port!=80 && port!=443)
                            makeurl.append(":").append(port);
                        makeurl.append(trailer);
                        String requestUrl = urlPrefix+httpClient.requestText("url", makeurl.toString());
                        String response;
                        try { response = httpClient.requestToString(requestUrl, new XmlWriter());}
                        catch(ApiException e)
                        {
                            Logger.debug("testURL m_http.connect",e);
                            // If the server cannot be reached, the URL is allowed rather than
                            // blocked.
                            return true;
                        }
                        if (Logger.isDebugEnabled()) Logger.debug("testURL: test blacklist response "+response);
                        // -1 blocks and caches the name; 0 blocks without caching, so the next
                        // call asks again; 1 allows. Any other number leaves isAllowed true, and a
                        // response that is not a number reaches the outer catch and denies.
                        switch(Integer.parseInt(response))
                        {
                            case -1: // block the host, cached for 10 minutes
                                blacklistCache.put(name, new Long(System.currentTimeMillis()));
                                isAllowed = false;
                                break;
                            case 1:
                                isAllowed = true;
                                break;
                            case 0:
                                isAllowed = false;
                                break;
                        }
                    }
                }
                else
                    isAllowed = true;
                if (Logger.isDebugEnabled()) Logger.debug("testURL: result "+isAllowed);
            }
            catch (Exception e) { isAllowed = false; Logger.warning("testURL",e); }
        }
        return isAllowed;
    }

    /**
     * Returns the blacklist text for the device language, falling back to English.
     * Without a blacklist, the configured default text is returned.
     */
    public final String getBlockedText()
    {
        String result;
        // Without a blacklist the text is AppConfig's blockedPageText; with one, the result is
        // null when neither the device language nor "en" has a text.
        if (blacklistEnabled)
        {         
            String tempLang;
            // If the locale cannot be read, the English text is used.
            try { tempLang=diagnostics.getLocale().toLowerCase(); } catch (ApiException e)
            {
                Logger.warning("m_diagnostics.getLanguage",e); 
                tempLang = "en"; 
            }
            result = (String)blacklistTexts.get(tempLang);
            if(result == null)
                result = (String)blacklistTexts.get("en");
        }
        else
            result = AppConfig.getInstance().blockedPageText;
        return result;
    }

    public final boolean isEnabled()
    {
        return whitelistEnabled || blacklistEnabled;
    }

    public final int getConnectedState()
    {
        // Returns 0 only when urlParser is null.
        if(urlParser == null)
            return 0;
        else
            return 1;
    }
    
    public final boolean applyConfig(Document tree, boolean write)
      throws ApiException
    {
        // All rules are cleared first, so a tree with neither whitelist nor blacklist elements
        // turns filtering off.
        whitelistEnabled = false;
        blacklistEnabled = false;
        blacklistTexts = null;
        NodeList whitelists = tree.getElementsByTagName("whitelist");
        if (whitelists.getLength() > 0)
        {
            whitelistEnabled = true;
            domainWhitelist = new CellKeyMap(5);
            urlWhitelist = new CellKeyMap(5);              
            // Every whitelist element is merged in; each text is used as both key and value, so
            // repeated entries collapse to one.
            for(int n = 0; n < whitelists.getLength(); n++)
            {
                NodeList wList = whitelists.item(n).getChildNodes();
                for(int w = 0; w < wList.getLength(); w++)
                {
                    String tag = wList.item(w).getNodeName();
                    String text = xmlReader.getText(wList.item(w));
                    if(tag != null)
                    {
                         if(tag.equals("url"))
                        {
                            urlWhitelist.put(text, text);
                        }
                        else if(tag.equals("domain"))
                        {
                            domainWhitelist.put(text, text);
                        }
                    }
                }
            }
        }
        // get the blacklist
        NodeList blacklists = tree.getElementsByTagName("blacklist");
        if(blacklists.getLength() > 0)
        {
            blacklistEnabled = true;
            // initialize texts
            blacklistTexts = new CellKeyMap(3);
            // A new blacklist configuration drops every cached block.
            blacklistCache = new LruCache();
            // fill table
            for (int n = 0; n < blacklists.getLength(); n++)
            {
                // Each blacklist element gives one lang/text pair, with the last child of each
                // kind winning; a pair missing either part is skipped, and the language is
                // lowercased to match getBlockedText's lookup.
                NodeList wList = blacklists.item(n).getChildNodes();
                String text = null;
                String lang = null;
                for(int w = 0; w < wList.getLength(); w++)
                {
                    String tag = wList.item(w).getNodeName();
                    String value = xmlReader.getText(wList.item(w));
                    if(tag != null)
                    {
                        if(tag.equals("text"))
                            text = value;
                        else if(tag.equals("lang"))
                            lang = value;
                    }
                }
                // add text
                if(lang != null && text != null)
                    blacklistTexts.put(lang.toLowerCase(), text);
            }
        }
        condition = new TimeLocationCondition();
        // conditionChecker fills the new condition from the same tree, replacing any earlier
        // condition.
        conditionChecker.applyCondition(tree, xmlReader, condition);
        if(write)
        {
            Stream out = null;
            try
            {
                XmlWriter data = new XmlWriter();
                data.startElement("message");
                // Blacklist texts take precedence, and whitelist entries are written only when no
                // blacklist is enabled. Every entry gets its own element, which this method merges
                // back on reload.
                if(blacklistEnabled)
                {
                    // Keys and elements are walked side by side to pair each language with its
                    // text.
                    Enumeration keys = blacklistTexts.keys();
                    Enumeration strs = blacklistTexts.elements();
                    while(strs.hasMoreElements())
                    {
                        data.startElement("blacklist");
                        data.startElement("lang").text((String)keys.nextElement()).endElement("lang");
                        data.startElement("text").text((String)strs.nextElement()).endElement("text");
                        data.endElement("blacklist");
                    }
                }
                else if(whitelistEnabled)
                {
                    Enumeration values = domainWhitelist.elements();
                    while(values.hasMoreElements())
                    {
                        data.startElement("whitelist").startElement("domain").text( (String)values.nextElement()).endElement("domain").endElement("whitelist");
                    }
                    values = urlWhitelist.elements();
                    while(values.hasMoreElements())
                    {
                        data.startElement("whitelist").startElement("url").text( (String)values.nextElement()).endElement("url").endElement("whitelist");
                    }                    
                }
                conditionChecker.writeCondition(data, condition);
                data.endElement("message");
                out = storage.open("webcontroller.xml", "w");
                data.writeTo(out);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Logger.warning("storeToFile", e);
            }
            finally
            {
                if(out != null)
                {
                    try
                    {
                        out.close();
                        // The readLine value after close is stored as the SHA-1 that the
                        // constructor checks against the file's first line.
                        storage.put("WEB_CONTROLLER_FILE_SHA1_STORAGE", out.readLine());
                    }
                    catch(Exception e) { Logger.warning("storeToFile2", e); }
                }
            }
        }
        // Runs whether or not the write succeeded: the enabled state is stored under AppConfig's
        // webManagementKey and the options are saved, with any failure only logged.
        try { urlParser.setValue(isEnabled(), AppConfig.getInstance().webManagementKey); webManager.save(); }
        catch(Exception e) { Logger.error("m_webController.enableWebManagement",e); }
        // Always returns true; failures while writing have already been logged and swallowed.
        return true;
    }
}
