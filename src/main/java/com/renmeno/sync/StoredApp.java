package com.renmeno.sync;

import com.renmeno.location.AppInfo;
import com.renmeno.location.ContactList;
import com.renmeno.location.RecordIterator;

/**
 * App information kept by the software policy, for example in the blacklist.
 */
public final class StoredApp extends AppInfo {

	final SWPolicy owner;

	/** Urls of the application, if any. */
    public ContactList urls = new ContactList();

	/**
	 * Set by the three-argument constructor, otherwise 0.
	 */
	public int updateCount = 0;

	/**
	 * The category id, if any (-1 when not set).
	 */
    public int categoryId = -1;

    public boolean marketApp;

    /**
     * If false, a blacklisted app is killed with the blacklist message.
     */
    public boolean kill;

	/**
	 * The custom category, if any.
	 */
	public String customCategory;

    public boolean onDevice = false;

	public StoredApp(SWPolicy policy) {
		owner = policy;
	}

	/**
	 * categoryId stays -1 and kill stays false until they are set.
	 */
	public StoredApp(SWPolicy policy, AppInfo app, int updateCount) {
		super(app);
		owner = policy;
		this.updateCount = updateCount;
	}

	@Override
	public String toString() {
		StringBuffer builder = new StringBuffer();

		// Each line ends with CRLF. A custom category is printed instead of the category id, and
		// an id of -1 is left out.
		builder.append("CTStoredApp\r\n");
		builder.append(super.toString());

		builder.append("    market ").append(marketApp).append("\r\n");
		builder.append("    isKill ").append(kill).append("\r\n");

		// The url section appears only when there is at least one url.
		if (urls != null && urls.size() > 0) {
			builder.append("    url ").append("\r\n");
			RecordIterator it = urls.iterator();
			while (it.hasNext()) {
				builder.append("        ").append(it.next()).append("\r\n");
			}
		}

		if (customCategory != null) {
			builder.append("    customCategory ")
				.append(customCategory).append("\r\n");
		} else if (categoryId != -1) {
			builder.append("    categoryID ").append(categoryId).append("\r\n");
		}

		return builder.toString();
	}
}
