/*
 * Cordova plugin that performs GET, HEAD and POST requests with HttpURLConnection and can open a
 * URL in an external app. execute decodes the arguments on the calling thread: a URL at index 0, a
 * header object at index 1 and, for POST, a payload string at index 2. Bad arguments are therefore
 * reported at once, before any thread starts. Each request then runs on its own new thread and
 * reports through the callback captured for it. The three request methods share one setup (first
 * header value per key, 15-second timeouts, redirects followed) and return a Pair of a success
 * flag with the body, the header map or an error message.
 */
package com.evderex.nativehttprequest;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeHttpRequestPlugin extends CordovaPlugin
{

  private final String TAG = "NativeHttpRequestPlugin";
  /**
   * In seconds; the connection setup multiplies it by 1000, giving 15000 ms for both connect and
   * read.
   */
  private final int kREQUEST_TIMEOUT = 15;

  /**
   * Overwritten by every execute call. The request threads use the captured callbackContext
   * parameter, so concurrent requests do not answer on each other's callbacks.
   */
  CallbackContext callbackContext;

  private void init()
  {
  }

  public NativeHttpRequestPlugin()
  {
  }

  @Override
  public boolean execute(String action, JSONArray data, final CallbackContext callbackContext)
  {
    boolean validRequest = true;

    this.callbackContext = callbackContext;

    try
    {
      if ("performGetRequestWithUrl".equals(action))
      {
        // Decoding throws RuntimeException for a bad URL or header object, which the catch below
        // reports before any thread starts.
        final Pair<URL, Map<String, List<String>>> urlAndHeaders = decodeUrlAndHeaders(data);
        new Thread()
        {
          public void run()
          {
            // The request blocks on the network, so it runs off the thread that called execute. On
            // failure the message is the error body or the exception message.
            Pair<Boolean, String> result = performGetRequestWithUrl(urlAndHeaders.first, urlAndHeaders.second);
            if(result.first)
            {
              callbackContext.success(result.second);
            }
            else
            {
              callbackContext.error("NativeHttpRequestPlugin: request failed " + result.second);
            }
          }
        }
        .start();
      }
      else if ("performHeadRequestWithUrl".equals(action))
      {
        final Pair<URL, Map<String, List<String>>> urlAndHeaders = decodeUrlAndHeaders(data);
        new Thread()
        {
          public void run()
          {
            Pair<Boolean, Map<String, List<String>> > result = performHeadRequestWithUrl(urlAndHeaders.first, urlAndHeaders.second);
            if(result.first)
            {
              // Flattens the header map into JSON: a single value is stored as that string,
              // several as the list's string form, e.g. "[a, b]". A JSONException on any entry
              // skips only that entry.
              JSONObject headers = new JSONObject();
              Iterator<String> it = result.second.keySet().iterator();
              while(it.hasNext())
              {
                String key = it.next();
                List<String> values = result.second.get(key);
                try
                {
                  if(values.size() == 1)
                  {
                    headers.put(key, values.get(0).toString());
                  }
                  else
                  {
                    headers.put(key, values.toString());
                  }
                }
                catch (JSONException e)
                {

                }
              }
              callbackContext.success(headers);
            }
            else
            {
              // result.second here is either null, from a non-2xx reply, or the map holding the
              // exception message under "error"; either is appended in its string form.
              callbackContext.error("NativeHttpRequestPlugin: request failed " + result.second);
            }
          }
        }
        .start();
      }
      else if ("performPostRequestWithUrl".equals(action))
      {
        final Pair<URL, Map<String, List<String>>> urlAndHeaders = decodeUrlAndHeaders(data);
        // Read after the URL and headers, so a missing or non-string third argument raises the
        // JSONException handled below, whose message names the payload.
        final String payload = data.getString(2);
        new Thread()
        {
          public void run()
          {
            Pair<Boolean, String> result = performPostRequestWithUrl(urlAndHeaders.first, urlAndHeaders.second, payload);
            if(result.first)
            {
              callbackContext.success(result.second);
            }
            else
            {
              callbackContext.error("NativeHttpRequestPlugin: request failed " + result.second);
            }
          }
        }
        .start();
      }
      else if ("openNativeBrowserWithUrl".equals(action))
      {
        URL url = decodeUrl(data);
        // Hands the URL to whatever activity handles ACTION_VIEW for it. Going through toURI makes
        // a URL that is not a valid URI fail with URISyntaxException. If no app can handle it,
        // startActivity throws a RuntimeException, which is caught below.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toURI().toString()));
        this.cordova.getActivity().startActivity(i);
        callbackContext.success();
      }
      else
      {
        validRequest = false;
      }
    }
    catch (JSONException jsonException)
    {
      // Only the POST payload read can raise JSONException here, because the decode helpers turn
      // their JSON errors into RuntimeException.
      callbackContext.error("NativeHttpRequestPlugin: this method expects a payload string as the third argument: " + jsonException.getMessage());
    }
    catch (URISyntaxException e)
    {
      callbackContext.error("NativeHttpRequestPlugin: URI cannot be parsed as a URI: " + e.getMessage());
    }
    catch (RuntimeException re)
    {
      callbackContext.error(re.getMessage());
    }

    // False only for unknown actions; caught errors still return true, because they were already
    // reported.
    return validRequest;
  }

  private URL decodeUrl(JSONArray data) throws RuntimeException
  {
    // Checks only that a first argument exists. A missing string and a malformed URL, such as one
    // without a scheme, both end in the same generic RuntimeException.
    if (data.length() < 1)
    {
      throw new RuntimeException("NativeHttpRequestPlugin: Invalid number of arguments: this method expects a URL");
    }

    URL url;

    try
    {
      String urlString = data.getString(0);
      url = new URL(urlString);
    }
    catch (JSONException | MalformedURLException e)
    {
      throw new RuntimeException("NativeHttpRequestPlugin: Invalid URL argument, non-existent or invalid");
    }

    return url;
  }

  private Pair<URL, Map<String, List<String>>> decodeUrlAndHeaders(JSONArray data) throws RuntimeException
  {
    // Both the URL and the header object are required, even when the object is empty.
    if(data.length() < 2)
    {
      throw new RuntimeException("NativeHttpRequestPlugin: Invalid number of arguments: this method expects a URL and a set of headers");
    }

    Map<String, List<String>> headers = new HashMap<String, List<String>>();
    URL url;

    try
    {
      String urlString = data.getString(0);
      url = new URL(urlString);
    }
    catch (JSONException | MalformedURLException e)
    {
      throw new RuntimeException("NativeHttpRequestPlugin: Invalid URL argument, non-existent or invalid");
    }

    try
    {
      // Each value is read with getString and wrapped in a one-element list, matching the map
      // shape of getHeaderFields. A non-object at index 1 throws and becomes a RuntimeException.
      JSONObject headersObject = data.getJSONObject(1);
      Iterator<String> keys = headersObject.keys();
      while(keys.hasNext())
      {
        String key = keys.next();
        String value = headersObject.getString(key);
        List<String> values = new ArrayList<>();
        values.add(value);
        headers.put(key, values);
      }
    }
    catch (JSONException e)
    {
      throw new RuntimeException("Invalid headers argument, it is not a dictionary with string values!");
    }

    return Pair.create(url, headers);
  }

  private Pair<Boolean, String> performGetRequestWithUrl(final URL url, final Map<String, List<String>> headers)
  {
    Pair<Boolean, String> response;
    InputStream inputStream = null;
    BufferedReader bufferedReader = null;
    HttpURLConnection urlConnection = null;

    try
    {
      // create the URL connection and configure it
      urlConnection = (HttpURLConnection)url.openConnection();
      // Only the first value of each list is sent, and setRequestProperty replaces any earlier
      // value for the same key.
      Iterator<String> keys = headers.keySet().iterator();
      while(keys.hasNext())
      {
        String key = keys.next();
        String value = headers.get(key).get(0);
        urlConnection.setRequestProperty(key, value);
      }
      urlConnection.setConnectTimeout(kREQUEST_TIMEOUT * 1000);
      urlConnection.setReadTimeout(kREQUEST_TIMEOUT * 1000);
      urlConnection.setAllowUserInteraction(false);
      // Redirects are followed inside the connection, so the code checked below is that of the
      // final reply.
      urlConnection.setInstanceFollowRedirects(true);
      urlConnection.setRequestMethod("GET");
      urlConnection.setDoInput(true);

      // connect to the address
      urlConnection.connect();

      // retrieve the response code
      int responseCode =  urlConnection.getResponseCode();
      // Only 2xx counts as success: 204 succeeds with an empty body, while 404 fails and its error
      // body becomes the message.
      boolean responseOK = responseCode >= 200 && responseCode < 300;

      // depending on the code obtain the stream to get data from
      if(responseOK)
      {
        inputStream = urlConnection.getInputStream();
      }
      else
      {
        inputStream = urlConnection.getErrorStream();
        // The error stream is null when the reply has no body.
        if (inputStream == null)
        {
          inputStream = new ByteArrayInputStream(new byte[0]);
        }
      }

      // now read the input stream
      bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      // The body is decoded as UTF-8 whatever charset the reply declares, and is gathered in
      // chunks of up to 4096 chars until read returns -1.
      String responseString = "";
      char[] buffer = new char[4096];
      int count;
      while((count = bufferedReader.read(buffer)) != -1)
      {
        responseString += new String(buffer, 0, count);
      }

      response = Pair.create(responseOK, responseString);
    }
    catch (IOException ioe)
    {
      // Connection failures, timeouts and read errors end here, with the exception message as the
      // result.
      response = Pair.create(false, ioe.getMessage());
    }
    finally
    {
      // Closing the reader also closes the stream it wraps. A failure while closing replaces the
      // result with a failure, even after a successful read.
      try
      {
        if (bufferedReader != null)
        {
          bufferedReader.close();
        }
        if (inputStream != null)
        {
          inputStream.close();
        }
        if (urlConnection != null)
        {
          urlConnection.disconnect();
        }
      }
      catch (IOException ioe)
      {
        response = Pair.create(false, ioe.getMessage());
      }
    }

    return response;
  }

  private Pair<Boolean, Map<String, List<String>> > performHeadRequestWithUrl(final URL url, final Map<String, List<String>> headers)
  {
    Pair<Boolean, Map<String, List<String>> > response;
    HttpURLConnection urlConnection = null;

    try
    {
      // create the URL connection and configure it
      urlConnection = (HttpURLConnection)url.openConnection();
      Iterator<String> keys = headers.keySet().iterator();
      while(keys.hasNext())
      {
        String key = keys.next();
        String value = headers.get(key).get(0);
        urlConnection.setRequestProperty(key, value);
      }
      urlConnection.setConnectTimeout(kREQUEST_TIMEOUT * 1000);
      urlConnection.setReadTimeout(kREQUEST_TIMEOUT * 1000);
      urlConnection.setAllowUserInteraction(false);
      urlConnection.setInstanceFollowRedirects(true);
      // HEAD replies carry no body, so only the status code and header fields are used.
      urlConnection.setRequestMethod("HEAD");
      urlConnection.setDoInput(true);

      // connect to the address
      urlConnection.connect();

      // retrieve the response code
      int responseCode =  urlConnection.getResponseCode();
      boolean responseOK = responseCode >= 200 && responseCode < 300;

      if(responseOK)
      {
        // getHeaderFields can include the status line under a null key alongside the named
        // headers.
        response = Pair.create(true, urlConnection.getHeaderFields());
      }
      else
      {
        // A non-2xx reply gives a null map, so the caller's error message carries no header
        // details.
        response = Pair.create(false, null);
      }
    }
    catch (IOException ioe)
    {
      // The exception message is wrapped as an "error" header, so the failure path still returns a
      // map.
      Map<String, List<String>> errorHeaders = new HashMap<String, List<String>>();
      List<String> values = new ArrayList<String>();
      values.add(ioe.getMessage());
      errorHeaders.put("error", values);
      response = Pair.create(false, errorHeaders);
    }
    finally
    {
      if (urlConnection != null)
      {
        urlConnection.disconnect();
      }
    }

    return response;
  }

  private Pair<Boolean, String> performPostRequestWithUrl(final URL url, final Map<String, List<String>> headers, final String payload)
  {
    Pair<Boolean, String> response;
    InputStream inputStream = null;
    BufferedReader bufferedReader = null;
    HttpURLConnection urlConnection = null;

    try
    {
      //create the URL connection and configure it
      urlConnection = (HttpURLConnection)url.openConnection();
      Iterator<String> keys = headers.keySet().iterator();
      while(keys.hasNext())
      {
        String key = keys.next();
        String value = headers.get(key).get(0);
        urlConnection.setRequestProperty(key, value);
      }
      urlConnection.setConnectTimeout(kREQUEST_TIMEOUT * 1000);
      urlConnection.setReadTimeout(kREQUEST_TIMEOUT * 1000);
      urlConnection.setAllowUserInteraction(false);
      urlConnection.setInstanceFollowRedirects(true);
      urlConnection.setRequestMethod("POST");
      urlConnection.setDoInput(true);
      // setDoOutput(true) lets getOutputStream accept a body. Writing the body opens the
      // connection, so the later connect() call has no further effect.
      urlConnection.setDoOutput(true);

      // write payload to request output stream
      OutputStream outputStream = urlConnection.getOutputStream();
      // The payload is encoded as UTF-8. No Content-Type is set here, so any needed one comes from
      // the caller's headers.
      OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
      outputStreamWriter.write(payload);
      outputStreamWriter.flush();
      outputStreamWriter.close();
      outputStream.close();

      // connect to the address
      urlConnection.connect();

      // retrieve the response code
      int responseCode =  urlConnection.getResponseCode();
      // Same rule as GET: only 2xx succeeds, and a non-2xx body is passed back as the failure
      // message.
      boolean responseOK = responseCode >= 200 && responseCode < 300;

      // depending on the code obtain the stream to get data from
      if(responseOK)
      {
        inputStream = urlConnection.getInputStream();
      }
      else
      {
        inputStream = urlConnection.getErrorStream();
        // The error stream is null when the reply has no body.
        if (inputStream == null)
        {
          inputStream = new ByteArrayInputStream(new byte[0]);
        }
      }

      // now read the input stream
      bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
      String responseString = "";
      char[] buffer = new char[4096];
      int count;
      while((count = bufferedReader.read(buffer)) != -1)
      {
        responseString += new String(buffer, 0, count);
      }

      response = Pair.create(responseOK, responseString);

      // The same resources are closed again in finally, which also covers the paths where an
      // IOException interrupts this block.
      bufferedReader.close();
      if(inputStream != null)
      {
        inputStream.close();
      }
      if(urlConnection != null)
      {
        urlConnection.disconnect();
      }
    }
    catch (IOException ioe)
    {
      response = Pair.create(false, ioe.getMessage());
    }
    finally
    {
      try
      {
        if (bufferedReader != null)
        {
          bufferedReader.close();
        }
        if (inputStream != null)
        {
          inputStream.close();
        }
        if (urlConnection != null)
        {
          urlConnection.disconnect();
        }
      }
      catch (IOException ioe)
      {
        response = Pair.create(false, ioe.getMessage());
      }
    }

    return response;
  }

  /**
   * No resources are held here; requests already started keep running on their own threads.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
}
