/*
 * Dispatches each request by method name to a per-method delegate built in the constructor.
 * CANCEL, REGISTER and ACK are accepted with no action, and PUBLISH throws.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;

class RequestDelegate implements MethodDelegate {
	private InviteDelegate invite;
	private SubscribeDelegate subscribe;
	private NotifyDelegate notify;
	private MessageDelegate message;
	private ByeDelegate bye;

	public RequestDelegate() {
		// If any delegate constructor throws, the exception is only printed, leaving that delegate
		// and all the ones created after it null.
		try {
			subscribe = new SubscribeDelegate();
			notify = new NotifyDelegate();
			message = new MessageDelegate();
			invite = new InviteDelegate();
			bye = new ByeDelegate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	enum RequestType {
		ACK, INVITE, CANCEL, BYE, PUBLISH, SUBSCRIBE, NOTIFY, MESSAGE, REGISTER;
	}

	/**
	 * Forwarding request
	 */
	@Override
	public boolean forward(RequestEvent evt) {
		String method = evt.getRequest().getMethod();
		// valueOf throws for names that are not in RequestType; DefaultListener's method check
		// lets through only names that exist here.
		RequestType temp = RequestType.valueOf(method);

		switch (temp) {
		case INVITE:
			invite.forward(evt);
			break;
		case CANCEL:
			break;
		case PUBLISH:
			throw new UnsupportedOperationException(
					"PUBLISH is not implemented!");
		case SUBSCRIBE:
			subscribe.forward(evt);
			break;
		case NOTIFY:
			notify.forward(evt);
			break;
		case MESSAGE:
			message.forward(evt);
			break;
		case BYE:
			bye.forward(evt);
			break;
		case REGISTER:
			break;
		case ACK:
			break;
		default:
			assert false;
			break;
		}
		// Always returns true; the results of the delegates are discarded.
		return true;
	}
}
