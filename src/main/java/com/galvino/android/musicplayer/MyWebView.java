/*
 * A WebView that exposes a Java object to its pages under the name JSInterface and can fetch the
 * page's current text selection. getSelectedText injects a script that reads the selection and
 * calls JSInterface.getText, which forwards the string to the WebViewTextSelection registered
 * through SetWebViewTextSelection, so that registration has to happen before the first call.
 */
package com.galvino.android.musicplayer;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MyWebView extends WebView {

    private Context context;

    private WebAppInterface jsInterface;

    public MyWebView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        addJS(context);
    }

    public MyWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        addJS(context);
    }

    public MyWebView(final Context context) {
        super(context);
        addJS(context);
    }
    
    public void SetWebViewTextSelection(WebViewTextSelection activity) {
    	jsInterface.SetWebViewTextSelection(activity);
    }
    void addJS(final Context context) {
        // In edit mode, such as a layout preview, neither JavaScript nor the bridge is set up and
        // jsInterface stays null.
        if (!this.isInEditMode()) {
            this.context = context;
            this.jsInterface = new WebAppInterface(context);
            getSettings().setJavaScriptEnabled(true);
            addJavascriptInterface(jsInterface, "JSInterface");
        }
    }

    
    public class WebAppInterface {
    	WebViewTextSelection activity;
        
    	Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;           
        }
        
        public void SetWebViewTextSelection(WebViewTextSelection activity) {
        	
        	this.activity =activity;
        }
        
        /** Pass the text selected in the web page to the registered listener */
        @JavascriptInterface
        public void getText(String text) {
        	// Invoked from page JavaScript on a WebView background thread rather than the main
        	// thread, so the listener runs on that thread.
        	activity.SetWebViewTextSelection(text);
        }
    }
    
    public void getSelectedText() {
    	
    	// The branches try window.getSelection, then document.getSelection, then the older
    	// document.selection; if none exists txt stays undefined when passed to getText.
    	String js = "(function getSelectedText() {" +
    			"var txt;" + 
    			"if (window.getSelection) {txt = window.getSelection().toString();}" + 
    			"else if (window.document.getSelection) {txt = window.document.getSelection().toString();}" +
    			"else if (window.document.selection) {txt = window.document.selection.createRange().text;}" +
    			"JSInterface.getText(txt);" +
    			"})()";
    	
    		
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    	        // In KitKat+ you should use the evaluateJavascript method
    	        this.evaluateJavascript("javascript:"+js, null);
    	    }else{
    	        // For pre-KitKat+ you should use loadUrl("javascript:<JS CODE>")
    	    	this.loadUrl("javascript:"+js);
    	    }

    } 
}
