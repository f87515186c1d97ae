/*
 * Receives every SIP event from a JAIN SIP stack. Each request is logged and must pass four checks
 * in order: method, headers, content and extensions; a failing check sends its own error response
 * and throws, which ends processing, and only a request passing all four reaches the
 * RequestDelegate. Responses are logged and handed to the ResponseDelegate; dialog and transaction
 * endings are only logged.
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

import org.apache.log4j.Logger;

/**
 * <pre>SipListener の基本実装．全てのリクエストとレスポンスを処理組み
 * ディスパッチメソッドを用いて適切なメソッド処理クラスを呼び出す．
 * 基本的なリクエストのバリデーションなどの処理も行う．
 * 具体的な処理はMethodDelegateへ投げる．</pre>
 */
class DefaultListener implements SipListener {

	/**
	 * Methods accepted by methodInspection; Arrays.asList gives a fixed-size list, so add or
	 * remove on it throws UnsupportedOperationException.
	 */
	public static final List<String> supportMethods;
	static {
		String[] methods = { "INVITE", "MESSAGE", "SUBSCRIBE", "NOTIFY", "ACK", "REGISTER", "BYE", "CANCEL" };
		supportMethods = Arrays.asList(methods);
	}

	private SipCore sipCore;

	/**
	 * Null by default, in which case any request carrying a Require header gets 420 Bad Extension.
	 */
	protected List<String> extensions;

	protected List<String> requires;

	private static Logger logger = Logger.getLogger(DefaultListener.class);

	MethodDelegate delegate;
	ResponseDelegate resDelegate;

	public DefaultListener() {
		delegate = new RequestDelegate();
		resDelegate = new ResponseDelegate();
	}

	public void processRequest(RequestEvent evt) {
		// Fetched on the first request, before any check that sends a response through it.
		if (sipCore == null) {
			sipCore = SipCore.getInstance();
		}
		Request req = evt.getRequest();
		FromHeader from = (FromHeader) req.getHeader("From");
		logger.info(evt.getRequest().getMethod() + " Message from: " + from.getAddress().getURI().toString());

		// The catch only logs and returns, so a rejected request never reaches the delegate; the
		// failing check already sent the error response.
		try {
			methodInspection(evt);
			headerInspection(evt);
			contentProcessing(evt);
			applyingExtensions(evt);
		} catch (Exception e) {
			logger.warn(e.getMessage());
			return;
		}
		delegate.forward(evt);
	}

	public void processResponse(ResponseEvent evt) {
		Response res = evt.getResponse();
		ToHeader to = (ToHeader) res.getHeader("To");
		logger.info(res.getStatusCode() + " Response from: " + to.getAddress().toString());
		resDelegate.forward(evt);
	}

	public void processTimeout(TimeoutEvent evt) {

		Transaction transaction = null;
		if (!evt.isServerTransaction()) {
			transaction = evt.getClientTransaction();
		}
	}

	protected void methodInspection(RequestEvent evt) throws SipException, ParseException, InvalidArgumentException {
		Request req = evt.getRequest();

		String method = req.getMethod();
		// Matching uses String.equals, so case matters; e.g. PUBLISH or a lowercase invite gets
		// 405 Method Not Allowed.
		if (!supportMethods.contains(method)) {
			sipCore.sendResponse(Response.METHOD_NOT_ALLOWED, req);
			throw new SipException("METHOD_NOT_ALLOWED :" + method);
		}
	}

	protected void headerInspection(RequestEvent evt) throws SipException, ParseException, InvalidArgumentException {
		Request req = evt.getRequest();
		// Only SipURI request URIs pass; a tel URI, for example, gets 416 Unsupported URI Scheme.
		if (!checkURIScheme(req)) {
			sipCore.sendResponse(Response.UNSUPPORTED_URI_SCHEME, req);
			throw new SipException("UNSUPPORTED_URI_SCHEME :" + evt.getRequest().getRequestURI());
		}

		RequireHeader rHeader = (RequireHeader) req.getHeader(RequireHeader.NAME);
		// A request without a Require header passes this check.
		if (rHeader == null)
			return;

		String tag = rHeader.getOptionTag();
		// Only the option tag of the header returned by getHeader is checked; e.g. Require: 100rel
		// passes when extensions contains "100rel", otherwise 420 is sent.
		if (extensions != null && extensions.contains(tag)) {

			if (extensions != null && extensions.contains(tag)) {
				return;
			} else {
				if (mergeCheck(req)) {
					sipCore.sendResponse(Response.LOOP_DETECTED, req);
				}
				return;
			}
		} else {
			sipCore.sendResponse(Response.BAD_EXTENSION, req);
			throw new SipException("BAD_EXTENSION :" + tag);
		}
	}

	protected void contentProcessing(RequestEvent evt) throws SipException, ParseException, InvalidArgumentException {
		Request req = evt.getRequest();
		byte[] raw = req.getRawContent();
		// A request without a body, or with a body but no Content-Disposition, passes.
		if (raw == null) return;
		ContentTypeHeader contentType = (ContentTypeHeader) req.getHeader(ContentTypeHeader.NAME);
		ContentDispositionHeader disposition = req.getContentDisposition();
		if (disposition == null) return;

		// Compares the whole disposition type string with "handling=required"; on a match 415
		// Unsupported Media Type is sent.
		if (disposition.getDispositionType().equals("handling=required")) {
			sipCore.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, req);
			throw new SipException("UNSUPPORTED_MEDIA_TYPE :" + contentType.toString());
		}
	}

	protected void applyingExtensions(RequestEvent evt) throws SipException, ParseException, InvalidArgumentException {
		Request req = evt.getRequest();
		SupportedHeader support = (SupportedHeader) req.getHeader(SupportedHeader.NAME);

		if (requires == null)
			return;

		// Tests the Supported header object against the requires list; when it is not contained,
		// 421 Extension Required is sent and the request rejected.
		if (!requires.contains(support)) {
			sipCore.sendResponse(Response.EXTENSION_REQUIRED, req);
			throw new SipException("EXTENSION_REQUIRED :" + requires.toString());
		}
	}

	private boolean checkURIScheme(Request req) {
		URI uri = req.getRequestURI();
		if (uri instanceof SipURI) {
			return true;
		}
		return false;
	}

	/**
	 * Protected hooks with fixed results, false here and true in checkContent, that a subclass can
	 * override.
	 */
	protected boolean mergeCheck(Request req) {
		return false;
	}

	protected boolean checkContent(Request req) {
		return true;
	}

	public List getSupportMethods() {
		return supportMethods;
	}

	public List<String> getExtensions() {
		return extensions;
	}

	public void processDialogTerminated(DialogTerminatedEvent evt) {
		logger.info("Dialog terminated :" + evt.getDialog());
	}

	public void processIOException(IOExceptionEvent evt) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent evt) {
		if (!evt.isServerTransaction()) { // クライアントトランザクション
			logger.info("ClientTransaction terminated : " + evt.getClientTransaction());
		} else { // サーバトランザクション
			logger.info("ServerTransaction terminated : " + evt.getServerTransaction());
		}
	}
}
