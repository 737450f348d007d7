/*
 * Shows a local image, such as an animated GIF, inside a WebView by loading a generated HTML page
 * that points at the file. It also keeps the file's bytes in memory so that saveToDisk can copy
 * them elsewhere; saveToDisk writes whatever setFilePath last read, so setFilePath must run first.
 * A tap on the page calls back into Java through the "injector" JavaScript object, which asks the
 * hosting BrowseBigImageActivity to show its top bar.
 */
package com.galrato.yiweibo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.galrato.yiweibo.BrowseBigImageActivity;
import com.galrato.yiweibo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class GIFView extends FrameLayout {
	private WebView mWebView;
	/**
	 * Holds the whole contents of the last file given to setFilePath. Because it wraps a plain
	 * array, saveToDisk can write array() directly.
	 */
	private ByteBuffer mByteBuffer;
	
	public GIFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}
	
	public GIFView(Context context) {
		super(context);
		
		initView();
	}
	
	/**
	 * Builds one transparent WebView with no scrollbars for each instance. JavaScript is enabled
	 * because the page sizes itself and forwards taps from script, and the interface name must
	 * match the "injector" used in the body's onclick.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void initView() {
		setFocusable(true);
	    setFocusableInTouchMode(true);
	    
	    mWebView = new WebView(getContext());
	    
	    mWebView.setBackgroundColor(Color.TRANSPARENT);
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.getSettings().setUseWideViewPort(false);
	    mWebView.getSettings().setLoadWithOverviewMode(true);
	    mWebView.addJavascriptInterface(new JsObject(), "injector");
	    
	    // setDisplayZoomControls only exists from API 11 on, hence the version check.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	mWebView.getSettings().setDisplayZoomControls(false);
	    }
	    
	    mWebView.setVerticalScrollBarEnabled(false);
	    mWebView.setHorizontalScrollBarEnabled(false);
	    
	    addView(mWebView);
	}
	
	/**
	 * Returns false for every direction, whatever the size of the page's content.
	 */
	public boolean canScroll(int direction) {
		return false;
	}
	
	@SuppressLint("SdCardPath")
	public void setFilePath(String filePath) {
		File file = new File(filePath);
		// The file's bytes are kept for saveToDisk.
		try {
			// Reads the entire file into one array. On IOException the error is only logged,
			// mByteBuffer keeps its previous value, and the page is still built and loaded below.
			RandomAccessFile input = new RandomAccessFile(file, "r");
			try {
				byte[] bytes = new byte[(int) input.length()];
				input.readFully(bytes);
				mByteBuffer = ByteBuffer.wrap(bytes);
			} finally {
				input.close();
			}
		} catch (IOException e) {
			Log.e(GIFView.class.getSimpleName(), e.getMessage(), e);
		}
		filePath = "file://" + file.getAbsolutePath().replace("/mnt/sdcard/", "/sdcard/");
	    // onLoad preloads the image to learn its natural size, then puts it into the 100%-wide img
	    // and calls onResize. onResize sets scale to the larger ratio between the natural and
	    // displayed widths: natural 600 shown at 300 gives scale 2. It then sizes the transparent
	    // hiddenBar to ceil(30 × 2) = 60 px and pulls it up over the bottom of the image with an
	    // equal negative top margin.
	    String str = "<html>\n"
	        + "<head>\n"
	        + "     <style>\n"
	        + "          html,body{background:transparent;margin:0;padding:0;}"
	        + "          *{-webkit-tap-highlight-color:rgba(0, 0, 0, 0);}\n"
	        + "     </style>\n"
	        + "     <script type=\"text/javascript\">\n"
	        + "     var imgUrl = \"" + filePath + "\";"
	        + "     var objImage = new Image();\n"
	        + "     var realWidth = 0;\n"
	        + "     var realHeight = 0;\n"
	        + "\n"
	        + "     function onLoad() {\n"
	        + "          objImage.onload = function() {\n"
	        + "               realWidth = objImage.width;\n"
	        + "               realHeight = objImage.height;\n"
	        + "\n"
	        + "               document.gagImg.src = imgUrl;\n"
	        + "               onResize();\n"
	        + "          }\n"
	        + "          objImage.src = imgUrl;\n"
	        + "     }\n"
	        + "\n"
	        + "     function onResize() {\n"
	        + "          var scale = 1;\n"
	        + "          var newWidth = document.gagImg.width;\n"
	        + "          if (realWidth > newWidth) {\n"
	        + "               scale = realWidth / newWidth;\n"
	        + "          } else {\n"
	        + "               scale = newWidth / realWidth;\n"
	        + "          }\n"
	        + "\n"
	        + "          hiddenHeight = Math.ceil(30 * scale);\n"
	        + "          document.getElementById('hiddenBar').style.height = hiddenHeight + \"px\";\n"
	        + "          document.getElementById('hiddenBar').style.marginTop = -hiddenHeight + \"px\";\n"
	        + "     }\n"
	        + "     </script>\n"
	        + "</head>\n"
	        + "<body onload=\"onLoad()\" onresize=\"onResize()\" onclick=\"injector.showTopBar();\">\n"
	        + "     <table style=\"width: 100%;height:100%;\">\n"
	        + "          <tr style=\"width: 100%;\">\n"
	        + "               <td valign=\"middle\" align=\"center\" style=\"width: 100%;\">\n"
	        + "                    <div style=\"display:block\">\n"
	        + "                         <img name=\"gagImg\" src=\"\" width=\"100%\" style=\"\" />\n"
	        + "                    </div>\n"
	        + "                    <div id=\"hiddenBar\" style=\"position:absolute; width: 100%; background: transparent;\"></div>\n"
	        + "               </td>\n"
	        + "          </tr>\n"
	        + "     </table>\n"
	        + "</body>\n"
	        + "</html>";
	    mWebView.loadDataWithBaseURL("file:///android_asset/", str, "text/html", "utf-8", null);
	    
	}
	
	/**
	 * Writes the buffered bytes to path on a new thread, then reports the outcome with a Toast.
	 * The success text is the save_image_successful string followed by the path.
	 */
	public void saveToDisk(final String path) {
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				boolean isSuccessful = false;
				
				FileOutputStream output = null;
				
				try {
					output = new FileOutputStream(new File(path));
					
					// The backing array is exactly the byte array read in setFilePath, so the
					// whole file is written out unchanged.
					output.write(mByteBuffer.array());
					
					output.flush();
					
					isSuccessful = true;
				} catch (Exception e) {
					Log.e(GIFView.class.getSimpleName(), e.getMessage(), e);
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							Log.e(GIFView.class.getSimpleName(), e.getMessage(), e);
						}
					}
				}
				
				// Copied into a final local so the Runnable below can read it.
				final boolean finalSavedSuccessful = isSuccessful;
				
				// post() moves the Toast onto the UI thread, where Toasts have to be created.
				post(new Runnable() {
					@Override
					public void run() {
						if(finalSavedSuccessful) {
							Toast.makeText(getContext(),
									getContext().getString(R.string.save_image_successful) + path,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getContext(),
									R.string.save_image_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		};
		
		thread.start();
	}
	
	/**
	 * Page JavaScript calls showTopBar as injector.showTopBar(); it casts the view's context to
	 * BrowseBigImageActivity.
	 */
	class JsObject {  
        public void showTopBar() {
        	((BrowseBigImageActivity)getContext()).activeTopBar();
        }  
    }
}
