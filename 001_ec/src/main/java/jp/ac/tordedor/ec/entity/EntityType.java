package jp.ac.tordedor.ec.entity;

/**
 * Enumeration class for entity type. 
 *
 */
public enum EntityType {

	SENSOR, ACTUATOR, SOUND, CONTEXT, CONTAINER, MEDIA_RECEIVER, MEDIA_TRANSMITTER,
	
	/**
	 * The lone semicolon ends the constants so that members could follow them.
	 */
	;
	
}
