package com.hp.gwlm.common;

/**
 * 
 * Platform exception carrying an unlocalized message about a failed CPU setting.
 * 
 */
public class SetCpuPlatformException extends PlatformException {
	
	private static final long serialVersionUID = -2306845133793957598L;

	public SetCpuPlatformException( String msg ) {
		super( MessageKey.UNLOCALIZED_MSG, new Object[] { msg } );
	}

}
