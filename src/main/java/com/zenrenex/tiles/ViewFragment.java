/*
 * Shows web content in a WebView: onCreateView wires a client, reads the host activity's intent
 * extras into mUrlOrHTML through configFromArgs, then calls load. The extras carry either a URL or
 * HTML with its MIME type and charset; load shows the URL, the HTML against a fixed base URL, or a
 * default page. Tapped links leave as ACTION_VIEW intents, and SSL errors are cancelled unless the
 * certificate passes ClientFactory's check.
 */
package com.zenrenex.tiles;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrenex.tiles.server_interface.ClientFactory;
import com.zenrenex.util.Either;
import com.zenrenex.util.Log;
import com.zenrenex.util.Option;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class ViewFragment extends Fragment {

    public static final String TAG = ViewFragment.class.getName();
    public static final String URL_PARAM = TAG + ".url";
    public static final String HTML_PARAM = TAG + ".html";
    public static final String MIME_PARAM = TAG + ".mime_";
    public static final String ENCODING_PARAM = TAG + ".encoding";

    /** Layout to use */
    private int mLayout = R.layout.web_viewer;

    protected View mRootView;

    /**
     * Empty until configFromArgs runs; the first side holds a URL, the second an inline WebPage.
     */
    public Option<Either<Uri,WebPage>> mUrlOrHTML = new Option<>();

    /**
     * mLayout is read only when onCreateView inflates, so a subclass must call this before then.
     */
    protected void setLayout(final int l) { mLayout = l; }

    /** Reads either a URL or an HTML page with its mime type and encoding */
    private void configFromArgs(final Bundle args) {
        if (args == null) return;

        // A URL extra takes precedence. The HTML branch expects the HTML, MIME and encoding extras
        // together, and Charset.forName throws IllegalArgumentException if the encoding name is
        // missing.
        if (args.containsKey(URL_PARAM)) {
            mUrlOrHTML = new Option<>(Either.fstInst(Uri.parse(args.getString(URL_PARAM))));
        } else {
            String html = args.getString(HTML_PARAM);
            MimeType mime = new MimeType(args.getString(MIME_PARAM));
            Charset enc = Charset.forName(args.getString(ENCODING_PARAM));
            WebPage wp = new WebPage(html, mime, enc);
            mUrlOrHTML = new Option<>(Either.sndInst(wp));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView. start");

        mRootView = inflater.inflate(mLayout, container, false);

        WebView wv = (WebView) mRootView.findViewById(R.id.viewer);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning true after starting the intent keeps the WebView from loading the link
                // itself, so every navigation leaves this view.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            @Override
            public void onReceivedSslError(final WebView view,
            		final SslErrorHandler handler,
            		final SslError error) {
	            	// Get certificate from error
            	try {
		            // Only an untrusted-issuer error with no date or host-name problem goes on to
		            // the certificate check; for example, an expired certificate is cancelled here
		            // even if its issuer would be accepted.
		            if (error.getPrimaryError() != SslError.SSL_UNTRUSTED
		                    || error.hasError(SslError.SSL_NOTYETVALID)
		                    || error.hasError(SslError.SSL_EXPIRED)
		                    || error.hasError(SslError.SSL_IDMISMATCH)) {
		                handler.cancel();
		                return;
		            }
		            // The certificate is rebuilt from SslCertificate's saved-state Bundle, whose
		            // x509-certificate entry holds its encoded bytes.
		            byte[] bytes = SslCertificate.saveState(error.getCertificate())
		            		.getByteArray("x509-certificate");
		            // x509 is null when the saved state has no certificate bytes. The load
		            // proceeds only for an untrusted-issuer error and only if
		            // validateX509Certificate accepts the certificate.
		            X509Certificate x509 = (bytes == null ? null : // No cert
		                (X509Certificate) CertificateFactory
		                .getInstance("X.509").generateCertificate(
		                new ByteArrayInputStream(bytes)));

		            // Validate error-supplied certification
		            if (x509 != null && ClientFactory.validateX509Certificate(x509))
		            	handler.proceed();
		            else
		            	handler.cancel();
            	} catch (CertificateException e) {
            		// Unreadable certificate bytes also end in cancel, so the page does not load.
            		Log.e(TAG, e);
            		handler.cancel();
            	}
            }
        });
        wv.getSettings().setJavaScriptEnabled(true);

        // Extras come from the activity's intent, not getArguments, so a null extras Bundle leaves
        // mUrlOrHTML empty and load shows the default page.
        configFromArgs(this.getActivity().getIntent().getExtras());
        load(wv);

        return mRootView;
    }

    /** Load either URL or embedded HTML into view */
    public void load(final WebView wv) {
    	if (mUrlOrHTML.hasVal()) {
	        if (mUrlOrHTML.val().hasFst()) {
	            wv.loadUrl(mUrlOrHTML.val().fst().toString());
	        } else {
	        	WebPage w = mUrlOrHTML.val().snd();
	        	// Relative links in the inline HTML resolve against this base URL; no history URL
	        	// is given.
	        	wv.loadDataWithBaseURL(
	        			"https://imprints.tiles.example/v0/app.php/",
	        			w.content(),
	        			w.mimeString(),
	        			w.encoding().name(),
	        			null);
	        }
    	} else {
    		wv.loadUrl("https://duckduckgo.com"); // Provide some helpful page
    	}
    }
}
