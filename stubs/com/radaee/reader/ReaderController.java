// Stand-in for the PDF engine's page view (a commercial SDK, not available): it shows the opened
// document's page count on a white page; a() closes the view's document.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.radaee.pdf.Document;

public class ReaderController extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Document document;

	public ReaderController(Context context) {
		super(context);
		paint.setTextSize(32);
	}

	public void a(Document doc) {
		this.document = doc;
		invalidate();
	}

	public void a() {
		this.document = null;
	}

	private String getPageText() {
		return document == null ? "" : "PDF, " + document.getPageCount() + " page(s)";
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		paint.setColor(Color.BLACK);
		canvas.drawText(getPageText(), 24, 64, paint);
	}
}
