/*
 * Renders each container entry as a row with its title, last-modified date and a type icon, and
 * attaches a click listener that carries the entry and its position. Rows are recycled: a new row
 * inflates the layout and stores a holder in its tag, and a reused row reads that holder back. The
 * items vector is the same one the load thread fills and sorts for the activity, so positions
 * match the activity's list.
 */
package com.renmeno.mdc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmeno.contacts.FileEntry;
import com.renmeno.mdc.support.R;

import java.text.DateFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * This list displays the file contents of a secure container
 *
 */
final class SecureContainerListAdapter extends ArrayAdapter {
	final SecureContainerActivity activity;
	private Vector<FileEntry> items;
	Context context;
	
	public SecureContainerListAdapter(SecureContainerActivity activity, Context context, Vector<FileEntry> items) {
		super(context, R.layout.securecontainerrow, items);
		this.activity = activity;
		this.items = items;
		this.context = context;
	}

	@Override
	public final View getView(int position, View v, ViewGroup parent) {
		SecureContainerRowHolder holder = null;
		FileEntry item = null;
	
		// A null convertView means there is no row to recycle, so a holder is created once per
		// inflated view.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.securecontainerrow,
					null);
	
			holder = new SecureContainerRowHolder(this);
			holder.nameView = (TextView) v.findViewById(R.id.secureFileName);
			holder.dateView = (TextView) v.findViewById(R.id.secureFileDate);
			holder.iconView = (ImageView) v.findViewById(R.id.secureFileTypeImg);
			v.setTag(holder);
	
		} else {
			holder = (SecureContainerRowHolder) v.getTag();
		}
		item = items.get(position);
		// A null entry leaves the recycled row's old text, icon and click listener in place; only
		// the background below is reset.
		if (item != null) {
			holder.nameView.setText(item.title);
			if (item.lastModifiedDate != null) {
				DateFormat df = DateFormat.getInstance();
				holder.dateView.setText(df.format(item.lastModifiedDate));
				// Date colour follows status: 0 red, 1 gray, 2 yellow; other values keep whatever
				// colour the recycled row had.
				switch(item.status){
				case 0:
					holder.dateView.setTextColor(Color.RED);
					break;
				case 1:
					holder.dateView.setTextColor(Color.GRAY);
					break;
				case 2:
					holder.dateView.setTextColor(Color.YELLOW);
					break;
				default:
					break;
				}
			} else {
				holder.dateView.setText("");
			}
			// Folders override the status colour with black and always get the folder icon.
			if (item.isDir){
				holder.iconView.setImageResource(R.drawable.folder);
				holder.dateView.setTextColor(Color.BLACK);
			} else {
				// The icon is picked by lower-cased extension, so "Report.PDF" matches ".pdf";
				// unknown extensions get the generic icon.
				String title = item.title.toLowerCase(Locale.getDefault());
				if (title.endsWith(".doc") || title.endsWith(".docx")){
					holder.iconView.setImageResource(R.drawable.word);
				} else if (title.endsWith(".ppt") || title.endsWith(".pptx")
						|| title.endsWith(".pps")){
					holder.iconView.setImageResource(R.drawable.ppt);
				} else if (title.endsWith(".xls")
						|| title.endsWith(".xlsx")){
					holder.iconView.setImageResource(R.drawable.excel);
				} else if (title.endsWith(".pdf")){
					holder.iconView.setImageResource(R.drawable.pdf);
				} else if (title.endsWith(".txt")) {
					holder.iconView.setImageResource(R.drawable.document);
				} else if (title.endsWith(".jpeg")
						|| title.endsWith(".jpg")
						|| title.endsWith(".gif")
						|| title.endsWith(".tiff")
						|| title.endsWith(".tif")
						|| title.endsWith(".bmp")
						|| title.endsWith(".png")){
					holder.iconView.setImageResource(R.drawable.image);
				} else {
					holder.iconView
						.setImageResource(R.drawable.fileunknown);
				}
			}
			v.setOnClickListener(new SecureContainerItemClickListener(this, item, position));
		}
		//just to alternate color of rows
		if((position)%2 == 0){
			v.setBackgroundColor(0xffe6f0fa);
		}else{
			v.setBackgroundColor(Color.WHITE);
		}
		
		return v;
	}
}
