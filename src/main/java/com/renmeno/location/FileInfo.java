package com.renmeno.location;

import java.util.Date;

/**
 * A directory entry; attributes holds "F" for a folder.
 */
public class FileInfo {
	public String name;
	public String attributes;
	public Date modified;
}
