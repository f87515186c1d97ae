/*
 * Routes each incoming SIP request to a handler for its method. The constructor builds one handler
 * per supported method, and forward looks up the request's method name in RequestType and calls
 * the matching handler. CANCEL and ACK are ignored, and PUBLISH throws.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.message.Request;

/**
 * This class recieves and forwards an request from UA.
 * 
 */
class RequestDelegate extends MethodDelegate {
	
	private InviteDelegate invite;
	private RegisterDelegate register;
	private SubscribeDelegate subscribe;
	private NotifyDelegate notify;
	private MessageDelegate message;
	private ByeDelegate bye;
	
	/**
	 * If a handler constructor throws, such as SubscribeDelegate with its parser exceptions, the
	 * trace is printed and every handler assigned after it stays null.
	 */
	public RequestDelegate(){
		try {
			subscribe 	= new SubscribeDelegate();
			register 	= new RegisterDelegate();
			notify 		= new NotifyDelegate();
			message		= new MessageDelegate();
			invite		= new InviteDelegate();
			bye			= new ByeDelegate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public boolean forward(RequestEvent evt){

		// valueOf needs the exact upper-case method name. A method not in RequestType, such as
		// OPTIONS, throws IllegalArgumentException before reaching the switch.
		RequestType temp = RequestType.valueOf(evt.getRequest().getMethod());

		switch (temp){
		case CANCEL :
			break;
		case ACK:
			break;

		case INVITE:
			invite.forward(evt);
			break;
		case BYE:
			bye.forward(evt);
			break;
		case PUBLISH:
			throw new UnsupportedOperationException("PUBLISH is not implemented!");
		case SUBSCRIBE:
			subscribe.forward(evt);
			break;

		case NOTIFY:
			notify.forward(evt);
			break;			
		case MESSAGE:
			message.forward(evt);
			break;
		case REGISTER:
			register.forward(evt);
			break;

		default :
			assert false;
		}
		
		// The result is true for every handled method, whatever the called handler returned.
		return true;
	}
	
	private class RequestAdapter{
		public RequestType type;
		
		public RequestAdapter(Request req){
			type = RequestType.valueOf(req.getMethod());
		}
	}
	
	enum RequestType{
		ACK,
		INVITE,
		CANCEL,
		BYE,
		PUBLISH,
		SUBSCRIBE,
		NOTIFY,
		MESSAGE,
		REGISTER,
	}
}
