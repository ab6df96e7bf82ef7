package com.privabex;

import android.app.Activity;

/**
 * Only so that StockActivity compiles: the other half of issue 7 writes the page renderer.
 */
public class PdfRenderActivity extends Activity {
}
