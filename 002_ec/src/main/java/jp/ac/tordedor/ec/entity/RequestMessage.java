package jp.ac.tordedor.ec.entity;

/**
 * A message sent to an entity as a request
 * (see {@link EntityImpl#sendMessage(RequestMessage)}).
 */
public class RequestMessage {
}
