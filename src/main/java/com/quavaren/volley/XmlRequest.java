/*
 * Volley request that runs the response body through one or more SAX content handlers, then lets a
 * subclass build the result of type T from the handler that produced it. parseNetworkResponse
 * picks the handler and the encoding, parses, and returns the built object with cache headers
 * taken from the response. On a lost connection or a timeout, parseNetworkError reads the cached
 * entry for the URL through the queue saved by setRequestQueue. It reparses that entry with the
 * same handlers, and if this yields a result it returns an error that carries the data. The
 * handler list may start empty, in which case a subclass hook supplies a handler before the first
 * parse.
 */
package com.quavaren.volley;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.xml.XmlItemHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Custom request that parses the response according to the provided XML Handler.
 * On connection errors or timeouts, the error can contain the response parsed from the cache.
 * See {@link VolleyErrorWithCachedResponse}
 *
 * @param <T> the object created from the XML Handler
 */
public abstract class XmlRequest<T> extends Request<T>
{
	private static final String TAG = XmlRequest.class.getSimpleName();
	
	/**
	 * Not final: an empty list is replaced on the first parse by the handler from
	 * createXmlItemHandlerInBackground, and that handler is reused afterwards, including for cache
	 * reparses.
	 */
	private List<XmlItemHandler> _xmlItemHandlers;
	private final Response.Listener<T> _listener;
	/**
	 * Set when the request is added to a queue; parseNetworkError reads the cache through it.
	 */
	private RequestQueue _requestQueue;

	/**
	 * Makes a request and returns a parsed object from the XML Handler.
	 *
	 * @param url URL of the request to make
	 * @param listener Listener to receive the T response
	 * @param errorListener Error listener, or null to ignore errors
	 */
	public XmlRequest(int method, String url, XmlItemHandler itemHandler, Response.Listener<T> listener, Response.ErrorListener errorListener)
	{
		// Wraps the single handler in a one-element list, so parsing takes the single-handler
		// path.
		this(method, url, Collections.singletonList(itemHandler), listener, errorListener);
	}

	public XmlRequest(int method, String url, List<XmlItemHandler> itemHandlers, Response.Listener<T> listener, Response.ErrorListener errorListener)
	{
		super(method, url, errorListener);

		_listener = listener;
		_xmlItemHandlers = itemHandlers;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response)
	{			
		// With no handlers, ask the subclass hook; the default hook returns null, which ends the
		// parse with an error.
		if(_xmlItemHandlers.size() == 0)
		{
			XmlItemHandler xmlItemHandler = createXmlItemHandlerInBackground();
			if(xmlItemHandler == null)
			{
				return (Response<T>) Response.error(new VolleyError("No XML Handler"));
			}
			
			_xmlItemHandlers = Collections.singletonList(xmlItemHandler);
		}

		XMLReader reader;
		try 
		{
			// A new namespace-aware parser is built for each parse; a failure to create it is
			// reported as a ParseError rather than thrown.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			reader = sp.getXMLReader();
		} 
		catch (SAXException e) 
		{
			Log.e(TAG, "SAXException parsing data: " + e.getMessage());
			return (Response<T>) Response.error(new ParseError(e));
		} 
		catch (ParserConfigurationException e) 
		{
			Log.e(TAG, "ParserConfigurationException parsing data: " + e.getMessage());
			return (Response<T>) Response.error(new ParseError(e));
		}
		
		// Never load external entities
		reader.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		
		if(_xmlItemHandlers.size() == 1)
		{ 
			// No need to pre-parse
			XmlItemHandler xmlItemHandler = _xmlItemHandlers.get(0);
			// Encoding order: the handler's custom encoding, else the charset named in the
			// response headers, else the handler's default charset when the headers name none.
			String encoding = xmlItemHandler.getCustomEncoding();
			if(encoding == null) // Custom encoding has precedence. If it's not there, use the charset from the headers
			{
				encoding = HttpHeaderParser.parseCharset(response.headers, xmlItemHandler.getDefaultCharset());
			}
	
			try
			{
				reader.setContentHandler(xmlItemHandler);
				InputSource inputSource = new InputSource(new ByteArrayInputStream(response.data));
				inputSource.setEncoding(encoding);
				reader.parse(inputSource);
			}
			catch (SAXException e) 
			{
				Log.e(TAG, "SAXException parsing data: " + e.getMessage());
				return (Response<T>) Response.error(new ParseError(e));
			}
			catch (IOException e) 
			{
				Log.e(TAG, "IOException parsing data: " + e.getMessage());
				return (Response<T>) Response.error(new ParseError(e));
			}
			// Cache headers come from the same response so Volley can store the entry that
			// parseNetworkError later reads back.
			return Response.success(createFromXmlHandler(xmlItemHandler), HttpHeaderParser.parseCacheHeaders(response));
		} 
		else 
		{	
			XmlItemHandler xmlItemHandler = null; // Need to save outside of loop
			
			String encoding = null; 
			// Each handler parses the whole body in turn, and the first one that collects any
			// items wins. Example: with handlers A and B, if A collects 0 items and B collects 3,
			// B's result is returned; if both collect 0, the last handler, B, is used after the
			// loop.
			for(XmlItemHandler handler : _xmlItemHandlers)
			{
				xmlItemHandler = handler;
				String customEncoding = xmlItemHandler.getCustomEncoding();
				if(customEncoding == null)
				{
					customEncoding = HttpHeaderParser.parseCharset(response.headers, xmlItemHandler.getDefaultCharset());
				}
				
				// Keeps the earlier string when the two differ only in case, otherwise takes this
				// handler's encoding.
				if(!customEncoding.equalsIgnoreCase(encoding))
				{
					encoding = customEncoding;
				}
					
				try
				{
					reader.setContentHandler(xmlItemHandler);
					InputSource inputSource = new InputSource(new ByteArrayInputStream(response.data));
					inputSource.setEncoding(encoding);
					reader.parse(inputSource);
				}
				catch (SAXException e) 
				{
					Log.e(TAG, "SAXException parsing data: " + e.getMessage());
					return (Response<T>) Response.error(new ParseError(e));
				}
				catch (IOException e) 
				{
					Log.e(TAG, "IOException parsing data: " + e.getMessage());
					return (Response<T>) Response.error(new ParseError(e));
				}
				
				// size() counts what the handler collected; zero items moves on to the next
				// handler.
				if(xmlItemHandler.size() > 0) 
				{ 
					return Response.success(createFromXmlHandler(xmlItemHandler), HttpHeaderParser.parseCacheHeaders(response));
				}
			}
			
			if(xmlItemHandler != null) 
			{ 
				return Response.success(createFromXmlHandler(xmlItemHandler), HttpHeaderParser.parseCacheHeaders(response));
			}
			else 
			{
				return (Response<T>) Response.error(new VolleyError("No Handler."));
			}
		}
	}
	
	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError)
	{
		// Only connection loss and timeouts fall back to the cache; every other error is returned
		// unchanged.
		if(volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) 
		{
			Cache.Entry entry = _requestQueue.getCache().get(getUrl());
			if(entry != null && entry.data != null) 
			{
				// Reparses the cached bytes and headers through the same handlers; a failed parse
				// has a null result and so falls through to the original error.
				Response<T> response = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
				if(response.result != null) 
				{
					return createErrorWithData(volleyError, response.result);
				}
			}
		}

		return volleyError;
	}

	@Override
	protected void deliverResponse(T response) 
	{
		_listener.onResponse(response);
	}
	
	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue)
	{
		_requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}
	
	/**
	 * Overridable so a subclass can wrap the cached data in its own error type.
	 */
	protected VolleyError createErrorWithData(VolleyError volleyError, T data)
	{
		return new VolleyErrorWithCachedResponse(volleyError, data);
	}
	
	/**
	 * Create the object from the xmlHandler
	 */
	abstract protected T createFromXmlHandler(XmlItemHandler xmlHandler);
	
	/**
	 * Create the XML Handler in the background before parsing
	 */
	protected XmlItemHandler createXmlItemHandlerInBackground()
	{
		// The default supplies no handler, so a request built with an empty list fails unless a
		// subclass overrides this.
		return null;
	}
}
