/*
 * Keeps a local, encrypted mirror of a remote file store whose folder listings and file contents
 * come over HTTP. Credentials are stored hex-encoded and encrypted under keys in Credentials
 * settings, and the decrypted pair is added to the list and file URLs. fetchListing downloads and
 * parses a listing and then syncs it into two cache trees: directoryPath for the folder layout and
 * filesPath for per-file descriptors and downloaded content. openFile reads that content from the
 * cache or downloads it first. initUrls and loadCredentials or saveCredentials must run before
 * either call.
 */
package com.renmeno.contacts;

import com.renmeno.clientAPI.ClientApi;
import com.renmeno.clientAPI.Credentials;
import com.renmeno.clientAPI.DateFormatter;
import com.renmeno.clientAPI.Downloader;
import com.renmeno.clientAPI.HttpErrorException;
import com.renmeno.clientAPI.Preferences2;
import com.renmeno.clientAPI.Stream;
import com.renmeno.clientAPI.Uploader;
import com.renmeno.clientAPI.XmlParser;
import com.renmeno.error.ApiException;
import com.renmeno.location.FileInfo;
import com.renmeno.location.Logger;
import com.renmeno.location.XmlWriter;

import java.util.Vector;

import org.w3c.dom.Document;

public final class SharePointStorage
{
	/**
	 * Builds both cache roots from the settings base path and creates them. The stored enabled
	 * flag is restored here, and any non-null value counts as enabled. Failures in these steps are
	 * swallowed, so a fresh store simply starts out disabled.
	 */
	public SharePointStorage(ClientApi clientApi,
		Credentials settings,
		DateFormatter dateFormat,
		Preferences2 fileStore,
		PasswordContainer passwordContainer)
	{
		this.api = clientApi;
		this.settings = settings;
		this.dateFormat = dateFormat;
		this.fileStore = fileStore;
		this.passwordContainer = passwordContainer;
		this.httpConnection = api.getDownloader();
		this.xmlReader = api.getXmlParser();
		try
		{
			this.filesPath = this.settings.getBasePath() + FILES_DIR;
			this.directoryPath = this.settings.getBasePath() + DIRECTORY_DIR;
		}
		catch(Exception e)
		{
		}
		try
		{
			this.fileStore.createDir(this.filesPath);
			this.fileStore.createDir(this.directoryPath);
		}
		catch(Exception e)
		{
		}
		try
		{
			if(this.settings.get(CREDTAG_ENABLED) != null)
			{
				this.enabled = true;
			}
		}
		catch(ApiException ex)
		{
		}
	}

	/**
	 * Joins the strings as given, so baseUrl must end with its own separator; for example "B/" and
	 * dei "7" yield listUrl "B/sfiles/list?dei=7".
	 */
	public final void initUrls(String baseUrl, String dei)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(baseUrl).append("sfiles/list?dei=").append(dei);
		this.listUrl = sb.toString();
		StringBuffer sb1 = new StringBuffer();
		sb1.append(baseUrl).append("sfiles/file?dei=").append(dei);
		this.fileUrl = sb1.toString();
	}

	public final boolean isAvailable()
	{
		// All three conditions are needed: a password in the container, URLs set by initUrls, and
		// the enabled flag.
		return (this.passwordContainer.hasPassword()) && this.listUrl != null && this.enabled;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		try
		{
			// Enabling stores "1" and disabling puts null under the key, so the constructor's null
			// check reads the flag back correctly.
			this.settings.put(CREDTAG_ENABLED, this.enabled ? "1" : null);
		}
		catch(ApiException ex)
		{
		}
		if(!this.enabled)
		{
			// Disabling also forgets the credentials and wipes both cache trees through
			// clearCredentials.
			clearCredentials();
		}
	}

	public final void loadCredentials()
	{
		try
		{
			String password = this.settings.get(CREDTAG_USERNAME);
			if(password != null)
			{
				// The stored value is the hex form of the encrypted bytes, so it is hex-decoded
				// and then decrypted; the password is read only if a username is stored.
				this.username = new String(this.passwordContainer.getKeyStore().decrypt(
						HexCodec.hexToBytes(password)));
				password = this.settings.get(CREDTAG_PASSWORD);
				this.password = new String(this.passwordContainer.getKeyStore().decrypt(
						HexCodec.hexToBytes(password)));
			}
		}
		catch(ApiException ex)
		{
			Logger.warning("containerLogin", ex);
		}
	}

	public final void reset()
	{
		clearCredentials();
	}

	public final void saveCredentials(String username, String password)
	{
		try
		{
			this.username = username;
			this.password = password;
			// Encrypts with the container's key store and stores hex text, the same layout that
			// loadCredentials reverses.
			String cusername = HexCodec.bytesToHex(
				this.passwordContainer.getKeyStore().encrypt(username.getBytes()));
			String cpassword = HexCodec.bytesToHex(
				this.passwordContainer.getKeyStore().encrypt(password.getBytes()));
			this.settings.put(CREDTAG_USERNAME, cusername);
			this.settings.put(CREDTAG_PASSWORD, cpassword);
			// The cached authorised URLs hold the old credentials, so they are dropped and rebuilt
			// on next use.
			this.fileAuthUrl = null;
			this.directoryListingUrl = null;
		}
		catch(ApiException ex)
		{
			Logger.error("setSharepointLogin", ex);
		}
	}

	public final void clearCredentials()
	{
		try
		{
			this.username = null;
			this.password = null;
			this.fileAuthUrl = null;
			this.directoryListingUrl = null;
			this.settings.put(CREDTAG_USERNAME, null);
			this.settings.put(CREDTAG_PASSWORD, null);
		}
		catch(ApiException ex)
		{
		}
		clearCache();
	}

	/**
	 * Needs enabled storage and credentials, otherwise ContainerException 4 or 3 is thrown. A
	 * download failure becomes a ContainerException, either wrapping the HTTP error or with code
	 * 9. Parse and sync failures are only logged, so the returned parser may hold a partial or
	 * empty listing.
	 */
	public final FileListParser fetchListing(String guid, String location, String path)
		throws ApiException
	{
		if(!this.enabled)
		{
			throw new ContainerException(4);
		}
		String tmpUrl;
		try
		{
			if(this.directoryListingUrl == null)
			{
				// The credential-bearing prefix is built once and reused until credentials change.
				this.directoryListingUrl = appendCredentials(this.listUrl);
			}
			tmpUrl = this.directoryListingUrl;
			StringBuffer sb = new StringBuffer(tmpUrl);
			if(location != null)
			{
				sb.append(this.httpConnection.requestText("&site", location));
			}
			if(guid != null)
			{
				sb.append(this.httpConnection.requestText("&guid", guid));
			}
			tmpUrl = sb.toString();
		}
		catch(ApiException ex)
		{
			Logger.info("getDirectoryURL", ex);
			throw ex;
		}
		// The password container is touched before each server request.
		this.passwordContainer.touch();
		String xml;
		try
		{
			XmlWriter xw = new XmlWriter();
			xml = this.httpConnection.requestToString(tmpUrl, xw);
		}
		catch(ApiException ex)
		{
			Logger.info("m_http.connect", ex);
			if(ex instanceof HttpErrorException)
			{
				throw new ContainerException((HttpErrorException)ex);
			}
			else
			{
				throw new ContainerException(9);
			}
		}
		FileListParser tmpParser = new FileListParser();
		try
		{
			Document document = this.xmlReader.parseString(xml);
			tmpParser.parseFiles(document, this.xmlReader, this.dateFormat);
			// A path with a ".." segment still returns its listing but never touches the local
			// mirror, so no directory outside directoryPath is pruned or created.
			if(path == null || !hasDotSegment(path))
			{
				pruneDirectory(path, tmpParser);
				storeEntries(path, tmpParser);
			}
			// This runs after storeEntries, which rewrites every descriptor, so the cached-content
			// status is written back over the fresh descriptors.
			updateFileStatus(tmpParser);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Logger.warning("XML parsing", ex);
		}
		return tmpParser;
	}

	/**
	 * Returns an Uploader opened for reading on the encrypted cache file named by the guid hash,
	 * downloading it first when forceDownload is set. Without a download, a missing cache file
	 * gives ContainerException 10.
	 */
	public final Uploader openFile(String guid, boolean forceDownload, String filename,
		String location, boolean inlinePdf)
	{
		try
		{
			if(!this.enabled)
			{
				throw new ContainerException(4);
			}
			// The cache name is the guid's hashCode, which can be negative; for example a hash of
			// -42 gives "-42.enc" under filesPath.
			String path = this.filesPath + guid.hashCode() + ".enc";
			if(forceDownload)
			{
				String tmpUrl;
				try
				{
					if(this.fileAuthUrl == null)
					{
						this.fileAuthUrl = appendCredentials(this.fileUrl);
					}
					tmpUrl = this.fileAuthUrl;
					StringBuffer sb = new StringBuffer(tmpUrl);
					sb.append(this.httpConnection.requestText("&guid", guid));
					if(location != null)
					{
						sb.append(this.httpConnection.requestText("&site", location));
					}
					// Any filename containing ".pdf" turns off the inline PDF request, whatever
					// the caller passed.
					if(filename.indexOf(".pdf") != -1)
					{
						inlinePdf = false;
					}
					sb.append(this.httpConnection.requestText("&pdf", inlinePdf ? "1" : "0"));
					tmpUrl = sb.toString();
				}
				catch(ApiException ex)
				{
					Logger.info("getDirectoryURL", ex);
					throw ex;
				}
				Uploader res = this.api.getUploader();
				try
				{
					XmlWriter xml = new XmlWriter();
					// Content is written through the key store, so the cache holds encrypted bytes
					// only.
					res.open(path, "w", this.passwordContainer.getKeyStore());
					this.httpConnection.downloadTo(tmpUrl, xml, res);
					// A finished download marks the descriptor with status 1, the same value
					// updateFileStatus uses when the cache is not older than the server copy.
					saveEntryStatus(guid, 1);
				}
				catch(ApiException ex)
				{
					Logger.info("get file from server", ex);
					// The writer is closed and moveOrDelete is called on the partly written file
					// before the error is mapped; an HTTP error that maps to code 2 is also
					// flagged as folder-not-found.
					try
					{
						res.close();
					}
					catch(Exception e){}
					try
					{
						this.fileStore.moveOrDelete(path, path, 1);
					}
					catch(Exception e){}
					if(ex instanceof HttpErrorException)
					{
						ContainerException e = new ContainerException((HttpErrorException)ex);
						if(e.getErrorCode() == 2)
						{
							e.setFolderNotFound();
						}
						throw e;
					}
					else
					{
						throw new ContainerException(9);
					}
				}
			}
			Uploader res = this.api.getUploader();
			try
			{
				res.open(path, "r", this.passwordContainer.getKeyStore());
			}
			catch(ApiException ex)
			{
				Logger.info("res.open", ex);
				throw new ContainerException(10);
			}
			return res;
		}
		catch(Throwable thrown)
		{
			// Lets the checked ApiException thrown above leave this method, which declares none.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Deletes both cache trees and recreates them empty, so later writes still have their parent
	 * directories.
	 */
	public final void clearCache()
	{
		try
		{
			this.fileStore.remove(this.filesPath);
		}
		catch(ApiException ex)
		{
		}
		try
		{
			this.fileStore.remove(this.directoryPath);
		}
		catch(ApiException ex)
		{
		}
		try
		{
			this.fileStore.createDir(this.filesPath);
			this.fileStore.createDir(this.directoryPath);
		}
		catch(Exception e)
		{
		}
	}

	private String appendCredentials(String url) throws ApiException
	{
		// Throws ContainerException 3 when no username or password is held, which is the case
		// until credentials are loaded or saved.
		if(this.username == null || this.password == null)
		{
			throw new ContainerException(3);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(url);
		sb.append("&").append(this.httpConnection.requestText("username", this.username)).append("&").append(
			this.httpConnection.requestText("password", this.password));
		return sb.toString();
	}

	/**
	 * Deletes local mirror entries that are missing from the new listing. Folders, marked by an
	 * "F" attribute, are matched by entryPath without a slash, and files by the guid hash text. A
	 * stale file also loses its descriptor and encrypted content. If the directory cannot be
	 * listed it is created instead, and only a failure there is rethrown.
	 */
	private void pruneDirectory(String name, FileListParser fileList) throws ApiException
	{
		String dirname = name != null ? this.directoryPath + name : this.directoryPath;
		if(!dirname.endsWith("/"))
		{
			dirname = dirname + "/";
		}
		try
		{
			FileInfo[] info = this.fileStore.getEntries(dirname);
			for(int i = 0; i < info.length; i++)
			{
				boolean found = false;
				FileInfo tmpInfo = info[i];
				Vector files = null;
				boolean isFile;
				if(tmpInfo.attributes.indexOf("F") != -1) /* folder */
				{
					isFile = false;
					files = fileList.getFolders();
				}
				else
				{
					isFile = true;
					files = fileList.getFiles();
				}
				for(int j = 0; j < files.size(); j++)
				{
					FileEntry entry = (FileEntry)files.elementAt(j);
					String path;
					if(isFile)
					{
						path = String.valueOf(entry.guid.hashCode());
					}
					else
					{
						path = entryPath(entry, false);
					}
					if(path.equals(tmpInfo.name))
					{
						found = true;
						break;
					}
				}
				if(!found)
				{
					String filePath = dirname + tmpInfo.name;
					if(isFile)
					{
						Stream reader = null;
						try
						{
							reader = this.api.getStream();
							// The marker's name is the guid hash, so it locates the descriptor
							// whose guid names the .xml and .enc files removed below.
							reader.open(this.filesPath + tmpInfo.name + ".xml", "r");
							Document document = this.xmlReader.parse(reader);
							FileEntry entry = new FileEntry();
							entry.readXml(document, this.xmlReader, this.dateFormat);
							try
							{
								this.fileStore.moveOrDelete(this.filesPath + entry.guid.hashCode() +
									".xml", null, 1);
							}
							catch(ApiException ex)
							{
							}
							try
							{
								this.fileStore.moveOrDelete(this.filesPath + entry.guid.hashCode() +
									".enc", null, 1);
							}
							catch(ApiException ex)
							{
							}
							this.fileStore.moveOrDelete(filePath, null, 1);
						}
						catch(ApiException ex)
						{
							Logger.warning("delete file", ex);
						}
						finally
						{
							if(reader != null)
							{
								reader.close();
							}
						}
					}
					else
					{
						try
						{
							this.fileStore.remove(filePath);
						}
						catch(ApiException ex)
						{
							Logger.warning("delete direcotry", ex);
						}
					}
				}
			}
		}
		catch(ApiException ex)
		{
			Logger.debug("m_fsAction.getDirectoryInfo", ex);
			try
			{
				this.fileStore.createDir(dirname);
			}
			catch(ApiException e)
			{
				Logger.error("m_fsAction.createDir", ex);
				throw e;
			}
		}
	}

	/**
	 * Creates a mirror directory for each folder and, for each file, a marker named by its guid
	 * hash that holds the guid bytes. It also rewrites the descriptor XML in filesPath. Failures
	 * skip only the affected entry.
	 */
	private void storeEntries(String name, FileListParser fileList) throws ApiException
	{
		String dirname = name != null ? this.directoryPath + name : this.directoryPath;
		if(!dirname.endsWith("/"))
		{
			dirname = dirname + "/";
		}
		Vector files = fileList.getFolders();
		for(int i = 0; i < files.size(); i++)
		{
			try
			{
				FileEntry entry = (FileEntry)files.elementAt(i);
				String path = entryPath(entry, true);
				if(entry.path == null)
				{
					// Only an entry with no path is filled in, with the slashed form such as
					// "abc/" for guid "abc".
					entry.path = path;
				}
				if(hasDotSegment(path))
				{
					continue;
				}
				this.fileStore.createDir(dirname + path);
			}
			catch(ApiException ex)
			{
			}
		}
		files = fileList.getFiles();
		for(int i = 0; i < files.size(); i++)
		{
			FileEntry entry = (FileEntry)files.elementAt(i);
			Stream writer = this.api.getStream();
			try
			{
				writer.open(dirname + entry.guid.hashCode(), "w");
				writer.write(entry.guid.getBytes(), entry.guid.getBytes().length);
			}
			catch(ApiException ex)
			{
			}
			finally
			{
				writer.close();
			}
			XmlWriter descriptor = new XmlWriter();
			entry.writeXml(descriptor, this.dateFormat);
			writer = this.api.getStream();
			try
			{
				writer.open(this.filesPath + entry.guid.hashCode() + ".xml", "w");
				descriptor.writeTo(writer);
			}
			catch(ApiException ex)
			{
			}
			finally
			{
				writer.close();
			}
		}
	}

	/**
	 * For each cached .enc file, finds the listing entry whose guid hash appears in its name. That
	 * entry gets status 2 if the server's modified date is newer than the cached file, else 1, and
	 * the status is stored. For example a server time of 2000 against a cache time of 1500 gives
	 * 2.
	 */
	private void updateFileStatus(FileListParser fileList)
	{
		try
		{
			FileInfo[] info = this.fileStore.getEntries(this.filesPath);
			Vector files = fileList.getFiles();
			for(int i = 0; i < info.length; i++)
			{
				FileInfo tmpInfo = info[i];
				if(tmpInfo.name.indexOf(".enc") != -1)
				{
					for(int j = 0; j < files.size(); j++)
					{
						FileEntry entry = (FileEntry)files.elementAt(j);
						String hash = String.valueOf(entry.guid.hashCode());
						if(tmpInfo.name.indexOf(hash) != -1)
						{
							if(entry.lastModifiedDate.getTime() > tmpInfo.modified.getTime())
							{
								entry.status = 2;
							}
							else
							{
								entry.status = 1;
							}
							if(entry.status != 0)
							{
								saveEntryStatus(entry.guid, entry.status);
							}
							break;
						}
					}
				}
			}
		}
		catch(ApiException ex)
		{
			Logger.warning("checkFilesStatus", ex);
		}
	}

	/**
	 * Read-modify-write of the descriptor. When it is missing or unreadable, entry stays null and
	 * nothing is written, so a status is never stored for a file without a descriptor.
	 */
	private void saveEntryStatus(String guid, int status)
	{
		String path = this.filesPath + guid.hashCode() + ".xml";
		Stream reader = this.api.getStream();
		FileEntry entry = null;
		try
		{
			reader.open(path, "r");
			Document document = this.xmlReader.parse(reader);
			entry = new FileEntry();
			entry.readXml(document, this.xmlReader, this.dateFormat);
		}
		catch(ApiException ex)
		{
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch(ApiException ex)
			{
			}
		}
		if(entry != null)
		{
			entry.status = status;
			XmlWriter xw = new XmlWriter();
			Stream writer = this.api.getStream();
			try
			{
				entry.writeXml(xw, this.dateFormat);
				writer.open(path, "w");
				xw.writeTo(writer);
			}
			catch(ApiException ex)
			{
			}
			finally
			{
				try
				{
					writer.close();
				}
				catch(ApiException ex)
				{
				}
			}
		}
	}

	private static String entryPath(FileEntry entry, boolean addSlash)
	{
		StringBuffer sb = new StringBuffer();
		// A folder without a guid is named by its site. The site "/" becomes "CTPATH", so for
		// example the root gives "CTPATH/" when a slash is added.
		String real = entry.guid == null ? entry.site : entry.guid;
		if(real.equals("/"))
		{
			sb.append("CTPATH");
		}
		else
		{
			sb.append(real);
		}
		if(addSlash)
		{
			sb.append("/");
		}
		return sb.toString();
	}

	/**
	 * Splits on either slash kind and checks for a segment that is exactly "..". For example
	 * "a\\..\\b" becomes "a/../b" and returns true, while "a/..b" returns false. The loop runs to
	 * start == length so a trailing empty segment is checked, and an empty string returns false.
	 */
	private static boolean hasDotSegment(String path)
	{
		String p = path.replace('\\', '/');
		int start = 0;
		while(start <= p.length())
		{
			int end = p.indexOf('/', start);
			if(end == -1)
			{
				end = p.length();
			}
			if(p.substring(start, end).equals(".."))
			{
				return true;
			}
			start = end + 1;
		}
		return false;
	}

	/* rethrows a checked exception from a method that does not declare it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is erased at runtime, so any Throwable is rethrown unchanged while the caller's
		// T is inferred as an unchecked type; the return type only lets callers write "throw".
		throw (T)thrown;
	}

	private boolean enabled = false;
	private ClientApi api;
	private Credentials settings;
	private XmlParser xmlReader;
	private DateFormatter dateFormat;
	private PasswordContainer passwordContainer;
	private Downloader httpConnection;
	private Preferences2 fileStore;
	/**
	 * Holds "<hash>.enc" encrypted content and "<hash>.xml" descriptors, flat.
	 */
	private String filesPath;
	/**
	 * Mirrors the remote folder tree with per-file marker files.
	 */
	private String directoryPath;
	private String listUrl;
	/**
	 * Cached listUrl plus credentials; nulled whenever credentials change.
	 */
	private String directoryListingUrl;
	private String fileUrl;
	/**
	 * Cached fileUrl plus credentials, with the same reset rule.
	 */
	private String fileAuthUrl;
	private String username;
	private String password;
	private static final String CREDTAG_ENABLED = "SHAPREPOINT_ENABLED_STORAGE";
	private static final String CREDTAG_USERNAME = "SHAREPOINT_USERNAME_STORAGE";
	private static final String CREDTAG_PASSWORD = "SHAREPOINT_PASSWORD_STORAGE";
	private static final String FILES_DIR = "CTFiles/";
	private static final String DIRECTORY_DIR = "CTDirectory/";
}
