/*
 * Displays one secure file in a screenshot-protected activity: images in a WebView, everything
 * else through the reader classes. onCreate reads the file details from the intent and posts
 * message 10000 to its own handler, which shows a progress dialog and starts a FileDownloadThread.
 * Message 10001 then shows htmlData or pdfDocument. Message 10002, which postError sends, shows an
 * error dialog or closes the view. The view also closes on resume whenever the device policy is
 * locked.
 */
package com.renmeno.mdc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.renmeno.location.Logger;
import com.renmeno.mdc.dialog.MessageDialog;
import com.renmeno.mdc.support.R;
import com.renmeno.sync.AppConfig;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.reader.ReaderController;

public class SecureFileView extends Activity implements Handler.Callback
{
	/**
	 * These four fields come from the launching intent's BROADCAST_* extras in onCreate.
	 */
	String fileGuid;
	String fileName;
	String siteName;
	boolean downloadLatest;
	boolean isMedia; //is media file (pdf)
	private WebView webView;
	/**
	 * HTML that message 10001 loads into the WebView for image files.
	 */
	String htmlData;
	private ProgressDialog progressDialog;
	/**
	 * Created in onCreate; postError needs it, so postError can only be used after onCreate has
	 * run.
	 */
	Handler handler;
	
	private ReaderController readerController = null;
	Document pdfDocument = new Document();

	/**
	 * Posts an error message to the handler; a null error just closes the view.
	 */
	static void postError(SecureFileView view, String error)
	{
		// A message without a data bundle still works: handleMessage's getData then yields an
		// empty bundle, its error string is null, and the view closes.
		Message msg = Message.obtain(view.handler, 10002);
		if(error != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("BROADCAST_ERROR_STR", error);
			msg.setData(bundle);
		}
		view.handler.sendMessage(msg);
	}

	@Override
	public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        this.handler = new Handler(this);
        
        final Window window = getWindow();
        // FLAG_SECURE keeps the file out of screenshots and off non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	this.fileGuid = extras.getString("BROADCAST_GUID");
        	this.fileName = extras.getString("BROADCAST_NAME");
        	this.siteName = extras.getString("BROADCAST_SITE");
        	this.downloadLatest = extras.getBoolean("BROADCAST_DOWNLOAD_LATEST");
	        
	        this.setTitle(this.fileName);
	        
	        // Requires the intent to carry BROADCAST_NAME. Example: "Scan.PNG" becomes "scan.png"
	        // and goes to the WebView. "report.pdf" or "notes.txt" take the reader path, since
	        // only the five image endings are excluded.
	        String fileNameLC = this.fileName.toLowerCase();
	        if (fileNameLC.endsWith(".jpeg") || fileNameLC.endsWith(".jpg") ||
	        	fileNameLC.endsWith(".gif") || fileNameLC.endsWith(".bmp") || 
	        	fileNameLC.endsWith(".png")) 
	        	   this.isMedia = false; 
	        else this.isMedia = true;  
	        
	        if(isMedia)
	        {
	        	Global.a(this);
		        readerController = new ReaderController(this);
		        pdfDocument.a();
	        }
	        else
	        {
	        	webView = new WebView(this);
	        	webView.getSettings().setSupportZoom(true);
	        	webView.getSettings().setBuiltInZoomControls(true);
	        	webView.getSettings().setLoadWithOverviewMode(true);
	        	webView.getSettings().setUseWideViewPort(true);
	        	setContentView(webView);
	        }
	        
	        // Posted rather than run directly, so the download starts from handleMessage after
	        // onCreate returns.
	        Message msg = Message.obtain(handler, 10000);
	        handler.sendMessage(msg);  
        } 
        else
        {
        	Logger.warning("SecureFileView empty bundle");        	
        	finish();
        }
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Requires MDService and its manager to exist. Passing a null message closes the view
        // without a dialog.
        if(MDService.getInstance().getManager().getPolicy().isLocked())
        {
        	this.showErrorOrClose(getApplicationContext(), null);
        }
    }
    
    @Override
    public void onDestroy()
    {
		// Each object is released and then nulled so a repeated call skips it; Global.a() runs
		// whether or not either was set.
		if(this.readerController != null)
		{
			this.readerController.a();
			this.readerController = null;
		}
		if(this.pdfDocument != null)
		{
			this.pdfDocument.a();
			this.pdfDocument = null;
		}
		Global.a();
		super.onDestroy();
    }
    
    @Override
    public  void onBackPressed()
    {
        super.onBackPressed();
        this.finishWithTransition();
    }
    
    @Override
    public boolean handleMessage(android.os.Message msg)
    {
    	// Returning false for an unknown type lets the Handler's own handleMessage run as well.
    	boolean ret = true;
    	int msgType = msg.what;	
    	Bundle data = msg.getData();

	    switch(msgType)
		{
		case 10000:
			showProgress();
			FileDownloadThread fileThread = new FileDownloadThread(this, "downloadFile");
			fileThread.start();
			break;
		case 10001:
			// Both branches hide the progress dialog opened for message 10000.
			if(this.isMedia)
	        {
				this.readerController.a(this.pdfDocument);
	        	this.setContentView(this.readerController);	        
	        	hideProgress();
	        } 
	        else
	        {
	        	webView.loadData(this.htmlData, "text/html", null);
	        	hideProgress();
	        }
	        break;
		case 10002:
			showErrorOrClose(this, data.getString("BROADCAST_ERROR_STR"));
			break;
		default:
			// Message not handled.. set return to false
			ret = false;
			break;
		}
	    return ret;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Removing group 0 first keeps the single Back item, id 3, from being added again each
    	// time the menu is prepared.
    	menu.removeGroup(0);
        menu.add(0, 3, 0, AppConfig.getInstance().backText);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem selectedItem)
    {
    	switch(selectedItem.getItemId())
		{
    		case 3:
    			this.finishWithTransition();
    			return true;
    	}
    	return false;
    }
    
    final void finishWithTransition()
    {
		this.finish();
		// Called right after finish so the exit uses the slide animations instead of the default.
		this.overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }
    
	/**
	 * Synchronized with hideProgress so only one dialog exists; a second call while it is shown
	 * does nothing.
	 */
	private synchronized void showProgress()
	{
		if(this.progressDialog == null)
			this.progressDialog = ProgressDialog.show(this, "", "");
	}
	
	final synchronized void hideProgress()
	{
		if(this.progressDialog != null)
		{
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}
	
	/**
	 * A null message closes the view; otherwise the error dialog's ErrorDialogListener takes over.
	 */
	private void showErrorOrClose(Context context, String errorMessage)
	{
		if(errorMessage != null)
		{
			MessageDialog.showDialog(context, AppConfig.getInstance().errorTitle, errorMessage, AppConfig.getInstance().okText, new ErrorDialogListener(this), null, null);
		}
		else
		{
			this.finishWithTransition();
		}
	}
}
