/*
 * Fetches search suggestions for the text typed so far and puts them into a list. The task is
 * started with the query as its first argument. The request runs in doInBackground and returns the
 * raw response body. onPostExecute then splits that body into lines and trims each line into a
 * suggestion. It binds the suggestions to listSuggestions and opens the suggestion box.
 * Cancellation is checked before the request, after the response and before the list is touched.
 */
package com.m2o.mp3.music;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

class AutoCompleter extends AsyncTask<String, String, String> {

	ListView listSuggestions;
	/**
	 * The URL-encoded query is appended directly after "q=".
	 */
	static final String AUTO_COMPLETE_URL = "http://www.akakce.com/j/ac/live.asp?p=p&q=";

public AutoCompleter(ListView _listSuggestions) {
	super();
	listSuggestions= _listSuggestions;
}

@Override
protected String doInBackground(String... item) {
	String responseString = null;

	HttpClient httpclient = new DefaultHttpClient();
	String txt = "";
	try {
		txt= item[0];
		// If encoding throws, txt keeps the raw, unencoded query, because item[0] was already
		// assigned.
		txt= URLEncoder.encode(txt, "utf-8");
	} catch (UnsupportedEncodingException e1) {
		e1.printStackTrace();
	}

	if (isCancelled()) {
		// An empty string is what onPostExecute treats as "nothing to show".
		return "";
	}

	try {
		HttpResponse response = httpclient.execute(new HttpGet(
				AUTO_COMPLETE_URL + txt));
		StatusLine statusLine = response.getStatusLine();
		if (isCancelled()){
			return "";
		}
		else if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
		} else {
			// Closes the connection.
			response.getEntity().getContent().close();
			// A non-200 status becomes an IOException that the catch below swallows, so the method
			// returns null.
			throw new IOException(statusLine.getReasonPhrase());
		}
	} catch (ClientProtocolException e) {
	} catch (IOException e) {
	}

	return responseString;
}

@Override
protected void onPostExecute(String result) {
	try {
		// A null result from a failed request throws here and is swallowed by the outer catch, so
		// the list keeps its old contents.
		if (!isCancelled() && !result.equals("")) {

			String[] suggestions = result.split("\\n");

			for (int i = 0; i < suggestions.length; i++) {

				try {
					// {"Phrases":['...','...']
					// } seklinde geliyor
					// string islemleriyle duzgun hale getiriyoruz
					suggestions[i] = suggestions[i].split("','")[0];
					suggestions[i] = suggestions[i].substring(1);
				} catch (Exception ex) {
				}
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.context, R.layout.dropdown_item, suggestions);
			listSuggestions.setAdapter(adapter);

			if (suggestions.length > 0)
				MainActivity.showSuggestBox();

		}
		
	} catch (Exception ex) {
	}
} }
