/*
 * The PDF opened in onCreate stays open in renderer until onDestroy; showPage renders one page
 * into a bitmap and updates pageIndex and both buttons, and each button steps the page by one.
 */
package com.privabex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Shows DataMelon/<SYMBOL extra>.pdf on external storage one page at a time; previous and next
 * turn the pages.
 */
public class PdfRenderActivity extends Activity {

	private PdfRenderer renderer;
	private ImageView pdfimage;
	private Button previous;
	private Button next;
	private int pageIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_render);

		String symbol = getIntent().getStringExtra(PrivaBexApplication.SYMBOL);
		setTitle(symbol);

		pdfimage = (ImageView) findViewById(R.id.pdfimage);
		previous = (Button) findViewById(R.id.previous);
		next = (Button) findViewById(R.id.next);
		previous.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(pageIndex - 1);
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(pageIndex + 1);
			}
		});

		File file = new File(Environment.getExternalStorageDirectory(), "DataMelon/" + symbol + ".pdf");
		try {
			renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
			showPage(0);
		} catch (IOException e) {
			// No file or no PDF: the screen stays empty.
			previous.setEnabled(false);
			next.setEnabled(false);
		}
	}

	// Renders page index at twice the PDF point size on white; the buttons follow the page.
	private void showPage(int index) {
		PdfRenderer.Page page = renderer.openPage(index);
		// Twice the point size gives a sharper image: a 612 by 792 point page becomes a 1224 by
		// 1584 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
		// render draws only the page content onto the bitmap, so the bitmap is filled white first.
		bitmap.eraseColor(Color.WHITE);
		page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		// PdfRenderer allows only one open page at a time, so the page is closed before the next
		// showPage opens another.
		page.close();
		pdfimage.setImageBitmap(bitmap);
		pageIndex = index;
		// Together these keep pageIndex within 0 to page count minus 1, so openPage never gets an
		// out-of-range index; a one-page file disables both buttons.
		previous.setEnabled(index > 0);
		next.setEnabled(index < renderer.getPageCount() - 1);
	}

	@Override
	protected void onDestroy() {
		// renderer stays null when opening the file failed.
		if (renderer != null) {
			renderer.close();
		}
		super.onDestroy();
	}
}
