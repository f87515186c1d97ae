/*
 * Entry point for SIP events. Each incoming request passes through fixed checks in this order:
 * method, headers (URI scheme and Require), content disposition, required extensions, then
 * authorization. The first check that rejects sends its own error response through SipCore and
 * throws SipException, and processRequest catches it so the request is never forwarded. Requests
 * that pass all checks go to RequestDelegate, which dispatches them by method. Responses skip the
 * checks and go straight to ResponseDelegate. The protected inspection hooks can be overridden.
 */
package jp.ac.tordedor.ec.sip;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.ContentDispositionHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.RequireHeader;
import javax.sip.header.SupportedHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DefaultListener implements SipListener {
	private static Log logger = LogFactory.getLog(DefaultListener.class);
	/**
	 * RequestDelegate builds one delegate per method when it is constructed, so every listener
	 * instance owns its own set.
	 */
	MethodDelegate delegate = new RequestDelegate();
	ResponseDelegate resDelegate = new ResponseDelegate();
	/**
	 * This is a fixed-size list from Arrays.asList; methodInspection answers 405 to any method not
	 * in it, such as PUBLISH or OPTIONS.
	 */
	public static final List<String> supportMethods;
	static {
		String[] methods = { "INVITE", "MESSAGE", "SUBSCRIBE", "NOTIFY", "ACK",
				"REGISTER", "BYE", "CANCEL" };
		supportMethods = Arrays.asList(methods);
	}
	/**
	 * Both stay null unless a subclass assigns them. A null extensions list disables the Require
	 * cross-check, and a null requires list skips applyingExtensions entirely.
	 */
	protected List<String> extensions;
	protected List<String> requires;
	private SipCore sipCore;

	public DefaultListener() {
	}

	@Override
	public void processRequest(RequestEvent evt) {
		// SipCore is fetched lazily on the first request. The inspection methods send responses
		// through it, so they must run after this line.
		if (sipCore == null)
			sipCore = SipCore.getInstance();

		Request req = evt.getRequest();
		FromHeader from = (FromHeader) req.getHeader("From");
		logger.info(evt.getRequest().getMethod() + " Message from: "
				+ from.getAddress().getURI());
	
		// Order matters, because a rejecting stage has already replied and the throw skips every
		// later stage. Example: a PUBLISH gets 405 in methodInspection and never reaches
		// headerInspection or the delegate.
		try {
			methodInspection(evt);
			headerInspection(evt);
			contentProcessing(evt);
			applyingExtensions(evt);
			
			if(!isAuthorized(evt)){
				sipCore.sendResponse(Response.UNAUTHORIZED, evt.getRequest());
				return;
			}
			
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
			return;
		}
		// This runs only after every stage has passed. Exceptions thrown while forwarding are not
		// caught by the block above.
		delegate.forward(evt);
	}
	
	private boolean isAuthorized(RequestEvent evt){
		// authorization is not checked yet; every request is accepted
		return true;
	}
	
	@Override
	public void processResponse(ResponseEvent evt) {
		Response res = evt.getResponse();
		ToHeader to = (ToHeader) res.getHeader("To");
		logger.info(res.getStatusCode() + " Response from: "
				+ to.getAddress().toString());

		// Responses are not inspected; they are logged and handed on directly.
		resDelegate.forward(evt);
	}

	@Override
	public void processTimeout(TimeoutEvent evt) {
		Transaction transaction = null;
		if (!evt.isServerTransaction()) {
			transaction = evt.getClientTransaction();
		}
	}


	
	/**
	 * Method Inspection
	 * @param evt
	 * @throws SipException - 405 Method Not Allowed
	 * @throws InvalidArgumentException 
	 * @throws ParseException 
	 */
	protected void methodInspection(RequestEvent evt) throws SipException, ParseException, InvalidArgumentException{
		Request req = evt.getRequest();

		String method = req.getMethod();
		if (!supportMethods.contains(method)) {
			sipCore.sendResponse(Response.METHOD_NOT_ALLOWED, req);
			throw new SipException("METHOD_NOT_ALLOWED :" + method);
		}
	}

	
	/**
	 * Header Inspection	
	 * @param evt
	 * @throws SipException 
	 * @throws InvalidArgumentException 
	 * @throws ParseException 
	 */
	protected void headerInspection(RequestEvent evt) throws SipException, ParseException, InvalidArgumentException{
		Request req = evt.getRequest();
		//Unsupported URI Scheme inspection
		if(!checkURIScheme(req)){
			sipCore.sendResponse(Response.UNSUPPORTED_URI_SCHEME, req);
			throw new SipException("UNSUPPORTED_URI_SCHEME :" + evt.getRequest().getRequestURI());
		}
		
		//inspect the Require 
		RequireHeader rHeader = (RequireHeader) req.getHeader(RequireHeader.NAME);
		// A request without a Require header passes this inspection.
		if (rHeader == null)
			return;
		String tag = rHeader.getOptionTag();
		//cross reference with supported extensions
		if (extensions != null && extensions.contains(tag)) {
			if (extensions != null && extensions.contains(tag))
				return;
			if(mergeCheck(req)){
				sipCore.sendResponse(Response.LOOP_DETECTED, req);
			}
			return;
		}

		// A tag that equals a supported method name is also accepted, and any other tag gets 420.
		// Example: "Require: 100rel" with extensions null fails both tests and yields 420 Bad
		// Extension.
		if (supportMethods.contains(tag))
			return;

		sipCore.sendResponse(Response.BAD_EXTENSION, req);
		throw new SipException("BAD_EXTENSION :" + tag);
	}

	/**
	 * Content processing
	 * @param evt
	 * @throws SipException - 415 Unsupported Media Type
	 * @throws InvalidArgumentException 
	 * @throws ParseException 
	 */
	protected void contentProcessing(RequestEvent evt) throws SipException, ParseException, InvalidArgumentException{
		Request req = evt.getRequest();

		byte[] raw = req.getRawContent();
		// Requests without a body, or without a Content-Disposition header, pass unchanged.
		if (raw == null)
			return;

		ContentTypeHeader contentType = (ContentTypeHeader) req
				.getHeader("Content-Type");
		ContentDispositionHeader disposition = req
				.getContentDisposition();
		
		if(disposition == null)
			return;
			
		// Only a disposition type string exactly equal to "handling=required" produces 415.
		if (disposition.getDispositionType().equals("handling=required")) {
			sipCore.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, req);
			throw new SipException("UNSUPPORTED_MEDIA_TYPE :"
					+ contentType.toString());
		}

	}

	/**
	 * Applying extensions
	 * @param evt
	 * @throws SipException 
	 * @throws InvalidArgumentException 
	 * @throws ParseException 
	 */
	protected void applyingExtensions(RequestEvent evt) throws SipException, ParseException, InvalidArgumentException{
		Request req = evt.getRequest();
		SupportedHeader support = (SupportedHeader) req
				.getHeader("Supported");
		if (requires == null)
			return;
				
		if (!requires.contains(support)) {
			sipCore.sendResponse(Response.EXTENSION_REQUIRED, req);
			throw new SipException("EXTENSION_REQUIRED :"
					+ requires.toString());
		}
	}

	/**
	 * Unsupported URI Scheme check 
	 * @param req
	 * @return
	 */
	private boolean checkURIScheme(Request req){
		// A tel: URI, or any other request URI that is not a SipURI, returns false here, and
		// headerInspection then replies 416.
		URI uri = req.getRequestURI();
		
		//only the SIP scheme is implemented
		if(uri instanceof SipURI)
			return true;
		else 
			return false;
	}
	/**
	 * Loop Detection check
	 * @param req
	 * @return
	 */
	protected boolean mergeCheck(Request req){
		// Returns false, meaning no loop was found; a subclass can override this.
		return false;
	}
	/**
	 * Check content
	 * @param req
	 * @return
	 */
	protected boolean checkContent(Request req){
		return true;
	}
	/**
	 * @return List of methods that this listener implements
	 */
	public List getSupportMethods() {
		// Returns the shared static list, which is fixed-size, so calling add or remove on it
		// throws UnsupportedOperationException.
		return supportMethods;
	}
	/**
	 * @return List of extensions
	 */
	public List<String> getExtensions() {
		return extensions;
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent evt) {
		logger.info("Dialog terminated :" + evt.getDialog());
	}

	@Override
	public void processIOException(IOExceptionEvent evt) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent evt) {
		if (evt.isServerTransaction()) {
		}
	}

}
